package yo.app

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/** The main fragments created in this process, held weakly so a destroyed one is not kept. */
object FragmentRegistry {
    private val fragments = ArrayList<WeakReference<Fragment>>()

    @JvmStatic
    fun add(fragment: Fragment) {
        fragments.removeAll { it.get() == null }
        fragments.add(WeakReference(fragment))
    }
}

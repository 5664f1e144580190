package fragmentutil

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /**
     * Removes the fragment added under [tag], if there is one.
     */
    @JvmStatic
    fun removeFragment(fragmentManager: FragmentManager, tag: String) {
        val fragment = fragmentManager.findFragmentByTag(tag) ?: return
        fragmentManager.beginTransaction().remove(fragment).commitNow()
    }
}

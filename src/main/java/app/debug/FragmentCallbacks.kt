/*
 * Holds a MainFragment and exposes start, stop, resize and destroy hooks whose bodies are empty.
 */
package app.debug

class FragmentCallbacks(private val myFragment: MainFragment) {
    fun onStart() {
    }

    fun onStop() {
    }

    fun onResize(w: Int, h: Int) {
    }

    fun onDestroy() {
    }

}

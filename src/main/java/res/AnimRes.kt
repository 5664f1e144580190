package res

/** The screens' enter and exit animations (fragment changes, notices): a fade. */
object AnimRes {
    @JvmField
    val enter = android.R.anim.fade_in

    @JvmField
    val exit = android.R.anim.fade_out
}

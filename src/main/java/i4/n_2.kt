package i4

/**
 * Text helpers for HTML rendered to spans.
 */
object n_2 {
    /**
     * The rendered text without the blank lines and spaces HTML leaves at its ends.
     */
    fun a1(text: CharSequence): CharSequence = text.trim()
}

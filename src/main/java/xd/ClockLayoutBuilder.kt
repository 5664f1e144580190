package xd

/**
 * The keys every UI colour scheme holds: UiSchemeController's defaults and the schemes it mixes
 * define each of them.
 */
object ClockLayoutBuilder {
    private val keys = arrayOf(
        "color",
        "alpha",
        "minorColor",
        "backgroundAlpha",
        "darkBackgroundAlpha",
        "backgroundColor",
        "darkBackgroundColor",
        "highlightColor",
    )

    fun schemeKeys(): Array<String> = keys
}

package tj

/**
 * What the widget configuration screen shows: the location row, the controls switch and the font
 * section.
 */
class EventStream {
    var value = false
    var showLocation = true
    var showControls = true
    var showFontSection = true
}

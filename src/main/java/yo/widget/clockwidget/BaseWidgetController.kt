package yo.widget.clockwidget

import android.content.Intent

/**
 * One view builder of a clock widget, kept per reported size; the widget controller passes
 * intents to its builders until one handles it, and disposes them when the views are rebuilt.
 */
abstract class BaseWidgetController {
    abstract fun dispose()

    /**
     * @return true when the intent was handled
     */
    abstract fun handleIntent(intent: Intent): Boolean
}

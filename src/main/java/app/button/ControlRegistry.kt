/*
 * Keeps control handlers filed by style name, plus font styles for controls. Each style slot may
 * hold a style-wide handler and a map keyed by control name. applyHandlers prefers the handler for
 * the control's name and falls back to the style-wide one. reset drops every registration, then
 * calls the subclass onReset. The lateinit font styles must be assigned before they are read,
 * including through getDefaultFontStyle.
 */
package app.button

import app.text.FontStyle
import java.util.HashMap

abstract class ControlRegistry {
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var largeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    private var handlers: HashMap<String, HandlerEntry> = HashMap<String, HandlerEntry>()

    /** The font style controls get unless their style sets another (the medium one). */
    fun getDefaultFontStyle(): FontStyle = mediumFontStyle

    /**
     * A null handlerName sets the style-wide handler. Registering the same className and
     * handlerName pair again replaces the earlier handler, so each pair holds one handler.
     */
    fun addInitializer(
        handler: ControlHandler,
        className: String,
        handlerName: String? = null
    ) {
        var controlHandler = handlers[className]
        if (controlHandler == null) {
            controlHandler = HandlerEntry()
            handlers[className] = controlHandler
        }
        if (handlerName != null) {
            var handlersByName = controlHandler.getHandlersByName()
            if (handlersByName == null) {
                handlersByName = HashMap<String, ControlHandler>()
                controlHandler.setHandlersByName(handlersByName)
            }
            handlersByName[handlerName] = handler
        } else controlHandler.setHandler(handler)
    }

    fun reset() {
        handlers.clear()
        onReset()
    }

    protected abstract fun onReset()

    /**
     * Controls without a style name are skipped. Example: with style "button" and name "ok", the
     * handler filed under "ok" wins, otherwise the style-wide one runs. If neither exists, nothing
     * runs.
     */
    fun applyHandlers(control: RsControl) {
        var styleName = control.getStyleName() ?: return
        var handler = handlers[styleName]
        var controlHandler = null as ControlHandler?
        if (handler != null) {
            var name = control.getName()
            if (name != null) {
                var handlersByName = handler.getHandlersByName()
                if (handlersByName != null) {
                    controlHandler = handlersByName[name]
                }
            }
            if (controlHandler == null) {
                controlHandler = handler.getHandler()
            }
        }
        if (controlHandler != null) {
            controlHandler.handle(control)
        }
    }

    /**
     * Slot for one style; the by-name map is created only when a named handler is first added.
     */
    private inner class HandlerEntry {
        private var handler: ControlHandler? = null
        private var handlersByName: HashMap<String, ControlHandler>? = null

        fun getHandler(): ControlHandler? = handler
        fun getHandlersByName(): HashMap<String, ControlHandler>? = handlersByName

        fun setHandler(value: ControlHandler?) {
            handler = value
        }

        fun setHandlersByName(value: HashMap<String, ControlHandler>?) {
            handlersByName = value
        }
    }

    abstract class ControlHandler {
        abstract fun handle(control: RsControl)
    }
}

package options

import rs.core.task.Task2
import yo.core.options.OptionsHost

/** The app's options host: runs the options load it is given. */
class AppOptionsHost : OptionsHost {
    override var loadTask: Task2? = null
        set(value) {
            field = value
            if (value != null && !value.isStarted) {
                value.start()
            }
        }
}

package yo.core.options

import rs.core.task.Task2

/** Holds the task that loads the app's options (see BuildInfo.setOptionsHost). */
interface OptionsHost {
    var loadTask: Task2?
}

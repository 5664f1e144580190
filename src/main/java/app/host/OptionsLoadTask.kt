package app.host

import platform.AppContext
import rs.core.task.CompositeTask
import java.io.File
import yo.lib.mp.model.YoModel

/**
 * Finishes once the options are loaded (YoModel.options' load, unless already done) from the
 * options file in the app's files dir, where save() and apply() write them back.
 */
class OptionsLoadTask : CompositeTask() {
    override fun doInit() {
        YoModel.options.file = File(AppContext.context.filesDir, "options.json")
        addOrNot(YoModel.options.loadTask, true)
    }
}

package app.host

import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel

/** Finishes once the options are loaded (YoModel.options' load, unless already done). */
class OptionsLoadTask : CompositeTask() {
    override fun doInit() {
        addOrNot(YoModel.options.loadTask, true)
    }
}

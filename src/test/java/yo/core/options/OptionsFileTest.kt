package yo.core.options

import app.host.OptionsLoadTask
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.AppContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelSaveWatcher
import yo.lib.mp.model.options.SoundOptions
import java.io.File

/**
 * A setting changed on a settings screen (the sound volume, a section YoModel adds to the options
 * root) is written by apply() to the options file the start's load task reads, and read back; the
 * save watcher hears of the save.
 */
@RunWith(RobolectricTestRunner::class)
class OptionsFileTest {
    @Test
    fun changedOptionSurvivesApplyAndLoad() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        AppContext.init("yo.app", app)
        OptionsLoadTask().start()
        val watcher = YoModelSaveWatcher()
        watcher.start()
        var saves = 0
        watcher.onOptionsSaveFinish.add { saves++ }

        SoundOptions.volume = 0.15f
        YoModel.options.apply()
        assertTrue(File(app.filesDir, "options.json").exists())
        // the save watcher (Host's after-save timer) hears of the save
        assertEquals(1, saves)

        SoundOptions.volume = 0.9f
        YoModel.options.load()
        assertEquals(0.15f, SoundOptions.volume, 0.0001f)
    }
}

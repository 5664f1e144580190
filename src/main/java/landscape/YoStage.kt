/*
 * Specialises RenderStage for the landscape. It owns a YCoreTextureRepo and lazily created
 * WeatherIconPicker and ProvisionState models. Key events go first to child listeners and then to
 * the focus manager. On dispose it resets the layout, frees the repo's textures and resets both
 * models, all before the base disposal. instance casts the global RenderStage to YoStage, so the
 * current stage must be one.
 */
package landscape

import app.weather5.ProvisionState
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.UiAtlas
import app.button.FocusManager
import app.weather2.WeatherIconPicker

class YoStage(renderer: PixiRenderer): RenderStage(renderer) {
    val textureRepo = YCoreTextureRepo(renderer)

    val skyModel by lazy { createSkyModel() }
    private fun createSkyModel(): WeatherIconPicker {
        return WeatherIconPicker()
    }
    /** Physics world handle of the open landscape, 0 when none. */
    var physicsWorld = 0L

    /** The UI atlas the stage holds (see [setStageInfo]). */
    var uiAtlas: UiAtlas
        get() = getStateInfo()
        set(value) = setStageInfo(value)

    val atlas: UiAtlas get() = uiAtlas

    val forecastModel by lazy { createForecastModel() }
    private fun createForecastModel(): ProvisionState {
        return ProvisionState()
    }

    /**
     * A consumed event stops here with true; otherwise the focus manager decides, and
     * manager.controller must be a FocusManager or the cast throws.
     */
    fun handleEvent(rsEvent: KeyEvent2, time: Long): Boolean {
        childEvents.dispatch(rsEvent);
        if (rsEvent.consumed) return true;
        val focusManager = manager.controller as FocusManager
        return focusManager.handleKeyEvent(rsEvent)
    }

    fun handleKey(rsEvent: KeyEvent2, time: Long): Boolean = handleEvent(rsEvent, time)

    override fun doDispose() {
        manager.layout?.reset()
        textureRepo.disposeTextures()
        // Reading these lazy models creates them if they were never used, only to reset them.
        forecastModel.reset()
        skyModel.reset()
        super.doDispose()
    }

    companion object {
        val instance: YoStage
            @JvmName("instanceValue") get() = getInstance()

        fun getInstance(): YoStage {
            return RenderStage.getInstance() as YoStage
        }
    }
}

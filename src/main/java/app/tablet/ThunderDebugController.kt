/*
 * Builds a debug panel on the HUD whose buttons play numbered thunder sounds and send key actions
 * to the landscape. enableDebugPanel subscribes to option changes on the main thread and refreshes
 * at once. Each later change reaches refreshDebugPanel through the view's ticker.
 * refreshDebugPanel then shows or hides the panel on the screen's thread controller, creating the
 * panel and the sound pool when they are first needed. The play and step buttons share one index,
 * which picks the thunder variant.
 */
package app.tablet

import app.task.SoundFactory
import app.task.SoundPool2
import app.window.AppWindow
import xd.YoGlView
import rs.lib.mp.ui.layout.FlowLayout
import rs.lib.mp.ui.layout.GridLayout
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.print
import app.button.RsButton
import rs.lib.mp.ui.LayoutContainer
import runtime.Clock
import debug.DebugFlags
import app.time2.NameHashes
import landscape2.Landscape
import landscape2.ScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class ThunderDebugController(private val rootView: YoGlView) {
    private val window: AppWindow get() = rootView.window
    val landscape3: Landscape get() = rootView.screen.landscape

    private var effects: SoundPool2? = null

    var debugPanel: LayoutContainer? = null
        private set

    /**
     * Current thunder variant, kept in 1..maxIndex by nextIndex and previousIndex; both play
     * buttons read it.
     */
    private var index = 1

    private val thunderName = "thunder"

    private val maxIndex = 5

    /**
     * Advances the variant and plays it at once; from 5 it goes to 6, which wraps to 1.
     */
    private fun nextIndex() {
        index = (index + 1)
        if (index > maxIndex) {
            index = 1
        }
        playThunder()
    }

    /**
     * Steps back and plays; from 1 it goes to 0, which wraps to maxIndex (5).
     */
    private fun previousIndex() {
        index = (index - 1)
        if (index < 1) {
            index = maxIndex
        }
        playThunder()
    }

    private fun playThunder() {
        // The yolib path appends "11" after the hashed index; playCoreThunder builds the same name
        // under core without that suffix.
        val path = "yolib/$thunderName-${NameHashes.hashOf(index)}11"
        playSound(path, 1f, 0f)
    }

    private fun playCoreThunder() {
        val path = "core/$thunderName-${NameHashes.hashOf(index)}"
        playSound(path, 1f, 0f)
    }

    /**
     * Always prints the path, but plays only while a sound pool exists. Before the first enabling
     * refresh, or after disableDebugPanel, a press only prints.
     */
    private fun playSound(path: String, volume: Float, pan: Float) {
        print(path)
        effects?.startSound(path, volume, pan, 0)
    }

    private fun sendKey(key: String) {
        // Posted on the ticker, so the landscape is looked up when the task runs, not when the
        // button is pressed.
        rootView.ticker.post {
                val landscape = rootView.screen.landscape
                landscape.performAction(key)
        }
    }

    private fun pause() {
        // Toggles play/pause on the nest; throws if the landscape's parent is not a ScreenController.
        val parent = landscape3.parent as ScreenController
        val play = !parent.isPlay()
        parent.setPlay(play)
    }

    private fun sendKeyQ() {
        sendKey("q")
    }

    private fun sendKeyW() {
        sendKey("w")
    }

    private fun sendKeyE() {
        sendKey("e")
    }

    /**
     * Subscribing and then refreshing right away applies the current options without waiting for a
     * change event.
     */
    fun enableDebugPanel() {
        Clock.mainThread().run { enableDebugPanelTask() }
    }

    /**
     * The unsubscribe is queued on the main thread, but the sound pool is disposed and cleared at
     * once. The panel stays in the HUD in its current visibility.
     */
    fun disableDebugPanel() {
        Clock.mainThread().run { disableDebugPanelTask() }
        effects?.dispose()
        effects = null
    }

    private val optionsListener = SimpleEventListener {
        rootView.ticker.run { refreshDebugPanel() }
    }

    /**
     * Both DebugOptions.isPanelVisible and DebugFlags.panelEnabled must be true. The panel is
     * created and added to the HUD once, then only toggled. When disabled and never created,
     * nothing changes. Each visibility change is followed by refreshLayout.
     */
    private fun refreshDebugPanel() {
        val landscapeHudScreen = rootView.screen
        val enable = DebugOptions.isPanelVisible && DebugFlags.panelEnabled;
        landscapeHudScreen.threadController.run {
            var panel = debugPanel
            if (enable) {
                if (panel == null) {
                    panel = createDebugPanel()
                    debugPanel = panel
                    val hud = landscapeHudScreen.hud
                    hud.addChild(panel)
                }
                // Also recreates the pool when the panel is enabled again after disableDebugPanel
                // cleared it.
                if (effects == null) {
                    effects = SoundFactory.create(window.soundManager)
                }
                panel.isVisible = true
                landscapeHudScreen.refreshLayout()
                return@run
            }
            if (panel == null) {
                return@run
            }
            panel.isVisible = false
            landscapeHudScreen.refreshLayout()
        }
    }

    private fun enableDebugPanelTask() {
        YoModel.options.onChange.addListener(optionsListener)
        refreshDebugPanel()
    }

    private fun disableDebugPanelTask() {
        YoModel.options.onChange.unsubscribe(optionsListener)
    }

    /**
     * Each button is initialized before its label alignment is set; a press calls the given
     * action.
     */
    private fun createButton(action: () -> Unit): RsButton {
        val b = RsButton()
        b.setStyleName("round-button");
        b.initialize()
        b.labelAlign = 1
        b.onPress.add {
            action()
        }
        return b
    }

    /**
     * A flow-layout container holds two grids. The first grid's buttons a to p play the yolib and
     * core thunder, step back and forward, and toggle pause. The second sends the keys q, w and e.
     * Spacing scales with the stage manager's scale: at scale 2 the horizontal gap is 10 and the
     * vertical gap is 8.
     */
    private fun createDebugPanel(): LayoutContainer {
        val scale = rootView.stage.manager.scale

        val actionsLayout = FlowLayout()
        actionsLayout.setAlign(7)
        val panel = LayoutContainer(actionsLayout)
        panel.name = "Debug Panel"

        val gap = 5 * scale
        val buttonSize = 4 * scale

        val playThunderLayout = GridLayout()
        playThunderLayout.setHGap(gap)
        playThunderLayout.setVGap(buttonSize)
        playThunderLayout.setAlign(7)
        val playThunderPanel = LayoutContainer(playThunderLayout)
        panel.addChild(playThunderPanel)
        run {
            val b = createButton(::playThunder)
            b.ensureLabel().setText("a")
            playThunderPanel.addChild(b)
        }
        run {
            val b = createButton(::playCoreThunder)
            b.ensureLabel().setText("b")
            playThunderPanel.addChild(b)
        }
        run {
            val b = createButton(::previousIndex)
            b.ensureLabel().setText("c")
            playThunderPanel.addChild(b)
        }
        run {
            val b = createButton(::nextIndex)
            b.ensureLabel().setText("d")
            playThunderPanel.addChild(b)
        }
        run {
            val b = createButton(::pause)
            b.ensureLabel().setText("p")
            playThunderPanel.addChild(b)
        }

        val sendKeysLayout = GridLayout()
        sendKeysLayout.setHGap(gap)
        sendKeysLayout.setVGap(buttonSize)
        sendKeysLayout.setAlign(7)

        val sendKeysPanel = LayoutContainer(sendKeysLayout)
        panel.addChild(sendKeysPanel)
        run {
            val b = createButton(::sendKeyQ)
            b.text = "q"
            sendKeysPanel.addChild(b)
        }
        run {
            val b = createButton(::sendKeyW)
            b.text = "w"
            sendKeysPanel.addChild(b)
        }
        run {
            val b = createButton(::sendKeyE)
            b.text = "e"
            sendKeysPanel.addChild(b)
        }

        return panel
    }
}

package app.window

import app.view.task.ViewRunner
import xd.YoGlView
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import runtime.Clock

/**
 * Runs one ViewRunner at a time on the view; gameLoaded and refreshSignal tell listeners when a
 * game is loaded or has ended.
 */
open class GameLauncher(val view: YoGlView) {
    var game: ViewRunner? = null
        private set

    @JvmField
    var refreshSignal = FunctionSignal()

    var gameLoaded = false

    private fun disposeGame() {
        view.screen.removeGame()
        val runnable = this.game ?: throw IllegalStateException("Required value was null.")
        runnable.dispose()
        this.game = null
    }

    private val disposeGameAction: () -> Unit = {
        disposeGame()
    }

    /**
     * When the game signals, the HUD takes input again and the runner gets disposeGameAction to tear
     * itself down; readiness clears on the next main-thread turn.
     */
    private val gameStartListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val screen = view.screen
            screen.hud.setInteractive(true)
            screen.eventBox.setInteractive(true)
            val runnable = game ?: throw IllegalStateException("Required value was null.")
            runnable.execute(disposeGameAction)
            Clock.mainThread().post {
                gameLoaded = false
                refreshSignal.emit(null)
            }
        }
    }

    private fun resumeGame() {
        // Only a stopped view is handled; a running view resumes on its own.
        if (view.isRunning) return
        val runnable = game
        if (runnable != null && !runnable.enabled) {
            runnable.stop()
        }
    }

    private fun markGameLoaded() {
        gameLoaded = true
        refreshSignal.emit(null)
    }

    fun isBusy(): Boolean = gameLoaded

    fun handleBackPressed(): Boolean {
        Clock.mainThread().clear()
        if (!view.getStageNode().isActive) return false
        view.ticker.post { resumeGame() }
        // The value is read before the posted resume runs, so it reflects the state before
        // resuming.
        return gameLoaded
    }

    fun startGame(game: ViewRunner) {
        view.ticker.clear()
        // Only one game at a time: a second start, or one before the last game finished, is logged
        // and dropped.
        if (this.game != null || gameLoaded) {
            severe("Game is not null")
            return
        }
        this.game = game

        val screen = view.screen
        screen.hud.setInteractive(false)
        screen.eventBox.setInteractive(false)
        screen.addGame(game)

        game.events.addListener(gameStartListener)
        game.start()

        view.screen.setVisible(true)
        // Loaded is marked on the next main-thread turn, after the screen is shown.
        Clock.mainThread().post { markGameLoaded() }
    }
}

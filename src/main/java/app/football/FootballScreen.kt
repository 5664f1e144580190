/*
 * Runs a ball-keeping game in which the player drags a shoe to kick a falling ball, driven by a 16
 * ms DelayTimer. onStart builds the shoe, starts the timer, spawns the first ball and slides every
 * control in. Each tick splits the elapsed time into steps of about 16 ms for updateGame, which
 * moves the ball, spawns a new one once nextSpawnTime passes and turns the spare-ball icons. The
 * ball reports back through onBallCaught and onBallMissed, which change score, level speed and
 * lives; losing the last life calls endGame. onStop slides everything out, and onExecute holds its
 * callback until those slides end.
 */
package app.football

import app.analytics.Analytics2
import app.button.RsButton
import app.track.RsBox
import device.DeviceInfo
import app.landscape.effects.HeroAnimation
import graphics.math.Vec2
import xd.YoGlView
import landscape.YoStage
import app.locale.LocaleManager
import app.view.task.ViewRunner
import app.task.SoundFactory
import app.task.SoundPool2
import app.window.ScreenPresenter
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DobEdgeSlider
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.ButtonSpec
import app.text.TextField
import app.text.TextFieldFactory
import runtime.Clock
import app.time.DelayTimer
import ads.AdsConfig
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The constructor builds the controls that last across games, while foot, footRevealController and
 * timer are only set in onStart. onValidate reads foot, so a layout pass before onStart would
 * throw on the uninitialised lateinit property.
 */
class FootballScreen(view: YoGlView) : ViewRunner(view) {
    companion object {
    }

    private val background: ColorBox
    private val exitButton: RsButton
    private val shareButton: RsButton
    private val shareButtonReveal: DobEdgeSlider
    private val startButton: RsButton
    private val startButtonReveal: DobEdgeSlider
    private val bottomGroup: RsBox
    private val scoreText: TextField
    /**
     * Made in onStart around the shoe; endGame slides it out and startGame slides it back in.
     */
    private lateinit var footRevealController: DobEdgeSlider
    private val highScoreText: TextField

    private var lastFrameTime: Long = 0L

    /**
     * Set by endGame and cleared by startGame; while it is true a missed ball is only removed and
     * costs no life.
     */
    private var gameOver: Boolean = false
    private var score: Long = 0L
    private var highScore: Long = 0L
    private var highScoreAnnounced = false
    private lateinit var timer: DelayTimer

    /**
     * Stored by onExecute and run by finishReveal once every reveal it waits on has reported.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var ball: Ball? = null
    lateinit var foot: TouchTracker

    /**
     * Each new ball takes its speed from here. It rises by one every 10 catches and endGame resets
     * it to 1.
     */
    var level = ScalePreset()

    /**
     * Filled in onStart with six sliders; onStop slides them all out and onExecute counts them
     * down.
     */
    private val revealTargets = ArrayList<DobEdgeSlider>()

    /**
     * Counts the ball in play; updateBallVisibility shows lives - 1 spare-ball icons.
     */
    private var lives = 3

    /**
     * -1 means no spawn is due; otherwise a clock time in ms after which updateGame spawns the
     * next ball.
     */
    private var nextSpawnTime = -1L
    /**
     * Number of reveals onExecute still waits for; finishReveal lowers it by one.
     */
    private var pendingRevealCount = -1

    /**
     * Density scale from the UI manager; every spacing in pixels is multiplied by it.
     */
    var uiScale = 0f
    private var spinners: Array<ImageHolder>

    private val exitButtonListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            stop()
        }
    }
    private val shareButtonListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // Sharing is posted to the main thread instead of running inside the button's press
            // handler.
            Clock.getMainThread().post { shareScoreText() }
        }
    }

    private val startButtonListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            startGame()
        }
    }

    init {
        val atlas = YoStage.getInstance().atlas
        val controlRegistry = view.stage.uiManager
        uiScale = controlRegistry.densityScale
        isInteractive = true

        // a background to cover the entire game play area
        background = ColorBox()
        background.setColor(0x222222)
        background.setAlpha(0.4f)
        addChild(background)

        exitButton = RsButton()
        exitButton.toggleable = false
        exitButton.name = "game-button"
        exitButton.text = LocaleManager.getString("Exit")
        exitButton.validate()
        exitButton.onPress.add(exitButtonListener)
        addChild(exitButton)

        shareButton = RsButton()
        shareButton.toggleable = false
        shareButton.name = "game-button"
        shareButton.text = LocaleManager.getString("Share")
        shareButton.validate()
        shareButton.onPress.add(shareButtonListener)
        // The share and start buttons only get a parent in endGame; until then their sliders have
        // nothing on stage to move.
        shareButtonReveal = DobEdgeSlider(shareButton)

        startButton = RsButton()
        startButton.toggleable = false
        startButton.name = "game-button"
        startButton.text = LocaleManager.getString("Start")
        startButton.onPress.add(startButtonListener)
        startButtonReveal = DobEdgeSlider(startButton)

        bottomGroup = RsBox()
        bottomGroup.name = "bottomLeft"

        val fontStyle = controlRegistry.requireLayout.getDefaultFontStyle()
        scoreText = TextFieldFactory.createTextFieldWithDefaultManager(fontStyle)
        val scoreTextField = scoreText
        scoreTextField.isInteractive = false
        scoreTextField.setText("0")
        scoreTextField.name = "score"
        scoreTextField.alignment = 0
        scoreTextField.setMultColor(0xffffff)

        bottomGroup.addChild(scoreText)

        // Gap between the score and the icons and between icons, e.g. 16 px at a density scale of
        // 2.
        val SPACE = 8 * uiScale
        var x = 0f
        var ballHeight = 0f
        val spinners = ArrayList<ImageHolder>()
        // Lays out three icons in a row under the score, each one advancing x by its own width
        // plus SPACE.
        for (i in 0..2) {
            val spinner = ImageHolder()
            val ball = TextureDisplayObject(atlas.requireRegion("soccer-ball"))
            // Width divided by scale gives the unscaled size, so the pivot is at the texture's
            // centre before setScale shrinks it.
            ball.setPivotX(ball.width / 2f / ball.scale)
            ball.setPivotY(ball.height / 2f / ball.scale)
            ball.setScale(0.4f)
            val ballWidth = ball.width
            ballHeight = ball.height

            spinners.add(spinner)

            ball.x = x + ballWidth / 2f
            ball.y = scoreText.height + ballHeight / 2f + SPACE
            // Random starting angle between 0 and 2π so the icons don't all face the same way.
            ball.rotation = (Random.nextFloat() * Math.PI * 2).toFloat()
            x += ballWidth + SPACE

            bottomGroup.addChild(ball)

            spinner.display = ball
            // Rotation rate in radians per ms, from 0.001 to 0.0015, so a 16 ms step turns an icon
            // by 0.016 to 0.024 rad.
            spinner.speed = ((0.001f + Random.nextFloat() * 0.0005f).toFloat())
        }
        this.spinners = spinners.toTypedArray()

        // Height is SPACE + score height + SPACE + icon height, so onValidate can pin the group to
        // the bottom edge.
        bottomGroup.setSize(150 * uiScale, SPACE + (scoreText.height + SPACE + ballHeight))

        // With lives at 3 this shows icons 0 and 1 and hides icon 2.
        updateBallVisibility()
        addChild(bottomGroup)

        highScoreText = TextFieldFactory.createTextFieldWithDefaultManager(fontStyle)
        highScoreText.setInteractive(false)
        highScoreText.setText("")
        highScoreText.name = "score"
        highScoreText.alignment = 0
        highScoreText.setMultColor(0xffffff)
        highScoreText.setScale(0.6f)
        addChild(highScoreText)
    }

    /**
     * Each call makes a new centred animation; the callers set its text, duration and scale and
     * then start it.
     */
    private fun createMessagePanel(): HeroAnimation {
        val layout = view.stage.uiManager.requireLayout
        val animation = HeroAnimation(layout, this)
        animation.x = width / 2f
        animation.y = height / 2f
        return animation
    }

    /**
     * Ends a game when the last life is lost: records the level, saves a beaten high score, hides
     * the shoe and brings the start and share buttons back.
     */
    private fun endGame() {
        gameOver = true

        val details = HashMap<String, String?>()
        details["level"] = "" + level.getLevel()
        Analytics2.logEvent("game_football_lost", details)
        // Reset only after the reached level is logged, so the event carries the level the game
        // ended on.
        level.setLevel(1)

        // The stored high score only changes when it is beaten; saving is posted so the prize
        // dialog opens after this frame's work.
        if (score > highScore) {
            highScore = score
            Clock.getMainThread().post { saveHighScore() }
        }

        // show game over message
        val animation = createMessagePanel()
        animation.duration = 2000
        animation.text.setText(LocaleManager.getString("Game Over"))
        animation.start()

        // show high score box
        highScoreText.setText(LocaleManager.getString("High Score") + " " + highScore)
        // A zero high score means none has ever been set, so the label stays hidden.
        val highScoreVisible = highScore != 0L
        highScoreText.setVisible(highScoreVisible)

        if (highScoreVisible) {
            val SPACE = 4 * uiScale
            highScoreText.x = width / 2f
            highScoreText.y = height - SPACE

            // Pivot at bottom centre, so the label sits centred with its bottom SPACE above the
            // screen edge.
            highScoreText.setPivotX(highScoreText.width / 2f)
            highScoreText.setPivotY(highScoreText.height)
        }

        foot.setActive(false)

        // hide foot
        footRevealController.setSlideMode(2)
        footRevealController.slide()

        // enable share and start buttons
        if (startButton.parent == null) {
            addChild(startButton)
        }
        startButton.validate()
        if (shareButton.parent == null) {
            addChild(shareButton)
        }
        shareButton.validate()

        // Forces onValidate to place the newly added buttons before their sliders start from those
        // positions.
        invalidate()
        revalidate()

        shareButtonReveal.setSlideMode(1)
        shareButtonReveal.slide()
        startButtonReveal.setSlideMode(1)
        startButtonReveal.slide()
    }

    /**
     * Stores the new high score. A score above 100 on a free license with ads enabled grants the
     * prize once; the isPrizeGranted flag blocks it on later games.
     */
    private fun saveHighScore() {
        val options = GameOptions.Football
        options.highScore = highScore
        if (score > 100) {
            if (YoModel.licenseManager.isFree && AdsConfig.isEnabled() && !options.isPrizeGranted) {
                options.isPrizeGranted = true
                YoModel.licenseManager.resetTrialStart()
                showPrizeMessage()
            }
        }
    }

    /**
     * Called once per reveal target; when the count reaches zero the stored callback runs, and
     * checkNotNull throws if onExecute never set one.
     */
    private fun finishReveal() {
        pendingRevealCount--
        if (pendingRevealCount <= 0) checkNotNull(pendingCallback).invoke()
    }

    /**
     * Consuming the event keeps the press from reaching anything behind the game.
     */
    private fun pointerDown(e: InputEvent) {
        e.consumed = true
        handleDrag(e)
    }

    private fun pointerCancel(e: InputEvent) {
    }

    private fun pointerMove(e: InputEvent) {
        handleDrag(e)
    }

    /**
     * Moves the shoe about 0.1 inch left of and 0.4 inch above the finger so the finger doesn't
     * cover it, e.g. at 320 dpi that is 32 px left and 128 px up. x stays a quarter shoe width
     * inside each side; y stays between 0 and the height minus a quarter shoe height. A kick is
     * tried whenever the shoe's vertical velocity is below 0.5.
     */
    private fun handleDrag(e: InputEvent) {
        val p = Vec2(e.getLocalX(), e.getLocalY())
        globalToLocal(p, p)
        if (foot.isActive()) {
            var footX = p.getValues()[0] - (DeviceInfo.getDpi() * 0.1f)
            var footY = p.getValues()[1] - (DeviceInfo.getDpi() * 0.4f)
            footX = min(max(footX, foot.getDisplay().width * 0.25f), (width - foot.getDisplay().width * 0.25f))
            footY = min(max(footY, 0f), (height - foot.getDisplay().height * 0.25f))
            foot.moveTo(footX, footY)
            val ball = ball
            if (ball != null && foot.getVelocity().getValues()[1] < 0.5) {
                ball.kick()
            }
        }
    }

    /**
     * type2 codes are 0 for down, 1 for up and 2 for move; events are marked not cancelable.
     */
    private val motionListener = object : ObjectEventListener<InputEvent> {
        override fun onEvent(ev: InputEvent) {
            ev.cancelable = false
            when (ev.type2) {
                // pointer down
                0 -> pointerDown(ev)
                // pointer up
                1 -> pointerCancel(ev)
                // pointer move
                2 -> pointerMove(ev)
            }
        }
    }

    /**
     * A gap over 250 ms, such as after a pause, counts as one 16 ms frame, so the ball never jumps
     * far. Longer frames up to that cap are split into equal steps: 50 ms gives 3 steps of 16 ms
     * (integer division drops 2 ms), and 40 ms gives 2 steps of 20 ms.
     */
    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val now = Clock.currentTimeMs()
            var deltaLong = now - lastFrameTime
            lastFrameTime = now
            if (deltaLong > 250L) deltaLong = 16L

            if (deltaLong <= 16L) {
                updateGame(deltaLong)
                return
            }

            // split a long frame into steps of about 16 ms
            val repeatCount = (deltaLong / 16L).toFloat().roundToInt()
            val cappedDeltaTime = deltaLong / repeatCount
            var n = repeatCount
            while (--n >= 0) {
                updateGame(cappedDeltaTime)
            }
        }
    }

    /**
     * Shows a dialog for the prize; the reward line is added only while the license is still free
     * and ads are enabled.
     */
    private fun showPrizeMessage() {
        val builder = view.settings
        val messagePanel = builder.getView()
        messagePanel.setTitle(LocaleManager.getString("Football"))
        messagePanel.setText(
                """
            ${LocaleManager.getString("You won!")}
            
            """.trimIndent())
        val manager = YoModel.licenseManager
        if (manager.isFree && AdsConfig.isEnabled()) {
            messagePanel.setText(messagePanel.message + "\n" + LocaleManager.getString("Your reward") + " - " + LocaleManager.format("No advertising for {0} days", "7"))
        }

        messagePanel.positiveButton = ButtonSpec(LocaleManager.getString("OK"))
        messagePanel.show()
    }

    /**
     * Plays nothing when no sound pool exists yet. NaN pan means centre; otherwise an x position
     * maps to -1..1, e.g. x 100 on a width of 400 gives 100/400*2-1 = -0.5.
     */
    fun playSound(name: String, volume: Float, pan: Float) {
        val sp = soundPool ?: return
        var p = 0f
        if (!java.lang.Float.isNaN(pan)) {
            p = (pan / width * 2 - 1)
        }

        sp.play("yo/core/" + name, volume * 1.0f, p, 0)
    }

    /**
     * On TV devices the text is built but not shared.
     */
    private fun shareScoreText() {
        var text = "⚽ " + LocaleManager.getString("Football") + ", " + LocaleManager.getString("High Score") + ": " + highScore + ", #" + LocaleManager.getString("YoWindow Weather") + " " + StoreUtil.getShortDownloadFreeUrl()
        if (!DeviceInfo.isTv()) {
            view.settings.share(LocaleManager.getString("YoWindow Weather"), text)
        }
    }

    /**
     * Makes a new ball at the top, offset by 1% of the width to a randomly chosen side, e.g. x 245
     * or 255 on a width of 500, so it doesn't fall straight down. Its speed comes from the current
     * level, and it becomes the only ball this screen updates.
     */
    private fun spawnBall() {
        val atlas = YoStage.getInstance().atlas
        var ball = TextureDisplayObject(atlas.requireRegion("soccer-ball"))
        ball.setPivotX(ball.width / 2f / ball.scale)
        ball.setPivotY(ball.height / 2f / ball.scale)

        val ob = Ball(this, ball)
        ball.setInteractive(false)
        ob.setRadius(ball.width / 2f)
        ob.setHitRadius(ob.getRadius())
        var xp = width * 0.01f
        if (Random.nextFloat() < 0.5f) xp = -xp
        ob.setPositionX(width / 2f + xp)
        ob.setPositionY(0f)
        addChild(ob.getDisplay())

        ob.setSpeed(level.getSpeed())

        this.ball = ob
    }

    /**
     * Resets score, lives and the high-score announcement, slides the buttons out, recentres and
     * shows the shoe, and schedules the first ball one second later.
     */
    private fun startGame() {
        gameOver = false
        score = 0L
        highScoreAnnounced = false
        updateScoreText()

        val animation = createMessagePanel()
        animation.text.setText(LocaleManager.getString("Start"))
        animation.start()

        lives = 3
        updateBallVisibility()
        // hide startButton and shareButton
        highScoreText.setVisible(false)
        shareButtonReveal.setSlideMode(2)
        shareButtonReveal.slide()
        startButtonReveal.setSlideMode(2)
        startButtonReveal.slide()

        // reset foot position
        foot.moveTo(width / 2f, height - foot.getDisplay().height)
        foot.setActive(true)

        // show foot
        footRevealController.setSlideMode(1)
        footRevealController.slide()

        nextSpawnTime = Clock.currentTimeMs() + 1000
    }

    /**
     * The ball moves and the icons turn by the same step length, so after a long frame both keep
     * pace.
     */
    private fun updateGame(deltaTime: Long) {
        ball?.update(deltaTime)

        val time = nextSpawnTime
        // nextSpawnTime is cleared before spawning so one due time spawns only one ball.
        if (time != -1L && time < Clock.currentTimeMs()) {
            nextSpawnTime = -1L
            spawnBall()
        }

        for (spinner in spinners){
            if(spinner.display.isVisible()){
                spinner.display.rotation += deltaTime * spinner.speed
            }
        }
    }

    /**
     * The ball in play is not shown as an icon: 3 lives show 2 icons and 1 life shows none.
     */
    private fun updateBallVisibility() {
        spinners.forEachIndexed{index, spinner ->
            spinner.display.setVisible(index < lives - 1)
        }
    }

    private fun updateScoreText() {
        scoreText.setText("" + score)
    }

    /**
     * Undoes what the constructor and onStart attached: removes listeners, stops the timer and
     * slides everything out. enabled is set so that onExecute waits for these slide-outs; the
     * ball's own slider is not in revealTargets, so nobody waits for it.
     */
    override fun onStop() {
        startButton.onPress.remove(startButtonListener)
        shareButton.onPress.remove(shareButtonListener)
        exitButton.onPress.remove(exitButtonListener)
        if (DeviceInfo.isMobile()){
            Clock.getMainThread().post { refreshHud() }
        }

        timer.stop()
        timer.tickEvent.remove(timerListener)

        enabled = true
        run {
            var i = 0
            val l = revealTargets.size
            while (i < l) {
                val reveal = revealTargets[i]
                reveal.setSlideMode(2)
                reveal.slide()
                i++
            }
        }

        getOnMotion().remove(motionListener)

        val ball = ball
        if (ball != null) {
            val slider = DobEdgeSlider(ball.getDisplay())
            slider.setBox(this)
            slider.setSlideMode(2)
            slider.slide()
        }
    }

    /**
     * Posted work can run after disposal, hence the guard.
     */
    private fun refreshHud() {
        if (isDisposed) return
        view.settings.refreshHud()
    }

    /**
     * Skipped when disposed or while the view is running.
     */
    private fun showHud() {
        if (isDisposed) return
        if (view.isRunning) return
        view.settings.showHud()
    }

    override fun onStart() {
        val details = HashMap<String, String?>()

        details["action"] = "start"
        Analytics2.logEvent("game_football", details)

        if(DeviceInfo.isMobile()){
            Clock.getMainThread().post { showHud() }
        }

        val panelMargin = view.stage.uiManager.densityScale
        val atlas = YoStage.getInstance().atlas

        val message = createMessagePanel()
        message.endScale = 3f
        message.duration = 5000
        message.text.setText(LocaleManager.format("Score {0} points", "100"))
        message.start()

        background.setAlpha(0.4f)
        getOnMotion().add(motionListener)

        // lastFrameTime is set just before start so the first tick measures a short gap instead of
        // the time since the epoch.
        timer = DelayTimer(16)
        lastFrameTime = Clock.currentTimeMs()
        timer.tickEvent.add(timerListener)
        timer.start()

        val footDisplay = TextureDisplayObject(atlas.requireRegion("soccer-shoe"))
        run {
            val footDisplay = footDisplay
            footDisplay.setInteractive(false)
            addChild(footDisplay)
            foot = TouchTracker(this, footDisplay)
            // The vertical pivot sits 15 density units below the shoe's top, so the point moved by
            // moveTo is near its upper edge.
            foot.pivotOffset = 15f * panelMargin
            footDisplay.setPivotX(footDisplay.width / 2f / footDisplay.scale)
            footDisplay.setPivotY(foot.pivotOffset)
        }
        footRevealController = DobEdgeSlider(foot.getDisplay())

        highScore = GameOptions.Football.highScore

        updateScoreText()
        invalidate()
        revalidate()
        // The first ball is spawned directly, so nextSpawnTime stays -1 until a miss or startGame
        // sets it.
        spawnBall()

        // create slider instances and show everything
        revealTargets.add(DobEdgeSlider(exitButton))
        revealTargets.add(DobEdgeSlider(bottomGroup))
        revealTargets.add(DobEdgeSlider(highScoreText))
        revealTargets.add(footRevealController)
        revealTargets.add(startButtonReveal)
        revealTargets.add(shareButtonReveal)

        var i = 0
        val l = revealTargets.size
        while (i < l) {
            val reveal = revealTargets[i]
            reveal.setBox(this)
            reveal.setSlideMode(1)
            reveal.slide()
            i++
        }
    }

    /**
     * Runs the callback at once when disabled. Otherwise each idle target counts down right away
     * and each animating one counts down on its next onSlide. With 6 targets of which 2 are
     * animating, four immediate decrements leave 2, and the two slide ends bring the count to 0
     * and run the callback.
     */
    override fun onExecute(callback: () -> Unit) {
        if (!this.enabled){
            callback()
            return
        }

        pendingCallback = callback
        val count = revealTargets.size
        pendingRevealCount = count
        for (i in 0..(count - 1)) {
            val reveal = revealTargets[i]
            if (!reveal.isAnimating) {
                // no running animation to wait for
                finishReveal()
                continue
            }
            val signal = reveal.onSlide
            signal.addOnce(object : ObjectEventListener<Any?> {
                override fun onEvent(e: Any?) {
                    finishReveal()
                }
            })
        }
    }

    /**
     * The current ball is always disposed and removed. After game over nothing else happens;
     * otherwise a life is lost and the next ball is due one second later, or endGame runs when no
     * lives remain.
     */
    fun onBallMissed(ball: Ball) {
        this.ball?.let {
            it.dispose()
            removeChild(it.getDisplay())
            this.ball = null
        }
        if (gameOver) {
            return
        }

        lives--
        updateBallVisibility()
        // (Random.nextFloat() * 2).toInt() + 1 is 1 or 2, picking one of two gasp sounds; the last
        // life plays a different sound.
        playSound(if (lives > 0) ("man_gasp-0" + (((Random.nextFloat() * 2).toInt() + 1))) else "bus_ouch", 1.0f, Float.NaN)
        if (lives > 0) {
            nextSpawnTime = Clock.currentTimeMs() + 1000
        } else {
            endGame()
        }
    }

    /**
     * "You won!" at 100 takes precedence over a high-score notice. The notice is shown once per
     * game, and only when an earlier high score exists. Every 10 catches the level rises and the
     * current ball takes the new speed; the score itself becomes the text if nothing else was
     * chosen, e.g. 20 shows "20". The ball must exist here, or this throws.
     */
    fun onBallCaught() {
        score++
        var animationText: String? = null
        if (score == 100L) {
            animationText = LocaleManager.getString("You won!")
            val details = HashMap<String, String?>()
            details["action"] = "prize_score"
            Analytics2.logEvent("game_football", details)
        } else if (score > highScore && highScore != 0L && !highScoreAnnounced) {
            highScoreAnnounced = true
            animationText = LocaleManager.getString("High Score")
        }
        updateScoreText()
        if (score % 10 == 0L) {
            if (animationText == null) {
                animationText = "" + score
            }
            level.setLevel(level.getLevel() + 1)
            (ball ?: throw IllegalStateException("Required value was null.")).setSpeed(level.getSpeed())
        }

        // show message box
        if (animationText != null) {
            val animation = createMessagePanel()
            animation.endScale = 5.0f
            animation.text.setText(animationText)
            animation.start()

            playSound("bus_applause", 1.0f, Float.NaN)
        }
    }

    /**
     * Lays out every control for the current size: the top buttons sit 8 * uiScale in from the
     * corners and below the window's top inset, with positions rounded to whole pixels. The start
     * button sits 40 * uiScale above the bottom edge, and the shoe is recentred on every pass.
     */
    override fun onValidate() {
        background.setSize(width, height)

        val panelMargin = view.window.topInset
        val A = 8
        exitButton.x = (A * uiScale).roundToInt().toFloat()
        exitButton.y = (A * uiScale + panelMargin).roundToInt().toFloat()

        shareButton.validate()
        shareButton.x = (width - shareButton.width - A * uiScale).roundToInt().toFloat()
        shareButton.y = (panelMargin + A * uiScale).roundToInt().toFloat()

        startButton.x = width / 2f - startButton.width / 2f
        startButton.y = height - startButton.height - 5 * A * uiScale

        bottomGroup.x = 10 * uiScale
        bottomGroup.y = height - bottomGroup.height

        val SPACE = 4 * uiScale
        highScoreText.x = width / 2f
        highScoreText.y = height - SPACE

        highScoreText.setPivotX(highScoreText.width / 2f)
        highScoreText.setPivotY(highScoreText.height)

        foot.moveTo(width / 2f, height - foot.getDisplay().height)
    }
    /**
     * The game's sounds: a pool on the window's sound manager, made with the first sound; null
     * while the window has no sound manager. It is released with the game.
     */
    private var gameSounds: SoundPool2? = null

    /**
     * Created on first use once the window has made its sound manager; until then this returns
     * null.
     */
    private val soundPool: SoundPool2?
        get() {
            val window = view.window
            if (gameSounds == null && window.isSoundCreated) {
                gameSounds = SoundFactory.create(window.soundManager)
            }
            return gameSounds
        }

    /**
     * The pool is released before the base dispose runs.
     */
    override fun doDispose() {
        gameSounds?.dispose()
        gameSounds = null
        super.doDispose()
    }
}

/**
 * Shares the score text through the share chooser: what MainWizardHost's showToast does (the share
 * controller's shareScreenshot with a subject and a message).
 */
private fun ScreenPresenter.share(subject: String, text: String) = showToast(subject, text)

/**
 * The game is over on a phone: the screen may turn again, as MainWizardHost's hideProgress lets
 * it (orientation back to the user's).
 */
private fun ScreenPresenter.refreshHud() = hideProgress()

/**
 * The game starts on a phone: the screen is held upright while it runs, as MainWizardHost's
 * refreshList holds it (portrait orientation).
 */
private fun ScreenPresenter.showHud() = refreshList()

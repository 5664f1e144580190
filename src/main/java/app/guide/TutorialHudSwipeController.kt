/*
 * Runs a two-phase on-screen tutorial that teaches the user to collapse and expand the HUD panel,
 * drawing an animated finger sprite, a localized hint label and a delayed close button over the
 * screen. start() wires listeners onto the HUD, inspector folder, stage resize and ticker. The
 * expand/collapse listener then moves the controller between mode 1 (HUD expanded, drag up) and
 * mode 2 (HUD collapsed, tap the temperature). The tutorial finishes once both phases are done, or
 * one phase when forcedMode is 1, or when the close button is pressed. stop() detaches everything
 * and dispatches finishedEvent.
 */
package app.guide

import animation.EventStream
import app.window.AppWindow
import app.button.RsButton
import chart.temperature.TimeBar
import runtime.Clock
import device.DeviceInfo
import inspector.InspectorFolder
import inspector.MomentContainer
import app.landscape.effects.MiniInspectorView
import app.locale.LocaleManager
import app.analytics.Analytics2
import app.analytics.Logger
import graphics.math.Vec2
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.tablet.HudSwipePanel
import app.time.TimelineController
import yo.core.options.GeneralOptions
import kotlin.math.abs
import kotlin.math.min

class TutorialHudSwipeController(private val win: AppWindow) {
	companion object

	/**
	 * 1 shows the drag-up hint with a moving finger, 2 shows the tap hint with a pulsing inspector
	 * folder; prevMode keeps the mode chosen in start(), so the listeners can tell which phase
	 * came first.
	 */
	private var mode = 0
	private var prevMode = 0
	private var forcedMode = 0
	private var finished = false
	private lateinit var fingerImage: TextureDisplayObject
	private lateinit var descriptionLabel: RsButton
	private lateinit var closeButton: RsButton
	private var fingerScale = 0.0f
	private lateinit var hud: HudSwipePanel
	private lateinit var inspectorFolder: InspectorFolder
	private lateinit var inspector: MomentContainer
	private lateinit var indicator: MiniInspectorView
	private lateinit var timeBar: TimeBar
	private lateinit var ticker: TimelineController
	private var startTime = 0L
	private var fingerX = 0.0f
	private var fingerStartY = 0.0f
	private var fingerEndY = 0.0f
	private var started = false
	@get:JvmName("finishedEventValue") val finishedEvent = FunctionSignal()
	/**
	 * Milliseconds left before the close button appears; -1 means no countdown is running.
	 */
	private var hideDelay = -1L
	private val interpolator = EventStream()

	private val onLayoutChanged = ObjectEventListener<Any?> {
		updateFingerPosition()
	}
	private val onHudDiscloseChanged = ObjectEventListener<Any?> {
		// Clears the pressed look on the inspector folder skin whenever the HUD disclose state
		// changes; the finger is hidden while the HUD is disclosed.
		inspectorFolder.skin.isPressed = false
		updateFingerVisibility()
	}
	private val onHudExpandChanged = ObjectEventListener<Any?> {
		updateFingerVisibility()
		if (mode == 1) {
			// Collapsing finishes the tutorial if it began in mode 2, because both phases are then
			// done; otherwise it switches to the tap phase.
			if (!hud.isExpanded) {
				//expand -> collapse
				if (prevMode == 2) {
					logSwipeDone()
					return@ObjectEventListener
				}
				mode = 2
				val glView = win.glView
				val scale = glView.stage.uiManager.scale
				// The finger is reset to its base scale here because updateFinger scales it by up
				// to 1.3 while mode 1 animates.
				fingerImage.scaleX = fingerScale * scale
				fingerImage.scaleY = fingerScale * scale
				updateDescription()
			}
		} else if (mode == 2) {
			if (hud.isExpanded) {
				//collapse -> expand
				Clock.mainThread().post {
					GeneralOptions.isTutorialSwipeDownComplete = true
				}
				// Expanding records swipe-down as complete, then ends the tutorial if only this
				// phase was forced or the swipe-up phase already ran.
				if (forcedMode == 1 || prevMode == 1) {
					logSwipeDone()
					return@ObjectEventListener
				}
				mode = 1
				if (!closeButton.isVisible) {
					hideDelay = 2000
				}
				updateFingerVisibility()
				updateFinger()
				updateDescription()
			}
		}
		updateFingerPosition()
	}
	private val onInspectorChanged = ObjectEventListener<Any?> {
		// Acts only when the swipe-up phase ran first and the controller has since moved to the
		// tap phase.
		if (mode != 2 || prevMode != 1) return@ObjectEventListener
		//In swipe-down mode, hide the description when the inspector changes
		descriptionLabel.parent?.removeChild(descriptionLabel)
	}
	private val onCloseClicked = ObjectEventListener<RsButton> {
		// In mode 1, updateFinger drives the slider offset, so it is put back to 0 before
		// stopping.
		if (mode == 1) {
			//If in swipe-up mode, move the panel back
			hud.slider.offset = 0.0f
		}
		Clock.mainThread().post {
			GeneralOptions.isTutorialSwipeDownCancelled = true
		}
		stop()
	}
	private val onTick = ObjectEventListener<Long> {
		val dt = ticker.deltaMs
		if (hideDelay != -1L) {
			// Counts down by the ticker's frame delta. The button is shown only if the controller
			// is still in mode 1 when the countdown passes zero.
			hideDelay -= dt
			if (hideDelay < 0) {
				hideDelay = -1L
				if (mode == 1) {
					closeButton.isVisible = true
				}
			}
		}
		if (mode == 1) {
			updateFinger()
		} else if (mode == 2) {
			// Alpha follows a 1000 ms triangle wave: t=0 gives 0.2+0.5*1.6=1.0, and t=0.5 gives
			// 0.2.
			val t = ((Clock.now() % 1000)).toFloat() / 1000
			val alpha = 0.2f + abs(t - 0.5f) * 0.8f * 2.0f
			inspectorFolder.alpha = alpha
		}
	}

	fun start() {
		// A second start is recorded as an exception but still goes ahead.
		if (started) {
			Logger.recordException(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
		}
		started = true
		Analytics2.logEvent("tut_hud_swipe_start", null)
		val glView = win.glView
		val screen = glView.screen
		val uiManager = glView.stage.uiManager
		val scale = uiManager.scale
		finished = false
		hud = screen.hud
		hud.onDiscloseChange.add(onHudDiscloseChanged)
		hud.onExpandChange.add(onHudExpandChanged)
		val infoBar = screen.inspectorFolderController
		indicator = infoBar.temperatureIndicator
		inspector = infoBar.inspector
		// The fields assigned here are lateinit, and the update calls at the end of start() read
		// them, so this order is required.
		inspectorFolder = checkNotNull(infoBar.inspectorPanel)
		inspectorFolder.onChange.add(onInspectorChanged)
		timeBar = screen.getTimeBar()
		fingerScale = Tutorial.fingerScale

		val atlas = checkNotNull(win.textureAtlas)
		fingerImage = atlas.getSprite("finger")
		// Pivot at x=72 on the top edge, so the finger's position marks the point of that spot on
		// the sprite.
		fingerImage.pivotX = 72.0f
		fingerImage.pivotY = 0.0f
		fingerImage.scaleX = fingerScale * scale
		fingerImage.scaleY = fingerScale * scale
		screen.addChild(fingerImage)

		descriptionLabel = RsButton().apply {
			alphaName = "alpha"
			colorName = "color"
			setInteractive(false)
			fontStyle = uiManager.fontManager.mediumFontStyle
			dataSource = screen.hudReadConflict
		}
		screen.addChild(descriptionLabel)

		closeButton = RsButton().apply {
			name = "close-button"
			initialize()
			setMinWidth(50 * scale)
			setMinHeight(50 * scale)
		}
		screen.addChild(closeButton)
		closeButton.isVisible = false
		closeButton.onPress.add(onCloseClicked)

		// Without a forced mode, an already expanded HUD gets the close button after 2000 ms.
		if (forcedMode == 0) {
			if (hud.isExpanded) {
				hideDelay = 2000
			}
		}
		glView.stage.onResize.add(onLayoutChanged)
		mode = 1
		// A collapsed HUD, or forcedMode 1, starts in mode 2. Forcing mode 1 while the HUD is
		// expanded is logged but still uses mode 2.
		if (!hud.isExpanded || forcedMode == 1) {
			if (hud.isExpanded) {
				Logger.recordException(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
			}
			mode = 2
		}
		prevMode = mode
		updateDescription()
		startTime = Clock.now()
		ticker = glView.stage.ticker
		ticker.onTick.add(onTick)
		updateFingerVisibility()
		updateFingerPosition()
	}

	fun stopIfRunning() {
		if (!finished) {
			stop()
		}
	}

	fun getFinishedEvent(): FunctionSignal {
		return finishedEvent
	}

	/**
	 * Set up the controller to keep only one of the tutorial-mode
	 */
	fun setForcedMode(value: Int) {
		if (forcedMode == value) return
		forcedMode = value
	}

	private fun logSwipeDone() {
		Analytics2.logEvent("tut_hud_swipe_done", null)
		stop()
	}

	private fun stop() {
		// Calling stop() before start() only marks the controller finished and dispatches the
		// event, because no listeners are attached yet.
		finished = true
		if (started) {
			started = false
			ticker.onTick.remove(onTick)
			hud.onDiscloseChange.remove(onHudDiscloseChanged)
			hud.onExpandChange.remove(onHudExpandChanged)
			inspectorFolder.alpha = 1.0f
			inspectorFolder.onChange.remove(onInspectorChanged)
			win.glView.stage.onResize.remove(onLayoutChanged)
			fingerImage.parent?.removeChild(fingerImage)
			descriptionLabel.parent?.removeChild(descriptionLabel)
			closeButton.onPress.remove(onCloseClicked)
			closeButton.parent?.removeChild(closeButton)
		}
		finishedEvent.dispatch(null)
	}

	private fun updateFingerPosition() {
		if (finished) return

		val glView = win.glView
		val screen = glView.screen
		val stage = glView.stage
		val scale = stage.uiManager.scale
		val portrait = stage.getPixelWidth() < stage.getPixelHeight()
		when (mode) {
			1 -> {
				val ipoint = Vec2()
				// The finger aims at the centre of the full inspector, or else the visible time
				// bar, or else the temperature indicator. The point is converted from the target's
				// space to global and then into the finger's parent space.
				if (inspectorFolder.fullMode) {
					ipoint.data[0] = inspector.x + inspector.width / 2.0f
					ipoint.data[1] = inspector.y + inspector.height / 2.0f
					inspector.requireParent().localToGlobal(ipoint, ipoint)
				} else if (timeBar.isVisible) {
					ipoint.data[0] = timeBar.x + timeBar.width / 2.0f
					ipoint.data[1] = timeBar.y + timeBar.height / 2.0f
					timeBar.requireParent().localToGlobal(ipoint, ipoint)
				} else {
					ipoint.data[0] = indicator.x + indicator.width / 2.0f
					ipoint.data[1] = indicator.y + indicator.height / 2.0f
					indicator.requireParent().localToGlobal(ipoint, ipoint)
				}
				fingerImage.requireParent().globalToLocal(ipoint, ipoint)
				// The animation clock restarts only when the target x changes, so a resize that
				// only shifts y does not reset the cycle.
				if (fingerX != ipoint.data[0]) {
					fingerX = ipoint.data[0]
					startTime = Clock.now()
				}
				fingerStartY = ipoint.data[1]
				// The end point is twice the finger's height above the parent's origin, so the
				// swipe runs off the top.
				fingerEndY = -DisplayUtil.getHeight(fingerImage) * 2
				updateFinger()
			}
			2 -> {
				indicator.refresh()
				val ipoint = Vec2(
						indicator.x + (indicator.width / 2.0f),
						indicator.y + indicator.height + 2 * scale
				)
				indicator.requireParent().localToGlobal(ipoint, ipoint)
				fingerImage.requireParent().globalToLocal(ipoint, ipoint)
				fingerImage.x = ipoint.data[0]
				fingerImage.y = ipoint.data[1]
			}
		}
		descriptionLabel.validate()
		val textField =
				descriptionLabel.label ?: throw IllegalStateException("Required value was null.")
		// Width cap example: stage width 1080 and scale 3 give min(1050, 900) = 900. The label is
		// validated again after invalidation so its width reflects the new cap.
		textField.maxWidth = min(stage.getPixelWidth() - 10 * scale, 300 * scale)
		descriptionLabel.invalidate()
		descriptionLabel.validate()
		val x = (stage.getPixelWidth() / 2 - descriptionLabel.width / 2).toInt()
		// The label sits below the HUD's bottom edge, or below the time bar on a landscape tablet,
		// plus 25 or 50 scaled pixels.
		var y = (hud.slider.offset + screen.hud.height).toInt()
		if (DeviceInfo.isTablet && !portrait) {
			val timeline = screen.getTimeBar()
			y = (timeline.y + timeline.height + 25 * scale).toInt()
		}
		y += ((if (mode == 1) 25f else 50f) * scale).toInt()
		descriptionLabel.x = x.toFloat()
		descriptionLabel.y = y.toFloat()

		closeButton.validate()
		// The close button is centred on the label's top-right corner.
		closeButton.x = (x + descriptionLabel.width) - closeButton.width / 2
		closeButton.y = (y - closeButton.height / 2).toFloat()
	}

	private fun updateFingerVisibility() {
		val visible = !hud.isDisclosed
		if (fingerImage.isVisible == visible) return
		// Changing visibility restarts the finger animation from the start of its cycle.
		startTime = Clock.now()
		fingerImage.isVisible = visible
		if (mode == 2 && !visible) {
			inspectorFolder.alpha = 1.0f
		}
	}

	private fun updateFinger() {
		val stage = win.glView.stage
		val scale = stage.uiManager.scale
		val dt = Clock.now() - startTime

		//finger
		if (fingerImage.isVisible) {
			// One cycle is 2000 ms. For t below 0.4 the finger holds at the start point while its
			// scale eases from 1.3 to 1.0 (t=0.3 gives 1.15). From 0.4 to 1.0 it moves to
			// fingerEndY through the interpolator.
			val t = abs(dt % 2000.0f / 2000.0f)
			val fingerScale = if (t < 0.2) {
				1.3f
			} else if (t < 0.4) {
				1.3f - ((t - 0.2f) * 0.3f) / 0.2f
			} else {
				1.0f
			}
			val y = if (t < 0.2) {
				fingerStartY
			} else if (t < 0.4) {
				fingerStartY
			} else {
				fingerStartY + (fingerEndY - fingerStartY) * interpolator.getInterpolation((t - 0.4f) / (1.0f - 0.4f))
			}
			fingerImage.x = fingerX
			fingerImage.y = y
			fingerImage.scaleX =
					this.fingerScale * fingerScale * scale
			fingerImage.scaleY =
					this.fingerScale * fingerScale * scale

			//panel
			val t1 = if (t > 0.4 && t < 1.0f) {
				(t - 0.4f) / (1.0f - 0.4f)
			} else {
				1.0f
			}
			// The panel offset is 0 at both ends of the movement and lowest at the midpoint: t=0.7
			// gives t1=0.5 and an offset of -37.5*scale.
			hud.slider.offset = (abs(t1 - 0.5f) - 0.5f) * 75 * scale
		}
	}

	private fun updateDescription() {
		// Mode 1 asks for a drag upward, and any other mode shows the tap hint.
		val s = if (mode == 1) {
			LocaleManager.get("To hide weather information, drag it upwards")
		} else {
			LocaleManager.get("Tap the temperature to reveal weather information")
		}
		descriptionLabel.text = s
	}

}

/*
 * Shows the status of the moment model's weather in a panel with a label row, a reload button, a
 * station change button and a details line, and fades the panel in or out. Model delta events,
 * timer ticks and network changes all end in updateWeatherView, which recomputes every text,
 * visibility and the fade target. Each loader task is tracked in currentWeatherTask from its start
 * signal to its finish, and on finish the task's loaded flag goes to StartRunnable. Listeners are
 * added in doStageAdded and removed in doStageRemoved. The network and load-group listeners are
 * posted to the main thread. doInit must have built the buttons before updateWeatherView runs,
 * because it reads those lateinit fields.
 */
package app.weather5

import app.button.Pressable
import app.button.RsButton
import app.button.ControlRegistry
import rs.core.thread.ThreadControllerRegistry
import debug.DebugFlags
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import app.locale.LocaleManager
import app.location2.WeatherStation
import app.analytics.Logger
import landscape.YoStage
import app.moment.MomentModel
import app.moment.MomentDelta
import app.net.NetworkMonitor
import app.net.InternetAccess
import app.weather2.WeatherFormatter
import app.weather2.ForecastLoadTask
import rs.core.RsError
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.print
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.time.DelayTimer
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.text.TextField
import app.weather2.WeatherState

/**
 * The content is a vertical LayoutContainer from createStyle, so the children doInit adds to it
 * stack in that order: the horizontal label and reload row, then changeButton, then detailsButton.
 */
class WeatherStatePanel(momentModel: MomentModel) : SkinnedContainer(LayoutContainer(createStyle())) {
	/**
	 * Holds the last value passed to setPanelInteractive, so that a repeated call with the same
	 * value returns at once.
	 */
	private var interactiveEnabled: Boolean = false
	private lateinit var labelButton: RsButton

	private lateinit var reloadButton: RsButton

	private lateinit var detailsButton: RsButton
	private lateinit var changeButton: RsButton

	private lateinit var horizontalContainer: LayoutContainer

	internal var isLoading: Boolean = false

	private lateinit var pencilIcon: TextureDisplayObject
	private lateinit var smallPencilIcon: TextureDisplayObject

	/**
	 * Read by updateWeatherView: while true, the label shows the updating text and the reload
	 * button stays hidden.
	 */
	internal var isUpdating: Boolean = false

	/**
	 * Reset from InternetAccess.isLocked on each task finish. While true, the expired-weather
	 * branch of updateWeatherView is skipped.
	 */
	private var isForecastLoaded: Boolean = false

	/**
	 * Stays false until attachWeatherListeners reads NetworkMonitor on the main thread. Until then
	 * the reload button stays hidden, and missing data shows "No connection".
	 */
	private var isConnected: Boolean = false

	/**
	 * Copied on each updateWeatherView from the model or from its original. onPressRelease uses it
	 * to decide whether to emit onClearSettings.
	 */
	var weatherError: RsError? = null
		private set

	/**
	 * At most one loader task is tracked. onTaskStarted logs an exception when an earlier task was
	 * never cleared by onTaskFinished or detachWeatherListeners.
	 */
	private var currentWeatherTask: CompositeTask? = null
	private val momentModel: MomentModel = momentModel
	@JvmField
	var onShowSettings: FunctionSignal = FunctionSignal()
	@JvmField
	var onClearSettings: FunctionSignal = FunctionSignal()

	/**
	 * When false, the reload button, the error branch and the expired branch are all suppressed,
	 * so errors fall through to the later branches.
	 */
	@JvmField
	var isActionEnabled: Boolean = true

	/**
	 * Each tick redraws through onTimerTick. While it runs, errors and the formatted weather can
	 * be shown; once it stops, the panel fades out unless an earlier branch applies.
	 */
	internal var updateTimer: DelayTimer = DelayTimer(1000L, 1)

	/**
	 * Set for a slow refresh: loading then restarts the update timer at 3 s instead of 1 s.
	 */
	internal var useLongDelay = false

	/**
	 * Kept in a field so that detachWeatherListeners removes the same instance that
	 * attachWeatherListeners added.
	 */
	private val onNetworkChange: () -> Unit = { scheduleWeatherCheck() }

	private val onReloadClick = object : ObjectEventListener<RsButton> {
		override fun onEvent(value: RsButton) {
			// The refresh is posted to the main thread rather than run on the button's event
			// thread.
			ThreadControllerRegistry.mainThreadController.post {
				momentModel.location.weather.refresh(true, 0L, true)
			}
		}
	}

	private val onModelChanged = object : ObjectEventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			// Every delta from this model must be a MomentDelta, or the cast throws. Only
			// all-changed or weather-changed deltas cause a redraw.
			val delta = value.delta as MomentDelta
			if (!delta.allChanged && !delta.weatherChanged) {
				return
			}
			updateWeatherView();
		}
	}

	private val onTaskStarted = object : ObjectEventListener<Event> {
		override fun onEvent(value: Event) {
			// Throws if the task signal arrives on any thread but the main one.
			ThreadControllerRegistry.mainThreadController.checkThread()
			if (currentWeatherTask != null) {
				Logger.recordException(IllegalStateException("myCurrentWeatherTask is not null"))
			}
			val task = (value as TaskEvent).task as CompositeTask
			// A task that is already finished is neither tracked nor given EnableRunnable.
			if (task.isFinished) {
				return
			}
			currentWeatherTask = task
			task.onProgressSignal.add(onTaskProgress)
			task.onFinishSignal.add(onTaskFinished)
			// Runs on the panel's own thread controller, after both signal listeners are in place.
			threadController.execute(EnableRunnable(this@WeatherStatePanel))
			
		}
	}

	private val onTaskFinished: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
		override fun onEvent(value: TaskEvent) {
			val task = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
			if (currentWeatherTask != null) {
				currentWeatherTask!!.onFinishSignal.remove(this)
				currentWeatherTask!!.onProgressSignal.remove(onTaskProgress)
			}
			// The reference is cleared before StartRunnable runs, so the next taskSignal sees no
			// task and does not report the "not null" error.
			currentWeatherTask = null
			// Worked out after the listeners are removed and the reference cleared. The result
			// decides what StartRunnable receives.
			val loaded = hasLoadedWeather(task)
			threadController.execute(StartRunnable(this@WeatherStatePanel, loaded))
			isForecastLoaded = InternetAccess.isLocked
		}
	}

	/**
	 * The same instance is added and removed on every progress signal, so a removal always matches
	 * its add.
	 */
	private val onTaskProgress = EmptyListener()
	
	private val onTimerTick = object : ObjectEventListener<DelayTimer> {
		override fun onEvent(value: DelayTimer) {
			updateWeatherView();
		}
	}

	private val onPanelMotion = object : ObjectEventListener<InputEvent> {
		override fun onEvent(value: InputEvent) {
			val event = value
			// A start is checked before a cancel, and a cancel before an end. An event that
			// matches none of them is ignored.
			if (event.isStart()) {
				onPressDown(event)
			} else if (event.isCancel) {
				onPressCancel()
			} else if (event.isEnd()) {
				onPressRelease(event)
			}
		}
	}

	private var panelName: String = "WeatherStatePanel"

	/**
	 * The panel begins invisible at alpha 0. It appears only after updateWeatherView fades it in.
	 */
	init {
		name = "weatherStatePanel"
		isVisible = false
		alpha = 0f
		setFocusable(false)
	}

	fun resetPressed() {
		setPressed(false)
	}

	// True if any weather load task inside the composite task has loaded weather
	private fun hasLoadedWeather(task: CompositeTask): Boolean {
		val children = task.children
		val n = children.size
		var loaded = false
		for (i in 0 until n) {
			var child = children[i]
			if (child is ThreadSwitchTask) {
				// Only one level of wrapper is removed. A target that is itself a composite is
				// then handled by the recursion below.
				child = child.getTarget() ?: throw NullPointerException("task.target is null")
			}
			if (child is CompositeTask) {
				if (hasLoadedWeather(child)) {
					loaded = true
				}
				// Skips the cast below, which would fail on a composite.
				continue
			}
			// Any child that is neither a wrapper nor a composite is assumed to be a
			// ForecastLoadTask, so another task type here throws a ClassCastException.
			if ((child as ForecastLoadTask).downloadTask != null) loaded = true
		}
		return loaded
	}

	

	private fun onPressDown(event: InputEvent?) {

	}

	private fun onPressRelease(event: InputEvent) {
		// Only a release that began as a press, ends over the panel and is not consumed does
		// anything. A visible changeButton takes precedence over an error.
		if (isPressed() && isHit && !event.consumed) {
			if (changeButton.isVisible) {
				onShowSettings.emit("currentSettings")
			} else if (weatherError != null) {
				onClearSettings.emit(null)
			}
		}
	}

	private fun onPressCancel() {
		// A cancel does not emit any signal; it only clears the pressed look and redraws.
		updateButtonPressState()
	}

	private fun updateButtonPressState() {
		// The press counts only while the pointer is still over the panel. The result is pushed
		// into content only when content implements Pressable.
		val pressed = isPressed() && isHit
		if (content is Pressable) {
			(content as Pressable).isPressed = pressed
		}
		updateWeatherView()
	}

	fun setPanelInteractive(value: Boolean) {
		if (interactiveEnabled == value) return
		interactiveEnabled = value
		isInteractive = value
		// detailsButton and smallPencilIcon exist only after doInit, so before that only the flag
		// and isInteractive change.
		if (isInitialized()) {
			detailsButton.content = if (value) smallPencilIcon else null
		}
	}

	fun updateWeatherView() {
		// Must run on the panel's thread. It reads buttons that doInit creates.
		threadController.checkThread()
		val weatherModel = momentModel.momentWeather
		val locationInfo = momentModel.location.info

		var currentWeather = weatherModel.getSource() == "current"
		var weatherError = weatherModel.getError()
		var isWeatherExpired = weatherModel.isExpired
		// When a substitute is shown, the source, error and expiry all come from the original, so
		// the panel reports on the weather it stands in for.
		if (weatherModel.hasOriginal()) {
			val original = weatherModel.original
			currentWeather = original.text == "current"
			weatherError = original.error
			isWeatherExpired = original.failed
			print("isSubstituted=true, weatherError=${weatherError}, original.weatherError=${original.error}, isWeatherExpired=${isWeatherExpired}")
		}

		var station: WeatherStation? = null

		// A station is only looked up for the "current" source. The location's own station is
		// tried first, then the station of its server location.
		if (currentWeather) {
			station = locationInfo?.getStation()
			if (station == null) {
				station = locationInfo?.weatherLocation?.station
			}
		}

		// Example: the current source, a network station, a connection and expired weather with no
		// error give true. An airport station always gives false.
		val isStationProblem = station != null && station.isNetworkStation() && this.isConnected && (weatherError != null || isWeatherExpired)
		// Example: not updating, connected, actions enabled and an error with any id other than
		// "internetAccessLocked" shows the reload button. A locked internet access never shows it.
		val reloadVisible = !isUpdating && weatherError != null && this.isConnected && this.isActionEnabled && weatherError.errorId != "internetAccessLocked"
		reloadButton.isVisible = reloadVisible
		horizontalContainer.invalidate()

			var error: RsError? = weatherError
			// Stored before the branches, so onPressRelease sees the error of the last redraw even
			// if an earlier branch hid it.
			this.weatherError = error
			var errorMessage: String? = null
			if (error != null) {
				errorMessage = error.getErrorMessage()
				if (errorMessage == null) {
					errorMessage = "Update error"
				}
				errorMessage = LocaleManager.translate(errorMessage)
			}
			val location = momentModel.isNight()
			val labelText = labelButton.label ?: throw IllegalStateException("Required value was null.")
			val needUpdate: Boolean
			val isWeatherError: Boolean
			val isStationOutOfOrder: Boolean

			// The first matching case wins, in this order: updating, error while the timer runs,
			// no data, expired without a forecast, timer stopped, and finally the formatted
			// weather. For example, expired data from a failing network station while connected
			// picks the expired case and shows "Station is out of order".
			if (isUpdating) {
				needUpdate = true
				isWeatherError = false
				isStationOutOfOrder = false
				labelText.setText(LocaleManager.translate("Updating weather") + "...")
				labelButton.content = null
			} else if (error != null && this.isActionEnabled && error.errorId != "internetAccessLocked" && updateTimer.isRunning) {
				needUpdate = true
				isWeatherError = true
				isStationOutOfOrder = false
				labelText.setText(LocaleManager.translate(errorMessage ?: "Update error"))
			} else if (!weatherModel.hasData) {
				needUpdate = true
				isWeatherError = false
				isStationOutOfOrder = false
				val statusText = if (!isConnected) {
					LocaleManager.translate("No connection")
				} else {
					LocaleManager.translate("No weather")
				}
				labelText.setText(statusText)
			} else if (isWeatherExpired && this.isActionEnabled && !this.isForecastLoaded) {
				needUpdate = true
				isWeatherError = false
				isStationOutOfOrder = true
				var statusText = if (weatherModel.hasOriginal()) {
					LocaleManager.translate("Forecast displayed")
				} else {
					LocaleManager.translate("Weather expired")
				}
				if (isStationProblem) {
					statusText = LocaleManager.translate("Station is out of order")
				}
				labelText.setText(statusText)
			} else if (!updateTimer.isRunning) {
				if (DebugFlags.enabled) {
					needUpdate = isPressed()
				} else {
					needUpdate = false
				}
				isWeatherError = false
				isStationOutOfOrder = false
			} else {
				labelText.setText(WeatherFormatter.formatCurrent(weatherModel, location))
				needUpdate = true
				isWeatherError = false
				isStationOutOfOrder = false
			}

			labelButton.isVisible = true

			// Shown only for a station problem in the error case or the expired case, which also
			// makes a release emit onShowSettings.
			changeButton.isVisible = isStationProblem && (isWeatherError || isStationOutOfOrder)

			if (changeButton.isVisible) {
				if (station != null) {
					changeButton.setLabelText(station.name)
				} else {
					changeButton.setLabelText(LocaleManager.translate("Change"))
				}
			}
			// Nothing is wanted and the panel is already hidden, so the details and the fade are
			// skipped.
			if (!needUpdate && !isVisible) {
				return
			}
			// False only while updating, with no error, and offline.
			val detailsVisible = !(isUpdating && error == null && !isConnected)
			if (detailsButton.isVisible != detailsVisible) {
				detailsButton.isVisible = detailsVisible
				val parentContainer = content ?: throw IllegalStateException("Required value was null.")
				parentContainer.invalidate()
				invalidate()
			}
			if (detailsVisible) {
				var detailsText = ""
				// Example: a station with id "ABC" and name "Central" gives "ABC - Central". If it
				// is not a network station, the translated "Airport" is put in front of that.
				if (weatherModel.getSource() == "current" && station != null && station.name != null) {
					val name = station.name
					detailsText = name ?: ""
					if (name != null) {
						val origin = station.id
						if (origin != null && origin != name) {
							detailsText = origin + " - " + name
						}
						if (!station.isNetworkStation()) {
							detailsText = LocaleManager.translate("Airport") + " " + detailsText
						}
					}
				}
				val weatherStationObserved = station
				// The observation age is added only in the expired case. A substitute reports its
				// original's timestamp instead of the model's update time.
				if (weatherStationObserved != null && isStationOutOfOrder) {
					detailsText += "\n" + LocaleManager.translate("Observed")
					val weatherTime = weatherModel.updateTime.time
					detailsText += " " + WeatherFormatter.formatAge(if (weatherModel.hasOriginal()) weatherModel.original.timestamp else weatherTime)
				}
				// When offline with data, the whole details text is replaced, including any
				// station and age lines.
				if (!isConnected && weatherModel.hasData) {
					detailsText = LocaleManager.translate("No connection")
				}
				detailsButton.requireLabel().setText(detailsText)
				// An empty text hides the details line, even though detailsVisible was true.
				detailsButton.isVisible = detailsText != ""
				detailsButton.invalidate()
				invalidate()
			}
			// A hidden panel that is about to show starts from alpha 0, so animateAlpha always fades in
			// from fully transparent.
			if (needUpdate && !isVisible) {
				alpha = 0f
			}
			// Fades in when something is shown and out otherwise. Hiding is left to animateAlpha.
			animateAlpha(if (needUpdate) 1f else 0f)
			invalidate()
			labelButton.invalidate()
			horizontalContainer.invalidate()
			this.validate()
		
	}

	override fun doDispose() {
		// Stops further ticks from redrawing after disposal.
		updateTimer.cancel()
		super.doDispose()
	}

	override fun doInit() {

		var layoutStyle: HorizontalLayout
		// Requires the panel to be on a stage with a uiManager, so doInit cannot run while the
		// panel is detached.
		val page = stage?: throw NullPointerException("stage is null")
		val theme = page.uiManager ?: throw NullPointerException("stage is null")
		val rsTheme = theme.layout as ControlRegistry
		val atlas = YoStage.instance.uiAtlas ?: throw IllegalStateException("Required value was null.")

		pencilIcon = atlas.createSprite("pencil")
		pencilIcon.setScaleX(1f)
		pencilIcon.setScaleY(1f)
		// A second, separate pencil sprite scaled to 0.8. setPanelInteractive puts it into
		// detailsButton, while the full-size one stays in changeButton.
		smallPencilIcon = atlas.createSprite("pencil")
		smallPencilIcon.setScaleX(0.8f)
		smallPencilIcon.setScaleY(0.8f)
		layoutStyle = HorizontalLayout()
		layoutStyle.setVerticalAlign(2)
		horizontalContainer = LayoutContainer(layoutStyle)
		
		horizontalContainer.setAutoSize(true)
		val content = this.content ?: throw IllegalStateException("Required value was null.")
		content.addChild(horizontalContainer)
		// Sizes scale with dpiScale. At 2, for example, label widths cap at 600 and the reload
		// button is at least 88 by 88.
		val panelScaleFactor = theme.dpiScale
		labelButton = RsButton()
		labelButton.setFocusable(true)
		labelButton.name = "RsButtonTransparent"
		labelButton.alphaName = "alpha"
		labelButton.colorName = "color"
		labelButton.createLabel()
		
		labelButton.requireLabel().setText("")
		labelButton.requireLabel().setMaxWidth(300 * panelScaleFactor)
		// The inner buttons are not interactive, so presses reach the panel's own motion handler.
		// reloadButton is the only one left interactive.
		labelButton.isInteractive = false
		horizontalContainer.addChild(labelButton)
		labelButton.validate()

		reloadButton = RsButton()
		reloadButton.setFocusable(true)
		reloadButton.alphaName = "alpha"
		reloadButton.colorName = "color"

		reloadButton.name = "RsButtonTransparent"
		
		reloadButton.onPress.add(onReloadClick)
		
		reloadButton.content = atlas.createSprite("reload")
		reloadButton.pivotX = 0f
		reloadButton.pivotY = 0f
		reloadButton.setMinWidth(44 * panelScaleFactor)
		reloadButton.setMinHeight(44 * panelScaleFactor)

		horizontalContainer.addChild(reloadButton)

		changeButton = RsButton()
		changeButton.setFocusable(true)
		changeButton.name = "RsButtonTransparent"
		changeButton.alphaName = "alpha"
		changeButton.colorName = "color"
		changeButton.createLabel()
		changeButton.setHorizontalPadding(0f)
		changeButton.setVerticalPadding(0f)
		
		changeButton.requireLabel().setText(LocaleManager.translate("Change"))
		changeButton.content = pencilIcon
		changeButton.labelAlign = 2
		changeButton.isInteractive = false
		changeButton.validate()
		content.addChild(changeButton)
		changeButton.isVisible = false

		detailsButton = RsButton()
		detailsButton.name = "RsButtonTransparent"
		detailsButton.setFocusable(true)
		detailsButton.alphaName = "alpha"
		detailsButton.colorName = "color"
		detailsButton.createLabel()
		detailsButton.setHorizontalPadding(0f)
		detailsButton.setVerticalPadding(0f)
	
		detailsButton.requireLabel().setFontStyle(rsTheme.smallFontStyle)
		detailsButton.requireLabel().setMaxWidth(300 * panelScaleFactor)
		detailsButton.isInteractive = false
		detailsButton.labelAlign = 1
		detailsButton.isVisible = false
		detailsButton.isInteractive = false
		detailsButton.validate()
		content.addChild(detailsButton)
	}

	override fun doStageAdded() {
		super.doStageAdded()
		// Listeners are added before the first redraw. That redraw runs with isConnected still
		// false, because the network state is read later by the posted attach.
		threadController.checkThread()
		val stage = stage ?: throw NullPointerException("stage is null")
		val theme = stage.uiManager ?: throw NullPointerException("stage is null")
		val panelScaleFactor = theme.dpiScale
		val layout = horizontalContainer.layout as HorizontalLayout
	
		layout.setGap(10 * panelScaleFactor)
		updateTimer.onTick.add(onTimerTick)
		onMotion.add(onPanelMotion)
		momentModel.deltaEvent.add(onModelChanged)
		momentModel.location.weather.taskSignal.add(onTaskStarted)
		// Deferred to the main thread. attachWeatherListeners returns early if the panel was
		// disposed in the meantime.
		ThreadControllerRegistry.mainThreadController.post { attachWeatherListeners() }
		updateWeatherView()
	}

	override fun doStageRemoved() {
		
		// The posted detach mirrors the posted attach. The other listeners are removed at once, in
		// the reverse of how they were added.
		ThreadControllerRegistry.mainThreadController.post { detachWeatherListeners() }
		momentModel.deltaEvent.remove(onModelChanged)
		momentModel.location.weather.taskSignal.remove(onTaskStarted)
		updateTimer.onTick.remove(onTimerTick)
		onMotion.remove(onPanelMotion)
		super.doStageRemoved()
	}
	
	override fun setPressed(value: Boolean) {
			// Only a real change of state updates the press look and redraws.
			if (super.isPressed() == value) return
			super.setPressed(value)
			updateButtonPressState()
		}

	/**
	 * Returns panelName, not the name set in init.
	 */
	override fun getStyleName(): String = panelName

	private fun attachWeatherListeners() {
		if (isDisposed()) return
		val net = NetworkMonitor
		isConnected = net.isConnected
		net.networkChangeEvent.add(onNetworkChange)
		// Picks up a load group that is already running, so its finish is still handled even
		// though its start signal came before this listener.
		val task = momentModel.location.weather.loadGroup
		currentWeatherTask = task
		if (task != null) {
			task.onFinishSignal.add(onTaskFinished)
			task.onProgressSignal.add(onTaskProgress)
		}
		threadController.execute(ResetRunnable(this))
	}

	private fun detachWeatherListeners() {
		NetworkMonitor.networkChangeEvent.remove(onNetworkChange)
		currentWeatherTask?.let {
			it.onFinishSignal.remove(onTaskFinished)
			it.onProgressSignal.remove(onTaskProgress)
			currentWeatherTask = null
		}
	}

	private fun scheduleWeatherCheck() {
		// The connection state is read on the calling thread, then applied and redrawn on the
		// panel's thread.
		val connected = NetworkMonitor.isConnected
		if (!isDisposed()) {
			threadController.post { applyConnectionState(connected) }
		}
	}

	private fun applyConnectionState(connected: Boolean) {
		isConnected = connected
		updateWeatherView()
	}

	companion object {
		private fun createStyle(): VerticalLayout {
			val result = VerticalLayout()
			result.setHorizontalAlign(5)
			return result
		}
	}
}

// The names this panel reads the model, the loader and its controls by, joined to the tree's own.

/** MomentWeatherController keeps the current weather's expiry in the alerts flag. */
private val WeatherState.isExpired: Boolean
	get() = hasAlertsFlag()

/**
 * Null when the location info has no server.
 */
private val LocationInfo.weatherLocation: WeatherLocation?
	get() = if (hasServer()) requireServer() else null

/** Motion action 3, cancel. */
private val InputEvent.isCancel: Boolean
	get() = type2 == 3

/** The button is initialized first, so its skin handler gives the label's font style. */
private fun RsButton.createLabel(): TextField {
	initialize()
	return ensureLabel()
}

/**
 * Throws IllegalStateException when the label was never created.
 */
private fun RsButton.requireLabel(): TextField = checkNotNull(label)

private fun RsButton.setLabelText(text: String?) {
	// A null text is shown as an empty label.
	ensureLabel().setText(text ?: "")
}

/** The line shown for the weather itself: how old its observation is ("Observed 5 min"). */
@Suppress("UNUSED_PARAMETER")
private fun WeatherFormatter.formatCurrent(weather: WeatherState, isNight: Boolean): String =
	formatObservationTime(weather, false)

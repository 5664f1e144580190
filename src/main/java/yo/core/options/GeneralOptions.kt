/*
 * Keeps the app's general settings as a tree of OptionsBase sections whose flags, counters and
 * timestamps are loaded from JSON and saved back to it. The root object registers its nested
 * sections as children in its first init block, and each child has its own doReadJson and
 * doWriteJson. Most properties keep a backing field and pass the old and new values to
 * invalidateOnChange before storing the new one. Methods that change maps or sets call invalidate
 * directly. Offer counters and seen features are saved under generated keys, which doReadJson
 * recognises by their suffix or prefix.
 */
package yo.core.options

import device.DeviceInfo
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long
import app.model.StoreConfig
import app.time.TimeUtils

/**
 * As a Kotlin object it has a single instance, and its property initializers and both init blocks
 * run in source order the first time the object is touched.
 */
object GeneralOptions: OptionsBase("general") {

	// Callers reach the options through instance as well as directly.
	@JvmField
	val instance: GeneralOptions = this

	@JvmStatic
	var isWasLandscapeButtonMoved = false
		set(value) {
			// The old value goes to invalidateOnChange before the field is overwritten, so
			// swapping these two lines would pass the new value twice.
			invalidateOnChange(field, value)
			field = value
		}

	@JvmStatic
	var isLandscapeWasSelected = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	@JvmStatic
	var isLandscapeButtonTapped = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * A fresh counter starts with both values at 0. An offer that gets only a count therefore
	 * reports a delta of 0, not the result of defaultOfferDelta.
	 */
	class OfferCounter {
		var offerLaunchCount = 0L
		var offerLaunchDelta = 0L
	}

	/**
	 * A class rather than an object, so several guide sections can exist under different names;
	 * this file creates four of them.
	 */
	class GuideOptions: OptionsBase {
		var show = SHOW
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var countdown = COUNTDOWN
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var timestamp = 0L
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		constructor(name: String) : super(name)

		/**
		 * A missing "timestamp" key is passed to TimeUtils.parseDateTime as the result of
		 * getString for an absent key.
		 */
		override fun doReadJson(json: JsonObject?) {
			// The read defaults are the same SHOW and COUNTDOWN constants that doWriteJson uses,
			// so one edit covers both directions.
			show = JsonUtils.getBoolean(json, "show", SHOW)
			countdown = JsonUtils.getIntOr(json, "countdown", COUNTDOWN)
			timestamp = TimeUtils.parseDateTime(JsonUtils.getString(json, "timestamp"))
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBooleanIfDiffers(parent, "show", show, SHOW)
			JsonUtils.putIntIfDiffers(parent, "countdown", countdown, COUNTDOWN)
			// The timestamp is written on every save, including its initial 0, and is formatted by
			// TimeUtils so that parseDateTime can read it back.
			JsonUtils.putString(parent, "timestamp", TimeUtils.formatDateTime(timestamp))
		}

		companion object {
			private const val SHOW = true

			private const val COUNTDOWN = 0
		}
	}

	/**
	 * parallaxOptions and funOptions in the outer object are only aliases for these singletons.
	 */
	object ParallaxOptions: OptionsBase("parallax") {

		var isEnabled = true
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		override fun doReadJson(json: JsonObject?) {
			// The read default true must stay equal to the default passed to putBooleanIfDiffers
			// below.
			isEnabled = JsonUtils.getBoolean(json, "enabled", true)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBooleanIfDiffers(parent, "enabled", isEnabled, true)
		}

	}

	object FunOptions: OptionsBase("fun") {

		var isEnabled = true
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		override fun doReadJson(json: JsonObject?) {
			isEnabled = JsonUtils.getBoolean(json, "enabled", true)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBooleanIfDiffers(parent, "enabled", isEnabled, true)
		}

	}

	/**
	 * Keeps one boolean per landscape id and stores each id directly as a key of this section's
	 * JSON.
	 */
	object SelectedLandscapesOptions: OptionsBase("selectedLandscapes") {

		/**
		 * Because this is a LinkedHashMap, ids are written in the order they were first added.
		 */
		private val selectedIds = LinkedHashMap<String, Boolean>()

		override fun doReadJson(json: JsonObject?) {
			// Entries are merged in and none are removed, so ids already in memory survive a read.
			// Each value is cast to JsonPrimitive and read with kotlinx's boolean accessor, which
			// throws when the content is not true or false.
			json?.entries?.forEach { (id, selected) ->
				selectedIds[id] = (selected as JsonPrimitive).boolean
			}
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			// The base class writes its part first, and the landscape ids follow as sibling keys
			// in the same map.
			super.doWriteJson(parent)

			selectedIds.forEach { (id, selected) ->
				JsonUtils.putBoolean(parent, id, selected)
			}
		}

		/**
		 * Selecting an id that is already selected returns early, so invalidate runs only when the
		 * map changes.
		 */
		fun selectLandscape(id: String) {
			if (selectedIds[id] == true) return
			selectedIds[id] = true
			invalidate()
		}

	}

	val backgroundLocationGuide = GuideOptions("backgroundLocationDisabledGuide")

	/** Whether the warning about both editions being installed shows (kept in the section's JSON). */
	private var duplicateWarningEnabled = true

	/**
	 * No setter exists in this file, so the value changes only through doReadJson.
	 */
	fun isDuplicateWarningEnabled(): Boolean = duplicateWarningEnabled

	// The instance offer's guide may be shown; saved as "instanceGuideEnabled", like the duplicate warning.
	private var instanceGuideEnabled = true

	/**
	 * Like the duplicate warning, this value changes only when doReadJson runs.
	 */
	fun isInstanceGuideEnabled(): Boolean = instanceGuideEnabled

	/** Billing is locked where the store build has no payments: nothing may be offered for sale. */
	fun isBillingLocked(): Boolean = !StoreConfig.isBillingAvailable()
	val alarmNotificationGuide = GuideOptions("alarmNotificationDisabledGuide")
	val authoredLandscapesGuide = GuideOptions("authoredLandscapesAndroidQMigrationGuide")
	val paymentIsBackSoonGuide = GuideOptions("paymentIsBackSoonRu")

	/**
	 * The first init block passes these aliases to addChild. They are declared above it so they
	 * are already initialized when it runs; declared below it, they would still be null at that
	 * point.
	 */
	val parallaxOptions = ParallaxOptions

	val funOptions = FunOptions

	val selectedLandscapes = SelectedLandscapesOptions

	val appUpdateOptions = AppUpdateOptions

	/**
	 * A constant val that is always true and is never read from JSON.
	 */
	val isImmersiveModeAvailable = true
	/**
	 * Backed by StoreConfig.settings under "immersiveMode" rather than by a field, so this
	 * section's doWriteJson never writes it. The setter calls invalidate even when the value does
	 * not change.
	 */
	var isImmersiveMode: Boolean
		get() = StoreConfig.settings.getBoolean("immersiveMode", false)
		set(value) {
			StoreConfig.settings.apply {
				putBoolean("immersiveMode", value)
			}
			invalidate()
		}

	/**
	 * Keyed by offer id. getOfferCounter creates entries on demand, and nothing in this file
	 * removes them.
	 */
	private val offerLaunchCounters = mutableMapOf<String, OfferCounter>()

	/**
	 * Runs after the properties declared above it and before the ones declared below it. Children
	 * are registered in the order listed here.
	 */
	init {
		addChild(AdvancedOptions)
		addChild(GeoLocationOptions)
		addChild(LaunchOptions)
		addChild(selectedLandscapes)
		addChild(parallaxOptions)
		addChild(funOptions)
		addChild(appUpdateOptions)

		addChild(backgroundLocationGuide)
		addChild(alarmNotificationGuide)
		addChild(authoredLandscapesGuide)
		addChild(paymentIsBackSoonGuide)
	}

	/**
	 * Although it is declared after the init block, its default comes from a getter, so
	 * initialization order does not affect it.
	 */
	var isKeepScreenOn = isKeepScreenOnDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * Returns the part before the suffix, or null when s does not end with it. For example,
	 * "radarOfferLaunchDelta" with "OfferLaunchDelta" gives "radar".
	 */
	private fun stripSuffix(s: String, suffix: String): String? = if (s.endsWith(suffix)) {
		s.substring(0, s.length - suffix.length)
		} else null

	/**
	 * Returns the text after the prefix, or null when there is no match, so the read loop can use
	 * ?.let to skip keys that don't fit.
	 */
	private fun stripPrefix(s: String, prefix: String): String? = if (s.startsWith(prefix)) {
		s.substring(prefix.length)
		} else null

	/**
	 * Each value is assigned through its property setter, so every loaded value passes through
	 * invalidateOnChange. The default used for each key here must equal the one doWriteJson uses
	 * for it.
	 */
	override fun doReadJson(json: JsonObject?) {
		isTutorialComplete = JsonUtils.getBoolean(json, "tutorialComplete", false)

		this.isTutorialInspectorComplete = JsonUtils.getBoolean(json, "tutorialInspectorComplete", false)
		this.isTutorialSwipeDownComplete = JsonUtils.getBoolean(json, "tutorialSwipeDownComplete", false)
		this.isTutorialSwipeDownCancelled = JsonUtils.getBoolean(json, "tutorialSwipeDownCancelled", false)
		this.isWasHudSwipedDown = JsonUtils.getBoolean(json, "wasHudSwipedDown", false)
		this.isWasHudSwipedUp = JsonUtils.getBoolean(json, "wasHudSwipedUp", false)
		this.isNotificationPermissionRequested = JsonUtils.getBoolean(json, "isNotificationPermissionRequested", false)
		this.isRuSubscriptionOffered = JsonUtils.getBoolean(json, "isRuSubscriptionOffered", false)
		this.isFenneRenMade = JsonUtils.getBoolean(json, "fenneRenMade", false)
		duplicateWarningEnabled = JsonUtils.getBoolean(json, "duplicateWarningEnabled", true)
		instanceGuideEnabled = JsonUtils.getBoolean(json, "instanceGuideEnabled", true)
		this.isLandscapeWasSelected = JsonUtils.getBoolean(json, "landscapeWasSelected", false)
		this.isLandscapeButtonTapped = JsonUtils.getBoolean(json, "landscapeButtonTapped", false)
		landscapeButtonTapTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(json, "landscapeButtonTapTimestamp"))

		landscapeDiscoveryGuideRemindCounter = JsonUtils.getIntOr(json, "landscapeDiscoveryGuideRemindCounter", 0)
		reportWeatherGuideRemindCounter = JsonUtils.getIntOr(json, "reportWeatherGuideRemindCounter", 0)
		radarButtonGuideRemindCounter = JsonUtils.getIntOr(json, "radarButtonGuideRemindCounter", 0)

		notificationPermissionGuideRemindCounter = JsonUtils.getIntOr(json, "notificationPermissionGuideRemindCounter", 0)

		this.isShowExternalStorageAlert = JsonUtils.getBoolean(json, "showExternalStorageAlert", true)
		this.isAnimatePhotoLandscapes = JsonUtils.getBoolean(json, "animatePhotoLandscapes", true)
		this.isShowIceInPhotoLandscapes = JsonUtils.getBoolean(json, "showIceInPhotoLandscapes", true)
		variousShowWaterInPhotoLandscapes = JsonUtils.getBooleanOrNull(json, "showWaterInPhotoLandscapes")
		variousShowDeviceTimeZoneForHome = JsonUtils.getBooleanOrNull(json, "showDeviceTimeZoneForHome")
		this.gmtCorrectionMinutes = JsonUtils.getIntOr(json, "gmtCorrectionMinutes", 0)
		// The value is copied into StoreConfig.settings only when the key is present, so a missing
		// key leaves the stored setting as it is instead of resetting it to false.
		if (JsonUtils.containsKey(json, "immersiveMode")) {
			this.isImmersiveMode = JsonUtils.getBoolean(json, "immersiveMode", false)
		}
		this.rateClickedGmt = TimeUtils.parseDateTime(JsonUtils.getString(json, "rateClickedGmt"))
		// Kept as text; installVersionCodeInt converts it to a number when one is needed.
		this.installVersionCode = JsonUtils.getString(json, "installVersionCode")
		radarLastUseTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(json, "radarLastUseTimestamp"))
		screenSwipeLastUseTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(json, "screenSwipeLastUseTimestamp"))
		screenSwipeGuideRemindCounter = JsonUtils.getIntOr(json, "screenSwipeGuideRemindCounter", 0)
		// A missing key gives radarTrialDaysLeftDefault, which is 5.
		radarTrialDaysLeft = JsonUtils.getIntOr(json, "radarTrialDaysLeft", radarTrialDaysLeftDefault)
		// Keys with version suffixes are matched exactly. Changing one of these strings makes a
		// previously stored value read back as the default.
		this.isWerePhotoLandscapesUpgraded = JsonUtils.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
		this.isWereRegionsUpgraded = JsonUtils.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
		this.isWasLandscapeButtonMoved = JsonUtils.getBoolean(json, "wasLandscapeButtonMoved_2_35", false)
		this.isShowExitConfirmation = JsonUtils.getBoolean(json, "showExitConfirmation", showExitConfirmationDefault)
		this.isSkipPsi = JsonUtils.getBoolean(json, "skipPsi", false)
		// Both check times are longs that default to 0 when their key is absent.
		this.lastTemperatureLeapCheckGmt = JsonUtils.getLongOr(json, "lastTemperatureLeapCheckGmt", 0L)
		this.last_rain_check_gmt = JsonUtils.getLongOr(json, "last_rain_check_gmt", 0L)
		this.storageYoWindowFolder = JsonUtils.getString(json, "storageYoWindowFolder")
		// lastSaleDate is the only value read with parseTimestamp, and it must stay paired with
		// formatTimestamp in doWriteJson.
		this.lastSaleDate = TimeUtils.parseTimestamp(JsonUtils.getString(json, "lastSaleDate"))
		this.rateSeenGmt = TimeUtils.parseDateTime(JsonUtils.getString(json, "rateSeenGmt"))
		this.isRandomLandscapeOfferSeen = JsonUtils.getBoolean(json, "randomLandscapeOfferSeen", false)
		this.isOpenAnyLandscapeSeen = JsonUtils.getBoolean(json, "openAnyLandscapeSeen", false)
		this.isKeepScreenOn = JsonUtils.getBoolean(json, "keepScreenOn", isKeepScreenOnDefault)
		this.isWasBillingLoginWallSeen = JsonUtils.getBoolean(json, "wasBillingLoginWallSeen", false)

		// Keys are matched by pattern. For example, "fenneRenOfferLaunchCount" gives the
		// offer id "fenneRen", and "featureSeen_radar" gives the feature id "radar". Each
		// value is cast to JsonPrimitive and read as a long, so a non-primitive or non-numeric
		// value throws. Entries are only added, and counters or ids already in memory are kept.
		json?.entries?.forEach { (key, value) ->
			stripSuffix(key, "OfferLaunchCount")?.let { offerId ->
				getOfferCounter(offerId).offerLaunchCount = (value as JsonPrimitive).long
			}
			stripSuffix(key, "OfferLaunchDelta")?.let { offerId ->
				getOfferCounter(offerId).offerLaunchDelta = (value as JsonPrimitive).long
			}
			// Only the key's presence matters because the value is never read, so
			// "featureSeen_radar": false still marks radar as seen.
			stripPrefix(key, "featureSeen_")?.let { featureId ->
				featureSeenIds.add(featureId)
			}
		}
	}

	/**
	 * Fields written with an IfDiffers helper pass the same default that doReadJson uses. All
	 * other fields are handed to a put helper on every save, even when they hold their defaults.
	 */
	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		JsonUtils.putBooleanIfDiffers(parent, "tutorialComplete", isTutorialComplete, false)

		JsonUtils.putBooleanIfDiffers(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
		JsonUtils.putBooleanIfDiffers(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
		JsonUtils.putBooleanIfDiffers(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
		JsonUtils.putBooleanIfDiffers(parent, "wasHudSwipedDown", isWasHudSwipedDown, false)
		JsonUtils.putBooleanIfDiffers(parent, "wasHudSwipedUp", isWasHudSwipedUp, false)
		JsonUtils.putBooleanIfDiffers(parent, "isNotificationPermissionRequested", isNotificationPermissionRequested, false)
		JsonUtils.putBooleanIfDiffers(parent, "isRuSubscriptionOffered", isRuSubscriptionOffered, false)
		JsonUtils.putBooleanIfDiffers(parent, "fenneRenMade", isFenneRenMade, false)
		JsonUtils.putBooleanIfDiffers(parent, "duplicateWarningEnabled", duplicateWarningEnabled, true)
		JsonUtils.putBooleanIfDiffers(parent, "instanceGuideEnabled", instanceGuideEnabled, true)
		JsonUtils.putBooleanIfDiffers(parent, "landscapeWasSelected", isLandscapeWasSelected, false)
		JsonUtils.putBooleanIfDiffers(parent, "landscapeButtonTapped", isLandscapeButtonTapped, false)

		JsonUtils.putInt(parent, "landscapeDiscoveryGuideRemindCounter", landscapeDiscoveryGuideRemindCounter)
		JsonUtils.putInt(parent, "reportWeatherGuideRemindCounter", reportWeatherGuideRemindCounter)
		JsonUtils.putInt(parent, "radarButtonGuideRemindCounter", radarButtonGuideRemindCounter)
		JsonUtils.putInt(parent, "notificationPermissionGuideRemindCounter", notificationPermissionGuideRemindCounter)

		JsonUtils.putString(parent, "landscapeButtonTapTimestamp", TimeUtils.formatDateTime(landscapeButtonTapTimestamp))
		JsonUtils.putBooleanIfDiffers(parent, "showExternalStorageAlert", isShowExternalStorageAlert, showExternalStorageAlertDefault)
		JsonUtils.putBooleanIfDiffers(parent, "animatePhotoLandscapes", isAnimatePhotoLandscapes, animatePhotoLandscapesDefault)
		JsonUtils.putBooleanIfDiffers(parent, "showIceInPhotoLandscapes", isShowIceInPhotoLandscapes, showIceInPhotoLandscapesDefault)
		// These two values may be null when never set. They are passed to putBoolean as they are
		// and read back with getBooleanOrNull.
		JsonUtils.putBoolean(parent, "showWaterInPhotoLandscapes", variousShowWaterInPhotoLandscapes)
		JsonUtils.putBoolean(parent, "showDeviceTimeZoneForHome", variousShowDeviceTimeZoneForHome)
		JsonUtils.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
		JsonUtils.putString(parent, "rateClickedGmt", TimeUtils.formatDateTime(rateClickedGmt))
		JsonUtils.putString(parent, "installVersionCode", installVersionCode)
		JsonUtils.putString(parent, "radarLastUseTimestamp", TimeUtils.formatDateTime(radarLastUseTimestamp))
		JsonUtils.putString(parent, "screenSwipeLastUseTimestamp", TimeUtils.formatDateTime(screenSwipeLastUseTimestamp))
		JsonUtils.putInt(parent, "screenSwipeGuideRemindCounter", screenSwipeGuideRemindCounter)
		JsonUtils.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
		JsonUtils.putBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", isWerePhotoLandscapesUpgraded)
		JsonUtils.putBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", isWereRegionsUpgraded)
		JsonUtils.putBoolean(parent, "wasLandscapeButtonMoved_2_35", isWasLandscapeButtonMoved)
		JsonUtils.putBoolean(parent, "showExitConfirmation", isShowExitConfirmation)
		JsonUtils.putBoolean(parent, "skipPsi", isSkipPsi)
		JsonUtils.putLong(parent, "lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
		JsonUtils.putLong(parent, "last_rain_check_gmt", last_rain_check_gmt)
		JsonUtils.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
		JsonUtils.putString(parent, "lastSaleDate", TimeUtils.formatTimestamp(lastSaleDate))
		JsonUtils.putString(parent, "rateSeenGmt", TimeUtils.formatDateTime(rateSeenGmt))
		JsonUtils.putBoolean(parent, "randomLandscapeOfferSeen", isRandomLandscapeOfferSeen)
		JsonUtils.putBoolean(parent, "openAnyLandscapeSeen", isOpenAnyLandscapeSeen)
		JsonUtils.putBoolean(parent, "keepScreenOn", isKeepScreenOn)
		JsonUtils.putBoolean(parent, "wasBillingLoginWallSeen", isWasBillingLoginWallSeen)

		// Both keys are written for every counter, so a counter that was given only a count is
		// saved with a delta of 0.
		offerLaunchCounters.forEach { (offerId, offerLaunchCounter) ->
			JsonUtils.putLong(parent, "${offerId}OfferLaunchCount", offerLaunchCounter.offerLaunchCount)
			JsonUtils.putLong(parent, "${offerId}OfferLaunchDelta", offerLaunchCounter.offerLaunchDelta)
		}

		// Each seen feature becomes its own key with the value true, and doReadJson recovers the
		// id by stripping the prefix.
		featureSeenIds.forEach { featureId ->
			JsonUtils.putBoolean(parent, "featureSeen_$featureId", true)
		}
	}

	/**
	 * Requires four of the tutorial flags; the swipe-down complete and cancelled flags do not
	 * count.
	 */
	val isTutorialFinished: Boolean get() = isTutorialComplete &&
		isTutorialInspectorComplete && isWasHudSwipedDown && isWasHudSwipedUp

	var isTutorialComplete: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isTutorialInspectorComplete: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isTutorialSwipeDownComplete: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isTutorialSwipeDownCancelled: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isWasHudSwipedDown: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isWasHudSwipedUp: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isNotificationPermissionRequested: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isRuSubscriptionOffered: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isFenneRenMade: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * The timestamp is refreshed on every call, but isLandscapeButtonTapped is set only on the
	 * first call; later calls return before reaching it.
	 */
	fun recordLandscapeButtonTap() {
		landscapeButtonTapTimestamp = TimeUtils.now()
		if (isLandscapeButtonTapped) return
		isLandscapeButtonTapped = true
	}

	var landscapeButtonTapTimestamp: Long = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var landscapeDiscoveryGuideRemindCounter = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var reportWeatherGuideRemindCounter = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var radarButtonGuideRemindCounter = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var notificationPermissionGuideRemindCounter = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isShowExternalStorageAlert = showExternalStorageAlertDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * Returns the stored value, or isImmersiveModeDefault when nothing is stored, so the result
	 * follows that default until a value is set.
	 */
	fun isShowWaterInPhotoLandscapes() = variousShowWaterInPhotoLandscapes ?: isImmersiveModeDefault

	/**
	 * Compares with the effective value, so setting the value the fallback already gives stores
	 * nothing and the field stays null. For example, with nothing stored and a default of true,
	 * passing true does nothing, while passing false stores false and invalidates.
	 */
	fun setShowWaterInPhotoLandscapes(value: Boolean) {
		if (isShowWaterInPhotoLandscapes() != value) {
			variousShowWaterInPhotoLandscapes = value
			invalidate()
		}
	}

	private var variousShowWaterInPhotoLandscapes: Boolean? = null

	/**
	 * Returns null when no choice has been stored; unlike isShowWaterInPhotoLandscapes, there is
	 * no fallback.
	 */
	fun isShowDeviceTimeZoneForHome(): Boolean? = variousShowDeviceTimeZoneForHome

	/**
	 * Like the other setters, this one calls invalidateOnChange, so changing only this value
	 * marks the section as changed.
	 */
	fun setShowDeviceTimeZoneForHome(value: Boolean?) {
		invalidateOnChange(variousShowDeviceTimeZoneForHome, value)
		variousShowDeviceTimeZoneForHome = value
	}

	private var variousShowDeviceTimeZoneForHome: Boolean? = null

	/**
	 * Not saved to JSON. The second init block sets it to true and then to false on Android below
	 * SDK 21.
	 */
	var isImmersiveModeDefault = true

	/** Поправка в минутах текущего часового пояса относительно GMT */
	var gmtCorrectionMinutes = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isAnimatePhotoLandscapes = animatePhotoLandscapesDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isShowIceInPhotoLandscapes = showIceInPhotoLandscapesDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/** gmt миллисекунд */
	var rateClickedGmt = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	/**
	 * Null means no value has been stored, and installVersionCodeInt turns that into -1; text that
	 * is not a number makes toInt throw.
	 */
	var installVersionCode: String? = null
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/** Код версии установки числом, -1 если не задан */
	@get:JvmName("getInstallVersionCodeValue")
	val installVersionCodeInt: Int
		get() = installVersionCode?.toInt() ?: -1

	var radarLastUseTimestamp = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var screenSwipeLastUseTimestamp = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var screenSwipeGuideRemindCounter = 0
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/** дней осталось пробной версии радара */
	var radarTrialDaysLeft = radarTrialDaysLeftDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/** конвертированы ли фото пейзажи для YoWindow 2.4 */
	var isWerePhotoLandscapesUpgraded = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isWereRegionsUpgraded = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isRandomLandscapeOfferSeen = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isOpenAnyLandscapeSeen = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isShowExitConfirmation = showExitConfirmationDefault
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var isSkipPsi = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var lastTemperatureLeapCheckGmt = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}
	var last_rain_check_gmt = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var storageYoWindowFolder: String? = null
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/** Дата последней продажи в GMT милисекундах */
	var lastSaleDate = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var rateSeenGmt = 0L
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isWasBillingLoginWallSeen = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * Uses rateSeenGmt, or rateClickedGmt when that is unset, and returns true when both are
	 * unset. The limit is 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms, so 366 days ago gives
	 * true and 364 days ago gives false.
	 */
	val isRateSeenLongAgo: Boolean get() {
		var timestamp = rateSeenGmt

		if (TimeUtils.isUnset(timestamp)) {
			timestamp = rateClickedGmt
		}

		if (TimeUtils.isUnset(timestamp)) return true // не отвечал на вопрос об оценке

		val delta = TimeUtils.now() - timestamp

		return delta > 365L * 24L * 60L * 60L * 1000L
	}

	/**
	 * True only when rateClickedGmt is set and more than 86,400,000 ms (one day) have passed since
	 * it; rateSeenGmt is not consulted.
	 */
	val isRateReminderDue: Boolean
		get() = !TimeUtils.isUnset(rateClickedGmt) && TimeUtils.now() - rateClickedGmt > 24L * 60L * 60L * 1000L

	/**
	 * Holds a single long, which is written on every save and read back with a default of 0.
	 */
	object AppUpdateOptions: OptionsBase("appUpdate") {
		var lastOfferVersionCode = 0L
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		override fun doReadJson(json: JsonObject?) {
			this.lastOfferVersionCode = JsonUtils.getLongOr(json, "lastOfferVersionCode", 0L)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
		}
	}

	/**
	 * "fenneRen" resets to 10, and every other offer resets to 2.
	 */
	private fun defaultOfferDelta(offerId: String) = if (offerId == "fenneRen") 10L else 2L

	/** Как часто показывать рекламное предложение */
	@JvmStatic
	fun getOfferLaunchDelta(offerId: String) = offerLaunchCounters[offerId]?.offerLaunchDelta ?: defaultOfferDelta(offerId)

	/**
	 * Creates the counter when the id is unknown, which also adds that id to the saved JSON.
	 * invalidate runs whether or not the value changed.
	 */
	@JvmStatic
	fun setOfferLaunchDelta(offerId: String, value: Long) {
		getOfferCounter(offerId).offerLaunchDelta = value
		invalidate()
	}

	/**
	 * Returns 0 for an id that has no counter, without creating one.
	 */
	@JvmStatic
	fun getOfferLaunchCount(offerId: String) = offerLaunchCounters[offerId]?.offerLaunchCount ?: 0L

	/** The sale may be highlighted unless its offer was switched off (a launch count of -1). */
	fun isSaleHighlightAllowed() = getOfferLaunchCount("sale") != -1L

	/** Сбросить интервал и счётчик предложения */
	@JvmStatic
	fun resetOffer(offerId: String) {
		// Each of the two setters calls invalidate, so a reset invalidates twice and leaves the
		// count at 0.
		setOfferLaunchDelta(offerId, defaultOfferDelta(offerId))
		setOfferLaunchCount(offerId, 0L)
	}

	/**
	 * Looks up the counter, or creates one at 0/0 and stores it before returning, so that writes
	 * to the returned counter are kept.
	 */
	private fun getOfferCounter(offerId: String): OfferCounter {
		var offerLaunchCounter = offerLaunchCounters[offerId]

		if (offerLaunchCounter == null) {
			offerLaunchCounter = OfferCounter()
			offerLaunchCounters[offerId] = offerLaunchCounter
		}

		return offerLaunchCounter
	}

	@JvmStatic
	fun setOfferLaunchCount(offerId: String, value: Long) {
		getOfferCounter(offerId).offerLaunchCount = value
		invalidate()
	}

	/**
	 * Sets the count to AppOptions.gmtNow plus the current delta, then multiplies the delta by
	 * countdown. For example, fenneRen with no counter and a countdown of 3 has a delta of 10, so
	 * the count becomes gmtNow + 10 and the delta becomes 30. A countdown of 0 sets the delta to
	 * 0.
	 */
	fun scheduleOffer(offerId: String, countdown: Int) {
		val offerLaunchCount = AppOptions.gmtNow
		val offerLaunchDelta = getOfferLaunchDelta(offerId)

		// The delta was read before this call, so the count on the next line uses the old delta,
		// not the multiplied one.
		setOfferLaunchDelta(offerId, offerLaunchDelta * countdown)
		setOfferLaunchCount(offerId, offerLaunchCount + offerLaunchDelta)
	}

	/**
	 * Ids are only added here and in doReadJson, never removed.
	 */
	private val featureSeenIds = mutableSetOf<String>()

	@JvmStatic
	fun isFeatureSeen(featureId: String) = featureSeenIds.contains(featureId)

	@JvmStatic
	fun markFeatureSeen(featureId: String) {
		// Returns early for an id that is already seen, so invalidate runs only the first time.
		if (isFeatureSeen(featureId)) return
		featureSeenIds.add(featureId)
		invalidate()
	}

	/**
	 * These constants serve as initial values and, for some keys, as read or write defaults. The
	 * reads of showExternalStorageAlert, animatePhotoLandscapes and showIceInPhotoLandscapes pass
	 * the literal true instead.
	 */
	private const val showExternalStorageAlertDefault = true
	private const val animatePhotoLandscapesDefault = true
	private const val showIceInPhotoLandscapesDefault = true
	private const val radarTrialDaysLeftDefault = 5
	private const val showExitConfirmationDefault = true
	/**
	 * A getter rather than a stored value, because isKeepScreenOn reads it earlier in
	 * initialization order; a stored val would still be false at that point.
	 */
	private val isKeepScreenOnDefault: Boolean
		get() = true

	/**
	 * Runs after every property above has been initialized, so its assignments override the
	 * initializer of isImmersiveModeDefault.
	 */
	init {
		isImmersiveModeDefault = true

		// Only Android below SDK 21 switches the default off; on every other platform it stays
		// true.
		if (DeviceInfo.isAndroid() && DeviceInfo.sdkVersion() < 21) {
			isImmersiveModeDefault = false
		}
	}
}

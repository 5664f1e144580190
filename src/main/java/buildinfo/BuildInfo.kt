package buildinfo

import android.os.Build
import app.model.StoreConfig
import app.model.StoreType
import yo.core.options.OptionsHost

/**
 * What the build is: its edition and the store it is published in (held by StoreConfig, so the
 * model reads the same edition and store), set by Host.initBuild before anything reads them.
 */
object BuildInfo {
    var processName: String? = null
        private set
    var optionsHost: OptionsHost? = null
        private set

    var store: StoreType
        get() = StoreConfig.store
        set(value) {
            StoreConfig.store = value
        }

    fun setProcessName(name: String) {
        processName = name
    }

    fun setEdition(value: Edition) {
        StoreConfig.license = value
    }

    fun getEdition(): Edition {
        return StoreConfig.edition
    }

    fun setOptionsHost(host: OptionsHost) {
        optionsHost = host
    }

    /** Only the free edition earns through ads and purchases. */
    fun isMonetized(): Boolean {
        return getEdition() == Edition.FREE
    }

    fun isAdsSupported(): Boolean {
        return isMonetized()
    }

    fun isBillingSupported(): Boolean {
        return isMonetized()
    }

    /** In-app updates come through Play only. */
    fun isInAppUpdateSupported(): Boolean {
        return store == StoreType.PLAY_STORE
    }

    /** Beta and Firebase-distributed builds are test builds. */
    fun isTestBuild(): Boolean {
        return store == StoreType.BETA || store == StoreType.FIREBASE
    }

    fun isOngoingNotificationSupported(): Boolean {
        return true
    }

    fun isAlarmSupported(): Boolean {
        return true
    }

    /** Immersive (sticky) full screen came with API 19. */
    fun isImmersiveSupported(): Boolean {
        return Build.VERSION.SDK_INT >= 19
    }

    /** Before Lollipop the app shows its legacy (pre-material) UI. */
    fun isLegacyUi(): Boolean {
        return Build.VERSION.SDK_INT < 21
    }
}

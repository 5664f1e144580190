package buildinfo

import android.os.Build
import yo.core.options.OptionsHost

/**
 * The store a build is made for.
 */
enum class Store {
    PLAY_STORE,
    RUSTORE,
    HUAWEI,
    BETA,
    FIREBASE
}

enum class Edition {
    FREE,
    UNLIMITED
}

/**
 * What this build is: the store it is made for and its edition, set once at start
 * (Host.initBuild), and what follows from them.
 */
object BuildInfo {
    @JvmStatic
    var store: Store = Store.PLAY_STORE

    private var edition: Edition = Edition.FREE
    private var processName: String? = null
    private var optionsHost: OptionsHost? = null

    @JvmStatic
    fun getEdition(): Edition = edition

    @JvmStatic
    fun setEdition(value: Edition) {
        edition = value
    }

    @JvmStatic
    fun setProcessName(value: String) {
        processName = value
    }

    @JvmStatic
    fun setOptionsHost(value: OptionsHost) {
        optionsHost = value
    }

    /**
     * Beta and Firebase distributions are test builds.
     */
    @JvmStatic
    fun isTestBuild(): Boolean = store == Store.BETA || store == Store.FIREBASE

    /**
     * In-app updates come from Google Play only.
     */
    @JvmStatic
    fun isInAppUpdateSupported(): Boolean = store == Store.PLAY_STORE

    /**
     * Purchases go through the store's billing, which the store builds have.
     */
    @JvmStatic
    fun isBillingSupported(): Boolean = store == Store.PLAY_STORE || store == Store.RUSTORE || store == Store.HUAWEI

    @JvmStatic
    fun isAdsSupported(): Boolean = edition == Edition.FREE

    @JvmStatic
    fun isMonetized(): Boolean = isAdsSupported() || isBillingSupported()

    /**
     * Devices before Lollipop get the legacy UI.
     */
    @JvmStatic
    fun isLegacyUi(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /**
     * Immersive mode came with KitKat.
     */
    @JvmStatic
    fun isImmersiveSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    @JvmStatic
    fun isAlarmSupported(): Boolean = true

    @JvmStatic
    fun isOngoingNotificationSupported(): Boolean = true
}

package app.model

/**
 * The store the build is published in; StoreConfig.store holds the current one.
 */
enum class StoreType {
    PLAY_STORE,
    HUAWEI,
    AMAZON,
    SAMSUNG_APPS,
    XIAOMI,
    RUSTORE,
    RUSTORE_TV,
    RUMARKET,
    NASHSTORE,
    APPBAZAR,
    APPLAND,
    SBER,
    SBER_PORTAL,
    APPSTORE,
    FIREBASE,
    BETA
}

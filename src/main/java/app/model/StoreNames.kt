/*
 * Maps each StoreType to the short label that StoreConfig.getDefault returns. The when is
 * exhaustive over the enum, so it needs no else branch, and adding a StoreType without a label
 * fails to compile.
 */
package app.model

object StoreNames {
    @JvmStatic
    fun storeName(s: StoreType): String {
        return when (s) {
            StoreType.PLAY_STORE -> "play"
            StoreType.APPSTORE -> "appstore"
            StoreType.BETA -> "beta"
            StoreType.FIREBASE -> "firebase"
            StoreType.SAMSUNG_APPS -> "samsung"
            StoreType.AMAZON -> "amazon"
            StoreType.APPLAND -> "appland"
            StoreType.HUAWEI -> "hms"
            StoreType.XIAOMI -> "xiaomi"
            StoreType.NASHSTORE -> "nashstore"
            StoreType.RUSTORE -> "rustore"
            StoreType.RUSTORE_TV -> "rustoreTv"
            StoreType.RUMARKET -> "rumarket"
            StoreType.APPBAZAR -> "appbazar"
            StoreType.SBER -> "sber"
            StoreType.SBER_PORTAL -> "sberPortal"
        }
    }
}

package billing

/**
 * Ids of the billing services a purchase can come from; the id is stored with the purchase and as
 * the user's selected service.
 */
object BillingServiceIds {
    private const val PLAY = "play"
    private const val RUSTORE = "rustore"
    private const val HUAWEI = "huawei"
    private const val HIDDEN = "hidden"

    @JvmStatic
    fun playServiceId(): String = PLAY

    @JvmStatic
    fun ruStoreServiceId(): String = RUSTORE

    @JvmStatic
    fun huaweiServiceId(): String = HUAWEI

    @JvmStatic
    fun getHiddenServiceId(): String = HIDDEN

    @JvmStatic
    fun googlePlayId(): String = PLAY

    @JvmStatic
    fun ruStoreId(): String = RUSTORE
}

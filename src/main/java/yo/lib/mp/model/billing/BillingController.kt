/*
 * Picks, creates and attaches the billing service behind the shared billing model, and turns that
 * service's purchase updates into the model's current purchase. start() takes the model's
 * selectedServiceId or a store-based preference. It then calls attach(), which caches the service
 * in serviceMap, hands it the product id list and subscribes onPurchasesUpdated. After a
 * successful connect it loads purchases and product details. When the license manager asks to
 * check RuStore purchases in Play, purchases from the Play and RuStore services are merged. A
 * later user-origin change may reattach a different service unless an id was explicitly selected.
 */
package yo.lib.mp.model.billing

import debug.DebugFlags

import app.model.StoreConfig
import app.model.StoreType

import app.analytics.Logger

import rs.core.severe
import rs.core.task.Task2 as Task

import billing.BillingService
import billing.BillingServiceIds
import billing.Purchase

import yo.lib.mp.model.YoModel

class BillingController {
    /**
     * Null until attach() runs; reading service before then fails checkNotNull.
     */
    private var _service: BillingService? = null
    var isStarted = false
    /**
     * One instance per id, so switching back to a service, or querying Play and RuStore together,
     * reuses the same object.
     */
    private var serviceMap: MutableMap<String, BillingService> = LinkedHashMap()
    /**
     * Kept as one value so detach() can disconnect the same instance that attach() connected. In
     * the dual mode it creates both services on demand if needed and hands their joined lists to
     * findPurchase.
     */
    private val onPurchasesUpdated: () -> Unit = {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            model.purchase = findPurchase(service.purchases)
        } else {
            check(StoreConfig.store == StoreType.PLAY_STORE)
            val playService = requestService(BillingServiceIds.playServiceId())
            val ruStoreService = requestService(BillingServiceIds.ruStoreServiceId())
            model.purchase = findPurchase(playService.purchases + ruStoreService.purchases)
        }
    }
    val service: BillingService
        get() = checkNotNull(_service)
    val model: BillingModel
        get() = YoModel.billingModel

    val isServiceAttached: Boolean
        get() = _service != null

    fun isDiscountStillGranted(): Boolean {
        val service = service
        return service.isDiscountStillGranted()
    }

    /**
     * The listener is disconnected before _service is cleared, so the old service stops writing to
     * the model; callable only while a service is attached.
     */
    private fun detach() {
        val service = service
        service.onPurchasesUpdated.disconnectAction(onPurchasesUpdated)
        _service = null
    }

    /**
     * Throws if no billingServiceFactory is set; otherwise the created service is cached for later
     * calls.
     */
    private fun requestService(serviceId: String): BillingService {
        val existing = serviceMap.get(serviceId)
        if (existing != null) return existing
        val service = checkNotNull(YoModel.billingServiceFactory).createBillingService(serviceId)
        serviceMap.put(serviceId, service)
        return service
    }

    /**
     * _service must be set before collectProductIds, because that reads
     * service.isLifetimeSupported. Attaching the id already attached detaches and reconnects the
     * same instance.
     */
    fun attach(serviceId: String) {
        val service = requestService(serviceId)
        if (isServiceAttached) {
            detach()
        }
        _service = service
        val productIds = collectProductIds()
        service.setProductIds(productIds)
        service.onPurchasesUpdated.connectAction(onPurchasesUpdated)
    }

    /**
     * Order is monthly, yearly, optional lifetime, sale yearly, then the Huawei discount id. A
     * null remote value falls back to a BillingModel constant, while an empty string drops that
     * entry. Example: on Huawei without lifetime support, with month_sku empty and year_sku and
     * sale_year_sku null, the result is [UNLIMITED_YEARLY, YEARLY_40_OFF,
     * HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID] and a yearSku report is logged.
     */
    private fun collectProductIds(): ArrayList<String> {
        val out = ArrayList<String>()
        val opt = YoModel
        var sku = opt.remoteConfig.getString("month_sku")
        if (sku == null) sku = BillingModel.UNLIMITED_MONTHLY
        if (sku.isNotEmpty()) out.add(sku)
        sku = opt.remoteConfig.getString("year_sku")
        // Debug overrides come before the null check, so these debug builds never report a missing
        // yearSku.
        if (StoreConfig.store == StoreType.RUSTORE && DebugFlags.isDebug) {
            sku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (StoreConfig.store == StoreType.APPBAZAR && DebugFlags.isDebug) {
            sku = "test_day_16"
        }
        if (sku == null) {
            Logger.reportException(IllegalStateException("yearSku is null"))
            sku = BillingModel.UNLIMITED_YEARLY
        }
        if (sku.isNotEmpty()) out.add(sku)
        // RuStore always offers the lifetime product, other stores only when the service supports it
        if (StoreConfig.store == StoreType.RUSTORE || service.isLifetimeSupported) {
            out.add(model.lifetimeSku)
        }
        sku = opt.remoteConfig.getString("sale_year_sku")
        if (sku == null) sku = BillingModel.YEARLY_40_OFF
        if (sku.isNotEmpty()) out.add(sku)
        if (StoreConfig.store == StoreType.HUAWEI) {
            out.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        return out
    }

    /**
     * Only creates the task; the caller must start it, as start() does.
     */
    fun createSkuDetailsTask(isPurchasesRefreshRequested: Boolean): Task {
        val service = service
        val imp = service.createLoadProductDetailsTask(isPurchasesRefreshRequested)
        return imp
    }

    fun requestPurchases(withPending: Boolean) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.trackPurchases(withPending) { _, e ->
                if (e != null) {
                    severe("Purchases load error: " + e.message)
                }
            }
        } else {
            // Same condition as store == PLAY_STORE; any other store throws IllegalStateException.
            check(!(StoreConfig.store != StoreType.PLAY_STORE))
            requestService(BillingServiceIds.playServiceId()).trackPurchases(withPending)
            requestService(BillingServiceIds.ruStoreServiceId()).trackPurchases(withPending)
        }
    }

    fun openSubscriptionPage(subscription: Purchase) {
        service.executeMangeSubscriptionIntent(subscription.sku, subscription)
    }

    /**
     * Play and beta builds switch to RuStore only when Play billing is estimated blocked and
     * RuStore is installed. RuStore builds use RuStore, Huawei uses Huawei, and any other store
     * falls back to Play.
     */
    private fun findPreferredServiceId(): String {
        if (StoreConfig.store == StoreType.PLAY_STORE || StoreConfig.store == StoreType.BETA) {
            if (YoModel.licenseManager.isPlayBillingBlockedEstimation && StoreConfig.isRustoreInstalled) {
                return BillingServiceIds.ruStoreServiceId()
            }
            return BillingServiceIds.playServiceId()
        }
        if (StoreConfig.isRustore()) {
            return BillingServiceIds.ruStoreServiceId()
        }
        if (StoreConfig.store == StoreType.HUAWEI) {
            return BillingServiceIds.huaweiServiceId()
        }
        return BillingServiceIds.playServiceId()
    }

    /**
     * Empty branches fall through to the assignment, while else skips the item, so the last
     * accepted purchase in list order wins. Example: [unlimited_yearly, other] returns the yearly
     * one; an empty list returns null. The lifetime sku counts only on Play and RuStore stores.
     */
    private fun findPurchase(purchasesList: List<Purchase>): Purchase? {
        var result: Purchase? = null
        for (c in purchasesList) {
            val sku = c.sku
            when {
                sku.contains("monthly") -> {
                }
                sku.contains("yearly") -> {
                }
                sku == BillingModel.UNLIMITED_LIFETIME && (StoreConfig.store == StoreType.PLAY_STORE || StoreConfig.store == StoreType.RUSTORE) -> {
                }
                sku == "test_inapp_38" -> {
                }
                sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID -> {
                }
                sku == "test_day_16" -> {
                }
                else -> {
                    continue
                }
            }
            result = c
        }
        return result
    }

    /**
     * Expects start() to have attached a service, since service throws otherwise; an explicit user
     * selection always wins over the preference.
     */
    private fun onUserOriginChange() {
        if (model.selectedServiceId != null) return
        val serviceId = findPreferredServiceId()
        if (service.id == serviceId) return
        attach(serviceId)
    }

    /**
     * The service is attached before connect so that the callback and the listener have one. On a
     * connect error nothing is loaded. Each call connects the user-origin listener again.
     */
    fun start() {
        isStarted = true
        var serviceId = model.selectedServiceId
        if (serviceId == null) {
            serviceId = findPreferredServiceId()
        }
        attach(serviceId)
        service.connect { hasError ->
            if (hasError) return@connect
            requestPurchases(false)
            createSkuDetailsTask(false).start()
        }
        YoModel.licenseManager.onUserOriginChange.connectAction(::onUserOriginChange)
    }
}

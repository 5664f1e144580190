package purchase

/** Purchase flow; the Host hands out no purchase listener of its own. */
class PurchaseController {
    interface Listener
}

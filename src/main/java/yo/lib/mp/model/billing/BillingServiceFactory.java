/*
 * Abstract factory whose subclasses build a BillingService for a given id string.
 */
package yo.lib.mp.model.billing;

import billing.BillingService;

public abstract class BillingServiceFactory {
    public abstract BillingService createBillingService(String id);
}

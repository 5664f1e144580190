/*
 * Extras keys, a log tag and feature page indices for the subscription screen.
 */
package yo.lib.mp.model.ui;

public final class SubscriptionConstants {
    public static final SubscriptionConstants INSTANCE = new SubscriptionConstants();

    /**
     * Same strings as the sale-mode and page-index extras in YoUiActions.
     */
    public static final String EXTRA_SALE_MODE = "saleMode";
    public static final String EXTRA_FEATURE_PAGE_INDEX = "pageIndex";
    public static final String LOG_TAG = "Subscriptions";
    /**
     * Page indices count up from zero.
     */
    public static final int PAGE_INDEX_NO_ADS = 0;
    public static final int PAGE_INDEX_ALL_LANDSCAPES = 1;
    public static final int PAGE_INDEX_NOTIFICATION_FORECAST = 2;
    public static final int PAGE_INDEX_HIDE_COPYRIGHT_BAR = 3;
    public static final int PAGE_COUNT = 3;

    public static final String EXTRA_IS_REMINDER = "reminder";

    private SubscriptionConstants() {
    }
}

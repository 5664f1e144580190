/*
 * Base listener for ad lifecycle callbacks. Every method is an empty default, so a subclass
 * overrides only the events it cares about.
 */
package ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode, String internalMessage) {
    }
}

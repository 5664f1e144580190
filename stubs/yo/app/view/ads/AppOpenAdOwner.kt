package yo.app.view.ads

/**
 * A stand-in for the app-open ad (the ad network's full-screen ad shown when the app comes to the
 * front). The Host makes one on first use; no ad is loaded or shown.
 */
class AppOpenAdOwner

/*
 * Runs one domain availability check at a time for the server connection. beginDomainCheck acts
 * only for eligible users, which needs secure mode allowed, an unrestricted store, and a Russian
 * locale, a Russian locale with the Russian domain enabled, or a home location in Russia. It sets
 * the shared ServerConfig available flag, which here marks a check in progress, sets pending, and
 * returns the resolved preferred domain or null. onRequestFinished then clears both flags, and it
 * either saves the domain on success or moves the preferred key to the next domain id after an
 * error on a connected network.
 */
package server;

import app.location2.LocationCache;
import app.location2.LocationInfo;
import app.locale.LocaleManager;
import app.net.NetworkMonitor;
import app.time.TimeUtils;
import app.model.StoreConfig;
import app.analytics.Analytics2;
import app.analytics.Logger;
import rs.core.RsError;
import yo.core.options.AppOptions;

public final class DownloadRecord {
    private boolean pending;

    private final String pickNextDomain() {
        Analytics2.logEvent("pick_next_domain", null);
        ServerConfig config = ServerConfig.INSTANCE;
        String domain = config.getAppKey();
        if (domain == null) {
            domain = config.chooseDomainId();
        }
        // With three ids and the current one at index 2, next becomes 3 and wraps to 0; a missing
        // domain gives -1, so rotation restarts at index 0.
        int index = java.util.Arrays.asList(config.getDomainIds()).indexOf(domain);
        if (index == -1) {
            Logger.ErrorLogger.recordException(new IllegalStateException("domain not found: " + config + ".nextDomainToCheck"));
        }
        int next = index + 1;
        if (next > config.getDomainIds().length - 1) {
            next = 0;
        }
        return config.getDomainIds()[next];
    }

    public final void onRequestFinished(boolean success, RsError error) {
        // Results that arrive with no check begun, or a second result for the same check, are
        // ignored because pending is cleared right below.
        if (!this.pending) {
            return;
        }
        this.pending = false;
        ServerConfig config = ServerConfig.INSTANCE;
        config.setAvailable(false);
        String domain = config.getAppKey();
        if (domain == null) {
            domain = config.chooseDomainId();
        }
        // On success the preferred key is cleared and the domain just used is stored with the
        // current time in AppOptions.
        if (success) {
            config.setAppKey(null);
            AppOptions.setDomain(domain);
            AppOptions.setTimestamp(TimeUtils.now());
            return;
        }
        // Only an error while the network is connected rotates the domain, so an offline failure
        // or one with a null error keeps the current key for the next try.
        if (error != null && NetworkMonitor.INSTANCE.isConnected()) {
            config.setAppKey(pickNextDomain());
        }
    }

    public final String beginDomainCheck() {
        StoreConfig storeConfig = StoreConfig.INSTANCE;
        LocationInfo info = LocationCache.getLocationInfo(storeConfig.getRepository().resolveHomeId());
        ServerConfig config = ServerConfig.INSTANCE;
        if (!config.getSecureAllowed() || storeConfig.isRestrictedStore() || !(LocaleManager.isRussian() || (LocaleManager.INSTANCE.hasRussianLocale() && config.getRussianDomainEnabled()) || info.isHomeInRussia())) {
            return null;
        }
        if (config.getAvailable()) {
            return null;
        }
        config.setAvailable(true);
        this.pending = true;
        // A check is started and marked pending even when no preferred key is set, and in that
        // case null is returned.
        String domain = config.getAppKey();
        if (domain != null) {
            return config.resolveDomain(domain);
        }
        return null;
    }
}

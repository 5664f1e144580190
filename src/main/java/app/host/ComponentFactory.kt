/*
 * Chooses the concrete implementation behind each platform-facing interface: analytics, review
 * requests, app updates, crash reporting, location, remote config, maps, sessions and sign-in.
 * Every create method builds a new instance on each call, and none of them caches the result.
 */
package app.host

import analytics.AnalyticsTracker
import analytics.CrashReporter
import analytics.SessionTracker
import android.app.Activity
import android.content.Context
import androidlocation.PureAndroidLocationService
import app.analytics.RemoteConfigProvider
import app.remoteconfig.FirebaseRemoteConfigProvider
import app.review.AppReviewer
import app.system.ReviewRequester
import app.update.PlayAppUpdater
import appupdate.AppUpdateService
import app.signin.SignInService
import app.signin.StandInSignInService
import app.location4.GoogleLocationMonitor
import location.LocationService
import app.map.MapFactory
import map.core.MapController
import session.DefaultSessionTracker
import yo.host.map.YoGoogleMap

class ComponentFactory {
  fun createAnalytics(): AnalyticsTracker {
    return FirebaseAnalyticsTracker()
  }

  fun createPlatform(): ReviewRequester {
    return AppReviewer()
  }

  fun createAppUpdateService(): AppUpdateService {
    return PlayAppUpdater()
  }

  fun createCrashReporter(): CrashReporter {
    return CrashlyticsReporter()
  }

  fun createGeoLocationService(context: Context, platformId: String): LocationService {
    // Only the exact id "pure_android" selects the plain Android location service; any other id
    // gets GoogleLocationMonitor.
    return if (platformId == "pure_android") {
      PureAndroidLocationService(context)
    } else {
      GoogleLocationMonitor(context)
    }
  }

  /**
   * Remote configuration comes from Firebase Remote Config.
   */
  fun createRemoteConfigSource(): RemoteConfigProvider {
    return FirebaseRemoteConfigProvider()
  }

  /** The platform services the screens reach through AppServices: the map factory. */
  fun createPlatformServices(): MapFactory {
    // Returns the same kind of object as createMapFactory, so every call builds a fresh
    // GoogleMapFactory.
    return createMapFactory()
  }

  fun createMapFactory(): MapFactory {
    return GoogleMapFactory()
  }

  fun createSessionTracker(): SessionTracker {
    return DefaultSessionTracker()
  }

  fun createActivityHelper(activity: Activity): SignInService {
    return StandInSignInService(activity)
  }

  /**
   * Holds no state; each createMapController call wraps the given activity in a new YoGoogleMap.
   */
  class GoogleMapFactory : MapFactory {
    override fun createMapController(activity: Activity): MapController {
      return YoGoogleMap(activity)
    }
  }
}

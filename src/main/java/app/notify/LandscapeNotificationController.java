/*
 * Posts a big-picture notification when new landscapes appear for the current home location.
 * start() subscribes to home-location changes and attaches geoEventListener to the home
 * LocationInfo, and homeLocationListener moves that listener whenever the home id changes. On each
 * location event, if the user option allows, the code finds landscapes not yet notified, starts a
 * Picasso load of the first one's thumbnail and marks them all notified. When the bitmap arrives,
 * showThumbnail builds and posts the notification and logs the landscape id that
 * pendingLandscapeId carries between those two steps.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.util.PendingIntents;

import app.device.info.DeviceUtils;

import app.location2.LocationInfo;
import app.location2.LocationCache;
import yo.core.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import app.analytics.Analytics2;

import app.analytics.Logger;

import app.debug.RainIntentFactory;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;

import app.host.Host;

import app.settings2.NotificationOptions;

import app.locale.LocaleManager;

import app.system.SystemContext;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;

public class LandscapeNotificationController {

    /**
     * Used only to load the launcher drawable; system services come from the application context
     * instead.
     */
    private final Context context;

    /**
     * Home location whose event dispatcher currently holds geoEventListener; it is swapped
     * whenever the home id changes.
     */
    private LocationInfo locationInfo;

    /**
     * Set by loadThumbnail and read, then cleared, by showThumbnail for analytics; a newer request
     * overwrites an older one still loading.
     */
    private String pendingLandscapeId;

    /**
     * Created on the first notification on Android O and later, then reused, so the channel is
     * registered once per controller.
     */
    private NotificationChannel notificationChannel;

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    /**
     * Call once before any notification can appear. The home location must already be in
     * LocationCache; otherwise diagnostic keys go to the logger and start throws, with
     * homeLocationListener already registered.
     */
    public void start() {
        LocationManager locationManager = Host.shared.getModel().getLocationManager();
        locationManager.geoEvent.add(this.homeLocationListener);
        String homeLocationId = locationManager.getHomeLocationId();
        this.locationInfo = LocationCache.findInfo(homeLocationId);
        if (this.locationInfo != null) {
            this.locationInfo.eventDispatcher.add(this.geoEventListener);
            return;
        }

        app.analytics.Logger.setBoolKey("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());
        app.analytics.Logger.putString("geoLocationInfo.locationId", locationManager.getMyGeoLocation().getLocationId());
        app.analytics.Logger.putString("fixedHomeId", locationManager.getFixedHomeId());
        app.analytics.Logger.putString("homeLocationId", homeLocationId);
        throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
    }

    private ObjectEventListener homeLocationListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object event) {
            onHomeLocationChanged((Event)event);
        }

        public void onHomeLocationChanged(Event event) {
            String homeLocationId = Host.shared.getModel().getLocationManager().getHomeLocationId();
            // The null-safe comparison tolerates a null id on either side; if the id is unchanged,
            // the listener stays where it is.
            if (!DeviceUtils.equalsNullSafe(locationInfo.getId(), homeLocationId)) {
                // Detaching first stops the old location from triggering notifications and keeps
                // the listener from being registered twice.
                locationInfo.eventDispatcher.remove(geoEventListener);
                locationInfo = LocationCache.get(homeLocationId);
                locationInfo.eventDispatcher.add(geoEventListener);
            }
        }

    };

    private ObjectEventListener geoEventListener = event -> handleLocationUpdate((Event) event);

    private void handleLocationUpdate(Event e) {
        // Checked on every event, so switching the option takes effect without re-registering any
        // listener.
        if (!NotificationOptions.getEnableLandscapeNotifications()) {
            return;
        }
        String homeLocationId = Host.shared.getModel().getLocationManager().getHomeLocationId();
        String[] notifyLandscapeList = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);

        boolean notify = notifyLandscapeList.length != 0;

        Logger.log("handleServerLocationInfoUpdate: notify=" + notify + ", homeLocationId=" + homeLocationId);
        if (notify) {
            loadThumbnail(notifyLandscapeList);
            // Landscapes are marked as soon as the load is queued, so later events don't list them
            // again, even before the notification shows.
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
        }
    }

    private void loadThumbnail(String[] notifyLandscapeList) {
        // Only the first landscape gets a thumbnail; the others are just marked notified. The
        // caller passes only non-empty arrays.
        String landscapeId = notifyLandscapeList[0];
        String thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        pendingLandscapeId = landscapeId;
        // Keeping the target in a field keeps it reachable while the load runs, since Picasso
        // references targets weakly.
        Picasso.get().load(thumbnailUrl).into(this.thumbnailTarget);
    }

    /**
     * Only a successful load leads to a notification; a failure or the placeholder step does
     * nothing.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showThumbnail(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private void showThumbnail(Bitmap bitmap) {
        String channelId;
        // Before Android S, the title includes the location name and a large icon is added; from S
        // on, only the plain translated title is used.
        boolean beforeS = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        Context appContext = SystemContext.getInstance().getAppContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        LocationInfo locationInfo = LocationCache.findInfo(Host.shared.getModel().getLocationManager().getHomeLocationId());
        if (locationInfo == null) {
            return;
        }
        String title = LocaleManager.translate("New landscape");
        if (beforeS) {
            String locationName = locationInfo.getName();
            // For a home location named Paris this gives "Paris. New landscapes added"
            // (translated).
            title = locationName + ". " + LocaleManager.translate("New landscapes added");
        }
        bigPictureStyle.setBigContentTitle(title);
        if (beforeS) {
            Drawable largeIconDrawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
            // Draws the launcher drawable into a transparent ARGB_8888 bitmap at its intrinsic
            // size, because bigLargeIcon takes a Bitmap.
            Bitmap largeIcon = Bitmap.createBitmap(largeIconDrawable.getIntrinsicWidth(), largeIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            largeIcon.eraseColor(Color.TRANSPARENT);
            Canvas localCanvas = new Canvas(largeIcon);
            largeIconDrawable.setBounds(0, 0, localCanvas.getWidth(), localCanvas.getHeight());
            largeIconDrawable.draw(localCanvas);
            bigPictureStyle.bigLargeIcon(largeIcon);
        }
        bigPictureStyle.bigPicture(bitmap);
        bigPictureStyle.setBigContentTitle(title);
        builder.setStyle(bigPictureStyle);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(title);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        String channelName = LocaleManager.translate("New landscapes added");
        // Channels exist only from Android O; the id passed to setChannelId must match the one the
        // channel was created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationChannel == null) {
                channelId = "landscapes";
                this.notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(this.notificationChannel);
            }
            builder.setChannelId("landscapes");
        }

        Intent activityIntent = RainIntentFactory.createIntent(appContext);
        activityIntent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
        // this intent's extras.
        PendingIntent intent = PendingIntents.getActivity2(appContext, 33, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        // This replaces the content title set earlier, so the collapsed notification reads "New
        // landscapes added" while the expanded style keeps the title above.
        builder.setContentTitle(LocaleManager.translate("New landscapes added"));
        Notification notification = builder.build();

        Map param = new HashMap();
        param.put("landscapeId", pendingLandscapeId);
        Analytics2.logEvent("new_landscape_notification", param);
        Logger.log("new_landscape_notification, id=" + pendingLandscapeId);
        pendingLandscapeId = null;

        // A fixed id makes each new landscape notification replace the previous one instead of
        // stacking.
        manager.notify(31, notification);
    }
}

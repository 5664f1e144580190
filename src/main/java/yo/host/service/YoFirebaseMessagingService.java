/*
 * Receives Firebase Cloud Messaging pushes and shows those that carry a notification payload.
 * onMessageReceived hands each such message to the SystemContext executor as a
 * MessageDispatchTask, which posts a NotificationTask that calls postNotification and then
 * showNotification. showNotification builds a launcher intent for MainActivity carrying the data
 * map as extras and chooses a sound from raw resources. On Android O and later it creates the
 * "firebase" channel once per service instance, then posts under a fixed id.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.PendingIntents;

import debug.DebugFlags;

import java.util.Map;

import app.locale.LocaleManager;

import app.analytics.Logger;
import app.system.SystemContext;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Created lazily on first use on Android O and later, then reused by later pushes to this
     * instance.
     */
    private NotificationChannel channel;

    /**
     * Static entry point used by NotificationTask in the same package, since showNotification is
     * private.
     */
    static void postNotification(YoFirebaseMessagingService service, RemoteMessage message) {
        service.showNotification(message);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.log("YoFirebaseMessagingService.onMessageReceived()");
        // Data-only pushes have no notification part and are dropped here; showNotification relies
        // on getNotification() being non-null.
        if (message == null || message.getNotification() == null) return;

        SystemContext.getInstance().getExecutor().execute(new MessageDispatchTask(this, message));
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (DebugFlags.isDebug) {
            Logger.log("Firebase token or androidAppInstanceId=" + token);
        }
    }
    private void showNotification(RemoteMessage message) {
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        String sound = message.getNotification().getSound();
        Map<String,String> data = message.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each data pair becomes a string extra, so MainActivity can read the push payload when
        // the notification is tapped.
        for(Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            intent.putExtra(key, value);
        }

        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntents.getActivity2(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // DEFAULT_SOUND is left out, so without a sound field the notification makes no sound of
        // its own.
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        if (sound != null) {
            // The sound name is looked up as a raw resource. An unknown name gives 0 and falls
            // back to chimes_notification; if that also gives 0, no sound is set.
            int resID = getResources().getIdentifier(sound, "raw", getPackageName());
            if (resID == 0) resID = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            if (resID != 0) builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resID));
        }

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.channel == null) {
                String name = LocaleManager.getString("News and discounts");
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                this.channel = new NotificationChannel("firebase", name, importance);
                manager.createNotificationChannel(this.channel);
            }
            // On O and later, the channel's settings take over from the builder's sound and
            // defaults.
            builder.setChannelId("firebase");
        }
        // Fixed id 20: a new push replaces one still shown instead of stacking.
        manager.notify(20, builder.build());
    }
}

/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications and forwards
 * refreshed push tokens to NotificationHelper.sendPushTokenToServer. onMessageReceived reads
 * title, message, app_id, badge and type from the message's data map. It uses 0 for a number that
 * is missing or not numeric, and passes the values to showNotification. That method picks a
 * channel by type and builds a notification which, when tapped, starts LoadingScreenActivity in a
 * fresh task.
 */
package nl.brivilio.receptenmaker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MBFcmListenerService extends FirebaseMessagingService {
    private int getNotificationIconResId() {
        return R.drawable.ic_notification;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map<String, String> messageData = remoteMessage.getData();
        String message = messageData.get("message");
        DebugLogger.logInfo("Did receive notification from: " + from + ", message: " + remoteMessage);
        String title = messageData.get("title");
        int app_id = 0;
        // A missing or unparsable app_id stays 0. For example, "12" gives 12, but "abc" prints a
        // stack trace and gives 0, so all such messages share notification id 0 and replace one
        // another.
        if (messageData.containsKey("app_id")) {
            try {
                app_id = Integer.parseInt(messageData.get("app_id"));
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        int badgeNumber = 0;
        // The badge count follows the same rule and ends up in setNumber, so an absent or
        // non-numeric badge means 0.
        if (messageData.containsKey("badge")) {
            try {
                badgeNumber  = Integer.parseInt(messageData.get("badge"));
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        String type = messageData.get("type");
        // app_id is both the notification's request code and its id (see showNotification).
        showNotification(title, message, app_id, badgeNumber, type);
    }

    @Override
    public void onNewToken(String token) {
        DebugLogger.logInfo("Refreshed token: " + token);
        NotificationHelper.sendPushTokenToServer(this, token);
    }

    public void showNotification(String title, String body, int notificationId, int badgeNumber, String messageType)
    {
        Intent intent = new Intent(this, LoadingScreenActivity.class);

        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK then
        // drops the app's existing task, so the app restarts from LoadingScreenActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_ONE_SHOT lets this PendingIntent fire once, and using the notification id as
        // request code keeps the intents of different app_ids apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // messages of type "kookboek" get their own channel, all others use the general one
        String channelId = "notificationChannelGeneralId";
        if (messageType != null) {
            if (messageType.equals("kookboek")) {
                channelId = "notificationChannelKookboekId";
            }
        }
        NotificationCompat.Builder builder = NotificationHelper.getOrCreateChannel(this, channelId)
            .setSmallIcon(getNotificationIconResId())
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setNumber(badgeNumber)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            ;
        // Before Android O the sound is set on each notification; from O on, the channel's own
        // settings decide it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with an id that is already shown replaces that notification instead of
            // adding another.
            notificationManager.notify(notificationId, builder.build());
        }
    }
}

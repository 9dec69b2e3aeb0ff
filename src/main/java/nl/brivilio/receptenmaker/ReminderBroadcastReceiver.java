/*
 * Handles reminder broadcasts addressed to this app's own package. handleReminderIntent reads
 * title, message, a function code and a string app_id from the extras. For function 1,
 * showReminderNotification posts a notification on the countdown timer channel that opens
 * LoadingScreenActivity, then removes kookwekkerFireDate from the "kookwekker" preferences.
 */
package nl.brivilio.receptenmaker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderBroadcastReceiver extends BroadcastReceiver {
    private static void showReminderNotification(Context context, String title, String message, int id) {
        Intent intent = new Intent(context, LoadingScreenActivity.class);

        // The MAIN action with LAUNCHER category makes the intent match the launcher entry, and
        // SINGLE_TOP avoids a second copy of the activity when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);

        // The app id serves as both request code and notification id, so reminders that share it
        // replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationHelper.getOrCreateChannel(context, "notificationChannelCountDownTimerId")
            .setSmallIcon(getNotificationIconResId())
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setNumber(1)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory("reminder")
            .setContentIntent(pendingIntent)
            ;
        // Before Android O the bundled ringinghigh sound is set on the notification through an
        // android.resource URI built from the package name and raw resource id. From O on, the
        // channel decides the sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String uriWithPackageName = "android.resource://" + context.getPackageName() + "/" + R.raw.ringinghigh;
            Uri defaultSound = Uri.parse(uriWithPackageName);
            builder.setSound(defaultSound);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }

        SharedPreferences preferences = context.getSharedPreferences("kookwekker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The stored fire date is cleared because this reminder has now fired.
        editor.remove("kookwekkerFireDate");
        editor.commit();
    }

    private static int getNotificationIconResId() {
        return R.drawable.ic_notification;
    }

    private void handleReminderIntent(Context context, Intent intent) {
        String message = intent.getExtras().getString("message");
        String title = intent.getExtras().getString("title");
        // getInt gives 0 when the extra is missing, so only an explicit 1 shows a notification.
        int function = intent.getExtras().getInt("function");
        String app_id_string = intent.getExtras().getString("app_id");
        int app_id = 0;
        // app_id arrives as a string, so "7" gives 7, while an absent or non-numeric value gives
        // 0.
        if (app_id_string != null) {
            try {
                app_id = Integer.parseInt(app_id_string);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        if (function == 1) {
            showReminderNotification(context, title, message, app_id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents aimed explicitly at this package and carrying a message are handled, and
        // anything else is ignored.
        if (intent.getPackage() != null && intent.getPackage().equals(context.getPackageName()) && intent.getStringExtra("message") != null) {
            handleReminderIntent(context, intent);
        }
    }
}

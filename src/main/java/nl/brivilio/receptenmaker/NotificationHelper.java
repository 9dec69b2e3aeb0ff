package nl.brivilio.receptenmaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

/**
 * Notification channels (kitchen timer, general, cookbooks), the permission and settings checks
 * around them, and the push token the server sends notifications to.
 */
public class NotificationHelper {

    /**
     * Creates the channel on first use (API 26+) and returns a builder for it. From API 26 on the
     * sound comes from the channel: the kitchen timer rings with R.raw.ringinghigh.
     */
    public static NotificationCompat.Builder getOrCreateChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel;
                if (channelId.equals("notificationChannelCountDownTimerId")) {
                    channel = new NotificationChannel(channelId, "Kookwekker", NotificationManager.IMPORTANCE_HIGH);
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringinghigh), attributes);
                } else if (channelId.equals("notificationChannelKookboekId")) {
                    channel = new NotificationChannel(channelId, "Kookboeken", NotificationManager.IMPORTANCE_DEFAULT);
                } else {
                    channel = new NotificationChannel(channelId, "Algemeen", NotificationManager.IMPORTANCE_DEFAULT);
                }
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * The channel, created first when createChannel is set; null below API 26 or when it does not
     * exist yet (it then gets its defaults, which show notifications).
     */
    private static NotificationChannel getChannel(Context context, String channelId, boolean createChannel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (createChannel) {
            getOrCreateChannel(context, channelId);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getNotificationChannel(channelId);
    }

    /**
     * False when the app's notifications are off or the user blocked this channel.
     */
    public static boolean canShowNotification(Context context, String channelId, boolean createChannel) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = getChannel(context, channelId, createChannel);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Whether a notification of this channel makes a sound; when not, the app rings itself while
     * it is open.
     */
    public static boolean canPlaySound(Context context, String channelId, boolean createChannel) {
        if (!canShowNotification(context, channelId, createChannel)) {
            return false;
        }
        NotificationChannel channel = getChannel(context, channelId, createChannel);
        return channel == null
                || (channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT && channel.getSound() != null);
    }

    /**
     * Returns true when the channel's notifications can be shown. Otherwise it offers to open the
     * system settings and returns false.
     */
    public static boolean showNotificationSettingsDialog(final Activity activity, Context context, String channelId, boolean createChannel) {
        if (canShowNotification(context, channelId, createChannel)) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Meldingen staan uit")
                .setMessage("Meldingen van Receptenmaker staan uit. Zet ze aan in de instellingen van je telefoon.")
                .setPositiveButton("Instellingen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings(activity);
                    }
                })
                .setNegativeButton("Annuleren", null)
                .show();
        return false;
    }

    /**
     * Shown when the notification permission was refused.
     */
    public static void showNotificationsDisabledDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Geen toestemming")
                .setMessage("Receptenmaker mag geen meldingen tonen. Je kunt dit wijzigen in de instellingen van je telefoon.")
                .setPositiveButton("Instellingen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings(context);
                    }
                })
                .setNegativeButton("Sluiten", null)
                .show();
    }

    private static void openNotificationSettings(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 33 the permission is asked through the launcher, whose result the caller hands to
     * callback. Before that, or when already granted, callback gets true at once.
     */
    public static void requestNotificationPermission(Context context, ActivityResultLauncher<String> launcher, BooleanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            callback.onToggled(true);
        }
    }

    /**
     * Fetches this device's push token and hands it to the server.
     */
    public static void registerPushToken(final Activity activity) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(activity, token -> sendPushTokenToServer(activity, token));
    }

    public static void sendPushTokenToServer(final Context context, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("function", "setPushToken");
                params.put("token", token);
                params.put("os", "android");
                RecipeHelper.postWithDefaults(context, null, params, 0);
            }
        }).start();
    }
}

/*
 * Drives the recipe detail screen's cooking mode and its kitchen timer under Robolectric, against
 * a local server started fresh for each test. Each test signs in through the keychain, loads
 * recipe 106 into ItemDetailActivity with openCookingMode and switches to cooking mode. It then
 * checks views, window flags, shared preferences, scheduled alarms, posted notifications and the
 * requests the server received. Timer tests get the dialog fragment tagged "kookwekker" through
 * openTimer and find its buttons by their label text. tearDown closes the activity and drains the
 * main looper before it stops the server, so queued work still runs while the server is up.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StandInServer;

/** Cooking mode of the detail screen and its kitchen timer (KitchenTimerDialog, ReminderBroadcastReceiver). */
@RunWith(RobolectricTestRunner.class)
public class KitchenJobsTest {
    /**
     * Created in setUp and stopped in tearDown; tests read recipe fields and the last request of
     * each function from it.
     */
    private StandInServer server;
    /**
     * Set only by openCookingMode, so it stays null in a test that never opens the screen;
     * tearDown checks for that.
     */
    private ActivityController<ItemDetailActivity> detail;
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // Started first, because the config map and the configuration handed to the app below are
        // read from this server.
        server = TestSupport.startServer();
        // Keychain entries the app reads as the signed-in session of user 3.
        SecureKeychain.write("user", "3");
        SecureKeychain.write("password", "6e5e58f45bda5be953e63b78503d02f3");
        SecureKeychain.write("username", "demo");
        SecureKeychain.write("loggedIn", "1");
        ((App) app).setConfigUrlMap(server.configItems());
        // as the menu stores it after getConfiguration
        RecipeHelper.setConfiguration(app, server.configuration());
        // Caches display metrics for the current qualifiers; the tablet test calls it again after
        // changing them.
        RecipeHelper.initDisplayMetrics(app);
    }

    @After
    public void tearDown() {
        // Closing pauses and destroys the activity so it leaves no pending callbacks behind.
        if (detail != null) detail.close();
        // Drains the main looper so queued work finishes before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private ItemDetailActivity openCookingMode() {
        // The objectID extra selects recipe 106 on the server; setup() runs the activity through
        // create, start and resume.
        detail = Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class).putExtra("objectID", "106")).setup();
        ItemDetailActivity a = detail.get();
        // The recipe loads asynchronously, so the wait lasts up to 10 seconds until getRecipe
        // returns it; only then does the cooking-mode button act.
        TestSupport.idleMainUntil(() -> ItemDetailActivity.getRecipe(a) != null, 10000);
        a.findViewById(R.id.rotate_to_kook_menu_btn).performClick();
        return a;
    }

    /**
     * Collects the text of every TextView that isShown(), so views in a hidden section are left
     * out. The tab tests rely on this to tell which section is on screen.
     */
    private static List<String> texts(View v) {
        List<View> views = new ArrayList<>();
        PhotoJobsTest.collect(v, x -> x instanceof TextView && x.isShown(), views);
        List<String> out = new ArrayList<>();
        for (View x : views) out.add(((TextView) x).getText().toString());
        return out;
    }

    private static boolean keepsScreenOn(ItemDetailActivity a) {
        // FLAG_KEEP_SCREEN_ON is one bit of the window's flags, so a non-zero AND means it is set.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cookingModeShowsOneTabAtATimeWithAnAdAndKeepsTheScreenOn() throws Exception {
        ItemDetailActivity a = openCookingMode();
        // Entering cooking mode reports its use to the server, and the test waits until recipe
        // 106's kookstandUsedCounter reads "1".
        TestSupport.idleMainUntil(() -> "1".equals(server.recipe("106").optString("kookstandUsedCounter")), 10000);
        assertTrue(keepsScreenOn(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_action_bar_kook_mode).getVisibility());
        // on a 360 dp wide phone each label of the bar fits whole on one line
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        List<View> labels = new ArrayList<>();
        // Gathers the visible tab titles of the cooking bar; there must be four, and each must
        // report a line count of 1.
        PhotoJobsTest.collect(a.findViewById(R.id.bottom_action_bar_kook_mode), x -> x.getId() == R.id.TabButtonTitle && x.isShown(), labels);
        assertEquals(4, labels.size());
        for (View label : labels) assertEquals(((TextView) label).getText().toString(), 1, ((TextView) label).getLineCount());
        View content = a.findViewById(R.id.content_wrapper);
        List<String> shown = texts(content);
        // On a phone only one section shows, so the ingredients title is present and the
        // preparation heading is not.
        assertTrue(shown.toString(), shown.contains("INGREDIËNTEN (2 personen)") && !shown.contains("BEREIDEN"));
        // The ad banner sits as the first child of the content wrapper.
        View ad = ((android.view.ViewGroup) content).getChildAt(0);
        assertTrue(ad instanceof AdBannerView);
        // Tapping the ad starts an ACTION_VIEW intent and reports adTapped to the server with adId
        // 1.
        ad.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        TestSupport.idleMainUntil(() -> server.lastRequest("adTapped") != null, 10000);
        assertEquals("1", server.lastRequest("adTapped").get("adId"));

        // The toggle swaps the visible section to the preparation steps.
        a.findViewById(R.id.toggle_kitchen_mode_ingredients_btn).performClick();
        shown = texts(content);
        assertTrue(shown.toString(), shown.contains("BEREIDEN") && !shown.contains("INGREDIËNTEN (2 personen)"));

        // Back leaves cooking mode, which clears the keep-screen-on flag and hides the bar.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(!keepsScreenOn(a));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_action_bar_kook_mode).getVisibility());
    }

    @Test
    public void fontButtonCyclesThroughFourStepsAndWraps() {
        ItemDetailActivity a = openCookingMode();
        SharedPreferences settings = a.getSharedPreferences("settings", 0);
        // Each click adds 2 to the stored extra size and wraps from 8 to 0, so six clicks read 2,
        // 4, 6, 8, 0, 2. The title's size in sp is 20 plus that extra; after the third click, for
        // example, it is 26 sp.
        for (int expected : new int[]{2, 4, 6, 8, 0, 2}) {
            a.findViewById(R.id.font_size_btn).performClick();
            assertEquals(expected, settings.getInt("fontSizeKookstandExtra", -1));
            TextView title = (TextView) PhotoJobsTest.find(a.findViewById(R.id.content_wrapper),
                    v -> v instanceof TextView && ((TextView) v).getText().toString().equals("INGREDIËNTEN (2 personen)"));
            // getTextSize returns pixels, and dividing by scaledDensity turns them back into sp.
            assertEquals(20 + expected, title.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.01);
        }
    }

    @Test
    public void onATabletBothSectionsShowWithoutAdsAndTheExitButtonLeaves() throws Exception {
        // Parsing the toString output builds a new JSONObject, so setting showAds to "0" does not
        // change the server's own configuration.
        RecipeHelper.setConfiguration(app, new org.json.JSONObject(server.configuration().toString()).put("showAds", "0"));
        // A 600 dp smallest width selects the tablet layout, where both sections show side by
        // side.
        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp");
        RecipeHelper.initDisplayMetrics(app);
        try {
            ItemDetailActivity a = openCookingMode();
            // The phone's section toggle is gone, because the tablet shows both sections at once.
            assertEquals(View.GONE, a.findViewById(R.id.toggle_kitchen_mode_step_btn).getVisibility());
            android.view.ViewGroup content = a.findViewById(R.id.content_wrapper);
            List<String> shown = texts(content);
            assertTrue(shown.toString(), shown.contains("BEREIDEN") && shown.contains("INGREDIËNTEN (2 personen)"));
            assertTrue(!(content.getChildAt(0) instanceof AdBannerView));
            a.findViewById(R.id.exit_kitchen_menu_tablet_btn).performClick();
            assertTrue(!keepsScreenOn(a));
        } finally {
            // The finally block puts back Robolectric's default screen size and metrics, even when
            // an assertion fails.
            RuntimeEnvironment.setQualifiers("sw320dp-w320dp-h470dp");
            RecipeHelper.initDisplayMetrics(app);
        }
    }

    private DialogFragment openTimer(ItemDetailActivity a) {
        a.findViewById(R.id.init_kitchentimer_btn).performClick();
        // Idling lets the fragment transaction commit, so the lookup by tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("kookwekker");
    }

    private static View button(DialogFragment timer, String text) {
        // Dialog views live in the dialog's own window, not in the activity's hierarchy, so the
        // search starts at its decor view.
        return PhotoJobsTest.find(timer.getDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    @Test
    public void aOneMinuteTimerSetsAnAlarmWhoseBroadcastPostsTheNotification() throws Exception {
        // Granting POST_NOTIFICATIONS lets Start schedule at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ItemDetailActivity a = openCookingMode();
        DialogFragment timer = openTimer(a);
        // The time is taken before the click, and the default one-minute timer must then trigger
        // within 2 seconds of before plus 60000 ms.
        long before = System.currentTimeMillis();
        button(timer, "Start").performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 2000);
        // The fire date saved under "kookwekker" must match the alarm's trigger time exactly.
        long fireDate = app.getSharedPreferences("kookwekker", 0).getLong("kookwekkerFireDate", 0);
        assertEquals(alarm.getTriggerAtMs(), fireDate);
        assertTrue(button(timer, "Stop") != null);

        // Sends the alarm's PendingIntent by hand, which delivers the broadcast that posts the
        // notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("notificationChannelCountDownTimerId", posted.get(0).getChannelId());
        assertEquals("De kookwekker is afgelopen!", shadowOf(posted.get(0)).getContentText());
        assertEquals(R.drawable.ic_notification, posted.get(0).getSmallIcon().getResId());
        assertTrue(posted.get(0).getLargeIcon() != null);
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Tapping the notification reopens the app through its loading screen.
        assertEquals(LoadingScreenActivity.class.getName(), open.getComponent().getClassName());
        // After the alarm fires, the stored fire date is reset to 0.
        assertEquals(0, app.getSharedPreferences("kookwekker", 0).getLong("kookwekkerFireDate", 0));
    }

    @Test
    public void stopCancelsTheAlarmAndAZeroTimeSchedulesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ItemDetailActivity a = openCookingMode();
        DialogFragment timer = openTimer(a);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        button(timer, "Start").performClick();
        // Stop right after Start must cancel the alarm and reset the stored fire date.
        button(timer, "Stop").performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, app.getSharedPreferences("kookwekker", 0).getLong("kookwekkerFireDate", 0));

        com.ikovac.timepickerwithseconds.view.TimePicker picker = (com.ikovac.timepickerwithseconds.view.TimePicker)
                PhotoJobsTest.find(timer.getDialog().getWindow().getDecorView(), v -> v instanceof com.ikovac.timepickerwithseconds.view.TimePicker);
        // the label reads the picked time
        picker.setCurrentHour(2);
        // The label spells out the picked time: 2 h 5 min reads "2 uren en 5 minuten", and adding
        // 3 s gives "2 uren, 5 minuten en 3 seconden".
        picker.setCurrentMinute(5);
        assertTrue(button(timer, "2 uren en 5 minuten") != null);
        picker.setCurrentSecond(3);
        assertTrue(button(timer, "2 uren, 5 minuten en 3 seconden") != null);
        // An all-zero time schedules no alarm; a toast asks for a time instead.
        picker.setCurrentHour(0);
        picker.setCurrentMinute(0);
        picker.setCurrentSecond(0);
        button(timer, "Start").performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Voer een tijd in", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNotificationPermissionTheTimerExplainsAndSchedulesNothing() {
        ItemDetailActivity a = openCookingMode();
        DialogFragment timer = openTimer(a);
        button(timer, "Start").performClick();
        // Without the permission, Start requests POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The answer -1 equals PackageManager.PERMISSION_DENIED, so the timer explains this in a
        // dialog and schedules nothing.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Geen toestemming", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void whenTheChannelCannotRingTheScreenRingsAndShowsTheEnd() {
        ItemDetailActivity a = openCookingMode();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, the timer cannot ring through its channel and must ring on
        // screen instead.
        shadowOf(nm).setNotificationsEnabled(false);
        // ShadowMediaPlayer needs media info for the raw ringing sound before it can prepare it:
        // 1000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse("android.resource://" + a.getPackageName() + "/" + R.raw.ringinghigh)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Passes the current time as the timer's end, so the ringing and the end message follow at
        // once.
        a.onDateSet(new Date());
        TestSupport.idleMainUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "De kookwekker is afgelopen!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While ringing, the alarm stream is raised to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}

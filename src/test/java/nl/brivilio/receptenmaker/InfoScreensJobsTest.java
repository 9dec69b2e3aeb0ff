/*
 * Exercises the inspiration, cooking-technique and season-calendar screens against a StandInServer
 * started for each test, launching them with the intents the menu builds. menu runs the real start
 * path, loading screen then MenuActivity, after demo has written a login to the keychain, and open
 * taps a menu entry by tag to capture the intent it starts. Each started activity's controller is
 * kept so tearDown can pause, stop and destroy it before the server stops. texts and withText read
 * and tap the view tree by visible text. The error test points the base URL at a stopped server to
 * make loads fail, then back at the live one to recover.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.security.keychain.SecureKeychain;
import stubserver.StandInServer;

/** Inspiration, cooking techniques and the season calendar, each started as the menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensJobsTest {
    /**
     * Upper-case month titles indexed from 0, the same base as GregorianCalendar.MONTH, so
     * MONTHS[now] is the expected title.
     */
    private static final String[] MONTHS = {"JANUARI", "FEBRUARI", "MAART", "APRIL", "MEI", "JUNI", "JULI", "AUGUSTUS",
            "SEPTEMBER", "OKTOBER", "NOVEMBER", "DECEMBER"};
    private StandInServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Each controller goes through pause, stop and destroy in that order, and the looper is
        // idled so posted work runs before the server stops.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private InspiratieActivity inspiration() {
        // as MenuActivity.openInspiratieScreen starts it
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), InspiratieActivity.class)
                .putExtra("addBackBtn", true).putExtra("addHomeBtn", true);
        InspiratieActivity a = start(InspiratieActivity.class, intent);
        ViewGroup wrapper = a.findViewById(R.id.wrapper);
        // The wrapper gets its first child once loading ends, either the inspiration list or, as
        // the error test shows, the retry view.
        TestSupport.idleMainUntil(() -> wrapper.getChildCount() > 0, 10000);
        return a;
    }

    /**
     * Signs in as the seed user and follows the app's own start: the loading screen stores the server's
     * config items, the menu the account's configuration.
     */
    static MenuActivity menu(List<ActivityController<?>> controllers) {
        demo();
        Context context = ApplicationProvider.getApplicationContext();
        // The launcher intent from the package manager starts LoadingScreenActivity the way the
        // system would.
        ActivityController<LoadingScreenActivity> loading = Robolectric.buildActivity(LoadingScreenActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        controllers.add(loading);
        // Each poll also advances the looper clock by 100 ms, so work the loading screen posts
        // with a delay gets to run; plain idling would not move the clock.
        TestSupport.idleMainUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(loading.get()).peekNextStartedActivity() != null;
        }, 10000);
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(loading.get()).getNextStartedActivity()).setup();
        controllers.add(menu);
        // The menu has its account configuration once getConfiguration2 returns non-null.
        TestSupport.idleMainUntil(() -> RecipeHelper.getConfiguration2(context) != null, 10000);
        return menu.get();
    }

    /** The seed user, signed in as LoginActivity stores a login. */
    static void demo() {
        SecureKeychain.write("user", "3");
        SecureKeychain.write("username", "demo");
        // The password is written as RecipeHelper.md5Hex of the plain text, not as the text
        // itself.
        SecureKeychain.write("password", RecipeHelper.md5Hex("demo1234"));
        SecureKeychain.write("email", "demo@example.com");
        SecureKeychain.write("loggedIn", "1");
    }

    /** Taps the menu entry with this tag and returns what it starts. */
    static Intent open(MenuActivity menu, int tag) {
        ViewGroup entries = menu.findViewById(R.id.scrollViewMenu);
        // Clearing first means the returned intent can only come from this tap; if no entry
        // carries the tag, null is returned.
        shadowOf(menu).clearNextStartedActivities();
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Tags are compared as Integer objects, and every entry with the tag is clicked, not
            // only the first.
            if (Integer.valueOf(tag).equals(entries.getChildAt(i).getTag())) entries.getChildAt(i).performClick();
        }
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void inspirationListsTheSeedItemsAndATapOpensThatList() {
        Intent fromMenu = open(menu(controllers), 7);
        assertEquals(InspiratieActivity.class.getName(), fromMenu.getComponent().getClassName());
        InspiratieActivity a = start(InspiratieActivity.class, fromMenu);
        TestSupport.idleMainUntil(() -> ((ViewGroup) a.findViewById(R.id.wrapper)).getChildCount() > 0, 10000);
        // texts leaves out icon glyphs, so only the three titles remain, in view order.
        assertEquals(Arrays.asList("Verras me!", "Snel klaar binnen 30 minuten", "Winterkost"), texts(a.findViewById(R.id.wrapper)));

        withText(a.findViewById(R.id.wrapper), "Snel klaar binnen 30 minuten").performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(290, list.getIntExtra("type", 0));
        assertEquals("1", ((HashMap<?, ?>) list.getSerializableExtra("filter")).get("inspiratieId"));
        // The list's subtitle differs from the tile's text, so it is passed separately from the
        // filter.
        assertEquals("Snel klaar (binnen 30 minuten)", list.getStringExtra("otherSubTitle"));
        assertFalse(list.getBooleanExtra("startWithNoSorting", false));

        SearchActivity search = start(SearchActivity.class, list);
        // Tomatensalade shows that the results have loaded; Pannenkoeken must be among them and
        // Erwtensoep not.
        TestSupport.idleMainUntil(() -> texts(search.getWindow().getDecorView()).contains("Tomatensalade"), 10000);
        List<String> shown = texts(search.getWindow().getDecorView());
        assertTrue(shown.contains("Pannenkoeken"));
        assertFalse(shown.contains("Erwtensoep"));

        withText(a.findViewById(R.id.wrapper), "Verras me!").performClick();
        Intent random = shadowOf(a).getNextStartedActivity();
        // The Verras me! tile opens a randomized list with sorting turned off.
        assertTrue(random.getBooleanExtra("isInspirationRandomizer", false));
        assertTrue(random.getBooleanExtra("startWithNoSorting", false));
    }

    @Test
    public void searchNeedsThreeCharactersThenOpensThePublicSearch() {
        InspiratieActivity a = start(InspiratieActivity.class, open(menu(controllers), 7));
        EditText input = a.findViewById(R.id.searchview);
        // Two characters are refused: no activity starts and an alert is shown instead.
        input.setText("ei");
        a.findViewById(R.id.searchButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        input.setText("eie");
        // With three characters, Enter on the keyboard starts the search just as the button would.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(1026, search.getIntExtra("type", 0));
        assertEquals("eie", ((HashMap<?, ?>) search.getSerializableExtra("filter")).get("textFilter"));
        SearchActivity results = start(SearchActivity.class, search);
        TestSupport.idleMainUntil(() -> texts(results.getWindow().getDecorView()).contains("Pannenkoeken"), 10000);
        assertFalse(texts(results.getWindow().getDecorView()).contains("Omelet"));

        // The title view returns to MenuActivity and finishes this screen.
        a.findViewById(UiHelper.titleViewId).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void techniquesAreGroupedUnderTheirFirstLettersInOrder() {
        KooktechniekenActivity a = start(KooktechniekenActivity.class, new Intent(ApplicationProvider.getApplicationContext(), KooktechniekenActivity.class));
        ListView list = a.findViewById(R.id.kooktechniken_listview);
        TestSupport.idleMainUntil(() -> list.getAdapter() != null, 10000);
        SectionedListAdapter adapter = (SectionedListAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first text of each row is taken; a null convertView makes the adapter build
            // every row fresh.
            rows.add(texts(adapter.getView(i, null, list)).get(0));
        }
        // Each section letter comes before its techniques, and within a section the names are
        // alphabetical.
        assertEquals(Arrays.asList("A", "Au bain-marie", "B", "Blancheren", "Braden", "K", "Karamelliseren", "P", "Pocheren", "S", "Stoven"), rows);
        assertEquals(Arrays.asList("A", "B", "K", "P", "S"), Arrays.asList(adapter.getSections()));
        // Section 2 is K, which starts at position 5: A and its one technique take 0 to 1, B and
        // its two take 2 to 4.
        assertEquals(5, adapter.getPositionForSection(2));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void calendarShowsTheCurrentMonthArrowsStopAndSwipesWrap() {
        SeizoenskalenderActivity a = start(SeizoenskalenderActivity.class, new Intent(ApplicationProvider.getApplicationContext(), SeizoenskalenderActivity.class));
        TextView month = a.findViewById(R.id.monthTitle);
        TestSupport.idleMainUntil(() -> month.getText().length() > 0, 10000);
        // The expected title comes from the same clock the screen reads, so the test holds in any
        // month.
        int now = new GregorianCalendar().get(GregorianCalendar.MONTH);
        assertEquals(MONTHS[now], month.getText().toString());

        View next = a.findViewById(R.id.nextButton);
        while (next.getVisibility() == View.VISIBLE) next.performClick();
        assertEquals("DECEMBER", month.getText().toString());
        assertTrue(texts(a.findViewById(R.id.groceryList)).contains("•  Spruitjes"));

        // Switching to the Fruit category keeps the month.
        withText(a.findViewById(R.id.seasonsLayout), "Fruit").performClick();
        assertEquals("DECEMBER", month.getText().toString());
        // The item and its origin are separate text views, so they appear as two entries.
        assertEquals(Arrays.asList("•  Stoofpeer", " uit Nederland"), texts(a.findViewById(R.id.groceryList)));

        // A swipe from x 300 to x 50 goes forward past December and wraps to January, where the
        // previous arrow is hidden; the reverse swipe wraps back to December.
        swipe(a.findViewById(R.id.scrollView), 300, 50);
        assertEquals("JANUARI", month.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.previousButton).getVisibility());
        swipe(a.findViewById(R.id.scrollView), 50, 300);
        assertEquals("DECEMBER", month.getText().toString());
    }

    @Test
    public void aServerErrorShowsTheRetryViewAndRetryLoads() throws Exception {
        // Once stopped, this server's base URL no longer answers, so every load pointed at it
        // fails.
        StandInServer down = new StandInServer();
        down.start();
        down.stop();
        Context context = ApplicationProvider.getApplicationContext();
        // The screens take their base URL from the appVariables preferences, so changing it here
        // redirects their requests.
        context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit().putString("baseUrl", down.baseUrl()).commit();
        InspiratieActivity inspiration = inspiration();
        KooktechniekenActivity techniques = start(KooktechniekenActivity.class, new Intent(context, KooktechniekenActivity.class));
        SeizoenskalenderActivity calendar = start(SeizoenskalenderActivity.class, new Intent(context, SeizoenskalenderActivity.class));
        ViewGroup techniquesError = techniques.findViewById(R.id.kooktechnieken_error_view);
        ViewGroup calendarError = calendar.findViewById(R.id.errorPanel);
        // Only two error views are awaited, because inspiration() has already waited until its
        // wrapper held the retry view.
        TestSupport.idleMainUntil(() -> techniquesError.getChildCount() > 0 && calendarError.getChildCount() > 0, 10000);
        assertTrue(texts(inspiration.findViewById(R.id.wrapper)).contains("probeer opnieuw"));
        assertEquals(View.VISIBLE, techniquesError.getVisibility());
        assertEquals(View.VISIBLE, calendarError.getVisibility());

        // Pointing back at the live server before tapping retry makes the reloads succeed.
        context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit().putString("baseUrl", server.baseUrl()).commit();
        ((ViewGroup) inspiration.findViewById(R.id.wrapper)).getChildAt(0).performClick();
        // The first child of each error panel is the view that retries.
        techniquesError.getChildAt(0).performClick();
        calendarError.getChildAt(0).performClick();
        TestSupport.idleMainUntil(() -> texts(inspiration.findViewById(R.id.wrapper)).contains("Winterkost")
                && techniques.findViewById(R.id.kooktechniken_listview).getVisibility() == View.VISIBLE
                && calendar.findViewById(R.id.mainPanel).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, techniquesError.getVisibility());
        assertEquals(View.GONE, calendarError.getVisibility());
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint and up 20 ms later make a fast horizontal swipe at y 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** The clickable view holding a TextView with this text. */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                // Returns the match if it is clickable or has no View parent; otherwise climbs to
                // its nearest clickable ancestor.
                if (found != null) return found.isClickable() || !(found.getParent() instanceof View) ? found : climb(found);
            }
        }
        return null;
    }

    private static View climb(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // icon glyphs (private use area) and empty views left out
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().matches("(?s).*[^\\s\\uE000-\\uF8FF].*")) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}

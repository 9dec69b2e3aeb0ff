/*
 * Tests the main menu and the launcher flow that leads into it, against a local server started for
 * each test. startMenu signs in, starts LoadingScreenActivity (optionally with a link), waits for
 * the intent it launches and builds MenuActivity from it. Each controller goes into a list that
 * tearDown closes. Tests change server state directly over HTTP with call and drive the menu by
 * clicks, links and local broadcasts. They then check started intents, dialogs, toasts,
 * preferences and the recipe file cache, and BroadcastCount lets them wait for work that finishes
 * asynchronously.
 */
package nl.brivilio.receptenmaker

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import app.security.keychain.SecureKeychain
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StandInServer

/** The main menu: its entries, the links it acts on, the refreshes it starts and the own-recipe file cache. */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    /**
     * Started in setUp and stopped in tearDown, so each test begins from the server's seed data.
     */
    private lateinit var server: StandInServer
    /**
     * Holds every loading-screen and menu controller that startMenu builds, so tearDown can close
     * all of them.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The menu tests sign in through startMenu instead of here.
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() {
        // Closes the activities and drains the main looper before the server stops.
        controllers.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    @Test
    fun eachMenuEntryOpensItsScreen() {
        val menu = startMenu()
        // At launch the menu opens its start screen by itself; with default settings that is
        // search, and it is consumed here before the entries are clicked.
        assertEquals(SearchActivity::class.java.name, started(menu)!!.component!!.className)
        // Registers a target for ACTION_SEND text/plain, so the share entry resolves to one
        // activity.
        shadowOf(menu.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "org.example.mail.Send" } })
        // Maps each entry's label to the class it started, minus the app's package prefix, plus
        // either of the two extras if present; an entry that starts nothing maps to null.
        val opened = LinkedHashMap<String, String?>()
        val holder = menu.findViewById<ViewGroup>(R.id.scrollViewMenu)
        for (i in 0 until holder.childCount) {
            holder.getChildAt(i).performClick()
            val next = started(menu)
            // single() requires each entry to hold exactly one text.
            opened[texts(holder.getChildAt(i)).single()] = next?.let {
                (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.component ?: it.component)!!.className.removePrefix("nl.brivilio.receptenmaker") +
                    listOf("showOwnTabOnOpen", "currentWebsite").filter { k -> it.hasExtra(k) }.map { k -> " $k=" + it.extras!!.get(k) }.joinToString("")
            }
        }
        assertEquals(linkedMapOf(
            "Recepten" to ".SearchActivity", "Recepten toevoegen" to null, "Inspiratie" to ".InspiratieActivity",
            "Kookboeken" to ".KookboekenActivity showOwnTabOnOpen=false", "Eigen kookboeken" to ".KookboekenActivity showOwnTabOnOpen=true",
            "Kooktechnieken" to ".KooktechniekenActivity", "Seizoenskalender" to ".SeizoenskalenderActivity",
            "Help & tips" to ".WebViewActivity currentWebsite=${server.baseUrl()}sites/info.html",
            "App doorsturen" to "org.example.mail.Send", "Instellingen" to ".SettingsActivity"), opened)
        // "Recepten toevoegen" starts no screen; it shows the add-recipe panel inside the menu
        // instead.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.addRecipeScreen).visibility)
    }

    @Test
    fun startScreenAndBackgroundFollowTheSettings() {
        // commit() writes synchronously, so the loading screen already reads ownCookbooks.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("startScreen", "ownCookbooks").commit()
        val menu = startMenu()
        assertTrue(started(menu)!!.getBooleanExtra("showOwnTabOnOpen", false))
        val background = menu.findViewById<android.widget.ImageView>(R.id.appBackgroundImage)
        // Without a chosen image, the menu shows the lijnen11 drawable.
        assertEquals(R.drawable.lijnen11, shadowOf(background.drawable).createdFromResId)
        val own = java.io.File(ctx.filesDir, "background.png")
        // Writes a small real PNG, so the menu can decode it as the new background.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", own)
        // The key ends in the signed-in user's id 3, and the broadcast below makes the menu reload
        // it.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("backgroundImagePath_3", own.path).commit()
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("background_image_path_user_changed"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(background.drawable).createdFromResId != R.drawable.lijnen11)

        server.configItems().put("screenAtStartNewUsers", "kookboeken")
        // without the cached config the loading screen waits for the fresh one, which names the start screen
        RecipeHelper.getCacheFile(ctx, "config+.xml").delete()
        // The newUser extra goes on the loading screen's outgoing intent before the menu is built
        // from it.
        val newUser = startMenu { putExtra("newUser", true) }
        assertEquals(KookboekenActivity::class.java.name, started(newUser)!!.component!!.className)
    }

    @Test
    fun aRecipeLinkSharedByAnotherUserAddsThatRecipe() {
        val code = sharedByAnna()
        // Registered before the link is opened, so the broadcast cannot arrive uncounted.
        val added = BroadcastCount("added_new_recept")
        val menu = startMenu("receptenmaker://object/$code")
        // User 3 goes from two recipes to three once the shared recipe is added.
        TestSupport.idleMainUntil({ server.recipes("3").size == 3 && added.count == 1 }, 10000)
        assertEquals("Linzensoep", server.recipes("3")[2].getString("naam"))
        assertEquals("Het recept is toegevoegd!", ShadowToast.getTextOfLatestToast())
        assertEquals(SearchActivity::class.java.name, started(menu)!!.component!!.className)
        // Adding a recipe sets the sort to newest first and clears loadAppSpecificType.
        assertEquals("sortTimeDesc", ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("sortKey", null))
        assertNull(ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("loadAppSpecificType", null))
    }

    @Test
    fun aRecipeAlreadyAddedIsAddedAgainOnlyAfterYes() {
        val code = sharedByAnna()
        // Receives the code once directly on the server, so opening the link finds a duplicate.
        call("function" to "receivedObject", "user" to "3", "password" to RecipeHelper.md5Hex("demo1234"), "receptCode" to code)
        startMenu("receptenmaker://object/$code")
        val ask = awaitDialog("Dit recept heb je al! Wil je het toch toevoegen?")
        // Nothing is added while the question is open.
        assertEquals(3, server.recipes("3").size)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idleMainUntil({ server.recipes("3").size == 4 }, 10000)
        // The confirmed add resends receivedObject with ignoreDuplicate set to "1".
        assertEquals("1", server.lastRequest("receivedObject")!!["ignoreDuplicate"])
    }

    @Test
    fun otherLinksAndCodes() {
        // a shared cookbook is listed and opens the other users' tab
        val pw = RecipeHelper.md5Hex("geheim")
        // Another user creates a cookbook and makes it public, which hands out its code.
        val anna = call("function" to "createNewUser", "username" to "anna", "email" to "anna@example.com", "password" to pw).getString("user")
        val book = call("function" to "createNewKookboek", "user" to anna, "password" to pw).getString("kookboekID")
        val bookCode = call("function" to "setKookboekOpenbaarValue", "user" to anna, "password" to pw, "kookboekID" to book, "openbaar" to "1").getString("kookboekCode")
        var menu = startMenu("receptenmaker://object/$bookCode")
        // The cookbook is added asynchronously, so the wait lasts until the menu starts a screen.
        TestSupport.idleMainUntil({ shadowOf(menu).peekNextStartedActivity() != null }, 10000)
        assertTrue(started(menu)!!.getBooleanExtra("showOtherUsersTabOnOpen", false))
        assertEquals("Het kookboek is toegevoegd!", ShadowToast.getTextOfLatestToast())

        // An unknown code gets the "no longer shared" dialog.
        startMenu("receptenmaker://object/nietbestaand")
        awaitDialog("Het object is niet langer publiekelijk gedeeld of bestaat niet meer.")

        // User 3 already holds two recipes, so a limit of 2 blocks the add; the message goes on
        // past the part matched by prefix.
        server.configuration().put("recipesLimit", 2)
        startMenu("receptenmaker://object/${sharedByAnna("bea")}")
        awaitDialog("Je zit aan het maximum aantal recepten dat je kunt opslaan.", prefix = true)

        // openRecept links forward their id as the objectID extra.
        menu = startMenu("receptenmaker://openRecept/106")
        assertEquals("106", started(menu)!!.getStringExtra("objectID"))
        startMenu("receptenmaker://onbekend")
        awaitDialog("De code is niet bruikbaar voor deze app.")
        startMenu("receptenmaker://action/nieuw")
        awaitDialog("Deze functie wordt niet ondersteund door deze versie van de app. Update de app om deze te gebruiken.")

        // back from the payment page: the welcome shows once the subscription is paid
        server.setPaid("3", true)
        // A paid account returning from payment gets the welcome dialog.
        startMenu("receptenmaker://payment/done")
        awaitDialog("Welkom bij de Receptenmaker familie!", prefix = true)
    }

    @Test
    fun resumeRefreshesConfigurationAndSettings() {
        // Sets a flag on the server's account, which the refresh must copy into the app's
        // settings.
        server.accountById("3").put("dontUseAutomaticSteps", "1")
        val updated = BroadcastCount("configurationUpdated")
        val menu = startMenu()
        // Waits for the first configurationUpdated broadcast and for the flag to be applied.
        TestSupport.idleMainUntil({ updated.count == 1 && RecipeHelper.isDontUseAutomaticSteps(ctx) }, 10000)
        val config = RecipeHelper.getConfiguration2(ctx)!!
        assertEquals("0", config.getString("subscriptionActive"))
        assertEquals(3, config.getInt("cookbooksLimit"))

        // Each pause and resume fetches the configuration again.
        controllers.last().pause().resume()
        TestSupport.idleMainUntil({ updated.count == 2 }, 10000)
        // The refresh sends the previous updateId as lastUpdateId.
        assertEquals(config.getString("updateId"), server.lastRequest("getConfiguration")!!["lastUpdateId"])

        // a password changed elsewhere signs the user out
        SecureKeychain.write("password", RecipeHelper.md5Hex("oud"))
        // The stored password no longer matches the server's, so this resume signs the user out.
        controllers.last().pause().resume()
        // The start of the login screen is read from the application's shadow, where this start is
        // recorded.
        TestSupport.idleMainUntil({ shadowOf(menu.application).nextStartedActivity?.component?.className == LoginActivity::class.java.name }, 10000)
        assertNull(SecureKeychain.read("user"))
    }

    @Test
    fun theFileCacheHoldsExactlyTheServersOwnRecipes() {
        val dir = RecipeHelper.getRecipeFileCacheDir(ctx)
        // A cached recipe the server does not hold, which the sync must remove.
        java.io.File(dir, "999").writeText("{\"objectID\":\"999\"}")
        startMenu()
        val done = BroadcastCount("didUpdateFileCacheForSearchResults")
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("retrieveObjectsForFileCacheAndSearchResults"))
        TestSupport.idleMainUntil({ done.count == 1 }, 10000)
        // After the sync, the cache holds exactly the server's recipes 106 and 107, and 999 is
        // gone.
        assertEquals(setOf("106", "107"), dir.list()!!.toSet())
        assertEquals("Pasta pesto", RecipeHelper.getRecipeById(ctx, "106")!!["naam"])

        // the next sync sends the kept list; a recipe deleted on the server leaves the cache
        call("function" to "performDeleteObjectRequest", "user" to "3", "password" to RecipeHelper.md5Hex("demo1234"), "objectID" to "107")
        // A second sync after deleting 107 on the server leaves only 106 in the cache.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("retrieveObjectsForFileCacheAndSearchResults"))
        TestSupport.idleMainUntil({ done.count == 2 }, 10000)
        assertEquals(setOf("106"), dir.list()!!.toSet())
    }

    @Test
    fun addOwnRecipeOpensTheNewRecipeOrTheLimitDialog() {
        val menu = startMenu()
        // Consumes the start screen's intent, so the next check sees the one the broadcast causes.
        started(menu)
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("addOwnRecipe"))
        TestSupport.idleMainUntil({ shadowOf(menu).peekNextStartedActivity() != null }, 10000)
        val detail = started(menu)!!
        assertEquals(ItemDetailActivity::class.java.name, detail.component!!.className)
        assertTrue(detail.getBooleanExtra("itemIsNew", false))
        // The new recipe's id is the last one on the server.
        assertEquals(server.recipes("3").last().getString("objectID"), detail.getStringExtra("objectID"))

        // The limit now equals the count reached after the add, so the next add is refused and
        // nothing is created.
        server.configuration().put("recipesLimit", 3)
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("addOwnRecipe"))
        awaitDialog("Je zit aan het maximum aantal recepten dat je kunt opslaan.", prefix = true)
        assertEquals(3, server.recipes("3").size)

        // These two broadcasts each start their screen right away.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("openReceptensites"))
        assertEquals(ReceptensitesActivity::class.java.name, started(menu)!!.component!!.className)
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("openInspiratie"))
        assertEquals(InspiratieActivity::class.java.name, started(menu)!!.component!!.className)
    }

    // ---- helpers ----

    private fun startMenu(link: String? = null, extra: Intent.() -> Unit = {}) = startMenu(controllers, link, extra)

    /** The other user anna's shared recipe: its code, as setShareValue hands it out. */
    private fun sharedByAnna(name: String = "anna"): String {
        // The password is sent as an MD5 hex string, as the app does.
        val pw = RecipeHelper.md5Hex("geheim")
        // Creates a user, adds a recipe named Linzensoep, then makes it public; that last call
        // returns the code a link can carry.
        val user = call("function" to "createNewUser", "username" to name, "email" to "$name@example.com", "password" to pw).getString("user")
        val id = call("function" to "addObject", "user" to user, "password" to pw).getString("objectID")
        call("function" to "saveEdits", "user" to user, "password" to pw, "objectID" to id, "naam" to "Linzensoep")
        return call("function" to "setShareValue", "user" to user, "password" to pw, "objectID" to id, "openbaar" to "1").getString("receptCode")
    }

    /**
     * Posts the pairs as a URL-encoded form to functions.php and parses the reply as a JSON
     * object.
     */
    private fun call(vararg fields: Pair<String, String>): JSONObject {
        val c = URL(server.baseUrl() + "app/functions.php").openConnection() as HttpURLConnection
        // doOutput makes the connection send a POST body.
        c.doOutput = true
        c.outputStream.use { out ->
            out.write(fields.joinToString("&") { URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        // Reading the input stream sends the request and reads the whole reply.
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }

    /**
     * Unlike the Java helper, this one also collects the text of hidden views.
     */
    private fun texts(v: View): List<String> {
        val out = ArrayList<String>()
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) out.addAll(texts(v.getChildAt(i)))
        return out
    }

}

/** Signs in as the seed user demo (id 3). */
internal fun signIn() {
    // The same session as KitchenJobsTest, but with the password stored as the MD5 hex of a known
    // plain password.
    SecureKeychain.write("user", "3")
    SecureKeychain.write("username", "demo")
    SecureKeychain.write("password", RecipeHelper.md5Hex("demo1234"))
    SecureKeychain.write("loggedIn", "1")
}

/** Signs in and starts the app at its launcher (with [link] opened), which opens the menu after the config. */
internal fun startMenu(controllers: MutableList<ActivityController<out Activity>>, link: String?, extra: Intent.() -> Unit = {}): MenuActivity {
    signIn()
    val ctx: Context = ApplicationProvider.getApplicationContext()
    // Without a link the launcher intent is used; with one, an ACTION_VIEW intent carries it as
    // data.
    val open = if (link == null) Intent(ctx, LoadingScreenActivity::class.java) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    val loading = Robolectric.buildActivity(LoadingScreenActivity::class.java, open).setup()
    controllers.add(loading)
    // Waits up to 10 seconds for the loading screen to start its next screen, which happens after
    // the configuration is loaded.
    TestSupport.idleMainUntil({ shadowOf(loading.get()).peekNextStartedActivity() != null }, 10000)
    val intent = shadowOf(loading.get()).nextStartedActivity
    // Lets the caller change that intent before the menu is built from it.
    intent.extra()
    val menu = Robolectric.buildActivity(MenuActivity::class.java, intent).setup()
    controllers.add(menu)
    return menu.get()
}

/** The next screen the activity started, after the main looper ran. */
internal fun started(activity: Activity): Intent? {
    // Idling first lets posted starts happen before the next one is read and consumed.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(activity).nextStartedActivity
}

internal fun awaitDialog(message: String, prefix: Boolean = false): AlertDialog {
    // Polls until the latest dialog's message matches the text, exactly or as a prefix.
    TestSupport.idleMainUntil({
        val m = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
        // && binds tighter than ||, so a prefix match counts only when prefix is true and a
        // message exists.
        m == message || prefix && m != null && m.startsWith(message)
    }, 10000)
    return ShadowAlertDialog.getLatestAlertDialog()
}

/** Counts the local broadcasts of one action. */
internal class BroadcastCount(action: String) : BroadcastReceiver() {
    @Volatile var count = 0

    init {
        // Registers on construction, so a counter must be created before the action it counts.
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()).registerReceiver(this, IntentFilter(action))
    }

    override fun onReceive(context: Context, intent: Intent) {
        count++
    }
}

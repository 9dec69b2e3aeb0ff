/*
 * Runs the app's main menu screen. It builds the menu entries as views at runtime, sends taps to
 * other activities, and serves as the ResponseCallback for server requests it starts on background
 * threads. Each request carries a numeric callback type, and onResponse branches on that number to
 * store settings, open screens, show dialogs or start a FileCacheUpdater. A Timer posts
 * MenuProgressDialogRunnable to the UI thread to show the progress dialog, and the cancelled flag
 * set by MenuProgressDismissListener makes onResponse ignore types 9 and 10. Local broadcast
 * receivers registered in onCreate let other screens trigger actions here, and onDestroy
 * unregisters them.
 */
package nl.brivilio.receptenmaker

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.compose.rememberNavController
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.Side
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject
import app.security.keychain.Analytics
import app.security.keychain.SecureKeychain
import theme.AppTheme

/**
 * onResponse handles callback types 3, 9, 10, 15, 16, 17 and 18; any other type falls through with
 * no effect.
 */
class MenuActivity : AppCompatActivity(), View.OnClickListener, ResponseCallback {

    /**
     * MenuProgressDialogRunnable sets this on the UI thread. dismissTimerAndDialog or
     * MenuProgressDismissListener clears it, which is why it is internal.
     */
    internal var progressDialog: android.app.AlertDialog? = null
    /**
     * showProgress resets this to false, and MenuProgressDismissListener sets it to true. While it
     * is true, onResponse skips the results of types 9 and 10.
     */
    internal var cancelled = false
    /**
     * Set when a file-cache retrieval returns a non-ok status or an empty list.
     * RetrieveObjectsRequest reads it to choose a 30000 timeout instead of 10000.
     */
    internal var cacheUpdateFailed = false
    /**
     * Schedules the progress dialog. dismissTimerAndDialog cancels it and sets it to null.
     */
    private var saveTimer: java.util.Timer? = null
    private var pendingReceptCode: String? = null
    /**
     * Created on first need, either here or in AddRecipeScreenContent, and reused afterwards.
     */
    internal var limitDialog: LimitReachedDialog? = null
    /**
     * Holds every receiver registered in onCreate so that onDestroy can unregister each one. It is
     * null after destroy.
     */
    private var broadcastReceivers: ArrayList<BroadcastReceiver>? = null

    /**
     * Runs on every onResume, so it clears the old entries before adding new ones; without
     * removeAllViews each resume would add another set. The tag numbers are the keys onClick
     * switches on, and the order of these calls sets the display order, not the tag order.
     */
    private fun populateMenu() {
        val v = findViewById<LinearLayout>(R.id.scrollViewMenu)

        // Tablet layouts get an extra 30dp of top padding above the first entry.
        if (RecipeHelper.hasTabletLayout(this)) {
            v.setPadding(0, RecipeHelper.pxFromDp(this, 30), 0, 0)
        }

        v.removeAllViews()

        addMenuItem(v, 1, "Recepten", false)
        addMenuItem(v, 2, "Recepten toevoegen", false)
        addMenuItem(v, 7, "Inspiratie", false)
        addMenuItem(v, 3, "Kookboeken", false)
        addMenuItem(v, 11, "Eigen kookboeken", false)
        addMenuItem(v, 4, "Kooktechnieken", false)
        addMenuItem(v, 5, "Seizoenskalender", false)
        addMenuItem(v, 6, "Help & tips", false)
        addMenuItem(v, 8, "App doorsturen", false)
        addMenuItem(v, 10, "Instellingen", false)
    }

    /**
     * The outer holder is the click target. It gets the id that onClick checks for and the tag
     * that tells the entries apart, and it is at least 45dp high with 2dp margins above and below.
     * The inner layout centres the text vertically.
     */
    private fun addMenuItem(menuHolder: LinearLayout, tag: Int, text: String, selected: Boolean) {
        val entryHolder = LinearLayout(this)
        entryHolder.setOnClickListener(this)
        entryHolder.id = 239023
        entryHolder.tag = tag
        entryHolder.minimumHeight = RecipeHelper.pxFromDp(this, 45)
        entryHolder.orientation = LinearLayout.HORIZONTAL
        entryHolder.setBackgroundColor(Color.WHITE)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, RecipeHelper.pxFromDp(this, 2), 0, RecipeHelper.pxFromDp(this, 2))
        menuHolder.addView(entryHolder, params)

        val innerEntryHolder = LinearLayout(this)
        innerEntryHolder.orientation = LinearLayout.HORIZONTAL
        val params2 = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params2.gravity = Gravity.CENTER_VERTICAL
        entryHolder.addView(innerEntryHolder, params2)

        val menuText = CustomTextView(this)
        menuText.styledFlag = true
        menuText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        menuText.text = text
        menuText.includeFontPadding = false
        menuText.applyFormatting()
        // A width of 0 with a weight makes the text take the space the inner row gives it, less a
        // 25dp left and 5dp right margin.
        val params3 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params3.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        params3.leftMargin = RecipeHelper.pxFromDp(this, 25)
        params3.rightMargin = RecipeHelper.pxFromDp(this, 5)
        params3.weight = 8f
        innerEntryHolder.addView(menuText, params3)
    }

    /**
     * Runs in this order: any stored deep-link request first, then a fresh configuration request
     * (a new thread on every resume), then a rebuild of the menu.
     */
    override fun onResume() {
        super.onResume()
        handleSavedLoadRequest()
        requestConfiguration()
        populateMenu()
    }

    /**
     * Sends addObject off the UI thread with callback type 10. onResponse then opens the new item
     * in ItemDetailActivity or shows the limit dialog.
     */
    internal fun addNewRecipe() {
        showProgress("Recept toevoegen..")
        // create recept on server
        Thread {
            val postParameters = HashMap<String, Any>()
            postParameters["function"] = "addObject"
            RecipeHelper.postWithDefaults(this@MenuActivity, this@MenuActivity, postParameters, 10)
        }.start()
    }

    /**
     * Acts only when both the type and the id are stored in the "settings" preferences. It
     * dispatches on the type without regard to case and then removes both keys, so each request
     * runs once. For example, type "object" with id "abc" calls openObject("abc"), and the reply
     * arrives as callback type 9.
     */
    private fun handleSavedLoadRequest() {
        val settings = this.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
        val type = settings.getString("loadAppSpecificType", null)
        val id = settings.getString("loadAppSpecificId", null)
        if (type != null && id != null) {
            if (type.equals("unknown", ignoreCase = true)) {
                RecipeHelper.showMessage(this, "De code is niet bruikbaar voor deze app.")
            } else if (type.equals("object", ignoreCase = true)) {
                openObject(id)
            } else if (type.equals("openKookboeken", ignoreCase = true)) {
                openKookboeken(false, false)
            } else if (type.equals("receptensite", ignoreCase = true)) {
                val intent = Intent(this@MenuActivity, ReceptensitesActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean("addBackBtn", true)
                bundle.putBoolean("addHomeBtn", true)
                bundle.putBoolean("fromLoadObject", true)
                bundle.putString("currentWebsite", id)
                intent.putExtras(bundle)
                startActivity(intent)
            } else if (type.equals("openRecept", ignoreCase = true)) {
                val intent = Intent(this@MenuActivity, ItemDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putString("objectID", id)

                intent.putExtras(bundle)
                startActivityForResult(intent, 0)
            } else if (type.equals("payment", ignoreCase = true) && id.equals("done", ignoreCase = true)) {
                showProgress()
                Thread {
                    val postParameters = HashMap<String, Any>()
                    postParameters["function"] = "getLastPaymentStatus"
                    RecipeHelper.postWithDefaults(this@MenuActivity, this@MenuActivity, postParameters, 18)
                }.start()
            } else {
                // Any type not listed above also ends here.
                RecipeHelper.showUpdateDialog(this)
            }

            val settingsEditor = settings.edit()
            settingsEditor.remove("loadAppSpecificType")
            settingsEditor.remove("loadAppSpecificId")
            // commit writes the removal synchronously, so the next onResume does not find the keys
            // again.
            settingsEditor.commit()
        }
    }

    /**
     * Adds the stored configuration's updateId as lastUpdateId when there is one. The reply is
     * handled as callback type 3, which stores the configuration and sends a broadcast.
     */
    private fun requestConfiguration() {
        Thread {
            val postParameters = HashMap<String, Any>()
            postParameters["function"] = "getConfiguration"
            val currentConfig = RecipeHelper.getConfiguration2(this@MenuActivity)
            if (currentConfig != null && currentConfig.has("updateId")) {
                postParameters["lastUpdateId"] = currentConfig.optString("updateId")
            }
            RecipeHelper.post(this@MenuActivity, this@MenuActivity, this@MenuActivity, postParameters, 3)
        }.start()
    }

    /**
     * The reply arrives as callback type 16. dontUseAutomaticSteps is stored as true only when the
     * server value is exactly "1".
     */
    private fun requestSettings() {
        Thread {
            val postParameters = HashMap<String, Any>()
            postParameters["function"] = "getSettings"
            RecipeHelper.postWithDefaults(this@MenuActivity, this@MenuActivity, postParameters, 16)
        }.start()
    }

    /**
     * Requires a network connection. addHomeBtn follows isInitialStartScreen: it is true from the
     * menu and the start-screen choice, and false from the broadcast and the add-recipe screen.
     */
    internal fun openInspiratieScreen(isInitialStartScreen: Boolean) {
        if (!RecipeHelper.isNetworkAvailable(this)) {
            RecipeHelper.showMessage(this, "Voor dit onderdeel is een internetverbinding vereist.")
            return
        }
        val intent = Intent(this@MenuActivity, InspiratieActivity::class.java)
        val b = Bundle()
        b.putBoolean("addBackBtn", true)
        b.putBoolean("addHomeBtn", isInitialStartScreen)
        intent.putExtras(b)
        startActivity(intent)
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing KookboekenActivity in this task to the
     * front instead of stacking a new one. The two booleans choose which tab opens.
     */
    private fun openKookboeken(showOtherUsersTabOnOpen: Boolean, showOwnTabOnOpen: Boolean) {
        if (!RecipeHelper.isNetworkAvailable(this)) {
            RecipeHelper.showMessage(this, "Voor dit onderdeel is een internetverbinding vereist.")
            return
        }
        val intent = Intent(this, KookboekenActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        val b = Bundle()
        b.putBoolean("addHomeBtn", true)
        b.putBoolean("showOtherUsersTabOnOpen", showOtherUsersTabOnOpen)
        b.putBoolean("showOwnTabOnOpen", showOwnTabOnOpen)
        intent.putExtras(b)
        startActivity(intent)
    }

    private fun openKooktechnieken() {
        val intent = Intent(this, KooktechniekenActivity::class.java)
        val bundle = Bundle()
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * currentWebsite is added only for a non-null website, so a null website leaves the extra
     * absent.
     */
    internal fun openReceptensites(addHomeBtn: Boolean, website: String?) {
        if (!RecipeHelper.isNetworkAvailable(this)) {
            RecipeHelper.showMessage(this, "Om een recept toe te kunnen voegen is een internetverbinding vereist.")
            return
        }
        val intent = Intent(this, ReceptensitesActivity::class.java)
        val b = Bundle()
        b.putBoolean("addBackBtn", true)
        if (website != null) {
            b.putString("currentWebsite", website)
        }
        b.putBoolean("addHomeBtn", addHomeBtn)
        intent.putExtras(b)
        startActivity(intent)
    }

    private fun openSeizoenskalender() {
        val intent = Intent(this, SeizoenskalenderActivity::class.java)
        val bundle = Bundle()
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Only views carrying the menu-entry id are handled, and their tag is read as the Int set in
     * addMenuItem. Each case logs an analytics event before acting, and a tag with no case does
     * nothing.
     */
    override fun onClick(v: View) {
        if (v.id == 239023) {
            when (v.tag as Int) {
                10 -> {
                    Analytics.logSelectContent("Menu", "Settings")
                    val intent = Intent(this, SettingsActivity::class.java)
                    val bundle = Bundle()
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
                1 -> {
                    Analytics.logSelectContent("Menu", "Recipes")
                    openSearch()
                }
                2 -> {
                    Analytics.logSelectContent("Menu", "Add recipe")
                    showAddRecipe()
                }
                7 -> {
                    Analytics.logSelectContent("Menu", "Inspiration")
                    openInspiratieScreen(true)
                }
                3 -> {
                    Analytics.logSelectContent("Menu", "Cookbooks")
                    openKookboeken(false, false)
                }
                11 -> {
                    Analytics.logSelectContent("Menu", "Own cookbooks")
                    openKookboeken(false, true)
                }
                // These entries check the network here, because openKooktechnieken and
                // openSeizoenskalender do not check it themselves.
                4 -> {
                    Analytics.logSelectContent("Menu", "Cooking techniques")
                    if (!RecipeHelper.isNetworkAvailable(this)) {
                        RecipeHelper.showMessage(this, "Voor dit onderdeel is een internetverbinding vereist.")
                    } else {
                        openKooktechnieken()
                    }
                }
                5 -> {
                    Analytics.logSelectContent("Menu", "Seasonal calendar")
                    if (!RecipeHelper.isNetworkAvailable(this)) {
                        RecipeHelper.showMessage(this, "Voor dit onderdeel is een internetverbinding vereist.")
                    } else {
                        openSeizoenskalender()
                    }
                }
                6 -> {
                    Analytics.logSelectContent("Menu", "Info and tips")
                    if (!RecipeHelper.isNetworkAvailable(this)) {
                        RecipeHelper.showMessage(this, "Voor dit onderdeel is een internetverbinding vereist.")
                    } else {
                        val intent = Intent(this, WebViewActivity::class.java)
                        val b = Bundle()
                        val configMap = (application as App).configUrlMap
                        // The page address comes from the "infoTips" key of the loaded
                        // configuration.
                        b.putString("currentWebsite", configMap!!.optString("infoTips"))
                        b.putBoolean("addBackBtn", true)
                        b.putBoolean("addHomeBtn", true)
                        intent.putExtras(b)
                        startActivity(intent)
                    }
                }
                // Queries every activity that handles ACTION_SEND with text/plain and builds one
                // explicit intent per handler, skipping packages whose name contains
                // "receptenmaker". The first intent becomes the chooser target and the rest become
                // EXTRA_INITIAL_INTENTS. For example, 3 handlers with one of them this app give 2
                // intents: 1 target and 1 extra choice.
                8 -> {
                    Analytics.logSelectContent("Menu", "Share app")
                    val emailIntents = ArrayList<Intent>()
                    val siteIntent = Intent()
                    siteIntent.action = Intent.ACTION_SEND
                    siteIntent.type = "text/plain"
                    val resInfo = packageManager.queryIntentActivities(siteIntent, 0)
                    if (!resInfo.isEmpty()) {
                        for (info in resInfo) {
                            val packageName = info.activityInfo.packageName
                            // leave this app out of the share targets
                            if (!packageName.lowercase(Locale.getDefault()).contains("receptenmaker")) {
                                val intent = Intent()
                                intent.component = ComponentName(packageName, info.activityInfo.name)
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Voor het verzamelen van mijn recepten maak ik gebruik van Receptenmaker! https://www.app.example").toString())
                                intent.type = "text/plain"
                                intent.setPackage(packageName)
                                emailIntents.add(intent)
                            }
                        }

                        // The list can be empty even when handlers exist, if this app's package
                        // was the only match.
                        if (!emailIntents.isEmpty()) {

                            val intent = Intent.createChooser(emailIntents.removeAt(0), "Vrienden uitnodigen via:")

                            // Add remaining intents
                            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toTypedArray<Intent>() as Array<Parcelable>)
                            startActivity(intent)

                        } else {
                            RecipeHelper.showMessage(this, "Er zijn geen apps gevonden waarmee de app kan worden gedeeld.")
                        }
                    } else {
                        RecipeHelper.showMessage(this, "Er zijn geen apps gevonden waarmee de app kan worden gedeeld.")
                    }
                }
                9 -> {
                    AppRater.feedbackEmail = "info@app.example"

                    AppRater.feedbackSubject = "Receptenmaker"
                    AppRater.showRatingDialogForced(this)
                }
            }
        }
    }

    /**
     * UiHelper.setupStatusBar runs before super.onCreate. The back callback first closes the
     * add-recipe overlay when it is visible and finishes the activity only when the overlay is
     * already hidden.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        UiHelper.setupStatusBar(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_screen)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val addRecipeView = findViewById<android.view.View>(R.id.addRecipeScreen)
                    if (addRecipeView.visibility == android.view.View.VISIBLE) {
                        addRecipeView.visibility = android.view.View.GONE
                    } else {
                        this@MenuActivity.finish()
                    }
                }
            }
        )

        // The menu list consumes the navigation-bar insets and is padded for the keyboard at the
        // bottom and for display cutouts at the sides. The add-recipe header is padded for the
        // status bar and cutouts.
        Insetter.builder().consume(
            WindowInsetsCompat.Type.navigationBars()
        ).padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(
                findViewById(R.id.scrollViewMenu)
            )
        Insetter.builder().padding(
            WindowInsetsCompat.Type.statusBars(),
            Side.TOP
        ).padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
            .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
            .applyToView(findViewById(R.id.textAddRecipe))
        RecipeHelper.lockPortrait(this)

        // Each receiver below is added to this list as it is registered, so onDestroy can find
        // every one.
        broadcastReceivers = ArrayList()

        // Reloads the background image when another screen broadcasts that the user's background
        // image path changed.
        val bIpathUserChanged = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                UiHelper.loadBackgroundImage(this@MenuActivity, findViewById<ImageView>(R.id.appBackgroundImage))
            }
        }
        broadcastReceivers!!.add(bIpathUserChanged)
        LocalBroadcastManager.getInstance(this).registerReceiver(bIpathUserChanged, IntentFilter("background_image_path_user_changed"))

        val bAddRecept = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                addNewRecipe()
            }
        }
        broadcastReceivers!!.add(bAddRecept)
        LocalBroadcastManager.getInstance(this).registerReceiver(bAddRecept, IntentFilter("addOwnRecipe"))

        val showAddRecipeFromNavigation = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showAddRecipe()
            }
        }
        broadcastReceivers!!.add(showAddRecipeFromNavigation)
        LocalBroadcastManager.getInstance(this).registerReceiver(showAddRecipeFromNavigation, IntentFilter("showAddRecipe"))

        // Both cache receivers go through retrieveObjects: false leads to callback type 15 and
        // true to type 17.
        val bRetrieveObjects = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                retrieveObjects(false)
            }
        }
        broadcastReceivers!!.add(bRetrieveObjects)
        LocalBroadcastManager.getInstance(this).registerReceiver(bRetrieveObjects, IntentFilter("retrieveObjectsForFileCache"))

        val bRetrieveObjectsAlsoSearch = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                retrieveObjects(true)
            }
        }
        broadcastReceivers!!.add(bRetrieveObjectsAlsoSearch)
        LocalBroadcastManager.getInstance(this).registerReceiver(bRetrieveObjectsAlsoSearch, IntentFilter("retrieveObjectsForFileCacheAndSearchResults"))

        val openReceptensites = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // addHomeBtn
                openReceptensites(false, null)
            }
        }
        broadcastReceivers!!.add(openReceptensites)
        LocalBroadcastManager.getInstance(this).registerReceiver(openReceptensites, IntentFilter("openReceptensites"))
        DebugLogger.logInfo("did add openReceptensites")

        val openInspiratie = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // addHomeBtn
                openInspiratieScreen(false)
            }
        }
        broadcastReceivers!!.add(openInspiratie)
        LocalBroadcastManager.getInstance(this).registerReceiver(openInspiratie, IntentFilter("openInspiratie"))

        // A logout extra starts LoginActivity and finishes this activity.
        handleLogoutIntent(intent)

        UiHelper.loadBackgroundImage(this, findViewById<ImageView>(R.id.appBackgroundImage))

        // The start screen opens only on a fresh creation that was launched with
        // proceedAfterLoadingOrLogin. A recreated activity has a saved state and skips it.
        if (savedInstanceState == null && intent.getBooleanExtra("proceedAfterLoadingOrLogin", false)) {
            if (intent.getBooleanExtra("newUser", false)) {
                val configMapNewUsers = (application as App).configUrlMap
                // For new users the configuration's screenAtStartNewUsers value chooses the
                // screen; any other or empty value opens search.
                when (configMapNewUsers!!.optString("screenAtStartNewUsers")) {
                    "toevoegen" -> openReceptensites(true, null)
                    "inspiratie" -> openInspiratieScreen(true)
                    "kookboeken" -> openKookboeken(false, false)
                    else -> openSearch()
                }
            } else {
                val settings = this.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
                val sLoadAppSpecificType = settings.getString("loadAppSpecificType", null)
                val sLoadAppSpecificId = settings.getString("loadAppSpecificId", null)
                // When a load request is stored, no start screen opens here, because onResume,
                // which runs after onCreate, lets handleSavedLoadRequest act on it.
                if (sLoadAppSpecificType == null || sLoadAppSpecificId == null) {
                    // The default is an empty string, so only the exact value "ownCookbooks" opens
                    // the own-cookbooks tab; any other value opens search.
                    val startScreen = settings.getString("startScreen", "")
                    if (startScreen == "ownCookbooks") {
                        openKookboeken(false, true)
                    } else {
                        openSearch()
                    }
                }
            }
            // only once on init
            requestSettings()
        }

    }

    /**
     * Dismisses any pending progress timer and dialog, then unregisters each receiver and sets the
     * list to null, so a second pass does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        // hide any popup and cancel timer
        dismissTimerAndDialog()

        // Unregister since the activity is no longer visible
        if (broadcastReceivers != null) {
            for (bReceiver in broadcastReceivers!!) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver)
            }
            broadcastReceivers = null
        }
    }

    /**
     * For a later intent only the logout extra is checked; the start-screen extras are not read
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLogoutIntent(intent)
    }

    /**
     * Writes loggedIn "0" to SecureKeychain, clears the user settings, brings LoginActivity to the
     * front and finishes this activity.
     */
    private fun handleLogoutIntent(intent: Intent) {
        if (intent.getBooleanExtra("doLogout", false)) {
            SecureKeychain.write("loggedIn", "0")
            RecipeHelper.clearUserSettings(this)
            val intentLogin = Intent(this@MenuActivity, LoginActivity::class.java)
            intentLogin.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intentLogin)
            finish()
        }
    }

    /**
     * The request runs on a background thread and its reply arrives as callback type 9. The
     * "alreadyAdded" dialog calls this again with ignoreDuplicate true to add the object anyway.
     */
    private fun openObject(receptCode: String?, ignoreDuplicate: Boolean = false) {
        pendingReceptCode = receptCode
        showProgress()
        Thread(ReceivedObjectRequest(ignoreDuplicate, receptCode, this)).start()
    }

    /**
     * Stops the timer before dismissing, so a dialog that has not yet been posted is not shown
     * after this call.
     */
    private fun dismissTimerAndDialog() {
        if (saveTimer != null) {
            saveTimer!!.cancel()
            saveTimer = null
        }
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * Responses that arrive after the activity has started finishing are dropped. Every handled
     * branch returns on its own.
     */
    override fun onResponse(returnedObject: HashMap<String, Any?>, callbackType: Int) {

        if (isFinishing) {
            // activity is finishing, ignore the response
            return
        }

        when (callbackType) {
            // An "ok" status with a non-empty list starts FileCacheUpdater on a background thread
            // and passes the newRecipesList found in the first entry, or null. In every other case
            // cacheUpdateFailed is set, and for type 17 a broadcast with success false is sent
            // here instead of by FileCacheUpdater.
            15, 17 -> {
                val user = RecipeHelper.getCurrentUser(this)
                var collectionChanged = false
                if (returnedObject["status"] == "ok") {
                    val list = returnedObject["list"] as ArrayList<HashMap<String, Any?>>
                    if (list.size > 0) {
                        // Only the first entry is checked for newRecipesList; FileCacheUpdater
                        // also leaves that entry out of the cache writes.
                        val newRecipesList = if (list[0].containsKey("newRecipesList")) list[0]["newRecipesList"] as HashMap<String, Any?>? else null
                        DebugLogger.logInfo("did retrieve objects for file cache")
                        collectionChanged = true
                        Thread(FileCacheUpdater(list, RecipeHelper.getRecipeFileCacheDir(this), this, newRecipesList, callbackType)).start()
                    } else {
                        DebugLogger.logInfo("objects changed in cache: 0")
                    }
                }
                if (!collectionChanged) {
                    cacheUpdateFailed = true

                    if (callbackType == 17) {
                        val intent = Intent("didUpdateFileCacheForSearchResults")
                        intent.putExtra("success", collectionChanged)
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        return
                    }
                }
                return
            }
            // Ignored when the user cancelled the progress dialog. "ok" opens the new object as a
            // new item, "reachedLimit" offers the extra-recipes subscription, and any other status
            // shows a generic error.
            10 -> {
                if (!cancelled) {
                    dismissTimerAndDialog()
                    if (returnedObject["status"] == "ok") {
                        val intent = Intent(this@MenuActivity, ItemDetailActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("objectID", returnedObject["objectID"] as String?)
                        bundle.putBoolean("itemIsNew", true)
                        intent.putExtras(bundle)
                        startActivityForResult(intent, 0)
                    } else if (returnedObject["status"] == "reachedLimit") {
                        if (limitDialog == null) {
                            limitDialog = LimitReachedDialog(this@MenuActivity)
                        }
                        limitDialog?.showSubscriptionDialog(LimitReachedDialog.TYPE_EXTRA_RECIPES)
                    } else {
                        RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.")
                    }
                }
                return
            }
            // "ok" stores the returned configuration and broadcasts configurationUpdated.
            // "invalidCredentials" broadcasts actionWithInvalidCredentials, and other statuses
            // change nothing.
            3 -> {
                when (returnedObject["status"] as String?) {
                    "ok" -> {
                        RecipeHelper.setConfiguration(this, returnedObject["configuration"] as JSONObject?)
                        val intentConfigReceived = Intent("configurationUpdated")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentConfigReceived)
                    }
                    "invalidCredentials" -> {
                        val intentInvalidCredentials = Intent("actionWithInvalidCredentials")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentInvalidCredentials)
                    }
                    else -> {
                    }
                }
                return
            }
            16 -> {
                if (returnedObject["status"] == "ok") {
                    RecipeHelper.setDontUseAutomaticSteps(
                        this,
                        returnedObject["dontUseAutomaticSteps"] != null && returnedObject["dontUseAutomaticSteps"] == "1"
                    )
                }
                return
            }
            // The progress dialog is dismissed here whatever the value of cancelled. The welcome
            // dialog appears only for the payment status "paid" or "open"; an "ok" reply with any
            // other status shows nothing.
            18 -> {
                dismissTimerAndDialog()
                if (returnedObject["status"] == "ok") {
                    val paymentStatus = returnedObject["paymentStatus"]
                    if (paymentStatus is String && paymentStatus != "cancelled" && (paymentStatus == "paid" || paymentStatus == "open")) {
                        RecipeHelper.showDialog(this, "", "Welkom bij de Receptenmaker familie! Je abonnement is gestart en je kunt nu onbeperkt recepten toevoegen en gebruik maken van alle functies!")
                    }
                } else {
                    RecipeHelper.showUnknownError(this)
                }
                return
            }
            // Ignored when the user cancelled the progress dialog. The toast says "kookboek" only
            // for that type and "recept" for everything else.
            9 -> {
                if (!cancelled) {
                    dismissTimerAndDialog()
                    if (returnedObject["status"] == "ok") {
                        val addedType = returnedObject["objectType"] as String?
                        RecipeHelper.showToastShort(this, "Het " + (if (addedType == "kookboek") "kookboek" else "recept") + " is toegevoegd!")
                        // A new recipe sets the stored sort to newest first, broadcasts
                        // added_new_recept and opens search. A new cookbook opens the other-users
                        // tab of Kookboeken instead.
                        if (addedType == "recept") {
                            val settings = this.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
                            val settingsEditor = settings.edit()
                            settingsEditor.putString("sortKey", "sortTimeDesc")
                            settingsEditor.commit()
                            val intent = Intent("added_new_recept")
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                            openSearch()
                        } else if (addedType == "kookboek") {
                            openOtherUsersCookbooks()
                        }
                    } else if (returnedObject["status"] == "reachedLimit") {
                        if (limitDialog == null) {
                            limitDialog = LimitReachedDialog(this@MenuActivity)
                        }
                        limitDialog?.showSubscriptionDialog(LimitReachedDialog.TYPE_EXTRA_RECIPES)
                    } else {
                        // "Ja" sends the request again with the returned receptCode and
                        // ignoreDuplicate true. "Nee" opens the recipe the user already has, using
                        // existingReceptId.
                        if (returnedObject["status"] == "alreadyAdded") {

                            val builder = AlertDialog.Builder(this@MenuActivity)
                            builder.setMessage("Dit recept heb je al! Wil je het toch toevoegen?")
                                .setPositiveButton("Ja") { _, _ -> openObject(returnedObject["receptCode"] as String?, true) }
                            builder.setNegativeButton("Nee") { _, _ ->
                                val intent = Intent(this@MenuActivity, ItemDetailActivity::class.java)
                                val bundle = Bundle()
                                bundle.putString("objectID", returnedObject["existingReceptId"] as String?)
                                intent.putExtras(bundle)
                                startActivityForResult(intent, 0)
                            }
                            builder.create().show()
                        } else if (returnedObject["status"] == "not_found") {
                            RecipeHelper.showMessage(this, "Het object is niet langer publiekelijk gedeeld of bestaat niet meer.")
                        } else if (returnedObject["status"] == "custom_message") {
                            RecipeHelper.showMessage(this, returnedObject["customMessage"] as String?)
                        } else {
                            RecipeHelper.showMessage(this, "Er trad een fout op tijdens het openen van het object. Probeer het later nog eens.")
                        }
                    }
                }
                return
            }
        }

    }

    /**
     * Reads the stored recipes list and the current user on the calling thread, then sends both
     * through RetrieveObjectsRequest on a new thread. The reply comes back as callback type 15 or
     * 17 depending on withSearch.
     */
    private fun retrieveObjects(withSearch: Boolean) {
        if (isFinishing) {
            // activity is finishing, nothing to retrieve
            return
        }
        val recipesList = RecipeHelper.loadRecipesList(this)
        val strUser = RecipeHelper.getCurrentUser(this)
        Thread(RetrieveObjectsRequest(recipesList, this, strUser, withSearch)).start()
    }

    /**
     * setContent replaces the previous composition on each call, so every opening starts with a
     * fresh nav controller. The back-press handler and the screen's close lambda hide the view
     * again.
     */
    private fun showAddRecipe() {
        val addRecipeView = findViewById<ComposeView>(R.id.addRecipeScreen)
        addRecipeView.setContent {
            val navController = rememberNavController()
            AppTheme(this@MenuActivity) {
                AddRecipeNavContent(navController, this@MenuActivity, addRecipeView)
            }
        }
        addRecipeView.visibility = android.view.View.VISIBLE
    }

    /**
     * Sets five boolean extras that SearchActivity reads on start.
     */
    private fun openSearch() {
        val intent = Intent(this@MenuActivity, SearchActivity::class.java)
        val b = Bundle()
        b.putBoolean("registerAddedNewReceptReceiver", true)
        b.putBoolean("registerKookboekEditedReceiver", true)
        b.putBoolean("registerDeletedReceptReceiver", true)
        b.putBoolean("registerBoughtProductReceiver", true)
        b.putBoolean("registerBackgroundImagePathUserChangedReceiver", true)
        intent.putExtras(b)
        startActivity(intent)
    }

    private fun openOtherUsersCookbooks() {
        openKookboeken(true, false)
    }

    /**
     * Dismisses any earlier timer and dialog and resets cancelled before the new timer is
     * scheduled. Timer tasks run on the timer's own thread, which is why the dialog is posted to
     * the UI thread.
     */
    private fun showProgress(text: String = "Bezig met opslaan...", delayInSeconds: Double = 0.5) {
        dismissTimerAndDialog()
        cancelled = false
        saveTimer = Timer()
        // the dialog is scheduled without delay; delayInSeconds is not applied
        saveTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // Skips showing a dialog on an activity that has started finishing.
                if (!this@MenuActivity.isFinishing) {
                    // not allowed on background thread, Can't create handler inside thread that has not called Looper.prepare()
                    runOnUiThread(MenuProgressDialogRunnable(this@MenuActivity, text))
                }
            }
        }, (1000 * 0.0).toInt().toLong())
    }

    companion object
}

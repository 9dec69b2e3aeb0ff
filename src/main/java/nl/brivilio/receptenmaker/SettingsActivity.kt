/*
 * Shows the account and app settings screen as a list of JSON rows, and runs the account,
 * subscription, display, alert and contact actions that the rows trigger. Each server request runs
 * on a new background thread through RecipeHelper.postWithDefaults with a numeric request code,
 * and onResponse switches on that code to handle the reply. Most successful changes end in
 * loadSettings, whose reply (code 9) refreshes the cached fields and rebuilds the menu. One
 * progress dialog is shared through showProgress and dismissProgress; cancelling it sets the
 * cancelled flag, which makes the handlers for codes 5, 7, 11, 12, 13 and 14 drop their replies.
 * Multi-step input is chained through text dialogs, and partial input is kept in fields so a retry
 * can prefill it.
 */
package nl.brivilio.receptenmaker

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.Side
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Serves as its own click listener for the toolbar, its own response callback for every server
 * request, and its own row-click listener for the list adapter.
 */
class SettingsActivity : FragmentActivity(), View.OnClickListener, ResponseCallback, ItemListAdapter.ItemClickListener {

  /**
   * Set on the UI thread by the timer task in showProgress, and cleared either by the dialog's
   * cancel listener or by dismissProgress.
   */
  private var progressDialog: AlertDialog? = null
  /**
   * Reset to false by each showProgress call and set to true only when the user cancels the
   * progress dialog; most reply handlers return early while it is true.
   */
  private var cancelled = false
  /**
   * Non-null from showProgress until dismissProgress runs; the scheduled task checks it, so a
   * reply that arrives first stops the dialog from opening.
   */
  private var progressTimer: Timer? = null
  /**
   * Seeded from the local preference in onCreate and overwritten by each settings reply; a click
   * on the row sends its negation to the server.
   */
  private var automaticStepsDisabled = false
  /**
   * Holds the username from account creation so a restarted dialog chain can prefill it; cleared
   * after a successful code 5 reply.
   */
  private var username: String? = null
  /**
   * Holds the plain password typed during account creation, for prefill and for hashing at send
   * time; cleared after a successful code 5 reply.
   */
  private var password: String? = null
  /**
   * Holds the e-mail typed during account creation; cleared after a successful code 5 reply.
   */
  private var newEmail: String? = null
  /**
   * Filled only from the settings reply, so it stays null until the first code 9 reply arrives;
   * used by the e-mail row subtitle and the privacy text.
   */
  private var email: String? = null
  /**
   * True only when the server sent the string "1" for sendGeneralNotifications.
   */
  private var generalNotificationsOn = false
  /**
   * True only when the server sent the string "1" for sendKookboekNotifications.
   */
  private var kookboekNotificationsOn = false

  /**
   * A fresh empty list is created in each onResume, and the list is unregistered and set to null
   * on pause and destroy.
   */
  private var receivers: ArrayList<BroadcastReceiver>? = null
  /**
   * Created on first use by openAddSubscription and reused afterwards.
   */
  private var subscriptionHelper: LimitReachedDialog? = null
  private var subscriptionInfo: String? = null
  /**
   * Nullable because the reply is read with as? Boolean, which gives null when the value is
   * missing or not a Boolean; every check compares with == true, so null counts as inactive.
   */
  private var subscriptionActive: Boolean? = false
  /**
   * Same nullable handling as subscriptionActive; null shows as "uit" and opens the enable path.
   */
  private var subscriptionRenewalActive: Boolean? = false
  /**
   * Holds the toggle callback while the permission request is open, so the launcher result can
   * reach it; cleared once it has been used.
   */
  private var pendingCallback: BooleanCallback? = null

  /**
   * The Activity Result API requires registration before the activity starts, so the launcher is
   * created as a property initializer while the activity is being constructed.
   */
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted != null) {
      pendingCallback?.onToggled(granted)
      pendingCallback = null
    }
  }

  /**
   * Each clickable row stores its constant as an object under "menuItemType", and onItemClicked
   * reads it back with opt and casts it to this type.
   */
  private enum class MenuItemType {
    email,
    logout,
    createAccount,
    deleteAccount,
    password,
    subscriptionRefresh,
    addSubscription,
    font,
    automaticSteps,
    showVoedingswaarden,
    setBackgroundImage,
    defaultBackgroundImage,
    alertsGeneral,
    alertsKookboek,
    contactWebsite,
    contactEmail,
    contactFacebook,
    contactInstagram,
    contactDeveloper,
    contactAVG,
    startScreen
  }

  /**
   * The status bar is set up before super.onCreate; the menu is first built from local state only,
   * so the e-mail, subscription and alert rows show defaults until the settings reply rebuilds it.
   */
  public override fun onCreate(savedInstanceState: Bundle?) {
    UiHelper.setupStatusBar(this)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)

    // Pads the title bar by the status bar height and by any display cutout on the top, left and
    // right.
    Insetter.builder()
      .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
      .applyToView(findViewById(R.id.titleBar))

    // Pads the blue line for side cutouts only, so it lines up horizontally with the title bar.
    Insetter.builder()
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
      .applyToView(findViewById(R.id.blueLine))

    // The list consumes the navigation bar insets and pads its bottom for the keyboard, so the
    // lower rows stay reachable while typing.
    Insetter.builder()
      .consume(WindowInsetsCompat.Type.navigationBars())
      .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
      .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
      .applyToView(findViewById(R.id.itemList))

    RecipeHelper.lockPortrait(this)
    UiHelper.setupToolbar(this, this, true, true, false, "Receptenmaker")
    buildSettingsMenu()
    // Keeps the keyboard hidden when the screen opens; the keyboard appears only for the input
    // dialogs.
    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    // Read after the first build; the menu row itself reads the preference directly, while this
    // field feeds the click toggle.
    automaticStepsDisabled = RecipeHelper.isDontUseAutomaticSteps(this)
  }

  override fun onPause() {
    super.onPause()
    // Unregisters the receivers while the screen is not visible; onResume creates a new list.
    unregisterReceivers()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Unregisters again, which does nothing if onPause already set the list to null.
    unregisterReceivers()
    // Cancels any pending progress timer so no dialog is opened for a destroyed activity, and
    // closes any dialog that is showing.
    dismissProgress()
  }

  override fun onResume() {
    super.onResume()
    // Clears any receivers left from before, then starts a new list and reloads the settings, so
    // changes made elsewhere appear each time the screen returns.
    unregisterReceivers()
    receivers = ArrayList()
    loadSettings()
  }

  /**
   * The server logout is sent only when a network is available, with no callback and code 0, and
   * nothing waits for it; the local navigation happens either way.
   */
  private fun logout() {
    if (RecipeHelper.isNetworkAvailable(this)) {
      Thread(
        Runnable {
          val post = HashMap<String, Any?>()
          post["function"] = "logout"
          RecipeHelper.postWithDefaults(this@SettingsActivity, null, post, 0)
        }).start()
    }

    val intent = Intent(this, MenuActivity::class.java)
    val bundle = Bundle()
    // Passes doLogout=true in the extras for MenuActivity to read.
    bundle.putBoolean("doLogout", true)
    intent.putExtras(bundle)
    // REORDER_TO_FRONT brings an existing MenuActivity instance forward instead of stacking a new
    // one; finish then removes this screen.
    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    startActivity(intent)
    finish()
  }

  /**
   * Builds the stored-data notice; the username block is added only when a non-empty username is
   * stored, and the e-mail line only after a settings reply has supplied one.
   */
  private fun showPrivacyInfo() {
    val username = RecipeHelper.getStoredUsername(this)
    var message = "Om Receptenmaker te kunnen laten werken, slaan wij alleen op wat nodig is. Deze gegevens zullen nooit voor andere doelen worden gebruikt of worden doorverkocht.\n"
    if (!username.isNullOrEmpty()) {
      message += "\n"
      message += "De persoonsgegevens die wij over jou hebben zijn:\n"
      message += "Gebruikersnaam: " + username + "\n"
    }
    if (email != null) message += "E-mailadres: " + email + "\n"
    message += "\n"
    message += "Je recepten en foto's worden op onze server bewaard zodat je die op al je apparaten kunt bekijken. Alles wat je daar invoert is dus bij ons bekend. Je account kun je op elk gewenst moment verwijderen door voor 'Account verwijderen' te kiezen. Al je recepten worden dan ook verwijderd. Mocht je verder nog vragen hebben over hoe wij met je gegevens om gaan, neem dan gerust even contact met ons op!"

    RecipeHelper.showMessage(this, message)
  }

  /**
   * The reply comes back as code 7, and onResponse then sends the follow-up data deletion and logs
   * out.
   */
  private fun requestAccountDeletion() {
    showProgress("Bezig met verwijderen...", 0.0)
    Thread(
      Runnable {
        val post = HashMap<String, Any?>()
        post["function"] = "deleteUser"
        RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 7)
      }).start()
  }

  /**
   * Once permission is granted, a channel that can show notifications and is enabled on the server
   * is switched off; otherwise the system settings dialog is offered and the setting is saved as
   * on only if that call returns true. For example, with general alerts on but the channel blocked
   * in the system, canShowNotification is false, so the dialog path is taken. If permission is
   * refused, only the disabled notice is shown.
   */
  private fun toggleNotificationChannel(field: String, currentlyEnabled: Boolean, channelId: String) {
    val callback = BooleanCallback { granted ->
      when {
        granted -> {
          if (NotificationHelper.canShowNotification(this@SettingsActivity, channelId, false) && currentlyEnabled) {
            saveSetting(field, false)
          } else if (NotificationHelper.showNotificationSettingsDialog(this@SettingsActivity, this@SettingsActivity, channelId, false)) {
            saveSetting(field, true)
          }
        }
        else -> {
          NotificationHelper.showNotificationsDisabledDialog(this@SettingsActivity)
        }
      }
    }
    // Stored before the request so the launcher result, which arrives later, can find the
    // callback.
    pendingCallback = callback
    NotificationHelper.requestNotificationPermission(this, permissionLauncher, callback)
  }

  /**
   * Shows no progress dialog of its own, but the code 9 handler calls dismissProgress, which
   * closes any dialog still open from a save or mandate request.
   */
  private fun loadSettings() {
    Thread(
      Runnable {
        val post = HashMap<String, Any?>()
        post["function"] = "getSettings"
        RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 9)
      }).start()
  }

  /**
   * Rebuilds the whole list and sets a new adapter on each call. Rows with "type" 1 carry
   * headerText, rows with "type" 2 carry footerText, and clickable rows carry menuItemType, title
   * and an optional subTitle.
   */
  private fun buildSettingsMenu() {
    val itemList = JSONArray()
    try {
      var row = JSONObject()
      row.put("type", 1)
      row.put("headerText", "Inloggegevens")
      itemList.put(row)

      // A guest without a username gets "create account" and a logout labelled as guest; otherwise
      // the password, e-mail, logout and delete rows are shown.
      if (RecipeHelper.isUsernameMissing(this)) {
        val accountRow = JSONObject()
        accountRow.put("menuItemType", MenuItemType.createAccount)
        accountRow.put("title", "Account aanmaken")
        itemList.put(accountRow)

        val logoutRow = JSONObject()
        logoutRow.put("menuItemType", MenuItemType.logout)
        logoutRow.put("title", "Uitloggen")
        logoutRow.put("subTitle", "ingelogd als: gast")
        itemList.put(logoutRow)

        row = JSONObject()
        row.put("type", 2)
        row.put("footerText", "Tip! Met een account kun je jouw recepten ook op andere apparaten inzien.")
        itemList.put(row)
      } else {
        val pwRow = JSONObject()
        pwRow.put("menuItemType", MenuItemType.password)
        pwRow.put("title", "Wachtwoord wijzigen")
        itemList.put(pwRow)

        val emailRow = JSONObject()
        emailRow.put("menuItemType", MenuItemType.email)
        emailRow.put("title", "E-mailadres wijzigen")
        // The subtitle is left out until a settings reply has set the e-mail.
        if (email != null) {
          emailRow.put("subTitle", email)
        }
        itemList.put(emailRow)

        val logoutRow = JSONObject()
        logoutRow.put("menuItemType", MenuItemType.logout)
        logoutRow.put("title", "Uitloggen")
        logoutRow.put("subTitle", "ingelogd als: " + RecipeHelper.getStoredUsername(this))
        itemList.put(logoutRow)

        val deleteRow = JSONObject()
        deleteRow.put("menuItemType", MenuItemType.deleteAccount)
        deleteRow.put("title", "Account verwijderen")
        itemList.put(deleteRow)

        row = JSONObject()
        row.put("type", 2)
        row.put("footerText", "Tip! Met je account kun je jouw recepten ook op andere apparaten inzien.")
        itemList.put(row)
      }

      row = JSONObject()
      row.put("type", 1)
      row.put("headerText", "Abonnement")
      itemList.put(row)

      row = JSONObject()

      // Uses == true so a null value from the reply counts as no active subscription and shows the
      // information row instead.
      if (subscriptionActive == true) {
        row.put("menuItemType", MenuItemType.subscriptionRefresh)
        row.put("title", "Automatisch verlengen")
        if (subscriptionRenewalActive == true) {
          row.put("subTitle", "aan")
        } else {
          row.put("subTitle", "uit")
        }
      } else {
        row.put("menuItemType", MenuItemType.addSubscription)
        row.put("title", "Informatie over abonnementen")
      }
      itemList.put(row)

      // The footer is added only when the server sent a subscriptionInfo string.
      subscriptionInfo?.let {
        row = JSONObject()
        row.put("type", 2)
        row.put("footerText", it)
        itemList.put(row)
      }


      row = JSONObject()
      row.put("type", 1)
      row.put("headerText", "Layout en vormgeving")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.font)
      row.put("title", "Stijl lettertype")
      row.put("subTitle", if (RecipeHelper.isUseThinFont(this)) "slanker" else "normaal")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.automaticSteps)
      row.put("title", "Automatische bereidingsstappen")
      row.put("subTitle", if (RecipeHelper.isDontUseAutomaticSteps(this)) "uit" else "aan")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.showVoedingswaarden)
      row.put("title", "Toon voedingswaarden")
      row.put("subTitle", if (RecipeHelper.isDontShowNutritionInfo(this)) "uit" else "aan")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.setBackgroundImage)
      row.put("title", "Eigen foto achtergrond menu instellen")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.defaultBackgroundImage)
      row.put("title", "Standaard foto achtergrond menu instellen")
      itemList.put(row)

      val sharedPreferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE)
      row = JSONObject()
      row.put("menuItemType", MenuItemType.startScreen)
      row.put("title", "Startscherm")
      // Only the exact value "ownCookbooks" shows the cookbook start screen; a missing key reads
      // as "" and shows "Recepten".
      row.put("subTitle", if (sharedPreferences.getString("startScreen", "") == "ownCookbooks") "Eigen kookboeken" else "Recepten")
      itemList.put(row)

      row = JSONObject()
      row.put("type", 1)
      row.put("headerText", "Alerts")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.alertsGeneral)
      row.put("title", "Tips, nieuws, updates")
      // Shows "aan" only when the system channel allows notifications and the server flag is on;
      // either one off gives "uit".
      row.put("subTitle", if (NotificationHelper.canShowNotification(this, "notificationChannelGeneralId", false) && generalNotificationsOn) "aan" else "uit")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.alertsKookboek)
      row.put("title", "Nieuwe kookboeken")
      row.put("subTitle", if (NotificationHelper.canShowNotification(this, "notificationChannelKookboekId", false) && kookboekNotificationsOn) "aan" else "uit")
      itemList.put(row)

      row = JSONObject()
      row.put("type", 1)
      row.put("headerText", "Contact")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactWebsite)
      row.put("title", "Website")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactEmail)
      row.put("title", "E-mailen")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactFacebook)
      row.put("title", "Facebook")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactInstagram)
      row.put("title", "Instagram")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactDeveloper)
      row.put("title", "Ontwikkelaar")
      itemList.put(row)

      row = JSONObject()
      row.put("menuItemType", MenuItemType.contactAVG)
      row.put("title", "Persoonsgegevens opvragen")
      itemList.put(row)

      row = JSONObject()
      row.put("type", 2)
      row.put("footerText", "Receptenmaker " + "versie 11.1.1" + ". Ontwikkeld door Appstudio Voorbeeld in samenwerking met Chefkok Jan de Vries.")
      itemList.put(row)

    } catch (e: JSONException) {
      e.printStackTrace()
    }

    val lv = findViewById<ListView>(R.id.itemList)
    // A new adapter replaces the old one, so rows removed since the last build disappear.
    lv.adapter = ItemListAdapter(this, itemList, this)
    lv.invalidate()
    lv.invalidateViews()
  }

  /**
   * Tapping the title returns to MenuActivity with CLEAR_TOP, which removes the activities above
   * it; the menu button just closes this screen.
   */
  override fun onClick(v: View) {
    if (v.id == UiHelper.titleViewId) {
      val i = Intent(this, MenuActivity::class.java)
      i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      startActivity(i)
      finish()
    } else if (v.id == UiHelper.menuButtonId) {
      finish()
    }
  }

  /**
   * Ignores every reply once the activity is finishing; codes not listed, such as 0, fall through
   * the when and do nothing.
   */
  override fun onResponse(returnedObject: HashMap<String, Any?>, requestCode: Int) {
    if (isFinishing) return

    when (requestCode) {
      5 -> // create account
      {
        // A cancelled progress dialog means the user abandoned the request, so the reply is
        // dropped without a message.
        if (cancelled) return
        dismissProgress()
        if (returnedObject["status"] == "ok") {

          app.security.keychain.Analytics.logSignUp()
          // Stores the credentials as the server returned them, not the values typed into the
          // dialogs.
          app.security.keychain.SecureKeychain.write("username", returnedObject["username"] as String?)
          app.security.keychain.SecureKeychain.write("password", returnedObject["password"] as String?)
          app.security.keychain.SecureKeychain.write("email", returnedObject["email"] as String?)

          RecipeHelper.showMessage(this, "De account gegevens zijn opgeslagen. Je bent nu geregistreerd met gebruikersnaam " + returnedObject["username"] + " en e-mailadres " + returnedObject["email"])

          // Clears the kept dialog input so a later account dialog starts empty, then reloads the
          // settings to refresh the menu.
          newEmail = null
          password = null
          username = null
          loadSettings()
        }
        else if (returnedObject["status"] == "access_denied") {
          RecipeHelper.showMessage(this, "Je account gegevens konden niet worden aangepast. Is je wachtwoord gewijzigd op een ander apparaat? Log uit via instellingen en log opnieuw in.")
        }
        else if (returnedObject["status"] == "username_taken") {
          RecipeHelper.showMessage(this, "De gekozen gebruikersnaam bestaat al.")
        }
        else if (returnedObject["status"] == "email_taken") {
          RecipeHelper.showMessage(this, "Het gekozen e-mailadres bestaat al.")
        }
        else {
          RecipeHelper.showUnknownError(this)
        }
      }
      7 -> // delete user
      {
        if (cancelled) return

        dismissProgress()
        if (returnedObject["status"] == "ok") {
          // Starts the data removal as a separate request with code 0, which onResponse ignores,
          // before logging out without waiting for it.
          val secondThread = Thread(
            Runnable {
              val secondPost = HashMap<String, Any?>()
              secondPost["function"] = "deleteAllDataFromUser"
              RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, secondPost, 0)
            })
          secondThread.start()

          // Na het verwijderen van het account uitloggen.
          RecipeHelper.showToastShort(this, "Je account is verwijderd")
          logout()
        }
        else {
          RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het verwijderen van je account. Probeer het later nog eens.")
        }
      }
      9 -> // get settings
      {
        // Does not check cancelled, so a settings reload is applied even after the user has
        // cancelled a dialog.
        dismissProgress()
        if (returnedObject["status"] == "ok") {
          if (returnedObject.containsKey("email")) {
            email = returnedObject["email"] as String?
          }

          // The server sends flags as strings; only "1" means on, so "0", a missing key or any
          // other value means off.
          generalNotificationsOn = returnedObject["sendGeneralNotifications"] != null && returnedObject["sendGeneralNotifications"] == "1"
          kookboekNotificationsOn = returnedObject["sendKookboekNotifications"] != null && returnedObject["sendKookboekNotifications"] == "1"

          automaticStepsDisabled = returnedObject["dontUseAutomaticSteps"] != null && returnedObject["dontUseAutomaticSteps"] == "1"
          // Also saves the value in the local preference that the automatic-steps row reads during
          // the rebuild.
          RecipeHelper.setDontUseAutomaticSteps(this, automaticStepsDisabled)

          subscriptionActive = returnedObject["subscriptionIsActive"] as? Boolean
          subscriptionRenewalActive = returnedObject["subscriptionRenewalIsActive"] as? Boolean
          subscriptionInfo = (returnedObject["subscriptionInfo"] as? String)

          // Rebuilds the list so the new e-mail, flags and subscription state show.
          buildSettingsMenu()
        }
      }
      11 -> // save settings
      {
        if (cancelled) return
        // On success the progress dialog stays open until the code 9 reply from loadSettings
        // dismisses it.
        if (returnedObject["status"] == "ok") {
          loadSettings()
        }
        else {
          dismissProgress()
          RecipeHelper.showMessage(this, "Er trad een fout op bij het aanpassen van de instellingen. Probeer het later nog eens.")
        }
      }
      12 -> // change password
      {
        if (cancelled) return
        dismissProgress()

        if (returnedObject["status"] == "ok") {
          // The stored password is replaced only when the reply contains one.
          if (returnedObject.containsKey("password")) {
            app.security.keychain.SecureKeychain.write("password", returnedObject["password"] as String?)
          }
          RecipeHelper.showMessage(this, "Je wachtwoord is aangepast.")
        }
        else if (returnedObject["status"] == "access_denied") {
          RecipeHelper.showMessage(this, "Je account gegevens konden niet worden aangepast. Is je wachtwoord gewijzigd op een ander apparaat? Log uit via instellingen en log opnieuw in.")
        }
        else if (returnedObject["status"] == "invalidOldPassword") {
          RecipeHelper.showMessage(this, "Het huidige wachtwoord is onjuist.")
        }
        else {
          RecipeHelper.showUnknownError(this)
        }
      }
      13 -> // change email
      {
        if (cancelled) return
        dismissProgress()

        if (returnedObject["status"] == "ok") {
          // The stored e-mail is replaced only when the reply contains one; the reload then
          // updates the e-mail row subtitle.
          if (returnedObject.containsKey("email")) {
            app.security.keychain.SecureKeychain.write("email", returnedObject["email"] as String?)
          }
          RecipeHelper.showMessage(this, "Je e-mailadres is aangepast.")
          loadSettings()
        }
        else if (returnedObject["status"] == "access_denied") {
          RecipeHelper.showMessage(this, "Je account gegevens konden niet worden aangepast. Is je wachtwoord gewijzigd op een ander apparaat? Log uit via instellingen en log opnieuw in.")
        }
        else if (returnedObject["status"] == "invalidOldPassword") {
          RecipeHelper.showMessage(this, "Het huidige wachtwoord is onjuist.")
        }
        else if (returnedObject["status"] == "email_taken") {
          RecipeHelper.showMessage(this, "Het gekozen e-mailadres bestaat al.")
        }
        else {
          RecipeHelper.showUnknownError(this)
        }
      }
      14 -> // remove payment mandates
      {
        if (cancelled) return
        // Like code 11, success leaves the progress dialog open for the settings reload to close.
        if (returnedObject["status"] == "ok") {
          loadSettings()
        }
        else {
          dismissProgress()
          RecipeHelper.showUnknownError(this)
        }
      }
    }
  }

  /**
   * The reply comes back as code 14.
   */
  private fun requestRemovePaymentMandates() {
    showProgress("Bezig..")

    Thread(
      Runnable {
        val post = HashMap<String, Any?>()
        post["function"] = "removePaymentMandates"
        RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 14)
      }).start()
  }

  /**
   * Checks the typed password locally against the stored value by comparing its md5Hex
   * case-insensitively, then passes the stored value on as oldPassword. Input that is blank after
   * trimming closes the prompt without action.
   */
  private fun showEmailPasswordPrompt(previousVal: String?) {
    val d = TextInputDialogBuilder(this@SettingsActivity)
    d.callback = StringCallback { password ->
      val trimmedPassword = password.trim { it <= ' ' }
      if (trimmedPassword == "") return@StringCallback

      val currentPassword = app.security.keychain.SecureKeychain.read("password")

      if (currentPassword == null || !currentPassword.equals(RecipeHelper.md5Hex(password), ignoreCase = true)) {
        RecipeHelper.showMessage(this@SettingsActivity, "Je huidige wachtwoord is incorrect.")
      }
      else {
        changeEmail(currentPassword)
      }
    }
    d.setTitle("Je wachtwoord").setPositiveButton("OK", null).setNegativeButton("Annuleren", null)
    d.createInputDialog(previousVal, "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
  }

  /**
   * Same local check as the e-mail prompt, but only an exactly empty entry is ignored; on a match
   * the stored value is handed to changePassword.
   */
  private fun showPasswordPrompt(previousVal: String?) {
    val d = TextInputDialogBuilder(this@SettingsActivity)
    d.callback = StringCallback { password ->
      if (password == "") return@StringCallback

      val currentPassword = app.security.keychain.SecureKeychain.read("password")

      if (currentPassword == null || !currentPassword.equals(RecipeHelper.md5Hex(password), ignoreCase = true)) {
        RecipeHelper.showMessage(this@SettingsActivity, "Je huidige wachtwoord is incorrect.")
      }
      else {
        changePassword(currentPassword)
      }
    }

    d.setTitle("Huidig wachtwoord").setPositiveButton("OK", null).setNegativeButton("Annuleren", null)
    d.createInputDialog(previousVal, "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
  }

  /**
   * Invalid input shows an alert whose button reopens this dialog with the same oldPassword; a
   * valid address is sent as updateUser with code 13.
   */
  private fun changeEmail(oldPassword: String) {
    val d = TextInputDialogBuilder(this@SettingsActivity)
    d.callback = StringCallback { enteredVal ->
      val trimmedVal = enteredVal.trim { it <= ' ' }
      if (trimmedVal == "") return@StringCallback

      // Uses the platform e-mail pattern on the trimmed text, so surrounding spaces do not cause a
      // rejection.
      val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(trimmedVal).matches()
      if (!isValidEmail) {
        RecipeHelper.showAlertDialog(this@SettingsActivity, "", "Voer een geldig e-mailadres in.") { _, _ -> changeEmail(oldPassword) }
        return@StringCallback
      }

      showProgress("E-mailadres wijzigen..")

      Thread(
        Runnable {
          val post = HashMap<String, Any?>()
          post["function"] = "updateUser"
          post["oldPassword"] = oldPassword
          post["email"] = trimmedVal
          RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 13)
        }).start()
    }

    d.setTitle("Nieuw e-mailadres").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null)
    d.createInputDialog("", "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
  }

  /**
   * Asks for the new password twice; a length under six, such as "abc12" with five characters, or
   * a mismatch restarts from the first dialog with the same oldPassword.
   */
  private fun changePassword(oldPassword: String) {
    val d = TextInputDialogBuilder(this@SettingsActivity)
    d.callback = StringCallback { enteredVal ->
      if (enteredVal == "") return@StringCallback

      if (enteredVal.length < 6) {
        RecipeHelper.showAlertDialog(this@SettingsActivity, "", "Het wachtwoord moet minimaal zes karakters lang zijn.") { _, _ -> changePassword(oldPassword) }
        return@StringCallback
      }

      val d2 = TextInputDialogBuilder(this@SettingsActivity)
      d2.callback = StringCallback { password2 ->
        if (password2 == "") return@StringCallback

        if (enteredVal != password2) {
          RecipeHelper.showAlertDialog(this@SettingsActivity, "", "De ingevoerde wachtwoorden komen niet overeen.") { _, _ -> changePassword(oldPassword) }
          return@StringCallback
        }

        showProgress("Wachtwoord wijzigen..")

        Thread(
          Runnable {
            val post = HashMap<String, Any?>()
            post["function"] = "updateUser"
            post["oldPassword"] = oldPassword
            // Only the md5Hex of the repeated password is sent, next to the stored value as
            // oldPassword, with code 12.
            post["newPassword"] = RecipeHelper.md5Hex(password2)
            RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 12)
          }).start()
      }

      d2.setTitle("Herhaal nieuw wachtwoord").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null)
      d2.createInputDialog("", "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }

    d.setTitle("Nieuw wachtwoord").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null)
    d.createInputDialog("", "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
  }

  /**
   * Chains three dialogs for username, password and e-mail; any validation failure restarts from
   * the first, and each dialog is prefilled from the kept fields.
   */
  private fun showCreateAccountDialog() {
    val d = TextInputDialogBuilder(this@SettingsActivity)
    d.callback = StringCallback { usernameVal ->
      val trimmedUsername = usernameVal.trim { it <= ' ' }
      if (trimmedUsername == "") return@StringCallback

      // Allows only ASCII letters, digits and spaces after trimming; for example "chef 42" passes
      // and "chef_42" is rejected.
      val isValidUser = Regex("[0-9a-zA-Z ]+").matches(trimmedUsername)
      if (!isValidUser) {
        RecipeHelper.showAlertDialog(this@SettingsActivity, null, "Enkel letters, cijfers en spaties zijn toegestaan in een gebruikersnaam.") { _, _ -> showCreateAccountDialog() }
        return@StringCallback
      }

      // Kept before the password step so a restart prefills the username.
      username = trimmedUsername

      val d2 = TextInputDialogBuilder(this@SettingsActivity)
      // The lambda parameter shadows the password field, so the field is reached through
      // this@SettingsActivity.
      d2.callback = StringCallback { password ->
        if (password == "") return@StringCallback

        if (password.length < 6) {
          RecipeHelper.showAlertDialog(this@SettingsActivity, "", "Het wachtwoord moet minimaal zes karakters lang zijn.") { _, _ -> showCreateAccountDialog() }
          return@StringCallback
        }

        this@SettingsActivity.password = password

        val d3 = TextInputDialogBuilder(this@SettingsActivity)
        // The parameter shadows the email field, so the checked value is kept in newEmail instead.
        d3.callback = StringCallback { email ->
          val trimmedEmail = email.trim { it <= ' ' }
          if (trimmedEmail == "") return@StringCallback

          if (!Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) {
            RecipeHelper.showAlertDialog(this@SettingsActivity, "", "Voer een geldig e-mailadres in.") { _, _ -> showCreateAccountDialog() }
            return@StringCallback
          }

          newEmail = trimmedEmail

          showProgress("Account aanmaken..")

          Thread(
            Runnable {
              val post = HashMap<String, Any?>()
              post["function"] = "createNewUserFromAnonymous"
              post["username"] = username
              // Hashes the kept plain password at send time; the request is answered as code 5.
              post["newPassword"] = RecipeHelper.md5Hex(this@SettingsActivity.password)
              post["email"] = newEmail
              RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 5)
            }).start()
        }

        d3.setTitle("Je e-mailadres").setPositiveButton("Opslaan", null).setNegativeButton("Annuleren", null)
        d3.createInputDialog(newEmail, "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
      }
      d2.setTitle("Wachtwoord").setPositiveButton("Verder", null).setNegativeButton("Annuleren", null)
      d2.createInputDialog(this@SettingsActivity.password, "", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }

    d.setTitle("Account aanmaken").setPositiveButton("Verder", null).setNegativeButton("Annuleren", null)
    d.createInputDialog(username, "Gebruikersnaam", InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT)
  }

  /**
   * Sends the flag as "1" or "0", matching how the settings reply encodes it; the reply comes back
   * as code 11.
   */
  private fun saveSetting(field: String, enabled: Boolean) {
    showProgress("Bezig met opslaan...")

    Thread(
      Runnable {
        val post = HashMap<String, Any?>()
        post["function"] = "setSetting"
        post["field"] = field
        post["enabled"] = if (enabled) "1" else "0"
        RecipeHelper.postWithDefaults(this@SettingsActivity, this@SettingsActivity, post, 11)
      }).start()
  }

  /**
   * Closes any earlier dialog and resets cancelled, then opens a new dialog from a timer task that
   * runs at once and posts to the UI thread.
   */
  @Suppress("UNUSED_PARAMETER")
  private fun showProgress(text: String = "Bezig met opslaan...", explicitDelaySecs: Double = 0.5) {
    dismissProgress()
    cancelled = false

    progressTimer = Timer()
    // De voortgangsdialoog verschijnt direct; explicitDelaySecs wordt niet gebruikt.
    progressTimer!!.schedule(
      object : TimerTask() {
        override fun run() {
          // Skips opening a dialog once the activity is finishing.
          if (isFinishing) return

          runOnUiThread {
            // A reply handled before this runs has already cleared the timer, so no dialog opens.
            if (progressTimer == null) return@runOnUiThread
            // The cancel listener forgets the dialog and sets cancelled, which makes the pending
            // reply handler return early.
            progressDialog = RecipeHelper.showProgressDialog(this@SettingsActivity, "", text, { _, _ ->
              progressDialog = null
              cancelled = true
            }, false, true)
          }
        }
      }, 0L)
  }

  /**
   * Cancels and clears the timer before closing the dialog, so a task that is already queued finds
   * progressTimer null and opens nothing.
   */
  private fun dismissProgress() {
    if (progressTimer != null) {
      progressTimer!!.cancel()
      progressTimer = null
    }

    if (progressDialog != null) {
      progressDialog!!.dismiss()
      progressDialog = null
    }
  }

  /**
   * Setting the list to null makes repeated calls, such as onPause followed by onDestroy, do
   * nothing.
   */
  private fun unregisterReceivers() {
    if (receivers != null) {
      for (receiver in receivers!!) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
      }
      receivers = null
    }
  }

  override fun onItemClicked(settingsItem: JSONObject) {
    // Header and footer rows have no menuItemType, so opt returns null and the tap is ignored.
    val type = settingsItem.opt("menuItemType") as MenuItemType? ?: return

    if (type == MenuItemType.logout) {
      // A guest logout loses the recipes, so it gets a stronger warning than the normal
      // confirmation.
      if (RecipeHelper.isUsernameMissing(this)) {
        val logoutDialog = AlertDialog.Builder(RecipeHelper.unwrapContext(this))
        logoutDialog.setMessage("Je hebt nog geen account ingesteld. Als je uitlogt, zullen jouw recepten verloren gaan! Weet je zeker dat je verder wilt gaan?")
        logoutDialog.setPositiveButton("Ja") { _: DialogInterface, _: Int -> logout() }
        logoutDialog.setNegativeButton("Nee", null)
        logoutDialog.show()
      } else {
        RecipeHelper.showConfirmDialog(this, null, "Wil je uitloggen?", "Uitloggen") { _: DialogInterface, _: Int -> logout() }
      }
    } else if (type == MenuItemType.email) {
      showEmailPasswordPrompt(null)
    } else if (type == MenuItemType.password) {
      showPasswordPrompt(null)
    } else if (type == MenuItemType.createAccount) {
      showCreateAccountDialog()
    } else if (type == MenuItemType.deleteAccount) {
      // Deletion needs two confirmations before requestAccountDeletion runs.
      val username = RecipeHelper.getStoredUsername(this)
      val verifyDialog = AlertDialog.Builder(RecipeHelper.unwrapContext(this))
      verifyDialog.setMessage("Wil je het account '" + username + "' inclusief alle recepten en foto's verwijderen? Eventuele aankopen met dit account kunnen niet worden hersteld.")
      verifyDialog.setPositiveButton("Ja") { _: DialogInterface, _: Int ->
        val reverifyDialog = AlertDialog.Builder(RecipeHelper.unwrapContext(this))
        reverifyDialog.setMessage("Zeker weten je account verwijderen? Dit kan niet worden hersteld!")
        reverifyDialog.setPositiveButton("Ja") { _: DialogInterface, _: Int -> requestAccountDeletion() }
        reverifyDialog.setNegativeButton("Nee", null)
        reverifyDialog.show()
      }
      verifyDialog.setNegativeButton("Nee", null)
      verifyDialog.show()
    } else if (type == MenuItemType.subscriptionRefresh) {
      // Renewal that is off or null offers to turn it on through the subscription dialog;
      // otherwise the user is offered the option to turn it off.
      if (subscriptionRenewalActive != true) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Abonnement")
        builder
          .setMessage("Automatisch verlengen staat uit. Wil je dit inschakelen? Je betaalt dan voor een jaar en er wordt een jaar bij de huidige abonnementsperiode opgeteld.")
          .setNegativeButton("Inschakelen") { _: DialogInterface, _: Int -> openAddSubscription() }
        builder.setNeutralButton("Annuleren", null)
        val dialog = builder.create()
        dialog.show()
      } else {
        var message = "Automatisch verlengen staat aan. Aan het einde van de huidige abonnementsperiode zal er automatisch voor een jaar worden afgeschreven"

        val configuration2 = RecipeHelper.getConfiguration2(this)
        if (configuration2 != null) {
          val subscriptionPrice = configuration2.optString("priceSubscription")
          try {
            val subscriptionPriceF = subscriptionPrice.toDoubleOrNull()
            if (subscriptionPriceF != null) {
              message = "Automatisch verlengen staat aan. Aan het einde van de huidige abonnementsperiode zal er automatisch voor een jaar worden afgeschreven á " + RecipeHelper.formatCurrency(subscriptionPriceF) + "."
            }
          } catch (e: NumberFormatException) {
            e.printStackTrace()
          }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Abonnement")
        builder
          .setMessage(message)
          .setNegativeButton("Uitschakelen") { _: DialogInterface, _: Int -> confirmAutoRenewOff() }
        builder.setNeutralButton("Sluiten", null)
        val dialog = builder.create()
        dialog.show()
      }
    } else if (type == MenuItemType.addSubscription) {
      openAddSubscription()
    } else if (type == MenuItemType.font) {
      // The font choice is stored only locally, so the list is rebuilt right away without a server
      // call.
      RecipeHelper.setUseThinFont(this, !RecipeHelper.isUseThinFont(this))
      buildSettingsMenu()
    } else if (type == MenuItemType.automaticSteps) {
      // Sent to the server; the row subtitle changes only after the save reply triggers a reload
      // and the code 9 handler writes the preference.
      saveSetting("dontUseAutomaticSteps", !automaticStepsDisabled)
    } else if (type == MenuItemType.showVoedingswaarden) {
      RecipeHelper.setDontShowNutritionInfo(this, !RecipeHelper.isDontShowNutritionInfo(this))
      buildSettingsMenu()
    } else if (type == MenuItemType.setBackgroundImage) {
      RecipeHelper.showMessage(this, "Je kunt je eigen foto instellen voor in het menu!\n1. Ga naar een recept van jouw keuze.\n2. Tap op de foto totdat deze in volledig scherm wordt weergegeven.\n3. Tap op het hartje-icoon.")
    } else if (type == MenuItemType.defaultBackgroundImage) {
      // Removes the per-user background path so the default image is used.
      val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
      val editor = prefs.edit()
      editor.remove("backgroundImagePath_" + RecipeHelper.getCurrentUser(this))
      // commit writes synchronously, so the key is already gone when the broadcast below is sent.
      editor.commit()

      RecipeHelper.showMessage(this, "De standaard foto van Receptenmaker is nu ingesteld.")

      val i = Intent("background_image_path_user_changed")
      LocalBroadcastManager.getInstance(this).sendBroadcast(i)
    } else if (type == MenuItemType.startScreen) {
      val sharedPreferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE)
      val editor = sharedPreferences.edit()
      val startScreen = sharedPreferences.getString("startScreen", "")
      // Toggles between "ownCookbooks" and "recipes"; a missing value counts as "recipes" and
      // switches to "ownCookbooks".
      editor.putString("startScreen", if (startScreen == "ownCookbooks") "recipes" else "ownCookbooks")
      editor.apply()
      buildSettingsMenu()
    } else if (type == MenuItemType.alertsGeneral) {
      // Passes the current server flag so the toggle can choose between turning it off and asking
      // to turn it on.
      toggleNotificationChannel("sendGeneralNotifications", generalNotificationsOn, "notificationChannelGeneralId")
    } else if (type == MenuItemType.alertsKookboek) {
      toggleNotificationChannel("sendKookboekNotifications", kookboekNotificationsOn, "notificationChannelKookboekId")
    } else if (type == MenuItemType.contactWebsite) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.kookapp.example")))
    } else if (type == MenuItemType.contactEmail) {
      val intent = Intent(Intent.ACTION_SENDTO)
      intent.data = Uri.parse("mailto:")
      intent.putExtra(Intent.EXTRA_SUBJECT, "Receptenmaker voor Android")
      intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@kookapp.example"))
      // A device without an app for mailto links raises ActivityNotFoundException, which is turned
      // into a message.
      try {
        startActivity(intent)
      } catch (ex: ActivityNotFoundException) {
        RecipeHelper.showMessage(this, "Er is geen e-mail app gevonden")
      }
    } else if (type == MenuItemType.contactFacebook) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/KookApp")))
    } else if (type == MenuItemType.contactInstagram) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/KookApp/")))
    } else if (type == MenuItemType.contactDeveloper) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appstudio.example")))
    } else if (type == MenuItemType.contactAVG) {
      showPrivacyInfo()
    }
  }

  /**
   * Asks for confirmation before the mandate removal request is sent.
   */
  private fun confirmAutoRenewOff() {
    RecipeHelper.showConfirmDialog(this, "", "Wil je automatisch verlengen van je abonnement uitzetten?", "Uitzetten") { _: DialogInterface, _: Int -> requestRemovePaymentMandates() }
  }

  /**
   * Creates the dialog helper once and reuses it for later taps.
   */
  private fun openAddSubscription() {
    if (subscriptionHelper == null) {
      subscriptionHelper = LimitReachedDialog(this)
    }

    subscriptionHelper?.showSubscriptionDialog(LimitReachedDialog.TYPE_FROM_SETTINGS)
  }

  companion object
}

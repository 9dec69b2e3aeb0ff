/*
 * Runs the sign-in screen, which switches between a welcome panel, a login or registration form
 * and a password-reset panel by changing which views are visible. Login, guest sign-up,
 * registration and reset each post a parameter map through RecipeHelper.postWithDefaults on a
 * background thread with a request code (1 login, 3 guest, 4 registration, 5 reset). The answer
 * comes back through onResponse, which routes on that code and the "status" value. A successful
 * sign-in writes the account into SecureKeychain and opens MenuActivity. While a request runs, a
 * progress dialog is shown through a Timer and helper classes that share the dialog and cancelled
 * fields.
 */
package nl.brivilio.receptenmaker;

import app.security.keychain.Analytics;
import app.security.keychain.SecureKeychain;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ResponseCallback {
	/**
	 * Progress dialog currently on screen, or null; ProgressDialogRunnable sets it, while
	 * ProgressDismissListener and dismissPendingDialogs clear it.
	 */
	AlertDialog dialog;
	/**
	 * Timer of the latest progress request; kept so dismissPendingDialogs can cancel a task that
	 * has not yet shown its dialog.
	 */
	private Timer timer;
	/**
	 * Set true when the user presses the progress dialog's button, so onResponse drops a response
	 * that arrives afterwards; startProgressTimer resets it to false for each new request.
	 */
	boolean cancelled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		UiHelper.setupStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginactivity);
		// Pads the outer container for the status bar and display cutout, so content starts below
		// them; the inner containers below add only the side cutout padding.
		Insetter.builder()
			.padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
			.applyToView(findViewById(R.id.loginactivity_outer_parent));
		Insetter.builder()
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
			.applyToView(findViewById(R.id.loginactivity_inputParent));
		Insetter.builder()
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
			.applyToView(findViewById(R.id.loginactivity_buttonParent));
		Insetter.builder()
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
			.applyToView(findViewById(R.id.about));
		// The bottom area takes the navigation bar insets and pads its bottom by the keyboard
		// height, so the buttons move up above the on-screen keyboard.
		Insetter.builder()
			.consume(WindowInsetsCompat.Type.navigationBars())
			.padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
			.padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
			.applyToView(findViewById(R.id.loginactivity_bottomParent));
		// Back steps out one level at a time: reset panel to form, form to welcome screen, and
		// only on the welcome screen does it close the activity.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (findViewById(R.id.loginactivity_resetPanel).getVisibility() == View.VISIBLE) {
					showFormPanel();
				} else if (findViewById(R.id.loginactivity_formPanel).getVisibility() == View.VISIBLE) {
					showWelcomeScreen();
				} else {
					finish();
				}
			}
		});
		RecipeHelper.lockPortrait(this);
		findViewById(R.id.loginactivity_actionBtn).setOnClickListener(this);
		findViewById(R.id.loginactivity_submitReset).setOnClickListener(this);
		findViewById(R.id.loginactivity_guestModeBtn).setOnClickListener(this);
		findViewById(R.id.loginactivity_loginBtn).setOnClickListener(this);
		findViewById(R.id.loginactivity_signupBtn).setOnClickListener(this);
		RecipeHelper.applyRegularFont(this, findViewById(R.id.loginactivity_guestModeBtn), findViewById(R.id.loginactivity_loginBtn), findViewById(R.id.loginactivity_signupBtn), findViewById(R.id.loginactivity_actionBtn), findViewById(R.id.loginactivity_submitReset), findViewById(R.id.loginactivity_forgotBtn));
		findViewById(R.id.loginactivity_forgotBtn).setOnClickListener(this);
		Iconify.addIcons(((TextView)findViewById(R.id.loginactivity_backBtn)));
		findViewById(R.id.loginactivity_backBtn).setOnClickListener(this);
		TextView aboutBtn = (TextView)findViewById(R.id.about);
		RecipeHelper.applyRegularFont(this, aboutBtn);
		aboutBtn.setOnClickListener(this);
		EditText passwordField = (EditText)findViewById(R.id.loginactivity_passwordField);
		passwordField.setTypeface(Typeface.DEFAULT);
		// Keeps the keyboard hidden on entry even though the email field takes focus right after.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findViewById(R.id.loginactivity_signupEmailField).requestFocus();
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the password field submits a login only in login mode, where the email
				// field is GONE; in registration mode the key is not consumed and the email
				// field's Enter does the submitting.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && findViewById(R.id.loginactivity_signupEmailField).getVisibility() == View.GONE) {
					submitLogin();
					return true;
				}
				return false;
			}
		});
		((EditText)findViewById(R.id.loginactivity_signupEmailField)).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the email field always submits a registration, since this field is
				// visible only in registration mode.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					submitRegistration();
					return true;
				}
				return false;
			}
		});
		((EditText)findViewById(R.id.loginactivity_resetField)).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					submitPasswordReset();
					return true;
				}
				return false;
			}
		});
		// Callers can pass this extra to explain why the user landed here before the welcome
		// screen appears.
		if(getIntent() != null && getIntent().getBooleanExtra("showBeforeActionSignInAlert", false)) RecipeHelper.showMessage(this, "Log eerst in voordat je deze actie kunt uitvoeren.");
		// Every launch starts on the welcome panel, whatever state the layout was inflated in.
		showWelcomeScreen();
		showInvalidCredentialsNotice(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An activity instance that is already running gets its new intent here, so the
		// invalid-credentials notice is checked again.
		showInvalidCredentialsNotice(intent);
	}

	private void submitLogin() {
		// The password is hashed before any use, so both the offline comparison and the server
		// request work with the hex digest and never with the typed text.
		final String passwordHash = RecipeHelper.md5Hex(((TextView)findViewById(R.id.loginactivity_passwordField)).getText().toString());
		final String username = ((TextView)findViewById(R.id.loginactivity_usernameField)).getText().toString().trim();
		// Offline login needs all three keychain entries; without them, or with a different
		// username, control falls through to the general offline message.
		if(!RecipeHelper.isNetworkAvailable(this)) {
			// Offline login is only possible with the credentials stored at the last login
			if(SecureKeychain.hasKey("username") && SecureKeychain.hasKey("user") && SecureKeychain.hasKey("password")) {
				final String storedUsername = SecureKeychain.read("username");
				final String storedPassword = SecureKeychain.read("password");
				// Both comparisons ignore case, so "Jan" matches a stored "jan", and an uppercase
				// hex digest matches a lowercase one.
				if(username.equalsIgnoreCase(storedUsername)) {
					if(passwordHash.equalsIgnoreCase(storedPassword)) {
						saveSessionAndProceed(SecureKeychain.read("user"), storedUsername, passwordHash, SecureKeychain.read("email"));
					} else {
						RecipeHelper.showMessage(this, "Het opgegeven wachtwoord is incorrect.");
					}
					return;
				}
			}
			RecipeHelper.showMessage(this, "Je bent offline, offline inloggen kan alleen met een account waarmee je recentelijk bent ingelogd. Controleer je internetverbinding en probeer het nog eens.");
			return;
		}
		// Online path: the progress dialog appears first, and the thread's result comes back
		// through onResponse with request code 1.
		showProgress("Inloggen..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap parameters = new HashMap();
				parameters.put("function", "login");
				parameters.put("username", username);
				parameters.put("password", passwordHash);
				RecipeHelper.postWithDefaults(LoginActivity.this, LoginActivity.this, parameters, 1);
			}
		}).start();
	}

	/**
	 * Shows the notice only when the flag extra is true; a null intent or a missing extra does
	 * nothing.
	 */
	private void showInvalidCredentialsNotice(Intent intent) {
		if(intent == null || !intent.getBooleanExtra("actionWithInvalidCredentials", false)) return;
		RecipeHelper.showMessage(this, "Je inloggegevens zijn niet meer geldig. Je wordt nu uitgelogd en kunt daarna opnieuw inloggen.");
		// Removing the extra and storing the intent back means a later getIntent() no longer
		// carries the flag, so the notice is not repeated.
		intent.removeExtra("actionWithInvalidCredentials");
		setIntent(intent);
	}

	/**
	 * Stores the signed-in account as the session that later offline logins compare against; the
	 * password argument is the hash.
	 */
	private void saveSessionAndProceed(String user, String username, String password, String email) {
		SecureKeychain.write("user", user);
		SecureKeychain.write("password", password);
		SecureKeychain.write("username", username);
		SecureKeychain.write("email", email);
		SecureKeychain.write("loggedIn", "1");
		// startMenu finishes this activity, and the form fields are then cleared so no credentials
		// stay in the views.
		startMenu(false);
		((TextView)findViewById(R.id.loginactivity_usernameField)).setText("");
		((TextView)findViewById(R.id.loginactivity_passwordField)).setText("");
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a message: empty username,
	 * empty password, empty email, email format, username characters, then network.
	 */
	private void submitRegistration() {
		String username = ((TextView)findViewById(R.id.loginactivity_usernameField)).getText().toString().trim();
		if(username == null) username = "";
		String password = ((TextView)findViewById(R.id.loginactivity_passwordField)).getText().toString();
		if(password == null) password = "";
		String email = ((TextView)findViewById(R.id.loginactivity_signupEmailField)).getText().toString().trim();
		if(email == null) email = "";
		if(username.equals("")) {
			RecipeHelper.showMessage(this, "Voer een gebruikersnaam in.");
			return;
		}
		if(password.equals("")) {
			RecipeHelper.showMessage(this, "Voer een wachtwoord in.");
			return;
		}
		if(email.equals("")) {
			RecipeHelper.showMessage(this, "Voer een e-mailadres in.");
			return;
		}
		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			RecipeHelper.showMessage(this, "Voer een geldig e-mailadres in.");
			return;
		}
		// The whole username must consist of letters, digits and spaces: "Jan 2" passes, while
		// "jan_2" or "jan.de" are rejected.
		if(!username.matches("[0-9a-zA-Z ]+")) {
			RecipeHelper.showMessage(this, "Enkel letters, cijfers en spaties zijn toegestaan in een gebruikersnaam.");
			return;
		}
		if(!RecipeHelper.isNetworkAvailable(this)) {
			RecipeHelper.showMessage(this, "Je kunt geen account aanmaken omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
			return;
		}
		// The password is hashed here, so the map handed to the terms dialog already holds the
		// digest.
		final HashMap parameters = new HashMap();
		parameters.put("function", "createNewUser");
		parameters.put("username", username);
		parameters.put("password", RecipeHelper.md5Hex(password));
		parameters.put("email", email);
		// No request is sent yet; it goes out with code 4 only when the user accepts the terms.
		showTermsDialog(4, parameters);
	}

	private void submitPasswordReset() {
		// Unlike the login and registration fields, this value is not trimmed, so a value made
		// only of spaces passes the empty check.
		String usernameOrEmail = ((TextView)findViewById(R.id.loginactivity_resetField)).getText().toString();
		if(usernameOrEmail == null) usernameOrEmail = "";
		if(usernameOrEmail.equals("")) {
			RecipeHelper.showMessage(this, "Voer een gebruikersnaam of e-mailadres in.");
			return;
		}
		if(!RecipeHelper.isNetworkAvailable(this)) {
			RecipeHelper.showMessage(this, "Je kunt geen nieuw wachtwoord aanvragen omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
			return;
		}
		showSavingStatus();
		((TextView)findViewById(R.id.loginactivity_resetField)).setText("");
		final String finalUsernameOrEmail = usernameOrEmail;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap parameters = new HashMap();
				parameters.put("function", "forgot");
				parameters.put("usernameOrEmail", finalUsernameOrEmail);
				// The result comes back through onResponse with request code 5.
				RecipeHelper.postWithDefaults(LoginActivity.this, LoginActivity.this, parameters, 5);
			}
		}).start();
	}

	/**
	 * Opens the menu with a newUser flag that is true for fresh guest or registered accounts and
	 * false for a returning login.
	 */
	private void startMenu(boolean newUser) {
		String jsonData = getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).getString("loadObject", "");
		boolean proceedAfterLoadingOrLogin = !jsonData.equals("");
		Intent intent = new Intent(this, MenuActivity.class);
		// CLEAR_TOP brings an existing MenuActivity back to the top of the back stack instead of
		// stacking a second one over it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle extras = new Bundle();
		extras.putBoolean("proceedAfterLoadingOrLogin", true);
		extras.putBoolean("newUser", newUser);
		intent.putExtras(extras);
		startActivity(intent);
		// Finishing means Back from the menu does not return to the login screen.
		finish();
	}

	/**
	 * One of three visibility states, together with showResetPanel and showWelcomeScreen; each
	 * sets all five views, so calling them in any order leaves a consistent screen.
	 */
	private void showFormPanel() {
		findViewById(R.id.loginactivity_backBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.loginactivity_welcomePanel).setVisibility(View.GONE);
		findViewById(R.id.about).setVisibility(View.GONE);
		findViewById(R.id.loginactivity_resetPanel).setVisibility(View.GONE);
		findViewById(R.id.loginactivity_formPanel).setVisibility(View.VISIBLE);
	}

	private void showLicenses() {
		new LicenseListDialog(this).showLicenseList(RecipeHelper.getLicenses());
	}

	@Override
	public void onClick(View v) {
		// The email field's visibility is the mode flag, set by the login and signup buttons, that
		// decides whether the shared action button registers or logs in.
		if(v.getId() == R.id.loginactivity_actionBtn) {
			if(findViewById(R.id.loginactivity_signupEmailField).getVisibility() == View.VISIBLE) submitRegistration();
			else submitLogin();
		} else if(v.getId() == R.id.about) {
			// Each menu row is a table with a "key" used for dispatch and a "title" shown through
			// LookupItem.
			final ArrayList<LookupItem> items = new ArrayList<LookupItem>();
			Hashtable table = new Hashtable();
			table.put("key", "infoAndContactBtn");
			table.put("title", "Info en contact ontwikkelaar");
			items.add(new LookupItem(table, "title"));
			table = new Hashtable();
			table.put("key", "privacyPolicy");
			table.put("title", "Privacybeleid");
			items.add(new LookupItem(table, "title"));
			table = new Hashtable();
			table.put("key", "licenseBtn");
			table.put("title", "Licenties");
			items.add(new LookupItem(table, "title"));
			TextItemAdapter adapter = new TextItemAdapter(this, R.layout.textitemadapter, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
			builder.setTitle("v11.1.1" + " is ontwikkeld door Voorbeeld Studio");
			builder.setNegativeButton("Sluiten", null);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The tapped position maps back to its row's key, so the order of items.add
					// above sets the order of the menu.
					String key = (String)items.get(which).getTable().get("key");
					if(key.equals("infoAndContactBtn")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voorbeeldstudio.example")));
					} else if(key.equals("licenseBtn")) {
						showLicenses();
					}
					else if(key.equals("privacyPolicy")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voorbeeldstudio.example/privacybeleid.pdf")));
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			// The divider height is set after create(), because the list view only exists once the
			// dialog is built.
			alert.getListView().setDividerHeight(0);
			alert.show();
		} else if(v.getId() == R.id.loginactivity_loginBtn) {
			// Login mode: the forgot-password button shows and the email field hides, which makes
			// the action button log in.
			findViewById(R.id.loginactivity_forgotBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.loginactivity_signupEmailField).setVisibility(View.GONE);
			((TextView)findViewById(R.id.loginactivity_actionBtn)).setText("inloggen");
			showFormPanel();
		} else if(v.getId() == R.id.loginactivity_signupBtn) {
			// Registration mode: the email field shows, which makes the action button and the
			// Enter key on the email field register.
			findViewById(R.id.loginactivity_forgotBtn).setVisibility(View.GONE);
			findViewById(R.id.loginactivity_signupEmailField).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.loginactivity_actionBtn)).setText("registreren");
			showFormPanel();
		} else if(v.getId() == R.id.loginactivity_guestModeBtn) {
			if(!RecipeHelper.isNetworkAvailable(this)) {
				RecipeHelper.showMessage(this, "Je kunt niet als gast inloggen omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
				return;
			}
			// Guest sign-up needs no input; it only requires a connection and answers with request
			// code 3.
			showSavingStatus();
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap parameters = new HashMap();
					parameters.put("function", "createAnonymousUser");
					RecipeHelper.postWithDefaults(LoginActivity.this, LoginActivity.this, parameters, 3);
				}
			}).start();
		} else if(v.getId() == R.id.loginactivity_forgotBtn) {
			showResetPanel();
		} else if(v.getId() == R.id.loginactivity_backBtn) {
			// Behaves like the back callback, except that it never closes the activity.
			if(findViewById(R.id.loginactivity_resetPanel).getVisibility() == View.VISIBLE) showFormPanel();
			else showWelcomeScreen();
		} else if(v.getId() == R.id.loginactivity_submitReset) {
			submitPasswordReset();
		}
	}

	void showSavingStatus() {
		showProgress("Bezig met opslaan...");
	}

	/**
	 * Tears down any earlier timer and dialog, then schedules ProgressTimerTask immediately on a
	 * new Timer thread; that task moves to the UI thread to show the dialog.
	 */
	private void startProgressTimer(String message, double delay) {
		dismissPendingDialogs();
		cancelled = false;
		timer = new Timer();
		timer.schedule(new ProgressTimerTask(this, message), 0);
	}

	private void showProgress(String message) {
		double delay = 0.5;
		startProgressTimer(message, delay);
	}

	/**
	 * Cancelling the timer stops a task that has not yet run from showing a dialog; dismissing
	 * clears a dialog that is already on screen.
	 */
	private void dismissPendingDialogs() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Makes sure no progress dialog or pending timer outlives the activity.
		dismissPendingDialogs();
	}

	private void showResetPanel() {
		findViewById(R.id.loginactivity_backBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.loginactivity_welcomePanel).setVisibility(View.GONE);
		findViewById(R.id.about).setVisibility(View.GONE);
		findViewById(R.id.loginactivity_resetPanel).setVisibility(View.VISIBLE);
		findViewById(R.id.loginactivity_formPanel).setVisibility(View.GONE);
	}

	/**
	 * The back button is made INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	private void showWelcomeScreen() {
		UiHelper.hideKeyboard(this);
		findViewById(R.id.loginactivity_backBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.loginactivity_welcomePanel).setVisibility(View.VISIBLE);
		findViewById(R.id.about).setVisibility(View.VISIBLE);
		findViewById(R.id.loginactivity_resetPanel).setVisibility(View.GONE);
		findViewById(R.id.loginactivity_formPanel).setVisibility(View.GONE);
	}

	@Override
	public void onResponse(HashMap parameters, int requestCode) {
		// A response that arrives while the activity is closing is ignored, so no UI work happens
		// on a finishing screen.
		if(isFinishing()) return;
		if(requestCode == 1) {
			// If the user dismissed the progress dialog, the login result is dropped and no
			// session is saved.
			if(cancelled) return;
			dismissPendingDialogs();
			// Every branch compares "status", so each response map is expected to carry it; any
			// value other than those listed gets the generic error message.
			if(parameters.get("status").equals("ok")) {
				Analytics.logLogin();
				saveSessionAndProceed((String)parameters.get("user"), (String)parameters.get("username"), (String)parameters.get("password"), (String)parameters.get("email"));
			} else if(parameters.get("status").equals("invalidCredentials")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
				builder.setMessage("De opgegeven gebruikersnaam en/of het wachtwoord is incorrect").setPositiveButton("OK", null);
				builder.create().show();
			} else {
				RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.");
			}
		} else if(requestCode == 3 || requestCode == 4) {
			if(cancelled) return;
			dismissPendingDialogs();
			if(parameters.get("status").equals("ok")) {
				SecureKeychain.write("user", (String)parameters.get("user"));
				SecureKeychain.write("password", (String)parameters.get("password"));
				SecureKeychain.write("username", (String)parameters.get("username"));
				// A guest account may come back without an email; removing the key keeps an
				// earlier user's email from staying attached to the new account.
				if(parameters.containsKey("email")) SecureKeychain.write("email", (String)parameters.get("email"));
				else SecureKeychain.remove("email");
				SecureKeychain.write("loggedIn", "1");
				((TextView)findViewById(R.id.loginactivity_usernameField)).setText("");
				((TextView)findViewById(R.id.loginactivity_passwordField)).setText("");
				// The session is already saved at this point; codes 4 and 3 differ only in the
				// analytics event and the welcome text.
				if(requestCode == 4) {
					Analytics.logSignUp();
					RecipeHelper.showAlertDialog(this, "Welkom bij Receptenmaker!", "Je bent geregistreerd en nu ingelogd met gebruikersnaam " + parameters.get("username") + " en e-mailadres " + parameters.get("email") + ". Je kunt nu heel makkelijk je favoriete recepten gaan verzamelen. Je vindt bij ons inspiratie en kookboeken om je alvast op weg te helpen.", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The menu opens only after the welcome dialog's button is pressed, so
							// the user reads the message first.
							startMenu(true);
						}
					});
				} else {
					RecipeHelper.showAlertDialog(this, "Welkom bij Receptenmaker!", "Je kunt nu heel makkelijk je favoriete recepten gaan verzamelen. Je vindt bij ons inspiratie en kookboeken om je alvast op weg te helpen.", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startMenu(true);
						}
					});
				}
			} else if(parameters.get("status").equals("username_taken")) {
				RecipeHelper.showMessage(this, "De gekozen gebruikersnaam bestaat al.");
			} else if(parameters.get("status").equals("email_taken")) {
				RecipeHelper.showMessage(this, "Het gekozen e-mailadres bestaat al.");
			} else {
				RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.");
			}
		}
		else if(requestCode == 5) {
			if(cancelled) return;
			dismissPendingDialogs();
			if(parameters.get("status").equals("ok")) {
				RecipeHelper.showMessage(this, "We hebben je een e-mail gestuurd met daarin een link om je wachtwoord te resetten. Mail niet ontvangen? Probeer het nog eens of controleer je spam/reclame mappen.");
				// After a successful reset request the user returns to the form to log in with the
				// new password.
				showFormPanel();
			} else if(parameters.get("status").equals("unknown_username_or_email")) {
				RecipeHelper.showMessage(this, "De opgegeven gebruikersnaam of e-mailadres is niet bekend in ons systeem.");
			} else {
				RecipeHelper.showMessage(this, "Er trad een fout op. Probeer het later nog eens.");
			}
		}
	}

	/**
	 * Asks for consent before an account is created; the request code and the prepared parameters
	 * are passed through to TermsAcceptListener unchanged.
	 */
	private void showTermsDialog(final int requestCode, final HashMap params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Voorwaarden");
		builder.setMessage("Om je recepten ook op andere apparaten in te kunnen zien en te kunnen delen, worden deze op onze beveiligde server opgeslagen. Wij houden altijd rekening met je privacy en je gegevens. Je leest hier meer over in ons privacybeleid. Ga je hiermee akkoord?");
		// Accepting shows the progress dialog and posts the prepared parameters on a background
		// thread.
		builder.setPositiveButton("Ja", new TermsAcceptListener(this, params, requestCode));
		builder.setNeutralButton("Privacybeleid", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voorbeeldstudio.example/privacybeleid.pdf")));
				// Pressing a dialog button closes the dialog, so it is built again here to return
				// the user to the choice after the policy has opened.
				showTermsDialog(requestCode, params);
			}
		});
		builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining sends nothing; the form keeps its values, so the user can submit
				// again.
				RecipeHelper.showMessage(LoginActivity.this, "Om deze app te kunnen gebruiken moet je akkoord gaan met onze voorwaarden.");
			}
		});
		builder.create().show();
		return;
	}
}

/*
 * Shows one recipe, held as the HashMap in recipe, and lets the user view, edit, share, delete,
 * photograph and cook from it. onResume loads the map from the local cache or, when online, from
 * the server; refreshContent then rebuilds content_wrapper from scratch. viewMode 0 gives text
 * sections and viewMode 1 gives a photo grid, while editMode and kookstandMode change both the
 * sections and the bottom bar. Server actions run on background threads through
 * RecipeHelper.postWithDefaults, each with its own numeric request type, and onResponse switches
 * on that number to update recipe, save it locally, broadcast the change and refresh. The loading
 * dialog fields are shared with helper tasks through the static accessors at the end.
 */
package nl.brivilio.receptenmaker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import coil3.ImageLoader;
import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.Iconify;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends FragmentActivity implements View.OnClickListener, ResponseCallback, DateCallback, JsonCallback, ConfigUpdateListener {

	/**
	 * Holds every BroadcastReceiver that onCreate registers with LocalBroadcastManager, so
	 * onDestroy can unregister each one and then null the list.
	 */
	private ArrayList receivers;

	/**
	 * Created lazily the first time a subscription prompt is needed, then reused by
	 * openMatchingRecipes and by the type 15 response for a reached limit.
	 */
	private LimitReachedDialog subscriptionDialog;

	/**
	 * Cached by getBackStackListener so that one listener instance serves the whole activity.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	// MODE SPECIFIC
	private boolean ingredientsTabSelected;

	/**
	 * showLoadingDelayed schedules ShowDialogTask on loadingTimer, and hideLoading cancels it. The
	 * helpers store the dialog through setLoadingDialog and read loadingDismissed through
	 * isLoadingDismissed.
	 */
	private Timer loadingTimer;
	/**
	 * Set only from outside through setLoadingDialog; hideLoading dismisses it and clears it to
	 * null.
	 */
	private AlertDialog loadingDialog;
	/**
	 * hideLoading sets this to true and showLoadingDelayed sets it back to false before scheduling
	 * the next dialog.
	 */
	private boolean loadingDismissed;

	/**
	 * Null until onResume finds the recipe in the cache or the type 2 response supplies it.
	 * refreshContent leaves the content empty while it is null. Most readers cast its values to
	 * String.
	 */
	private HashMap recipe;
	/**
	 * A shallow HashMap clone taken whenever edit mode is switched on; cancelEdit puts it back.
	 * Values replaced with put on recipe afterwards do not reach the backup, but nested objects
	 * are shared.
	 */
	private HashMap recipeBackup;

	/**
	 * Becomes true after the first successful type 9 save. Together with isNewItem it decides
	 * header flag 0x10, what the menu button does, and whether "added_new_recept" is broadcast on
	 * leaving.
	 */
	private boolean wasSaved;
	/**
	 * Read from the "itemIsNew" extra. A new item opens in edit mode, and cancelling its edit
	 * finishes the activity because it has no earlier state to restore.
	 */
	private boolean isNewItem;

	/**
	 * Set before saveEdits runs. Every type 9 response clears it again, including an ignored one.
	 * While true, a successful save also leaves edit mode.
	 */
	private boolean saveRequested;
	/**
	 * Set only by the menu button path; a successful type 9 response then closes the activity.
	 */
	private boolean finishAfterSave;

	/**
	 * From the "objectID" extra. Used for the cache lookup, the retrieve URL, the crash key and
	 * the tracked events.
	 */
	private String objectId;
	/**
	 * Optional "kookboekID" extra. It is added to the retrieve URL only when non-empty and is
	 * passed on to matching recipes opened from here.
	 */
	private String kookboekId;

	/**
	 * Optional "otherTitle" extra, handed to the toolbar in loadBanner.
	 */
	private String otherTitle;

	/**
	 * At most one timer is pending: onDateSet cancels any earlier one before scheduling the next,
	 * and onDestroy cancels it.
	 */
	private Timer kitchenTimer;
	/**
	 * Runs only for shared types. It is recreated on every onResume and cancelled in onPause, so
	 * the add-to-mine prompt appears only after five uninterrupted minutes in the foreground.
	 */
	private Timer addToMineTimer;

	/**
	 * Set by requestPhotoSave when no recipe is loaded yet. Whichever path loads the recipe clears
	 * it, switches to the photo grid and calls requestPhotoSave again.
	 */
	private boolean pendingPhotoSave;
	/**
	 * Passed to requestPermissions for the camera and matched in onRequestPermissionsResult.
	 */
	private final int cameraRequestCode = 498;

	/**
	 * showLoadingDelayed resets this to false, and setIgnoreResponses lets a helper set it. While
	 * it is true, the response types 9, 10, 11, 12, 16, 17 and 19 are dropped; types 2, 15 and 18
	 * are always handled.
	 */
	private boolean ignoreResponses;
	/**
	 * Comes from the "type" extra, defaulting to 4. It is passed to RecipeHelper.isPublicType and ORed
	 * into the header flags.
	 */
	int recipeType;
	/**
	 * Toggled only through setKookstandMode. It keeps the screen on, hides the header and extra
	 * sections, and makes back and the menu button leave this mode before anything else.
	 */
	private boolean kookstandMode;
	/**
	 * While true, sections get the editable background and open EditObjectActivity on tap, and
	 * ingredient amounts are never converted.
	 */
	private boolean editMode;
	/**
	 * refreshContent builds the text sections for 0 and the photo grid for 1.
	 */
	private int viewMode;

	// COLUMNS
	private int columnCount;
	/**
	 * Together with columnCount these are recalculated by calculateColumns each time the photo
	 * grid is built, and read by addRow, addColumn and nextColumnIndex.
	 */
	private int cellSpacing;
	private int firstColumnMargin;
	private int columnDp;

	/**
	 * The row that photo cells are currently added to. It is replaced by a fresh row whenever
	 * nextColumnIndex wraps back to 0.
	 */
	private LinearLayout photoLayout;
	/**
	 * Given to every section's title label so that the content label and the persons button can
	 * use RelativeLayout rules against it. The rules resolve among siblings, so the same id in
	 * several sections does not clash.
	 */
	private int titleViewId = 2389023;

	// MATCHING
	ActivityResultLauncher<Intent> matchingRecipesLauncher =
			this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

				// Receives the ids picked in SearchActivity, which openMatchingRecipes launched.
				@Override
				public void onActivityResult(ActivityResult result) {

					// Cancelled results, missing data and a missing array all leave the recipe
					// unchanged.
					if (result.getResultCode() == Activity.RESULT_OK) {

						Intent data = result.getData();
						if (data != null) {
							String[] recepten = data.getStringArrayExtra("selectedRecepten");
							if (recepten != null && recipe != null) {

								// Stored as comma-joined ids, which is the format
								// openMatchingRecipes and addMatchingRecipesSection split on. For
								// example ["a","b"] becomes "a,b", and an empty selection stores
								// "".
								recipe.put("matchingRecipes", String.join(",", recepten));
								saveRecipeLocally();
								refreshContent();
							}
						}
					}
				}
			});

	/**
	 * Each value is stored as the "id" of a menu JSON item; JSONObject keeps the enum object
	 * itself, so the click listener can cast opt("id") straight back.
	 */
	private enum RecipeAction {

		editRecipe,
		putInAgenda,
		collectIngredients,
		pdf,
		putIntoKookboek
	}

	/**
	 * Wires up the views, builds the action menu grid, reads the extras and registers the
	 * receiver. Loading the recipe is left to onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		UiHelper.setupStatusBar(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_object_detail);

		// Back leaves kookstandMode first; only a back press outside that mode finishes the
		// activity.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {

			@Override
			public void handleOnBackPressed() {

				if (ItemDetailActivity.this.kookstandMode) {

					setKookstandMode(false);
				} else {

					ItemDetailActivity.this.finish();
				}
			}
		};
		this.getOnBackPressedDispatcher().addCallback(this, callback);

		// The top action bar takes status bar and cutout padding; the bars below take only side
		// cutout padding.
		Insetter.builder().padding(WindowInsetsCompat.Type.statusBars(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.action_bar));
		Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.own_action_bar));
		Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.bottom_bar));
		Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.action_grid));
		Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.detail_divider));
		// The bottom title view also consumes navigation bar insets and is padded by the keyboard
		// height.
		Insetter.builder().consume(WindowInsetsCompat.Type.navigationBars()).padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.own_action_bar_title));

		RecipeHelper.lockPortrait(this);

		otherTitle = getIntent().getStringExtra("otherTitle");

		loadBanner();

		// A tap on the scrim outside the menu grid closes the menu.
		findViewById(R.id.action_scrim).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ItemDetailActivity.this.hideActionMenu();
			}
		});

		// The listener hides the overlay once the fragment back stack is empty again.
		getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());

		final ExpandableHeightDynamicGridView grid = (ExpandableHeightDynamicGridView) findViewById(R.id.action_grid);
		final MenuItemAdapter adapter = new MenuItemAdapter(ItemDetailActivity.this, 2);

		// Menu entries are JSON objects with a title, an icon string resource, an optional solid
		// flag and a RecipeAction. Their order here is the grid order that the click listener
		// indexes by position.
		JSONArray items = new JSONArray();
		try {
			JSONObject editItem = new JSONObject();
			editItem.put("title", "recept bewerken");
			editItem.put("iconStringResourceId", R.string.icon_edit);
			editItem.put("id", RecipeAction.editRecipe);
			items.put(editItem);

			JSONObject agendaItem = new JSONObject();
			agendaItem.put("title", "in agenda zetten");
			agendaItem.put("iconStringResourceId", R.string.icon_calendar);
			agendaItem.put("id", RecipeAction.putInAgenda);
			items.put(agendaItem);

			JSONObject collectItem = new JSONObject();
			collectItem.put("title", "ingredi\u00ebnten verzamelen");
			collectItem.put("iconStringResourceId", R.string.icon_grocery_cart);
			collectItem.put("iconIsSolid", true);
			collectItem.put("id", RecipeAction.collectIngredients);
			items.put(collectItem);

			JSONObject pdfItem = new JSONObject();
			pdfItem.put("title", "PDF delen/printen");
			pdfItem.put("iconStringResourceId", R.string.icon_pdf);
			pdfItem.put("id", RecipeAction.pdf);
			items.put(pdfItem);

			JSONObject insertItem = new JSONObject();
			insertItem.put("title", "in kookboek zetten");
			insertItem.put("iconStringResourceId", R.string.icon_book_content);
			insertItem.put("iconIsSolid", true);
			insertItem.put("id", RecipeAction.putIntoKookboek);
			items.put(insertItem);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.items = items;
		grid.setAdapter(adapter);
		// Recomputes the adapter's column count whenever the grid width changes, for example after
		// a layout pass with a new width.
		grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				int gridWidth = right - left;
				int oldGridWidth = oldRight - oldLeft;

				if (gridWidth != oldGridWidth) {
					ItemDetailActivity.this.updateGridColumns(grid);
				}
			}
		});

		// Each column is menu_button_width plus 10 dp. With GridView.AUTO_FIT the column count
		// follows the grid width.
		final int padding = 10;
		// Each column is menu_button_width plus 10 dp, and the rows are spaced 10 dp apart
		// vertically and 5 dp horizontally.
		grid.setColumnWidth(ItemDetailActivity.this.getResources().getDimensionPixelSize(R.dimen.menu_button_width) + RecipeHelper.pxFromDp(ItemDetailActivity.this, padding));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setVerticalSpacing(RecipeHelper.pxFromDp(ItemDetailActivity.this, padding));
		grid.setHorizontalSpacing(RecipeHelper.pxFromDp(ItemDetailActivity.this, 5));
		grid.setClipChildren(false);
		// Any leftover width is spread over the columns that fit, so the columns stretch rather
		// than leaving a gap.
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setExpanded(true);
		grid.setScrollingCacheEnabled(true);
		grid.setAnimationCacheEnabled(true);

		// Posted so that the adapter receives the column count after the grid's first layout, not
		// during onCreate.
		grid.post(new Runnable() {

			@Override
			public void run() {

				ItemDetailActivity.this.updateGridColumns(grid);
			}
		});

		// Maps the tapped position back to its JSON item. Every action closes the menu first;
		// editing also needs a network connection.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				JSONObject item = adapter.items.optJSONObject(position);
				if (item != null) {

					RecipeAction action = (RecipeAction) item.opt("id");
					if (action != null) {

						if (action.equals(RecipeAction.editRecipe)) {

							ItemDetailActivity.this.hideActionMenu();
							if (!RecipeHelper.isNetworkAvailable(ItemDetailActivity.this)) {

								RecipeHelper.showMessage(ItemDetailActivity.this, "Je kunt het recept niet bewerken omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
							} else {

								ItemDetailActivity.this.setEditMode(true);
							}
						} else if (action.equals(RecipeAction.collectIngredients)) {

							ItemDetailActivity.this.hideActionMenu();
							ItemDetailActivity.this.collectIngredients();
						} else if (action.equals(RecipeAction.putInAgenda)) {

							ItemDetailActivity.this.hideActionMenu();
							ItemDetailActivity.this.addToCalendar();
						} else if (action.equals(RecipeAction.pdf)) {

							ItemDetailActivity.this.hideActionMenu();
							ItemDetailActivity.this.showPdfOptions();
						} else if (action.equals(RecipeAction.putIntoKookboek)) {

							ItemDetailActivity.this.hideActionMenu();
							ItemDetailActivity.this.openKookboekPicker();
						}
					}
				}
			}
		});

		// The fixed buttons all route through this activity's onClick.
		findViewById(R.id.pull_up_action_menu_btn).setOnClickListener(this);
		findViewById(R.id.rotate_to_kook_menu_btn).setOnClickListener(this);

		findViewById(R.id.share_btn).setOnClickListener(this);
		findViewById(R.id.delete_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.save_btn).setOnClickListener(this);
		findViewById(R.id.font_size_btn).setOnClickListener(this);
		findViewById(R.id.init_kitchentimer_btn).setOnClickListener(this);

		// Tablets get a single exit button in the kookstand bar, while phones get the two tab
		// buttons that switch between ingredients and steps.
		if (RecipeHelper.hasTabletLayout(this)) {

			findViewById(R.id.exit_kitchen_menu_tablet_btn).setOnClickListener(this);
			findViewById(R.id.toggle_kitchen_mode_step_btn).setVisibility(View.GONE);
			findViewById(R.id.toggle_kitchen_mode_ingredients_btn).setVisibility(View.GONE);
		} else {

			findViewById(R.id.toggle_kitchen_mode_step_btn).setOnClickListener(this);
			findViewById(R.id.toggle_kitchen_mode_ingredients_btn).setOnClickListener(this);
			findViewById(R.id.exit_kitchen_menu_tablet_btn).setVisibility(View.GONE);
		}

		findViewById(R.id.add_recipe_to_mine_btn).setOnClickListener(this);

		recipeType = getIntent().getIntExtra("type", 4);
		// Nothing restores wasSaved during onCreate, so the check below depends on isNewItem
		// alone.
		isNewItem = getIntent().getBooleanExtra("itemIsNew", false);

		// New items open directly in edit mode.
		if (isNewItem && !wasSaved) {

			this.editMode = true;

			final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
			// The hint is shown at most three times in total, counted in the "settings"
			// preferences; commit writes the count synchronously.
			final int didShowCount = settings.getInt("didShowAddRecipePushToEditCount", 0);

			if (didShowCount < 3) {

				RecipeHelper.showToastLength(this, "Druk op een vlak om gegevens in te voeren", Toast.LENGTH_LONG);

				final SharedPreferences.Editor editor = settings.edit();
				editor.putInt("didShowAddRecipePushToEditCount", didShowCount + 1);
				editor.commit();
			}
		}

		this.kookboekId = getIntent().getStringExtra("kookboekID");
		this.objectId = getIntent().getStringExtra("objectID");

		// objectId can be null when the extra is missing; it is passed on as is.
		FirebaseCrashlytics.getInstance().setCustomKey("objectID", this.objectId);
		RecipeHelper.trackEvent(ItemDetailActivity.this, "ObjectDetailView", "Object", this.objectId);

		receivers = new ArrayList();
		// Reacts to "kookboekForDisplay changed" broadcasts for this recipe only. An empty or
		// missing display string stores inKookboek "0", anything else stores "1"; the content is
		// then refreshed and cached.
		BroadcastReceiver recipeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String retrievedObjectID = intent.getStringExtra("objectID");
				if (retrievedObjectID != null && recipe != null && retrievedObjectID.equals(recipe.get("objectID"))) {

					String retrievedKookboekenForDisplay = intent.getStringExtra("kookboekenForDisplay");
					if (retrievedKookboekenForDisplay == null) {

						retrievedKookboekenForDisplay = "";
					}
					if (retrievedKookboekenForDisplay.equals("")) {

						recipe.put("inKookboek", "0");
					} else {

						recipe.put("inKookboek", "1");
					}
					recipe.put("kookboekenForDisplay", retrievedKookboekenForDisplay);
					refreshContent();

					saveRecipeLocally();
				}
			}
		};
		receivers.add(recipeReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(recipeReceiver, new IntentFilter("kookboekForDisplayChanged"));

		// Only on a fresh start, not after recreation, so each opening posts the "viewedRecept"
		// event once. The null callback means no response is handled.
		if (savedInstanceState == null) {

			new Thread(new Runnable() {

				@Override
				public void run() {

					HashMap params = new HashMap();
					params.put("function", "viewedRecept");
					params.put("objectID", objectId);
					RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
				}
			}).start();
		}
	}

	/**
	 * Loads the recipe only once, on the first resume where recipe is still null. Later resumes
	 * only restore the screen flag and restart the add-to-mine timer.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (recipe == null) {

			recipe = RecipeHelper.getRecipeById(ItemDetailActivity.this, this.objectId);

			// Not cached: offline shows a dialog that finishes the activity, and online fetches
			// the recipe as request type 2, which onResponse handles.
			if (recipe == null) {

				if (!RecipeHelper.isNetworkAvailable(this)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
					builder.setMessage("Het recept is niet offline beschikbaar. Controleer je internetverbinding en probeer het nog eens.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							ItemDetailActivity.this.finish();
						}
					});
					builder.create().show();
				} else {

					String username = RecipeHelper.getCurrentUser(ItemDetailActivity.this);

					String encodedUsername;

					// Java guarantees UTF-8 support, so the raw-username fallback is not reached
					// in practice.
					try {
						encodedUsername = URLEncoder.encode(username, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						encodedUsername = username;
					}

					showLoading("Recept wordt opgehaald..");

					// The base comes from the config "search" entry, followed by fixed query
					// parameters, the object id and the encoded user, for example
					// "…?os=android&version=27&function=retrieveObjects&objects=<id>&user=<name>".
					String urlString = ((App) getApplication()).getConfigUrlMap().optString("search") + "?os=android&version=27&function=retrieveObjects&objects=" + this.objectId;
					urlString += "&user=" + encodedUsername;

					// Added only when a non-empty kookboekId came with the intent.
					if (this.kookboekId != null && !this.kookboekId.equals("")) {

						urlString += "&kookboekId=" + this.kookboekId;
					}

					final String url = urlString;
					new Thread(new Runnable() {

						@Override
						public void run() {

							HashMap params = new HashMap();
							RecipeHelper.loadRecipeList(ItemDetailActivity.this, ItemDetailActivity.this, url, "object", 2, null, params, false, 10000);
						}
					}).start();
				}
			} else {

				// A photo save requested before the recipe existed continues here, in the photo
				// grid.
				if (pendingPhotoSave) {

					pendingPhotoSave = false;
					viewMode = 1;
					scrollToTop();
					refreshContent();
					requestPhotoSave();
				} else {

					viewMode = 0;
					scrollToTop();
					refreshContent();
				}
			}
		}

		// onPause always clears the keep-screen-on flag, so kookstandMode has to set it again on
		// return.
		if (kookstandMode) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The old timer is cancelled before a new one is created, so at most one prompt is
		// pending.
		if (isSharedType()) {
			if (this.addToMineTimer != null) {

				this.addToMineTimer.cancel();
				this.addToMineTimer = null;
			}
			this.addToMineTimer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {

					ItemDetailActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							ItemDetailActivity.this.confirmAddToMine();
						}
					});
				}
			};
			// 300000 ms is five minutes.
			addToMineTimer.schedule(task, 300000L);
		}
	}

	/**
	 * Builds an HTML shopping text of title, serving suffix and ingredients converted for the
	 * chosen count, then adds it to RecipeHelper's collected list under this recipe's id. The
	 * dialog can send everything collected so far right away.
	 */
	public void collectIngredients() {

		String convertedIngredients = convertIngredients(false);
		int personCount = getPersonCount();
		int pieceCount = getPieceCount();

		String messageSuffix = "";
		// Both the person and the piece branch use the changeAantalPersonenTo override. For
		// example, base 4 with override 6 gives " voor 6 personen"; with no override, base 1 gives
		// " voor 1 persoon".
		if (personCount > 0) {

			int changedPersonCount = getChangedPersonCount();
			if (changedPersonCount != 0) {

				personCount = changedPersonCount;
			}

			if (personCount == 1) {

				messageSuffix += " voor 1 persoon";
			} else {

				messageSuffix += " voor " + personCount + " personen";
			}
		} else if (pieceCount > 0) {

			int changedPieceCount = getChangedPersonCount();
			if (changedPieceCount != 0) {

				pieceCount = changedPieceCount;
			}

			if (pieceCount == 1) {

				messageSuffix += " voor 1 stuk";
			} else {

				messageSuffix += " voor " + pieceCount + " stuks";
			}
		}

		String shoppingListText = getRecipeTitle() + messageSuffix + ":<br />" + "<br />";
		shoppingListText += convertedIngredients;

		// Newlines become HTML breaks so that the text matches the <br /> form used above.
		shoppingListText = shoppingListText.replaceAll("(\r\n|\n)", "<br />");

		// Tested after building the text, so nothing is stored when there are no ingredients.
		if (convertedIngredients == null || convertedIngredients.equals("")) {

			RecipeHelper.showMessage(ItemDetailActivity.this, "Er zijn nog geen ingredi\u00ebnten opgegeven.");
		} else {

			RecipeHelper.addCollectedIngredients((String) recipe.get("objectID"), shoppingListText);

			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
			builder.setTitle("Verzamel ingredi\u00ebnten");
			builder.setMessage("De ingredi\u00ebnten zijn verzameld.").setPositiveButton("Nu versturen", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// Both break spellings are turned back into newlines, because the share target
					// receives plain text.
					String sendText = RecipeHelper.getCollectedIngredients().replaceAll("<br/>", "\n").replaceAll("<br />", "\n");
					sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
					startActivity(Intent.createChooser(sendIntent, "Verzamelde ingredi\u00ebnten versturen via:"));

					// The collected list is cleared as soon as the chooser opens, whether or not
					// anything is actually sent.
					RecipeHelper.clearCollectedIngredients();
				}
			}).setNeutralButton("OK", null);
			builder.create().show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling here means the prompt countdown starts over on the next resume.
		if (addToMineTimer != null) {

			addToMineTimer.cancel();
			addToMineTimer = null;
		}

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both timers are stopped so that no task runs on a destroyed activity.
		if (addToMineTimer != null) {

			addToMineTimer.cancel();
			addToMineTimer = null;
		}

		if (kitchenTimer != null) {

			kitchenTimer.cancel();
			kitchenTimer = null;
		}

		hideLoading();

		// Unregisters each receiver added in onCreate; nulling the list keeps a second pass from
		// running.
		if (receivers != null) {

			for (int i = 0; i < receivers.size(); i++) {

				BroadcastReceiver receiver = (BroadcastReceiver) receivers.get(i);
				LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			}
			receivers = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the photo grid depends on the screen width, through calculateColumns, so only
		// viewMode 1 is rebuilt.
		if (viewMode == 1) {

			refreshContent();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Camera result: the camera app wrote to capturedImages/image.jpg, the same path
		// capturePhoto shared. The file is copied into the temp image file and then handed to
		// onCameraPhotoResult.
		if (requestCode == 1012) {

			if (resultCode == RESULT_OK) {

				File imagesFolder = new File(getFilesDir(), "capturedImages");
				if (!imagesFolder.exists()) {

					imagesFolder.mkdirs();
				}
				File image = new File(imagesFolder, "image.jpg");
				Uri uri = FileProvider.getUriForFile(this,
						"nl.brivilio.receptenmaker.fileprovider", image);

				UiHelper.copyUriToFile(this, uri, RecipeHelper.getTempImageFile(this, false).getAbsolutePath(),
						(newFilePath, success) -> ItemDetailActivity.this.onCameraPhotoResult(newFilePath, success));
			}
		} else if (requestCode == 1013) {

			// Gallery result: the picked content URI is copied into the temp image file and then
			// handed to onGalleryPhotoResult.
			if (data != null) {

				UiHelper.copyUriToFile(ItemDetailActivity.this, data.getData(), RecipeHelper.getTempImageFile(ItemDetailActivity.this, false).getAbsolutePath(),
						(newFilePath, success) -> ItemDetailActivity.this.onGalleryPhotoResult(newFilePath, success));
			}
		} else if (requestCode == 3494) {

			// Result from EditObjectActivity, which openEditActivity started.
			if (resultCode == RESULT_OK) {

				// The edited map replaces recipe, while recipeBackup still holds the state from
				// before editing for cancelEdit.
				recipe = (HashMap) data.getSerializableExtra("object");

				refreshContent();

				boolean requestForEditMatchingRecipes = data.getBooleanExtra("requestForEditMatchingRecipes", false);
				if (requestForEditMatchingRecipes) {

					// The edits are not saved first; the matching picker's callback saves the
					// recipe locally.
					openMatchingRecipes();
				} else {

					saveRequested = true;
					saveEdits();
				}
			} else if (resultCode == RESULT_CANCELED) {

				// A cancelled edit returns no map, so recipe is unchanged and only edit mode ends.
				editMode = false;
				refreshContent();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only one permission is requested, so only the first result is checked; an empty result
		// array is ignored.
		if (requestCode == this.cameraRequestCode && grantResults.length != 0) {

			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				this.capturePhoto();
			} else {

				RecipeHelper.showMessage(this, "Deze app heeft geen toestemming om de camera te gebruiken. Pas de toestemming aan via instellingen en probeer het opnieuw.");
			}
		}
	}

	/**
	 * Dispatches by view id. Fixed layout ids and numeric ids are both handled; 293230 is the
	 * persons button that addIngredientsSection creates.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {

		if (view.getId() == UiHelper.titleViewId) {

			Intent intent = new Intent(this, MenuActivity.class);
			// Returns to an existing MenuActivity, clearing the activities above it, and finishes
			// this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.pull_up_action_menu_btn) {

			TabButtonLayout actionBtn = (TabButtonLayout) findViewById(R.id.pull_up_action_menu_btn);
			GridView grid = (GridView) findViewById(R.id.action_grid);

			// Toggles the grid. Opening fades it in over 200 ms while it slides up from 120 dp
			// below over 300 ms, and fades the scrim in together with it.
			if (grid.getVisibility() == View.VISIBLE) {

				hideActionMenu();
			} else {

				ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(grid, View.ALPHA, 0f, 1f);
				fadeInAnimator.setDuration(200);
				fadeInAnimator.start();

				ObjectAnimator gridAnimator = ObjectAnimator.ofFloat(grid, View.TRANSLATION_Y, RecipeHelper.pxFromDp(this, 120), 0f);
				gridAnimator.setDuration(300);
				gridAnimator.start();

				View scrim = findViewById(R.id.action_scrim);
				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(scrim, View.ALPHA, 0f, 1f);
				alphaAnimator.setDuration(200);
				alphaAnimator.start();
				scrim.setVisibility(View.VISIBLE);
				grid.setVisibility(View.VISIBLE);
				actionBtn.setActive(true);
			}
		} else if (view.getId() == R.id.rotate_to_kook_menu_btn) {

			hideActionMenu();

			// The "startedKookstand" event is fire-and-forget: the callback is null and the
			// request type is 0.
			new Thread(new Runnable() {

				@Override
				public void run() {

					HashMap params = new HashMap();
					params.put("function", "startedKookstand");
					params.put("objectID", (String) recipe.get("objectID"));
					RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
				}
			}).start();

			setKookstandMode(true);
		} else if (view.getId() == R.id.share_btn) {

			hideActionMenu();
			this.enableSharing();
			return;
		} else if (view.getId() == R.id.delete_btn) {

			this.confirmDeleteRecipe();
			return;
		} else if (view.getId() == R.id.cancel_btn) {

			cancelEdit();
			return;
		} else if (view.getId() == R.id.save_btn) {

			requestSave();
			return;
		} else if (view.getId() == R.id.add_recipe_to_mine_btn) {

			addRecipeToMine();
			return;
		} else if (view.getId() == R.id.font_size_btn) {

			increaseFontSize();
			return;
		} else if (view.getId() == R.id.toggle_kitchen_mode_step_btn) {

			ingredientsTabSelected = true;
			TabButtonLayout action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_step_btn);
			action_btn.setActive(true);
			action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_ingredients_btn);
			action_btn.setActive(false);
			refreshContent();
			return;
		} else if (view.getId() == R.id.toggle_kitchen_mode_ingredients_btn) {

			ingredientsTabSelected = false;
			TabButtonLayout action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_step_btn);
			action_btn.setActive(false);
			action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_ingredients_btn);
			action_btn.setActive(true);
			refreshContent();
			return;
		} else if (view.getId() == R.id.exit_kitchen_menu_tablet_btn) {

			setKookstandMode(false);
			return;
		} else if (view.getId() == R.id.init_kitchentimer_btn) {

			new KitchenTimerDialog().show(getSupportFragmentManager(), "kookwekker");
			return;
		} else if (view.getId() == UiHelper.menuButtonId) {

			// Priority order: leave kookstandMode, leave the photo grid, save-and-close an edited
			// recipe, or finish.
			if (kookstandMode) {

				setKookstandMode(false);
			} else if (viewMode == 1) {

				viewMode = 0;
				scrollToTop();
				refreshContent();
			} else if (editMode && !(isNewItem && !wasSaved)) {

				finishAfterSave = true;
				saveRequested = true;
				saveEdits();
			} else {

				// The broadcast tells other screens that a new recipe now exists.
				if (isNewItem && wasSaved) {

					Intent retrieveIntent = new Intent("added_new_recept");
					LocalBroadcastManager.getInstance(ItemDetailActivity.this).sendBroadcast(retrieveIntent);
				}

				this.finish();
			}
		} else if (view.getId() == 800) {

			// Id 800 opens the first edit tab, and only in edit mode.
			if (editMode) {

				openEditActivity(0);
			}
			return;
		} else if (view.getId() == 811) {

			// In edit mode id 811 just switches to the photo grid. Otherwise it opens the viewer
			// at the first photo or, when there are no photos, switches to the grid in edit mode
			// so one can be added.
			if (editMode) {

				viewMode = 1;
				scrollToTop();
				refreshContent();
				return;
			}

			ArrayList photos = RecipeHelper.getImageList(recipe);
			if (photos != null && photos.size() > 0) {

				openPhotoViewer(0);
			} else {

				viewMode = 1;
				setEditMode(true);
			}
			return;
		} else if (view.getId() == 807) {

			// Id 807 lists the kookboeken the recipe was added to and whether it is shared by
			// link; when neither applies, the message is empty.
			String sharedIn = "";

			if (recipe.get("inKookboek") != null && recipe.get("inKookboek").equals("1")) {

				sharedIn = "Het recept is toegevoegd aan:" + "\n" + "\n" + recipe.get("kookboekenForDisplay");
			}

			if (recipe.get("openbaar") != null && recipe.get("openbaar").equals("1")) {

				if (sharedIn.length() > 0) {

					sharedIn += "\n\n";
				}
				sharedIn += "Het recept is gedeeld via een link.";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
			builder.setMessage(sharedIn);

			builder.setPositiveButton("Sluiten", null);

			// The option to stop sharing appears only for a recipe with openbaar "1".
			if (recipe.get("openbaar") != null && recipe.get("openbaar").equals("1")) {

				builder.setNeutralButton("Delen uitzetten", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						disableSharing();
					}
				});
			}
			builder.create().show();

			return;
		} else if (view.getId() == 812) {

			String sharedIn = "Het recept is toegevoegd aan:" + "\n" + "\n" + recipe.get("kookboekenForDisplay");
			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
			builder.setMessage(sharedIn).setPositiveButton("OK", null);
			builder.create().show();
			return;
		} else if (view.getId() == 293230) {

			// Id 293230 opens a picker from 1 to 50 that sets the changeAantalPersonenTo override
			// used by every ingredient conversion.
			LinearLayout box = new LinearLayout(ItemDetailActivity.this);
			box.setOrientation(LinearLayout.VERTICAL);

			final NumberPicker picker = new NumberPicker(ItemDetailActivity.this, null, R.attr.internalPickerStyle);
			int minValue = 1;
			picker.setMinValue(minValue);
			int maxValue = 50;
			picker.setMaxValue(maxValue);

			String items[] = new String[maxValue];
			int personCount = getPersonCount();
			int pieceCount = getPieceCount();
			// Label i belongs to value i + 1, because the picker starts at 1; for example items[0]
			// is "1 persoon" and items[3] is "4 personen". The piece labels are used only when
			// there is no person count.
			for (int i = 0; i < items.length; i++) {

				if (personCount == 0 && pieceCount != 0) {

					if (i == 0) {

						items[i] = "1 stuk";
					} else {

						items[i] = (i+1) + " stuks";
					}
				} else {

					if (i == 0) {

						items[i] = "1 persoon";
					} else {

						items[i] = (i+1) + " personen";
					}
				}
			}
			picker.setDisplayedValues(items);
			picker.setInputEnabled(false);
			int changedPersonCount = getChangedPersonCount();
			// The picker starts at the override, otherwise at the recipe's base count. With
			// neither, it keeps its initial value.
			if (personCount > 0) {

				if (changedPersonCount != 0) {

					picker.setValue(changedPersonCount);
				} else if (personCount != 0) {

					picker.setValue(personCount);
				}
			} else if (pieceCount > 0) {

				if (changedPersonCount != 0) {

					picker.setValue(changedPersonCount);
				} else if (pieceCount != 0) {

					picker.setValue(pieceCount);
				}
			}

			LinearLayout.LayoutParams lpVert = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpVert.gravity = Gravity.CENTER_HORIZONTAL;
			box.addView(picker, lpVert);

			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));

			builder.setTitle(personCount == 0 && pieceCount != 0 ? "Aantal stuks" : "Aantal personen").setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The override is stored as a string and cached locally; only non-shared
					// recipes also report it to the server.
					String selectedValue = String.valueOf(picker.getValue());
					recipe.put("changeAantalPersonenTo", selectedValue);
					saveRecipeLocally();
					if (!isSharedType()) {

						new Thread(new Runnable() {

							@Override
							public void run() {

								HashMap params = new HashMap();
								params.put("function", "didSetChangeAantalPersonenTo");
								params.put("objectID", (String) recipe.get("objectID"));
								params.put("changeAantalPersonenTo", selectedValue);
								RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
							}
						}).start();
					}

					refreshContent();
				}
			}).setNegativeButton("Reset", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					String selectedValue = String.valueOf(picker.getValue());
					// Reset removes the override locally and sends "0" to the server, which
					// getChangedPersonCount also reads as no override.
					recipe.remove("changeAantalPersonenTo");
					saveRecipeLocally();
					if (!isSharedType()) {

						new Thread(new Runnable() {

							@Override
							public void run() {

								HashMap params = new HashMap();
								params.put("function", "didSetChangeAantalPersonenTo");
								params.put("objectID", (String) recipe.get("objectID"));
								params.put("changeAantalPersonenTo", "0");
								RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
							}
						}).start();
					}

					refreshContent();
				}
			}).setNeutralButton("?", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					ItemDetailActivity.this.showAmountHelp();
				}
			}).setView(box);
			builder.create().show();

			// The help message is shown automatically only the first time the picker opens,
			// tracked by a preference flag.
			final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
			boolean didShowAantalPersonenHelp = settings.getBoolean("didShowAantalPersonenHelp", false);
			if (!didShowAantalPersonenHelp) {

				showAmountHelp();

				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("didShowAantalPersonenHelp", true);
				editor.commit();
			}

			return;
		}
	}

	private void scrollToTop() {

		ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.object_detail_scroll_view);

		scrollView.scrollTo(0, 0);
	}

	/**
	 * Launches the camera with a FileProvider URI to capturedImages/image.jpg. The result arrives
	 * in onActivityResult as 1012.
	 */
	private void capturePhoto() {

		File imagesFolder = new File(getFilesDir(), "capturedImages");
		if (!imagesFolder.exists()) {

			imagesFolder.mkdirs();
		}

		File image = new File(imagesFolder, "image.jpg");
		Uri uri = FileProvider.getUriForFile(this,
				"nl.brivilio.receptenmaker.fileprovider", image);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		List<ResolveInfo> resInfoList =
				getPackageManager()
						.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// Every activity that can handle the capture intent gets read and write access to the URI,
		// because the camera app writes into this app's file.
		for (ResolveInfo resolveInfo : resInfoList) {

			String packageName = resolveInfo.activityInfo.packageName;
			grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		startActivityForResult(intent, 1012);
	}

	/**
	 * Requests the camera permission if it is missing, and onRequestPermissionsResult continues
	 * from there; otherwise it captures at once.
	 */
	private void checkCameraPermission() {

		if (ContextCompat.checkSelfPermission(ItemDetailActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					cameraRequestCode
			);
			return;
		}

		this.capturePhoto();
	}

	/**
	 * Called with the end time chosen in KitchenTimerDialog. Null cancels the running timer; a
	 * date replaces it with a new one-shot timer.
	 */
	@Override
	public void onDateSet(Date date) {

		if (date == null) {

			if (kitchenTimer != null) {
				kitchenTimer.cancel();
				kitchenTimer = null;
			}
		} else {

			if (kitchenTimer != null) {
				kitchenTimer.cancel();
				kitchenTimer = null;
			}

			kitchenTimer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {

					// The task runs on the Timer thread, so it checks isFinishing both there and
					// again once it is on the UI thread.
					if (ItemDetailActivity.this.isFinishing()) {

						return;
					}
					ItemDetailActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (ItemDetailActivity.this.isFinishing()) {

								return;
							}

							// play the alarm sound here when the notification channel does not
							if (!NotificationHelper.canPlaySound(ItemDetailActivity.this, "notificationChannelCountDownTimerId", true)) {
								// The sound is played here only when NotificationHelper reports
								// that the channel cannot play sound itself.
								Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringinghigh);
								MediaPlayer mp = new MediaPlayer();
								try {
									mp.setDataSource(ItemDetailActivity.this, notification);

									AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
									if (audioManager != null) {

										try {
											audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
										} catch (SecurityException e) {
											// Do Not Disturb without notification policy access
											e.printStackTrace();
										}
										// Sets the alarm stream to its maximum volume without
										// playing the volume-change feedback.
										audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									}

									mp.setAudioStreamType(AudioManager.STREAM_ALARM);
									mp.setLooping(false);
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer player) {
											// The player releases itself after one play; the
											// IOException path releases it directly.
											player.release();
										}
									});
									mp.prepare();
									mp.start();
								} catch (IOException e) {
									e.printStackTrace();
									mp.release();
								}
							}

							RecipeHelper.showAlertDialog(ItemDetailActivity.this, "", "De kookwekker is afgelopen!", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									NotificationManager notificationManager = (NotificationManager) ItemDetailActivity.this.getSystemService(NOTIFICATION_SERVICE);
									if (notificationManager != null) {

										// Dismissing the alert also cancels notification id 0.
										notificationManager.cancel(0);
									}
								}
							});
						}
					});
				}
			};

			kitchenTimer.schedule(task, date);
		}
	}

	private void pickImageFromGallery() {

		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// The result arrives in onActivityResult as 1013.
		startActivityForResult(Intent.createChooser(intent, "Selecteer een foto"), 1013);
	}

	/**
	 * Does nothing unless the grid is visible. The fades take 200 ms and the slide takes 300 ms;
	 * the grid and scrim become GONE only when the longer slide ends.
	 */
	private void hideActionMenu() {

		final TabButtonLayout actionBtn = (TabButtonLayout) findViewById(R.id.pull_up_action_menu_btn);
		final GridView grid = (GridView) findViewById(R.id.action_grid);
		final View scrim = findViewById(R.id.action_scrim);

		if (grid.getVisibility() == View.VISIBLE) {

			ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(grid, View.ALPHA, 1f, 0f);
			fadeOutAnimator.setDuration(200);
			fadeOutAnimator.start();

			ObjectAnimator gridAnimator = ObjectAnimator.ofFloat(grid, View.TRANSLATION_Y, 0f, RecipeHelper.pxFromDp(this, 120));
			gridAnimator.setDuration(300);
			gridAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {

					grid.setVisibility(View.GONE);
					scrim.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			gridAnimator.start();

			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(scrim, View.ALPHA, 1f, 0f);
			alphaAnimator.setDuration(200);
			alphaAnimator.start();
			actionBtn.setActive(false);
		}
	}

	/**
	 * Only the recipe variant adds the share link built from receptCode.
	 */
	private String buildShareText(boolean isRecipe) {

		String text = "";

		if (isRecipe) {

			text = "Bekijk mijn recept! " + getRecipeTitle() + " " + RecipeHelper.getShareLink(ItemDetailActivity.this, (String) recipe.get("receptCode"));
		} else {

			text = "Bekijk mijn recept! " + getRecipeTitle();
		}

		return text;
	}

	/**
	 * Runs after the type 19 response has confirmed sharing, so receptCode is current.
	 * Html.fromHtml strips any markup in the title from the plain text.
	 */
	private void shareRecipe() {

		app.security.keychain.Analytics.logShare("Recipe", objectId);

		RecipeHelper.trackEvent(ItemDetailActivity.this, "ObjectDetailView", "Share by social media", this.objectId);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String text = buildShareText(true);
		share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
		startActivity(Intent.createChooser(share, "Recept delen via:"));
	}

	/**
	 * Tells the server about a new photo as request type 16. Without a recipe the save is deferred
	 * through pendingPhotoSave until onResume or the type 2 response loads one.
	 */
	private void requestPhotoSave() {

		if (recipe == null) {

			pendingPhotoSave = true;
		} else {

			showSavingMessage();
			new Thread(new Runnable() {

				@Override
				public void run() {

					HashMap params = new HashMap();
					params.put("function", "setPhotoForSave");
					params.put("objectID", (String) recipe.get("objectID"));
					RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 16);
				}
			}).start();
		}
	}

	private void addRecipeToMine() {

		saveCopy(false);
	}

	/**
	 * Needs a network connection. It passes the JSON photo strings, imageBase and the start
	 * position; request code 0 has no branch in onActivityResult.
	 */
	private void openPhotoViewer(int position) {

		if (!RecipeHelper.isNetworkAvailable(this)) {

			RecipeHelper.showMessage(this, "Je kunt de foto niet bekijken omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
		} else {
			Intent i = new Intent(ItemDetailActivity.this, PhotoViewerActivity.class);
			Bundle bundle = new Bundle();
			ArrayList photos = RecipeHelper.getImageList(recipe);
			bundle.putBoolean("preventScreenSleep", true);
			bundle.putStringArrayList("images", photos);
			bundle.putString("imageBase", (String) recipe.get("imageBase"));
			bundle.putInt("initialPosition", position);
			i.putExtras(bundle);
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Users with subscriptionActive "0" in the config see the subscription dialog instead. A
	 * missing key reads as "", so the picker opens.
	 */
	private void openMatchingRecipes() {

		JSONObject appConfig = RecipeHelper.getConfiguration2(ItemDetailActivity.this);
		if (appConfig != null) {

			try {
				if (appConfig.optString("subscriptionActive", "").equals("0")) {

					if (subscriptionDialog == null) {
						subscriptionDialog = new LimitReachedDialog(ItemDetailActivity.this);
					}
					subscriptionDialog.showSubscriptionDialog(LimitReachedDialog.TYPE_ONLY_SUBSCRIBERS);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent(ItemDetailActivity.this, SearchActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("otherTitle", "Bijpassende recepten");
		bundle.putString("otherSubTitle", "Vink de bijpassende recepten aan");
		bundle.putString("recipeId", (String) recipe.get("objectID"));

		String matchingRecipesString = (String) recipe.get("matchingRecipes");

		ArrayList selectedMatchingRecipesList = new ArrayList();
		if (matchingRecipesString != null && matchingRecipesString.length() > 0) {

			// For example "a,b" gives ["a","b"]; an empty string is skipped, so the list stays
			// empty instead of holding "".
			String recipeIDs[] = matchingRecipesString.split(",");
			selectedMatchingRecipesList = new ArrayList<String>(Arrays.asList(recipeIDs));
		}
		bundle.putSerializable("selectedRecepten", selectedMatchingRecipesList);

		// 2050 is the type that SearchActivity receives for this picker.
		bundle.putInt("type", 2050);

		app.security.keychain.Analytics.logScreenView("Matching recipes");

		intent.putExtras(bundle);
		matchingRecipesLauncher.launch(intent);
	}

	/**
	 * Passes the grid's current getNumColumns to the adapter; it is skipped while the activity is
	 * finishing.
	 */
	private void updateGridColumns(final ExpandableHeightDynamicGridView grid) {

		if (this.isFinishing()) {

			return;
		}
		((MenuItemAdapter) grid.getAdapter()).setColumnCount(grid.getNumColumns());
	}

	private boolean isSharedType() {

		return RecipeHelper.isPublicType(recipeType);
	}

	/**
	 * Reached once the gallery image has been copied to the temp image file; success then
	 * registers the photo on the server.
	 */
	private void onGalleryPhotoResult(String newFilePath, boolean success) {

		if (success) {

			this.requestPhotoSave();
		} else {

			RecipeHelper.showMessage(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
		}
	}

	/**
	 * Same flow as the gallery result, for the copied camera image.
	 */
	private void onCameraPhotoResult(String newFilePath, boolean success) {

		if (success) {

			this.requestPhotoSave();
		} else {

			RecipeHelper.showMessage(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
		}
	}

	/**
	 * Fades the overlay out, and only when the fade ends hides both the overlay and the fragment
	 * container.
	 */
	private void hideOverlay() {

		if (this.isFinishing()) {

			return;
		}
		final View overlay = findViewById(R.id.screen_overlay);
		overlay.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				super.onAnimationEnd(animation);
				overlay.setVisibility(View.GONE);

				View overlayFragment = findViewById(R.id.overlay_fragment);
				overlayFragment.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * A tap on the fragment container pops the fragment. The alpha is reset to 0 first so the fade
	 * always starts from transparent.
	 */
	private void showOverlay() {

		if (this.isFinishing()) {

			return;
		}
		final View overlay = findViewById(R.id.screen_overlay);
		findViewById(R.id.overlay_fragment).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				closeOverlayFragment();
			}
		});
		overlay.setAlpha(0f);
		overlay.setVisibility(View.VISIBLE);
		overlay.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				super.onAnimationEnd(animation);
				overlay.setAlpha(1f);
			}
		});
	}

	/**
	 * Hides the overlay only when no back stack entry is left.
	 */
	private FragmentManager.OnBackStackChangedListener getBackStackListener() {

		if (this.backStackListener == null) {

			this.backStackListener = new FragmentManager.OnBackStackChangedListener() {

				@Override
				public void onBackStackChanged() {

					FragmentManager manager = getSupportFragmentManager();
					if (manager != null) {

						int backStackCount = manager.getBackStackEntryCount();

						if (backStackCount > 0) {

							return;
						}
					}

					hideOverlay();
				}
			};
		}

		return this.backStackListener;
	}

	/**
	 * Shared-type recipes are never written to the file cache.
	 */
	private void saveRecipeLocally() {

		if (!this.isSharedType()) {

			RecipeHelper.saveMapToFile(recipe, RecipeHelper.getRecipeFileCacheDir(this));
		}
	}

	/**
	 * Adds AdhFragment over the content under its tag, so closeOverlayFragment can pop it
	 * inclusively and the back stack listener then hides the overlay.
	 */
	private void showFragment() {

		showOverlay();

		Fragment containerFragment = new AdhFragment();
		Bundle args = new Bundle();
		containerFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		View overlay = findViewById(R.id.overlay_fragment);
		overlay.setVisibility(View.VISIBLE);
		transaction.add(R.id.overlay_fragment, containerFragment, AdhFragment.fragmentTag);
		transaction.addToBackStack(AdhFragment.fragmentTag);
		transaction.commit();
	}

	private void closeOverlayFragment() {

		getSupportFragmentManager().popBackStack(AdhFragment.fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void loadBanner() {

		UiHelper.setupToolbar(this, this, false, true, true, otherTitle);
	}

	/**
	 * Wraps around at columnCount; with 3 columns the index goes 0, 1, 2, 0.
	 */
	private int nextColumnIndex(int existing) {

		existing++;

		if (existing >= this.columnCount) {

			return 0;
		} else {

			return existing;
		}
	}

	/**
	 * Fits as many columns of columnDp + 2 as the screen width allows and spreads the leftover
	 * space evenly. Example with widthPixels 1080 and columnWidth 304: 3 columns, 168 px left,
	 * cellSpacing 168 / 4 = 42, firstColumnMargin 168 − 168 = 0.
	 */
	private void calculateColumns() {

		this.columnDp = !RecipeHelper.hasTabletLayout(this) ? 150 : 198;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int totalWidth = metrics.widthPixels;
		DebugLogger.logWithValue("totalWidth", totalWidth);

		int columnWidth = RecipeHelper.pxFromDp(this, this.columnDp + 2);
		DebugLogger.logWithValue("columnWidth", columnWidth);

		this.columnCount = (int) ((double) totalWidth / columnWidth);
		DebugLogger.logWithValue("columnCount", this.columnCount);

		int remainingSpace = totalWidth - this.columnCount * columnWidth;
		DebugLogger.logWithValue("columnRemainingSpace", remainingSpace);

		this.cellSpacing = remainingSpace / (this.columnCount + 1);
		DebugLogger.logWithValue("spaceBetweenCells", this.cellSpacing);

		// Below 2 px of spacing one column is dropped. Example with width 912 and columnWidth 304:
		// 3 columns leave 0, so 2 columns leave 304, spacing 101, and firstColumnMargin 304 − 303
		// = 1.
		if (this.cellSpacing < 2) {

			DebugLogger.logInfo("will decrease column count (otherwise to less remaining space");
			this.columnCount--;
			DebugLogger.logWithValue("columnCount", this.columnCount);
			remainingSpace = totalWidth - columnWidth * this.columnCount;
			DebugLogger.logWithValue("columnRemainingSpace", remainingSpace);
			this.cellSpacing = remainingSpace / (this.columnCount + 1);
			DebugLogger.logWithValue("spaceBetweenCells", this.cellSpacing);
		}

		// The rounding leftover of the integer division, added before the first column only.
		this.firstColumnMargin = remainingSpace - this.cellSpacing * (this.columnCount + 1);
	}

	/**
	 * The weightSum equals columnCount, so a row that is not full keeps its cells at full column
	 * width.
	 */
	private LinearLayout addRow(LinearLayout parent) {

		LinearLayout newRow = new LinearLayout(this);
		newRow.setOrientation(LinearLayout.HORIZONTAL);
		newRow.setWeightSum(this.columnCount);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = this.cellSpacing;
		parent.addView(newRow, layoutParams);

		return newRow;
	}

	/**
	 * Each cell gets weight 1 and a fixed height of columnDp in px plus 2. Only the first cell of
	 * a row adds firstColumnMargin to the usual cellSpacing.
	 */
	private LinearLayout addColumn(LinearLayout row) {

		BoundedLinearLayout layout = new BoundedLinearLayout(this, RecipeHelper.pxFromDp(this, this.columnDp) + 2, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, RecipeHelper.pxFromDp(this, this.columnDp) + 2);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		boolean isFirst = row.getChildCount() == 0;
		layoutParams.leftMargin = this.cellSpacing + (isFirst ? this.firstColumnMargin : 0);
		layoutParams.weight = 1f;
		row.addView(layout, layoutParams);

		return layout;
	}

	/**
	 * Sends the whole recipe map as the "object" extra so other screens can take over the change.
	 */
	private void broadcastObjectChanged() {

		Intent broadcastIntent = new Intent("objectChanged");
		broadcastIntent.putExtra("object", recipe);
		LocalBroadcastManager.getInstance(ItemDetailActivity.this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Removes every child of content_wrapper and rebuilds it for the current mode. With no recipe
	 * it returns before updateViewVisibility.
	 */
	private void refreshContent() {

		LinearLayout contentWrapper = (LinearLayout) findViewById(R.id.content_wrapper);
		contentWrapper.removeAllViews();

		if (recipe == null) {

			return;
		}

		if (viewMode == 0) {

			ArrayList objects = new ArrayList();
			objects.add(recipe);

			// display flags for the recipe header
			int headerFlags = recipeType | 0x4;
			// For example recipeType 4 gives 0x4, edit mode gives 0xc, and a new unsaved recipe in
			// edit mode gives 0x1c.
			if (editMode) {

				headerFlags = recipeType | 0xc;
			}
			if (isNewItem && !wasSaved) {

				headerFlags |= 0x10;
			}
			// kookstandMode leaves out the header.
			if (!kookstandMode) {

				RecipeHelper.buildRecipeListView(this, this, contentWrapper, objects, false, 0, 1, 0, headerFlags, true, false);
			}

			LinearLayout sectionsLayout = new LinearLayout(this);
			// Tablets put instructions (weight 6) beside a right column (weight 4); phones stack
			// the sections.
			sectionsLayout.setOrientation(!RecipeHelper.hasTabletLayout(this) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lpSections = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (RecipeHelper.hasTabletLayout(this)) {

				lpSections.leftMargin = RecipeHelper.pxFromDp(this, 10);
				lpSections.rightMargin = RecipeHelper.pxFromDp(this, 10);
			}
			contentWrapper.addView(sectionsLayout, lpSections);

			if (RecipeHelper.hasTabletLayout(this)) {

				addInstructionsSection(sectionsLayout);

				LinearLayout rightColumn = new LinearLayout(this);
				rightColumn.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lpRightColumn = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				lpRightColumn.weight = 4f;
				sectionsLayout.addView(rightColumn, lpRightColumn);

				addIngredientsSection(rightColumn);
				if (!kookstandMode) {

					addMatchingRecipesSection(rightColumn);
				}
				if (!kookstandMode && !RecipeHelper.isDontShowNutritionInfo(this)) {

					addNutritionSection(rightColumn);
				}
			} else if (kookstandMode) {

				// On phones kookstandMode shows one section at a time. ingredientsTabSelected is
				// set true by the step button and by setKookstandMode, and that value shows the
				// ingredients.
				if (ingredientsTabSelected) {

					addIngredientsSection(sectionsLayout);
				} else {

					addInstructionsSection(sectionsLayout);
				}
			} else {

				addIngredientsSection(sectionsLayout);
				addInstructionsSection(sectionsLayout);
				addMatchingRecipesSection(sectionsLayout);
				if (!RecipeHelper.isDontShowNutritionInfo(this)) {

					addNutritionSection(sectionsLayout);
				}
			}

			if (!kookstandMode) {

				// bron is preferred for the label; bronURL stands in when bron is empty.
				String source = (String) recipe.get("bron");
				if (source == null || source.equals("")) {

					source = (String) recipe.get("bronURL");
				}

				if (source != null && !source.equals("")) {

					CustomTextView sourceLabel = new CustomTextView(this);
					sourceLabel.setText("Bron: " + source);
					sourceLabel.setPadding(0, RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 10));

					String sourceUrl = (String) recipe.get("bronURL");
					// a source without spaces that contains a dot is treated as a web address
					if ((sourceUrl == null || sourceUrl.equals("")) && source.indexOf(" ") == -1 && source.indexOf(".") != -1) {

						if (source.indexOf("://") == -1) {

							sourceUrl = "http://" + source;
						} else {

							sourceUrl = source;
						}
					}

					if (sourceUrl != null && !sourceUrl.equals("")) {

						SpannableString underlined = new SpannableString("Bron: " + source);
						// Index 6 is the length of "Bron: ", so only the source text is
						// underlined.
						underlined.setSpan(new UnderlineSpan(), 6, underlined.length(), 0);
						sourceLabel.setText(underlined);
						sourceLabel.setMinHeight(RecipeHelper.pxFromDp(this, 40));

						final String website = sourceUrl;
						sourceLabel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (!RecipeHelper.isNetworkAvailable(ItemDetailActivity.this)) {

									RecipeHelper.showMessage(ItemDetailActivity.this, "Je kunt de bron niet bekijken omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
									return;
								}

								Intent intent = new Intent(ItemDetailActivity.this, WebViewActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("currentWebsite", website);
								bundle.putBoolean("addBackBtn", true);
								intent.putExtras(bundle);
								ItemDetailActivity.this.startActivity(intent);
							}
						});
					} else if (editMode) {

						sourceLabel.setBackgroundResource(R.drawable.editable_shadow);
						sourceLabel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								openEditActivity(0);
							}
						});
					}

					RecipeHelper.setTextSizeAndFont(this, sourceLabel, 14, false);
					sourceLabel.applyFormatting();
					sourceLabel.setTextColor(RecipeHelper.getBlackColor());
					LinearLayout.LayoutParams lpSource = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lpSource.leftMargin = RecipeHelper.hasTabletLayout(this) ? RecipeHelper.pxFromDp(this, 20) : RecipeHelper.pxFromDp(this, 10);
					lpSource.rightMargin = RecipeHelper.hasTabletLayout(this) ? RecipeHelper.pxFromDp(this, 20) : RecipeHelper.pxFromDp(this, 10);
					lpSource.gravity = Gravity.LEFT;
					contentWrapper.addView(sourceLabel, lpSource);
				}
			}
		} else if (viewMode == 1) {

			// The photo grid: column metrics first, then the first row.
			calculateColumns();
			photoLayout = addRow(contentWrapper);

			ArrayList photos = RecipeHelper.getImageList(recipe);
			if (photos != null && photos.size() > 0) {

				ImageLoader imageLoader = SingletonImageLoader.get(this);
				int columnIndex = 0;
				for (int i = 0; i < photos.size(); i++) {

					try {
						ViewGroup column = addColumn(photoLayout);
						// Each image list entry is a JSON string. A malformed entry is skipped,
						// and the column already added stays empty.
						final JSONObject photo = new JSONObject((String) photos.get(i));

						RelativeLayout cell = new RelativeLayout(this);
						column.addView(cell, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

						ImageView photoImage = new ImageView(this);
						final String image = photo.optString("image");
						boolean isSquare = photo.optString("isSquare").equals("1");
						String imageUrl = RecipeHelper.getImageUrl(this, image, recipe, isSquare);
						photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

						// a photo that is still being processed is shown from the local file
						if (photo.optString("isLoading").equals("1")) {

							String localPath = RecipeHelper.getCachedImagePath(this, image, true);
							if (localPath != null) {

								imageUrl = localPath;
							} else {

								String fullPath = RecipeHelper.getCachedImagePath(this, image, false);
								if (fullPath != null) {

									imageUrl = fullPath;
								}
							}
						}

						final int position = i;
						cell.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// A photo still processing with no cached full file only shows a
								// toast.
								if (photo.optString("isLoading").equals("1") && RecipeHelper.getCachedImagePath(ItemDetailActivity.this, image, false) == null) {

									RecipeHelper.showToastShort(ItemDetailActivity.this, "Je afbeelding wordt nog verwerkt, dit duurt soms even!");
									return;
								}

								openPhotoViewer(position);
							}
						});

						// Placeholder and error images are chosen by screen size.
						imageLoader.enqueue(UiHelper.imageRequestBuilder(this, RecipeHelper.isSmallScreen(this) ? R.drawable.wordtgeladen150 : R.drawable.wordtgeladen198,
								RecipeHelper.isSmallScreen(this) ? R.drawable.geenafbeelding150 : R.drawable.geenafbeelding198).data(imageUrl).target(new ImageViewTarget(photoImage)).build());

						RelativeLayout.LayoutParams lpPhoto = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						lpPhoto.leftMargin = RecipeHelper.pxFromDp(this, 10);
						lpPhoto.topMargin = RecipeHelper.pxFromDp(this, 10);
						lpPhoto.rightMargin = RecipeHelper.pxFromDp(this, 10);
						lpPhoto.bottomMargin = RecipeHelper.pxFromDp(this, 10);
						lpPhoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lpPhoto.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						cell.addView(photoImage, lpPhoto);

						// Edit mode adds a delete icon at the top left and a star at 75 dp (139 dp
						// on tablets). An outlined star sets the head photo; a filled star is only
						// a label.
						if (editMode) {

							TextView deleteButton = new TextView(this);
							deleteButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									deletePhoto(photo.optString("storageID"));
								}
							});
							deleteButton.setText("{fa-times}");
							deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
							deleteButton.setMinHeight(RecipeHelper.pxFromDp(this, 35));
							deleteButton.setMinWidth(RecipeHelper.pxFromDp(this, 35));
							deleteButton.setGravity(Gravity.CENTER);
							deleteButton.setTextColor(RecipeHelper.getAccentColor());

							RelativeLayout.LayoutParams lpDelete = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							lpDelete.leftMargin = lpPhoto.leftMargin;
							lpDelete.topMargin = lpPhoto.topMargin;
							Iconify.addIcons(deleteButton);
							cell.addView(deleteButton, lpDelete);

							int starMargin = 75;
							if (photo.optString("head_image").equals("0")) {

								TextView headButton = new TextView(this);
								headButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										setPhotoAsHead(photo.optString("storageID"));
									}
								});
								headButton.setText("{fa-star-o}");
								headButton.setMinHeight(RecipeHelper.pxFromDp(this, 35));
								headButton.setMinWidth(RecipeHelper.pxFromDp(this, 35));
								headButton.setGravity(Gravity.CENTER);
								headButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
								headButton.setTextColor(RecipeHelper.getAccentColor());
								RelativeLayout.LayoutParams lpHead = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								if (RecipeHelper.hasTabletLayout(this)) {

									starMargin = 139;
								}
								lpHead.leftMargin = RecipeHelper.pxFromDp(this, starMargin);
								lpHead.topMargin = lpPhoto.topMargin;
								cell.addView(headButton, lpHead);
								Iconify.addIcons(headButton);
							} else {

								TextView headLabel = new TextView(this);
								headLabel.setText("{fa-star}");
								headLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
								headLabel.setTextColor(RecipeHelper.getAccentColor());
								headLabel.setMinHeight(RecipeHelper.pxFromDp(this, 35));
								headLabel.setMinWidth(RecipeHelper.pxFromDp(this, 35));
								headLabel.setGravity(Gravity.CENTER);
								RelativeLayout.LayoutParams lpHead = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								if (RecipeHelper.hasTabletLayout(this)) {

									starMargin = 139;
								}
								lpHead.leftMargin = RecipeHelper.pxFromDp(this, starMargin);
								lpHead.topMargin = lpPhoto.topMargin;
								cell.addView(headLabel, lpHead);
								Iconify.addIcons(headLabel);
							}
						}

						// When the index wraps a new row is started, so after a full row the
						// add-photo cell lands on a new row.
						columnIndex = nextColumnIndex(columnIndex);
						if (columnIndex == 0) {

							photoLayout = addRow(contentWrapper);
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			} else if (!editMode) {

				ViewGroup column = addColumn(photoLayout);
				ViewGroup cell = new RelativeLayout(this);
				column.addView(cell, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				ImageView placeholderImage = new ImageView(this);
				placeholderImage.setImageResource(RecipeHelper.isSmallScreen(this) ? R.drawable.geenafbeelding150 : R.drawable.geenafbeelding198);
				RelativeLayout.LayoutParams lpPlaceholder = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lpPlaceholder.leftMargin = RecipeHelper.pxFromDp(this, 10);
				lpPlaceholder.topMargin = RecipeHelper.pxFromDp(this, 10);
				lpPlaceholder.rightMargin = RecipeHelper.pxFromDp(this, 10);
				lpPlaceholder.bottomMargin = RecipeHelper.pxFromDp(this, 10);
				lpPlaceholder.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpPlaceholder.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				cell.addView(placeholderImage, lpPlaceholder);
			}

			// The add-photo cell follows the photos in the current row and opens showPhotoChooser.
			if (editMode) {

				ViewGroup column = addColumn(photoLayout);
				RelativeLayout addPhotoCell = new RelativeLayout(this);
				addPhotoCell.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showPhotoChooser();
					}
				});
				column.addView(addPhotoCell, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				ImageView addPhotoImage = new ImageView(this);
				addPhotoImage.setImageResource(RecipeHelper.isSmallScreen(this) ? R.drawable.fototoevoegen150 : R.drawable.fototoevoegen198);
				RelativeLayout.LayoutParams lpAddPhoto = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lpAddPhoto.leftMargin = RecipeHelper.pxFromDp(this, 10);
				lpAddPhoto.topMargin = RecipeHelper.pxFromDp(this, 10);
				lpAddPhoto.rightMargin = RecipeHelper.pxFromDp(this, 10);
				lpAddPhoto.bottomMargin = RecipeHelper.pxFromDp(this, 10);
				lpAddPhoto.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpAddPhoto.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				addPhotoCell.addView(addPhotoImage, lpAddPhoto);
			}
		}

		updateViewVisibility();
	}

	/**
	 * Converts amounts only outside edit mode, so the editor always sees the stored text. The text
	 * goes through convertIngredients, formatRecipeText and formatIngredientsList, in that order.
	 */
	private void addIngredientsSection(LinearLayout parent) {

		String ingredients = (String) recipe.get("ingredienten");
		int changedPersonCount = this.getChangedPersonCount();
		boolean convert = changedPersonCount != 0 && !editMode;
		if (convert) {

			ingredients = this.convertIngredients(true);
		}
		ingredients = this.formatRecipeText(ingredients, false);
		ingredients = this.formatIngredientsList(ingredients, false);

		int personCount = this.getPersonCount();
		int pieceCount = this.getPieceCount();

		String sectionTitle = "INGREDI\u00cbNTEN";

		// Only kookstandMode adds the count to the title, using the same override rule as
		// collectIngredients.
		if (this.kookstandMode) {

			if (personCount > 0) {

				if (changedPersonCount != 0) {

					personCount = changedPersonCount;
				}

				if (personCount == 1) {

					sectionTitle += " (1 persoon)";
				} else {

					sectionTitle += " (" + personCount + " personen)";
				}
			} else if (pieceCount > 0) {

				if (changedPersonCount != 0) {

					pieceCount = changedPersonCount;
				}

				if (pieceCount == 1) {

					sectionTitle += " (1 stuk)";
				} else {

					sectionTitle += " (" + pieceCount + " stuks)";
				}
			}
		}

		int topMargin = this.kookstandMode ? 0 : RecipeHelper.pxFromDp(this, 20);
		RelativeLayout mainLayout = this.addSection(sectionTitle, ingredients, parent, topMargin, 0, true);

		// The persons button takes precedence over pieces when both counts are above 0. It shows
		// the override, or the base count without one.
		if (!this.kookstandMode && !this.editMode && personCount > 0) {

			if (changedPersonCount == 0) {

				changedPersonCount = personCount;
			}

			CustomTextView personsBtn = new CustomTextView(ItemDetailActivity.this);
			personsBtn.styledFlag = false;
			personsBtn.colorFirstWord = true;
			personsBtn.setId(293230);
			personsBtn.setOnClickListener(this);
			personsBtn.underlineAll = false;
			personsBtn.underlineFirstWord = true;
			personsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			personsBtn.setGravity(Gravity.RIGHT);
			if (changedPersonCount == 1) {

				personsBtn.setText("1 persoon");
			} else {

				personsBtn.setText(changedPersonCount + " personen");
			}
			personsBtn.setPadding(0, RecipeHelper.pxFromDp(this, 3), RecipeHelper.pxFromDp(this, 0), RecipeHelper.pxFromDp(this, 20));
			personsBtn.applyFormatting();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Keeps the button to the right of this section's title, on the same top line.
			lp.addRule(RelativeLayout.RIGHT_OF, titleViewId);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mainLayout.addView(personsBtn, lp);
		} else if (!this.kookstandMode && !this.editMode && pieceCount > 0) {

			if (changedPersonCount == 0) {

				changedPersonCount = pieceCount;
			}

			CustomTextView personsBtn = new CustomTextView(ItemDetailActivity.this);
			personsBtn.styledFlag = false;
			personsBtn.colorFirstWord = true;
			personsBtn.setId(293230);
			personsBtn.setOnClickListener(this);
			personsBtn.underlineAll = false;
			personsBtn.underlineFirstWord = true;
			personsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			personsBtn.setGravity(Gravity.RIGHT);
			if (changedPersonCount == 1) {

				personsBtn.setText("1 stuk");
			} else {

				personsBtn.setText(changedPersonCount + " stuks");
			}
			personsBtn.setPadding(0, RecipeHelper.pxFromDp(this, 3), RecipeHelper.pxFromDp(this, 0), RecipeHelper.pxFromDp(this, 20));
			personsBtn.applyFormatting();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, titleViewId);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mainLayout.addView(personsBtn, lp);
		}

		// In edit mode the whole section opens edit tab 1.
		if (this.editMode) {

			mainLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					openEditActivity(1);
				}
			});
		}
	}

	private void showAmountHelp() {

		RecipeHelper.showMessage(ItemDetailActivity.this, "Bij recepten waarvoor het aantal personen of aantal stuks is opgegeven, kun je de hoeveelheid van de ingredi\u00ebnten laten omrekenen. De gewijzigde waarden worden in het rood weergegeven. Alleen getallen aan het begin van elk ingredi\u00ebnt worden omgerekend.");
	}

	/**
	 * Steps are numbered unless the user turned automatic steps off. kookstandMode adds oven time
	 * and temperature; remarks are always appended.
	 */
	private void addInstructionsSection(LinearLayout parent) {

		String instructions = (String) recipe.get("omschrijving");
		if (instructions == null) {

			instructions = "";
		}

		instructions = this.formatRecipeText(!RecipeHelper.isDontUseAutomaticSteps(this) ? this.numberSteps(instructions, false) : instructions, false);

		if (this.kookstandMode) {

			if (recipe.get("oventijd") != null) {

				String ovenTime = (String) recipe.get("oventijd");
				if (!ovenTime.equals("")) {

					instructions += "\n" + "\n" + "Oventijd: " + ovenTime + " minuten";
				}
			}
			if (recipe.get("oventemperatuur") != null) {

				String ovenTemp = (String) recipe.get("oventemperatuur");
				if (!ovenTemp.equals("")) {

					instructions += "\n" + "\n" + "Oventemperatuur: " + ovenTemp + " graden";
				}
			}
		}
		if (recipe.get("opmerkingen") != null) {

			String opmerkingen = (String) recipe.get("opmerkingen");
			if (!opmerkingen.equals("")) {

				instructions += "\n" + "\n" + "Opmerkingen: " + opmerkingen;
			}
		}

		int topMargin = 0;
		// kookstandMode uses no top margin; otherwise the margin is 20 dp on tablets and 10 dp on
		// phones.
		if (!this.kookstandMode) {

			topMargin = RecipeHelper.pxFromDp(this, 20);
			if (RecipeHelper.hasTabletLayout(this)) {

				topMargin = RecipeHelper.pxFromDp(this, 20);
			} else {

				topMargin = RecipeHelper.pxFromDp(this, 10);
			}
		}
		RelativeLayout view = this.addSection("BEREIDEN", instructions, parent, topMargin, RecipeHelper.hasTabletLayout(this) ? 6 : 0, false);

		// In edit mode the whole section opens edit tab 2.
		if (this.editMode) {

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					openEditActivity(2);
				}
			});
		}
	}

	/**
	 * Width 0 with the given weight when weight is non-zero, otherwise full width. Titles are 17
	 * sp and content 14 sp; kookstandMode uses 20 and 17 sp plus the stored extra of 0 to 8.
	 */
	private RelativeLayout addSection(String title, String content, LinearLayout parent, int topMargin, int weight, boolean condensedLines) {

		final RelativeLayout view = new RelativeLayout(ItemDetailActivity.this);
		if (this.editMode) {
			view.setBackgroundResource(R.drawable.editable_shadow);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(weight == 0 ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT);
		lp.weight = weight;
		lp.setMargins(RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), 0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), RecipeHelper.pxFromDp(ItemDetailActivity.this, 10));
		lp.topMargin = topMargin;
		parent.addView(view, lp);

		CustomTextView titleLabel = new CustomTextView(ItemDetailActivity.this);
		titleLabel.setText(title);
		titleLabel.setId(titleViewId);
		int fontSize = 17;
		if (this.kookstandMode) {

			fontSize = 20;
			final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
			final int customIncrease = settings.getInt("fontSizeKookstandExtra", 0);
			fontSize += customIncrease;
		}
		RecipeHelper.setTextSizeAndFont(this, titleLabel, fontSize, false);
		titleLabel.applyFormatting();
		titleLabel.setTextColor(RecipeHelper.getAccentColor());
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		view.addView(titleLabel, lpTitle);

		CustomTextView contentLabel = new CustomTextView(ItemDetailActivity.this);
		// Empty content shows "-". Newlines become <br /> before Html.fromHtml, which would
		// otherwise collapse them.
		String _content = (content == null || content.equals("")) ? "-" : content;
		_content = _content.replaceAll("(\r\n|\n)", "<br />");
		contentLabel.setText(Html.fromHtml(_content), TextView.BufferType.SPANNABLE);
		fontSize = 14;
		if (this.kookstandMode) {

			fontSize = 17;
			final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
			final int customIncrease = settings.getInt("fontSizeKookstandExtra", 0);
			fontSize += customIncrease;
		}
		RecipeHelper.setTextSizeAndFont(this, contentLabel, fontSize, false);
		contentLabel.applyFormatting();
		contentLabel.setTextColor(RecipeHelper.getBlackColor());

		if (condensedLines) {

			// Line spacing multiplier 0.8, used for the ingredients.
			contentLabel.setLineSpacing(1f, 0.8f);
		}

		RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpContent.addRule(RelativeLayout.BELOW, titleViewId);
		view.addView(contentLabel, lpContent);

		return view;
	}

	/**
	 * Shows each matching id that is found in the local cache; ids that are not found are skipped,
	 * and when none are shown the section shows "-".
	 */
	private void addMatchingRecipesSection(LinearLayout parent) {

		LinearLayout mainLayout = new LinearLayout(ItemDetailActivity.this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), 0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), RecipeHelper.pxFromDp(ItemDetailActivity.this, 10));
		lp.topMargin = RecipeHelper.pxFromDp(this, RecipeHelper.hasTabletLayout(this) ? 20 : 10);
		parent.addView(mainLayout, lp);

		LinearLayout titleHeader = new LinearLayout(ItemDetailActivity.this);
		titleHeader.setOrientation(LinearLayout.HORIZONTAL);
		if (this.editMode) {
			mainLayout.setBackgroundResource(R.drawable.editable_shadow);
		}
		mainLayout.addView(titleHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		CustomTextView titleLabel = new CustomTextView(ItemDetailActivity.this);
		SpannableStringBuilder SS = new SpannableStringBuilder();
		final String title = "BIJPASSENDE RECEPTEN";
		SS.append(title);
		SS.setSpan(new RelativeSizeSpan(1f), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleLabel.setText(SS);
		RecipeHelper.setTextSizeAndFont(this, titleLabel, 17, false);
		titleLabel.applyFormatting();
		titleLabel.setTextColor(RecipeHelper.getAccentColor());
		titleHeader.addView(titleLabel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// In edit mode the whole section opens the matching picker, and single rows get no click
		// handler.
		if (this.editMode) {
			mainLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					onMatchingRecipesClicked(v);
				}
			});
		}

		String matchingRecipesString = (String) recipe.get("matchingRecipes");
		boolean didAdd = false;
		if (matchingRecipesString != null && !matchingRecipesString.isEmpty()) {

			String recipeIDs[] = matchingRecipesString.split(",");
			for (String recipeID : recipeIDs) {

				HashMap matchingRecipe = RecipeHelper.getRecipeById(ItemDetailActivity.this, recipeID);
				if (matchingRecipe != null) {

					LinearLayout recipeRow = new LinearLayout(ItemDetailActivity.this);
					recipeRow.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams lpRelativeLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lpRelativeLayout.setMargins(0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 4), 0, 0);
					mainLayout.addView(recipeRow, lpRelativeLayout);

					ImageView photoImage = new ImageView(ItemDetailActivity.this);
					photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					String photoUrl = RecipeHelper.getRecipeImageUrl(ItemDetailActivity.this, matchingRecipe);
					// This request sets no placeholder or error image.
					ImageRequest imageRequest = new ImageRequest.Builder(ItemDetailActivity.this).data(photoUrl).target(new ImageViewTarget(photoImage)).build();
					SingletonImageLoader.get(ItemDetailActivity.this).enqueue(imageRequest);
					recipeRow.addView(photoImage, new LinearLayout.LayoutParams(RecipeHelper.pxFromDp(ItemDetailActivity.this, 50), RecipeHelper.pxFromDp(ItemDetailActivity.this, 50)));

					TextView titleLabelInner = new TextView(ItemDetailActivity.this);
					titleLabelInner.setTextColor(RecipeHelper.getBlackColor());
					titleLabelInner.setEllipsize(TextUtils.TruncateAt.END);
					titleLabelInner.setText((String) matchingRecipe.get("naam"));
					titleLabelInner.setGravity(Gravity.CENTER_VERTICAL);
					RecipeHelper.applyFont(this, titleLabelInner, false);
					titleLabelInner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 50), 1f);
					params.setMargins(RecipeHelper.pxFromDp(ItemDetailActivity.this, 16), 0, 0, 0);
					recipeRow.addView(titleLabelInner, params);

					if (!this.editMode) {
						recipeRow.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								onRecipeClicked(matchingRecipe, v);
							}
						});
					}

					didAdd = true;
				}
			}
		}

		if (!didAdd) {

			TextView titleLabelInner = new TextView(ItemDetailActivity.this);
			titleLabelInner.setText("-");
			titleLabelInner.setTextColor(RecipeHelper.getBlackColor());
			RecipeHelper.setTextSizeAndFont(this, titleLabelInner, 15, false);
			mainLayout.addView(titleLabelInner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// A 1 dp view closes the section.
		View shadowView = new View(ItemDetailActivity.this);
		mainLayout.addView(shadowView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, RecipeHelper.pxFromDp(ItemDetailActivity.this, 1)));
	}

	private void onMatchingRecipesClicked(View v) {

		openMatchingRecipes();
	}

	/**
	 * The parameter hides the recipe field; it is the matching recipe being opened.
	 */
	private void onRecipeClicked(HashMap recipe, View v) {

		openRecipeDetail(recipe);
	}

	/**
	 * Reference daily values come from the config, with the "…DefaultWoman" keys as fallback, and
	 * commas are read as decimal points. Parsing stops at the first failure, so that value and
	 * every later one stay 0 and get no percentage.
	 */
	private void addNutritionSection(LinearLayout parent) {

		double adhEnergyNum = 0;
		double adhProteinNum = 0;
		double adhNatriumNum = 0;
		double adhCarbohydrateNum = 0;
		double adhSugarsNum = 0;
		double adhFatNum = 0;
		double adhSaturatedFatNum = 0;
		double adhDietaryFiberNum = 0;

		JSONObject appConfig = RecipeHelper.getConfiguration2(ItemDetailActivity.this);
		if (appConfig != null) {

			try {
				adhEnergyNum = Double.parseDouble(appConfig.optString("energyADH", appConfig.optString("energyADHDefaultWoman", "")).replace(",", "."));
				adhProteinNum = Double.parseDouble(appConfig.optString("proteinADH", appConfig.optString("proteinADHDefaultWoman", "")).replace(",", "."));
				adhNatriumNum = Double.parseDouble(appConfig.optString("natriumADH", appConfig.optString("natriumADHDefaultWoman", "")).replace(",", "."));
				adhCarbohydrateNum = Double.parseDouble(appConfig.optString("carbohydrateADH", appConfig.optString("carbohydrateADHDefaultWoman", "")).replace(",", "."));
				adhSugarsNum = Double.parseDouble(appConfig.optString("sugarsADH", appConfig.optString("sugarsADHDefaultWoman", "")).replace(",", "."));
				adhFatNum = Double.parseDouble(appConfig.optString("fatADH", appConfig.optString("fatADHDefaultWoman", "")).replace(",", "."));
				adhSaturatedFatNum = Double.parseDouble(appConfig.optString("saturatedFatADH", appConfig.optString("saturatedFatADHDefaultWoman", "")).replace(",", "."));
				adhDietaryFiberNum = Double.parseDouble(appConfig.optString("dietaryFiberADH", appConfig.optString("dietaryFiberADHDefaultWoman", "")).replace(",", "."));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}

		LinearLayout mainLayout = new LinearLayout(ItemDetailActivity.this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), 0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 10), RecipeHelper.pxFromDp(ItemDetailActivity.this, 10));
		lp.topMargin = RecipeHelper.hasTabletLayout(this) ? RecipeHelper.pxFromDp(this, 20) : RecipeHelper.pxFromDp(this, 10);
		parent.addView(mainLayout, lp);

		LinearLayout titleHeader = new LinearLayout(ItemDetailActivity.this);
		if (this.editMode) {
			mainLayout.setBackgroundResource(R.drawable.editable_shadow);
		}
		mainLayout.addView(titleHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		CustomTextView titleLabel = new CustomTextView(ItemDetailActivity.this);
		SpannableStringBuilder SS = new SpannableStringBuilder();
		final String title = "VOEDINGSWAARDEN";
		SS.append(title);
		SS.setSpan(new RelativeSizeSpan(1f), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int first = SS.length();
		final String suffix = " PER PERSOON";
		SS.append(suffix);
		// The " PER PERSOON" suffix is drawn at 0.65 of the title size.
		SS.setSpan(new RelativeSizeSpan(0.65f), first, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleLabel.setText(SS);
		int fontSize = 17;
		RecipeHelper.setTextSizeAndFont(this, titleLabel, fontSize, false);
		titleLabel.applyFormatting();
		titleLabel.setTextColor(RecipeHelper.getAccentColor());
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpTitle.weight = 8f;
		titleHeader.addView(titleLabel, lpTitle);

		CustomTextView adhLabel = new CustomTextView(ItemDetailActivity.this);
		adhLabel.setText(Html.fromHtml("<b><u>ADH</u></b>"));
		adhLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping ADH opens the AdhFragment overlay.
				showFragment();
			}
		});
		RecipeHelper.setTextSizeAndFont(this, adhLabel, fontSize, true);
		adhLabel.applyFormatting();
		adhLabel.setTextColor(RecipeHelper.getAccentColor());
		LinearLayout.LayoutParams lpAdh = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpAdh.weight = 2f;
		lpAdh.leftMargin = RecipeHelper.pxFromDp(this, (RecipeHelper.hasTabletLayout(this) ? 6 : 3) + 8);
		titleHeader.addView(adhLabel, lpAdh);

		// In edit mode the whole section opens edit tab 4.
		if (this.editMode) {
			mainLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					openEditActivity(4);
				}
			});
		}

		int itemCount = 0;

		String energyInfo = (String) recipe.get("energy");
		String proteinInfo = (String) recipe.get("protein");
		String carbsInfo = (String) recipe.get("carbohydrate");
		String sugarsInfo = (String) recipe.get("sugars");
		String fatInfo = (String) recipe.get("fat");
		String satFatInfo = (String) recipe.get("saturatedFat");
		String natriumInfo = (String) recipe.get("natrium");
		// Salt is derived from the natrium text. Its percentage is computed from natrium against
		// the natrium reference, so both rows show the same percentage.
		String saltInfo = UiHelper.scaleUp(natriumInfo);
		String fiberInfo = (String) recipe.get("dietaryFiber");
		// 1 dp in edit mode; otherwise a negative 3 dp (6 dp on tablets) that pulls each row out
		// by its own padding.
		int rowMargin = this.editMode ? RecipeHelper.pxFromDp(this, 1) : -(RecipeHelper.hasTabletLayout(this) ? RecipeHelper.pxFromDp(this, 6) : RecipeHelper.pxFromDp(this, 3));
		// Flipped only when a row is actually added, so the stripes alternate among the rows
		// shown.
		boolean everyOtherBackground = false;

		LinearLayout nutritionRow;
		nutritionRow = this.addNutritionRow("energie", energyInfo, "kcal", percentOfDaily(energyInfo, adhEnergyNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("eiwit", proteinInfo, "g", percentOfDaily(proteinInfo, adhProteinNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("koolhydraten", carbsInfo, "g", percentOfDaily(carbsInfo, adhCarbohydrateNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		// Sub-rows use 32 dp of padding to indent under their parent value.
		nutritionRow = this.createNutritionRow("waarvan suikers", sugarsInfo, "g", percentOfDaily(sugarsInfo, adhSugarsNum), everyOtherBackground, RecipeHelper.pxFromDp(this, 32));
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("vet", fatInfo, "g", percentOfDaily(fatInfo, adhFatNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.createNutritionRow("waarvan verzadigd", satFatInfo, "g", percentOfDaily(satFatInfo, adhSaturatedFatNum), everyOtherBackground, RecipeHelper.pxFromDp(this, 32));
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("natrium", natriumInfo, "g", percentOfDaily(natriumInfo, adhNatriumNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("zout", saltInfo, "g", percentOfDaily(natriumInfo, adhNatriumNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		nutritionRow = this.addNutritionRow("vezels", fiberInfo, "g", percentOfDaily(fiberInfo, adhDietaryFiberNum), everyOtherBackground);
		if (nutritionRow != null) {
			everyOtherBackground = !everyOtherBackground;
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = rowMargin;
			lp.rightMargin = rowMargin;
			mainLayout.addView(nutritionRow, lp);

			itemCount++;
		}

		// With no values at all the section shows "-".
		if (itemCount == 0) {

			TextView titleLabelInner = new TextView(ItemDetailActivity.this);
			titleLabelInner.setText("-");
			titleLabelInner.setTextColor(RecipeHelper.getBlackColor());
			RecipeHelper.setTextSizeAndFont(this, titleLabelInner, 15, false);
			mainLayout.addView(titleLabelInner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		View shadowView = new View(ItemDetailActivity.this);
		mainLayout.addView(shadowView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, RecipeHelper.pxFromDp(ItemDetailActivity.this, 1)));
	}

	private LinearLayout addNutritionRow(String title, String valueString, String suffixString, String percentPerDayString, boolean grey) {

		// The default padding is 3 dp on phones and 6 dp on tablets.
		return this.createNutritionRow(title, valueString, suffixString, percentPerDayString, grey, RecipeHelper.pxFromDp(this, RecipeHelper.hasTabletLayout(this) ? 6 : 3));
	}

	/**
	 * Returns null for a missing or empty value, and the callers then skip the row. Label, amount
	 * and unit share weight 8; the percentage takes weight 2.
	 */
	private LinearLayout createNutritionRow(String title, String valueString, String suffixString, String percentPerDayString, boolean grey, int padding) {

		if (valueString == null || valueString.length() == 0) {

			return null;
		}

		LinearLayout row = new LinearLayout(ItemDetailActivity.this);
		if (grey) {

			row.setBackgroundColor(Color.parseColor("#F4F4F4"));
		} else {

			row.setBackgroundColor(Color.WHITE);
		}
		row.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout infoRow = new LinearLayout(ItemDetailActivity.this);
		infoRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpInfoRow = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpInfoRow.weight = 8f;
		row.addView(infoRow, lpInfoRow);

		TextView leftLabel = new TextView(ItemDetailActivity.this);
		leftLabel.setText(title);
		leftLabel.setTextColor(RecipeHelper.getBlackColor());

		leftLabel.setPadding(0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 7), -padding, RecipeHelper.pxFromDp(ItemDetailActivity.this, 7));
		RecipeHelper.setTextSizeAndFont(this, leftLabel, 14, false);
		LinearLayout.LayoutParams lpLeftLabel = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpLeftLabel.leftMargin = padding;
		lpLeftLabel.weight = 1f;
		infoRow.addView(leftLabel, lpLeftLabel);

		TextView amountLabel = new TextView(ItemDetailActivity.this);
		amountLabel.setGravity(Gravity.RIGHT);
		// Decimal points are shown as commas, so "12.5" appears as "12,5".
		String formattedValue = valueString.replace(".", ",");
		amountLabel.setText(formattedValue);
		amountLabel.setTextColor(RecipeHelper.getBlackColor());
		amountLabel.setPadding(RecipeHelper.pxFromDp(ItemDetailActivity.this, 8), RecipeHelper.pxFromDp(ItemDetailActivity.this, 7), 0, 0);
		RecipeHelper.setTextSizeAndFont(this, amountLabel, 14, true);
		LinearLayout.LayoutParams lpAmountLabel = new LinearLayout.LayoutParams(RecipeHelper.pxFromDp(ItemDetailActivity.this, 50), LayoutParams.WRAP_CONTENT);
		infoRow.addView(amountLabel, lpAmountLabel);

		TextView suffixLabel = new TextView(ItemDetailActivity.this);
		suffixLabel.setText(suffixString);
		suffixLabel.setTextColor(RecipeHelper.getBlackColor());
		suffixLabel.setPadding(RecipeHelper.pxFromDp(ItemDetailActivity.this, 4), RecipeHelper.pxFromDp(ItemDetailActivity.this, 7), 0, 0);
		RecipeHelper.setTextSizeAndFont(this, suffixLabel, 14, false);
		LinearLayout.LayoutParams lpSuffixLabel = new LinearLayout.LayoutParams(RecipeHelper.pxFromDp(ItemDetailActivity.this, 40), LayoutParams.WRAP_CONTENT);
		infoRow.addView(suffixLabel, lpSuffixLabel);

		TextView percentageLabel = new TextView(ItemDetailActivity.this);
		percentageLabel.setText(percentPerDayString);
		percentageLabel.setTextColor(RecipeHelper.getAccentColor());
		percentageLabel.setPadding(0, RecipeHelper.pxFromDp(ItemDetailActivity.this, 7), RecipeHelper.pxFromDp(ItemDetailActivity.this, 8), 0);
		RecipeHelper.setTextSizeAndFont(this, percentageLabel, 14, false);
		LinearLayout.LayoutParams lpPercentageLabel = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpPercentageLabel.weight = 2f;
		lpPercentageLabel.leftMargin = RecipeHelper.pxFromDp(this, 8);
		row.addView(percentageLabel, lpPercentageLabel);

		return row;
	}

	/**
	 * For example input "25,5" with reference 50 gives 25.5 × 100 / 50 = 51, shown as "51%". A
	 * reference or input of 0.01 or less, and input that cannot be parsed, give "".
	 */
	private String percentOfDaily(String input, double adh) {

		if (adh <= 0.01f) {

			return "";
		} else {

			if (input != null && input.length() > 0) {

				input = input.replace(",", ".");
				double inputDecimal = 0f;

				try {

					inputDecimal = Double.parseDouble(input);
					if (inputDecimal <= 0.01f) {

						return "";
					}

					int percent = Math.round((float) inputDecimal * 100 / (float) adh);

					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(0);
					numberFormat.setMinimumIntegerDigits(1);

					return numberFormat.format(percent) + "%";
				} catch (NumberFormatException e) {

					return "";
				}
			} else {

				return "";
			}
		}
	}

	/**
	 * Numbers non-empty lines as steps and returns text with the same line breaks. Text of one
	 * line or less comes back unchanged, and empty lines are dropped. formatInline picks an inline
	 * CSS span for the PDF over <big><b> for the screen.
	 */
	private String numberSteps(String _text, boolean formatInline) {

		if (_text == null || _text.length() == 0) {

			return "";
		}

		String[] lines = _text.split("\\r?\\n");
		ArrayList newLines = new ArrayList();

		if (lines.length <= 1) {

			return _text;
		}

		int stepCount = 0;
		for (int i = 0; i < lines.length; i++) {

			String line = lines[i];
			if (line == null || line.length() == 0) {

				continue;
			}

			// lines starting with "--", an em dash or "*" keep their marker and get no step number
			String lineMarker = null;
			boolean containsStepNumber = true;
			String _line = line;

			// A leading "•" or "-" is removed and the line is still numbered; "--", "—" and "*"
			// lines keep their marker and are not numbered.
			if (line.length() > 1 && line.substring(0, 1).equals("\u2022")) {

				_line = line.replaceFirst("\u2022", "");
			} else if (line.length() > 2 && line.substring(0, 2).equals("--")) {

				lineMarker = "--";
				containsStepNumber = false;
				_line = line.replaceFirst("--", "");
			} else if (line.length() > 1 && line.substring(0, 1).equals("\u2014")) {

				lineMarker = "\u2014";
				containsStepNumber = false;
				_line = line.replaceFirst("\u2014", "");
			} else if (line.length() > 1 && line.substring(0, 1).equals("*")) {

				lineMarker = "*";
				containsStepNumber = false;
				_line = line.replaceFirst("\\*", "");
			} else if (line.length() > 1 && line.substring(0, 1).equals("-")) {

				_line = line.replaceFirst("-", "");
			}

			_line = _line.trim();
			String[] words = _line.split(" ");
			if (containsStepNumber && words.length > 0) {

				String firstWord = words[0];
				if (firstWord.length() > 0) {

					String theRest = null;
					if (words.length > 1) {

						// Taken from the trimmed line, everything after the first word and one
						// space.
						theRest = _line.substring(firstWord.length() + 1);
					}

					String possibleNumber = firstWord.replaceAll(",", ".");

					Pattern numberPattern = Pattern.compile("^[0-9]+");
					Matcher numberMatcher = numberPattern.matcher(possibleNumber);
					boolean foundNumber = numberMatcher.find();
					Pattern otherPattern = Pattern.compile("[^0-9]+");
					Matcher otherMatcher = otherPattern.matcher(possibleNumber);
					boolean foundOther = otherMatcher.find();

					stepCount++;
					String regeneratedLine = String.valueOf(stepCount);
					int existingStepNumber = 0;
					if (foundNumber) {

						try {

							existingStepNumber = Integer.parseInt(numberMatcher.group(0));
						} catch (NumberFormatException ex) {

							existingStepNumber = 0;
						}
					}

					if (formatInline) {

						regeneratedLine = "<span style=\"color: #000000; font-weight: bold; font-size:1.1em;\">" + regeneratedLine + "</span>&nbsp;";
					} else {

						regeneratedLine = "<big><b>" + regeneratedLine + "</b></big>&nbsp;";
					}
					// An existing number equal to the step is replaced. Its trailing "." or "-" is
					// dropped and any other suffix kept: at step 1, "1. Snijd" gives
					// "<b>1</b>&nbsp; Snijd" and "1) Snijd" keeps the ")".
					if (foundNumber && existingStepNumber == stepCount) {

						if (foundOther) {

							String remainder = "";
							try {

								remainder = otherMatcher.group(0);
							} catch (Exception ex) {

							}
							if (!remainder.equals(".") && !remainder.equals("-")) {

								regeneratedLine += remainder;
							}
						}
					} else {

						// A different number or a word is kept after the new number; at step 2 "3
						// Roer" becomes "2 … 3 Roer".
						regeneratedLine += " " + firstWord;
					}
					if (theRest != null) {

						regeneratedLine += " " + theRest;
					}

					// The "\n&nbsp;" adds a spacer line after every numbered step once newlines
					// become <br />.
					_line = regeneratedLine + "\n&nbsp;";
				}
			}

			// Marker lines are put back with their marker in front of the trimmed text.
			if (lineMarker != null) {

				_line = lineMarker + _line;
			}

			newLines.add(_line);
		}

		String output = "";
		for (int i = 0; i < newLines.size(); i++) {

			String newLine = (String) newLines.get(i);
			output += newLine;
			if (i < newLines.size() - 1) {

				output += "\n";
			}
		}

		return output;
	}

	/**
	 * Lines starting with "--" or "—" become bold headings, and "*" lines become small bullets. A
	 * heading gets an extra line break unless it is first or follows an empty line, so
	 * ["a","--Kop"] gives "a\n\n<b>Kop</b>". isPdf chooses CSS spans instead of tags.
	 */
	private String formatRecipeText(String text, boolean isPdf) {

		if (text == null || text.length() == 0) {

			return "";
		}

		String[] lines = text.split("\\r?\\n");
		ArrayList newLines = new ArrayList();

		// true when the previously added line was empty
		boolean previousLineEmpty = false;
		for (int i = 0; i < lines.length; i++) {

			String line = lines[i];
			if (line != null) {

				boolean isBold = false;
				if (line.length() > 2 && line.substring(0, 2).equals("--")) {

					isBold = true;
					line = line.replaceFirst("--", "").trim(); // bold
				} else if (line.length() > 1 && line.substring(0, 1).equals("\u2014")) {

					isBold = true;
					line = line.replaceFirst("\u2014", "").trim(); // bold
				} else if (line.length() > 1 && line.substring(0, 1).equals("*")) {

					line = line.replaceFirst("\\*", "").trim();
					if (isPdf) {

						line = "<span style=\"font-weight: normal; font-size:0.9em;\">\u2022 " + line + "</span>";
					} else {

						line = "<small>\u2022 " + line + "</small>";
					}
				}
				if (isBold) {

					String prefix = (newLines.size() == 0 || previousLineEmpty) ? "" : "\n";
					if (isPdf) {

						line = prefix + "<span style=\"font-weight: bold;\">" + line + "</span>";
					} else {

						line = prefix + "<b>" + line + "</b>";
					}
				}

				newLines.add(line);
				// Checked on the transformed line, so a heading that begins with its own break
				// never counts as empty.
				if (line.length() == 0) {

					previousLineEmpty = true;
				} else {

					previousLineEmpty = false;
				}
			}
		}

		String output = "";
		for (int i = 0; i < newLines.size(); i++) {

			String newLine = (String) newLines.get(i);
			output += newLine;
			if (i < newLines.size() - 1) {

				output += "\n";
			}
		}

		return output;
	}

	/**
	 * The call sites use tab 0 for general fields and the source, 1 for ingredients, 2 for
	 * instructions and 4 for nutrition. The result comes back as 3494.
	 */
	private void openEditActivity(int initialPage) {

		Intent intent = new Intent(ItemDetailActivity.this, EditObjectActivity.class);
		Bundle bundle = new Bundle();

		bundle.putSerializable("object", this.recipe);
		bundle.putInt("tab", initialPage);

		intent.putExtras(bundle);
		startActivityForResult(intent, 3494);
	}

	/**
	 * Opens another instance of this activity without a "type" extra, so it uses the default of 4;
	 * kookboekId is passed on when set.
	 */
	private void openRecipeDetail(HashMap recipe) {

		Intent intent = new Intent(this, ItemDetailActivity.class);
		Bundle bundle = new Bundle();
		if (this.kookboekId != null) {

			bundle.putString("kookboekID", this.kookboekId);
		}
		bundle.putString("objectID", (String) recipe.get("objectID"));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void requestSave() {

		this.saveRequested = true;
		this.saveEdits();
	}

	/**
	 * Copies the recipe's value for key. defaultValue is used only when the key itself is null or
	 * empty, so the non-empty keys from saveEdits always copy the stored value, null included.
	 */
	private void putField(HashMap newRecipe, String key, String defaultValue) {

		String newValue = (String) recipe.get(key);
		newRecipe.put(key, (key != null && !key.equals("")) ? newValue : defaultValue);
	}

	private void showSavingMessage() {

		showLoading("Bezig met opslaan...");
	}

	/**
	 * Sends every editable field with objectID as a "saveEdits" request of type 9. recipe is read
	 * on the background thread.
	 */
	private void saveEdits() {

		this.showSavingMessage();
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "saveEdits");
				putField(params, "omschrijving", "");
				putField(params, "naam", "");
				putField(params, "voorbereidingstijd", "");
				putField(params, "bereidingstijd", "");
				putField(params, "oventijd", "");
				putField(params, "oventemperatuur", "");
				putField(params, "opmerkingen", "");
				putField(params, "soortGerechtID", "");
				putField(params, "aantalPersonen", "");
				putField(params, "aantalStuks", "");
				putField(params, "tags", "");
				putField(params, "bronURL", "");
				putField(params, "bron", "");
				putField(params, "ingredienten", "");
				putField(params, "fromOtherUser", "");
				putField(params, "energy", "");
				putField(params, "natrium", "");
				putField(params, "protein", "");
				putField(params, "carbohydrate", "");
				putField(params, "sugars", "");
				putField(params, "fat", "");
				putField(params, "saturatedFat", "");
				putField(params, "dietaryFiber", "");
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 9);
			}
		}).start();
	}

	/**
	 * Replaces the add button with a progress view until the type 15 response restores it.
	 * ignoreDuplicate "1" is sent only after the user confirmed an "alreadyAdded" answer.
	 */
	private void saveCopy(boolean ignoreDuplicate) {

		findViewById(R.id.add_recipe_to_mine_btn).setVisibility(View.GONE);
		findViewById(R.id.saving_progress_view).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "saveObjectFromKookboek");
				params.put("objectID", (String) recipe.get("objectID"));
				params.put("ignoreDuplicate", ignoreDuplicate ? "1" : "0");
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 15);
			}
		}).start();
	}

	private void confirmAddToMine() {

		AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
		builder.setMessage("Wil je dit recept toevoegen aan je eigen recepten? Het is dan ook mogelijk om de kookstand te gebruiken!").setPositiveButton("Ja", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				addRecipeToMine();
			}
		}).setNegativeButton("Nee", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * A recipe that is in kookboeken also lists them. kookboekenCount "1", or a missing count,
	 * chooses the singular wording.
	 */
	private void confirmDeleteRecipe() {

		if (this.recipe.get("inKookboek") != null && this.recipe.get("inKookboek").equals("1")) {

			boolean addedToMultipleKookboeken = this.recipe.get("kookboekenCount") != null && !this.recipe.get("kookboekenCount").equals("1");
			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
			builder.setMessage("Het recept is toegevoegd aan " + (addedToMultipleKookboeken ? "de kookboeken" : "het kookboek") + ":" + "\n" + "\n" + this.recipe.get("kookboekenForDisplay") + "\n" + "\n" + "Wil je dit recept verwijderen? Het recept zal dan ook uit " + (addedToMultipleKookboeken ? "deze kookboeken" : "dit kookboek") + " verdwijnen").setPositiveButton("Ja", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					deleteRecipe();
				}
			}).setNegativeButton("Nee", null);
			builder.create().show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
			builder.setMessage("Wil je dit recept verwijderen?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					deleteRecipe();
				}
			}).setNegativeButton("Nee", null);
			builder.create().show();
		}
	}

	/**
	 * The type 10 response removes cached data and closes the activity.
	 */
	private void deleteRecipe() {

		this.showLoading("Bezig met verwijderen...");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "deleteObjectRequest");
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 10);
			}
		}).start();
	}

	/**
	 * Sends the current receptCode, or "" when there is none; the type 19 response updates the
	 * sharing state and opens the share sheet.
	 */
	private void enableSharing() {

		this.showLoading("Delen wordt ingeschakeld..");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "setShareValue");
				params.put("openbaar", "1");
				String receptCode = (String) recipe.get("receptCode");
				params.put("receptCode", receptCode == null ? "" : receptCode);
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 19);
			}
		}).start();
	}

	/**
	 * The type 17 response updates the sharing state and confirms it.
	 */
	private void disableSharing() {

		this.showLoading("Delen wordt uitgeschakeld..");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "setShareValue");
				params.put("openbaar", "0");
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 17);
			}
		}).start();
	}

	/**
	 * A new recipe has nothing to restore, so cancelling finishes the activity. Otherwise the
	 * backup replaces the edits.
	 */
	private void cancelEdit() {

		if (isNewItem) {
			finish();
			return;
		}

		recipe = this.recipeBackup;
		this.setEditMode(false);
	}

	/**
	 * Cloning happens only on entering edit mode, so each edit session starts from a fresh backup.
	 */
	private void setEditMode(boolean newVal) {

		editMode = newVal;
		if (editMode) {

			this.recipeBackup = (HashMap) this.recipe.clone();
		}

		refreshContent();
	}

	/**
	 * Switches kookstandMode on or off, resets the kookstand tabs, updates the screen flag,
	 * toolbar and bars, and returns to the text view at the top.
	 */
	private void setKookstandMode(boolean newVal) {

		SharedPreferences settings;

		if (!RecipeHelper.hasTabletLayout(this)) {

			// Phones always start on the tab that shows ingredients.
			this.ingredientsTabSelected = true;
			TabButtonLayout action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_step_btn);
			action_btn.setActive(true);
			action_btn = (TabButtonLayout) findViewById(R.id.toggle_kitchen_mode_ingredients_btn);
			action_btn.setActive(false);
		} else {

			TabButtonLayout button = (TabButtonLayout) findViewById(R.id.exit_kitchen_menu_tablet_btn);
			button.setActive(true);
		}

		this.kookstandMode = newVal;

		if (this.kookstandMode) {

			settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
			int didShowCount = settings.getInt("didShowKookstandHintCount", 0);
			// The hint appears at most three times, counted in the preferences.
			if (didShowCount < 3) {

				RecipeHelper.showToastLength(this, "De kookstand zorgt ervoor dat het apparaat niet in de slaapstand gaat!", Toast.LENGTH_LONG);

				final SharedPreferences.Editor editor = settings.edit();
				editor.putInt("didShowKookstandHintCount", didShowCount + 1);
				editor.commit();
			}
		}

		if (this.kookstandMode) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {

			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The mode is set before loadBanner and updateViewVisibility, which both read it.
		loadBanner();
		updateViewVisibility();
		viewMode = 0;
		scrollToTop();

		refreshContent();

		if (this.kookstandMode) {

			// With showAds "1", the first ad in random order whose showUntil (in seconds) lies in
			// the future goes to the top of the content. A missing or unparsable showUntil always
			// shows.
			JSONObject base = RecipeHelper.getConfiguration2(ItemDetailActivity.this);

			if (base != null && base.optString("showAds").equals("1")) {

				if (base != null) {

					JSONArray ads = base.optJSONArray("ads");

					if (ads != null) {

						ads = UiHelper.randomizeJsonArray(ads);
						for (int i = 0; i < ads.length(); i++) {

							JSONObject ad = ads.optJSONObject(i);
							if (ad != null) {

								long showUntil = 0;
								if (ad.has("showUntil")) {

									String showUntilStr = ad.optString("showUntil");
									try {
										showUntil = Long.parseLong(showUntilStr);
									} catch (NumberFormatException ex) {

										ex.printStackTrace();
										showUntil = 0;
									}
								}

								if (showUntil == 0 || new GregorianCalendar().getTimeInMillis() < showUntil * 1000) {

									AdBannerView adView = new AdBannerView(ItemDetailActivity.this);
									adView.clickListener = ItemDetailActivity.this;
									adView.setAd(ad);
									LinearLayout contentWrapper = (LinearLayout) findViewById(R.id.content_wrapper);
									// Added after refreshContent, so the next refresh removes the
									// ad again.
									contentWrapper.addView(adView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, RecipeHelper.pxFromDp(ItemDetailActivity.this, 60)));

									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called by AdBannerView through clickListener. The tap is logged as fire-and-forget, and an
	 * ad with a "url" opens it in a viewer.
	 */
	@Override
	public void onJsonLoaded(JSONObject adObject) {

		if (adObject != null) {

			// log tap
			new Thread(new Runnable() {

				@Override
				public void run() {

					HashMap params = new HashMap();
					params.put("function", "adTapped");
					params.put("adId", adObject.optString("id"));
					RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
				}
			}).start();

			if (adObject.has("url")) {

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adObject.optString("url"))));
			}
		}
	}

	/**
	 * Opens the calendar editor with an all-day event starting now. The description is the
	 * open-recipe link followed by the ingredients converted for the chosen count.
	 */
	public void addToCalendar() {

		Calendar beginTime = Calendar.getInstance();
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
		String ingredients = this.convertIngredients(false);
		if (ingredients == null || ingredients.equals("")) {

			ingredients = "";
		}
		String linkURLString = ((App) getApplication()).getConfigUrlMap().optString("openRecept") + "?id=" + this.recipe.get("objectID");
		String newDescription = linkURLString + "\n" + "\n" + ingredients;
		intent.putExtra(CalendarContract.Events.DESCRIPTION, newDescription);
		String title = getRecipeTitle();
		intent.putExtra(CalendarContract.Events.TITLE, Html.fromHtml(title).toString());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// no calendar app exists
			ex.printStackTrace();
			RecipeHelper.showMessage(this, "Er is geen agenda app ge\u00efnstalleerd die kan worden gebruikt.");
		}
	}

	/**
	 * Needs a network connection. With photos the user chooses with or without them; otherwise the
	 * PDF is requested without photos.
	 */
	public void showPdfOptions() {

		if (!RecipeHelper.isNetworkAvailable(this)) {

			RecipeHelper.showMessage(this, "Voor het maken van een PDF is een internetverbinding vereist.");
		} else {

			ArrayList photos = null;

			if (recipe.get("images") != null) {

				photos = RecipeHelper.getImageList(recipe);
			}

			if (photos != null && photos.size() > 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
				builder.setTitle("PDF delen / printen");
				builder.setPositiveButton("Met foto", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						requestPdf(true);
					}
				});
				builder.setNeutralButton("Zonder foto", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						requestPdf(false);
					}
				});
				builder.setNegativeButton("Annuleren", null);
				builder.show();
			} else {

				requestPdf(false);
			}
		}
	}

	/**
	 * Sends the text converted and formatted as the screen shows it, as request type 18.
	 */
	private void requestPdf(final boolean addImages) {

		this.showLoading("PDF wordt aangemaakt..");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "getRecipePDF");
				params.put("objectID", (String) recipe.get("objectID"));
				params.put("addImages", addImages ? "1" : "0");

				int personCount = getPersonCount();
				int pieceCount = getPieceCount();
				// Persons falls back to the piece count, and the override wins over both; for
				// example pieces 8 with override 4 sends "4".
				if (personCount == 0) {

					personCount = pieceCount;
				}
				int changedPersonCount = getChangedPersonCount();
				if (changedPersonCount != 0) {

					personCount = changedPersonCount;
				}
				params.put("persons", String.valueOf(personCount));
				String convertedIngredienten = (String) recipe.get("ingredienten");
				// Conversion is skipped in edit mode, and formatIngredientsList is not applied to
				// the PDF text.
				convertedIngredienten = changedPersonCount != 0 && !editMode ? convertIngredients(false) : convertedIngredienten;
				convertedIngredienten = formatRecipeText(convertedIngredienten, true);
				params.put("convertedIngredienten", convertedIngredienten);
				String convertedBereiding = (String) recipe.get("omschrijving");
				if (convertedBereiding == null) {

					convertedBereiding = "";
				}
				// Steps use the inline form for the PDF, unless automatic steps are turned off.
				convertedBereiding = RecipeHelper.isDontUseAutomaticSteps(ItemDetailActivity.this) ? convertedBereiding : numberSteps(convertedBereiding, true);
				convertedBereiding = formatRecipeText(convertedBereiding, true);
				params.put("convertedBereiding", convertedBereiding);

				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 18);
			}
		}).start();
	}

	/**
	 * Needs a network connection. KookboekenActivity gets this recipe's id so it can add the
	 * recipe, and it reports back through the broadcast handled in onCreate.
	 */
	public void openKookboekPicker() {

		if (!RecipeHelper.isNetworkAvailable(this)) {

			RecipeHelper.showMessage(this, "Je kunt het recept niet in een kookboek plaatsen omdat je offline bent. Controleer je internetverbinding en probeer het nog eens.");
		} else {

			Intent kookboekenIntent = new Intent(ItemDetailActivity.this, KookboekenActivity.class);
			kookboekenIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			bundle.putBoolean("addHomeBtn", false);
			bundle.putString("addToKookboekObjectID", (String) recipe.get("objectID"));
			kookboekenIntent.putExtras(bundle);
			startActivity(kookboekenIntent);
		}
	}

	/**
	 * Steps through 0, 2, 4, 6, 8 and back to 0; the extra is added to both sizes in addSection
	 * while in kookstandMode.
	 */
	private void increaseFontSize() {

		final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
		int customIncrease = settings.getInt("fontSizeKookstandExtra", 0);

		customIncrease += 2;
		if (customIncrease > 8) {

			customIncrease = 0;
		}

		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fontSizeKookstandExtra", customIncrease);
		editor.commit();

		refreshContent();
	}

	private String getRecipeTitle() {

		return this.getRecipeTitleOrEmpty(true);
	}

	/**
	 * Without a name it returns "Nieuw recept" or, when the flag is false, "".
	 */
	private String getRecipeTitleOrEmpty(boolean setNieuwRecept) {

		String title = RecipeHelper.getRecipeName(this.recipe);

		if (title == null || title.equals("")) {

			if (setNieuwRecept) {

				title = "Nieuw recept";
			} else {

				title = "";
			}
		}

		return title;
	}

	private void closeActivity() {

		this.finish();
	}

	/**
	 * Handles each server result by its request type. Only type 2 switches to the UI thread
	 * itself.
	 */
	@Override
	public void onResponse(final HashMap response, int requestType) {

		if (requestType == 2) {

			// refresh recipe or show error alert
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					ItemDetailActivity.this.hideLoading();
					// Type 2: a list of one element means the recipe was not found, and a list of
					// two uses the element at index 1.
					if (response.get("status").equals("ok")) {

						ArrayList objects = (ArrayList) response.get("list");
						if (objects.size() == 1) {

							AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
							builder.setMessage("Dit recept kon niet worden gevonden en bestaat mogelijk niet meer.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {

									ItemDetailActivity.this.finish();
								}
							});
							builder.create().show();
							return;
						} else if (objects.size() == 2) {

							recipe = (HashMap) objects.get(1);
							if (pendingPhotoSave) {

								pendingPhotoSave = false;
								viewMode = 1;
								scrollToTop();
								refreshContent();
								requestPhotoSave();
							} else {

								viewMode = 0;
								scrollToTop();
								refreshContent();
							}
							return;
						}
					}

					// Any other outcome falls back to the cache, and only when that also fails is
					// the connection error shown, which finishes the activity.
					recipe = RecipeHelper.getRecipeById(ItemDetailActivity.this, objectId);

					ItemDetailActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (!ItemDetailActivity.this.isFinishing()) {

								hideLoading();
								if (recipe == null) {

									AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(ItemDetailActivity.this));
									builder.setMessage("Er kon geen verbinding worden gemaakt met de server").setPositiveButton("OK", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {

											ItemDetailActivity.this.finish();
										}
									});
									builder.create().show();
								} else {

									if (pendingPhotoSave) {

										pendingPhotoSave = false;
										viewMode = 1;
										scrollToTop();
										refreshContent();
										requestPhotoSave();
									} else {

										viewMode = 0;
										scrollToTop();
										refreshContent();
									}
								}
							}
						}
					});
				}
			});
		} else if (requestType == 12) {

			// we returned from the server

			if (!ignoreResponses) {

				this.hideLoading();
				// Type 12: marks the chosen storageID as head image "1" and every other one "0",
				// then stores the list as {"image": list}, as addPendingPhoto does.
				if (response.get("status").equals("ok")) {

					String storageId = (String) response.get("storageID");
					ArrayList photos = RecipeHelper.getImageList(recipe);
					ArrayList newPhotos = new ArrayList();
					if (photos != null) {

						for (int i = 0; i < photos.size(); i++) {

							try {
								JSONObject photoObj = new JSONObject((String) photos.get(i));
								if (photoObj.optString("storageID").equals(storageId)) {

									photoObj.put("head_image", "1");
								} else {

									photoObj.put("head_image", "0");
								}

								newPhotos.add(photoObj.toString());
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					}

					HashMap map = new HashMap();
					map.put("image", newPhotos);
					recipe.put("images", map);
					broadcastObjectChanged();

					refreshContent();
					this.saveRecipeLocally();
				} else {

					RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het instellen van de foto. Probeer het later nog eens.");
				}
			}
		} else if (requestType == 11) {

			// we returned from the server

			if (!ignoreResponses) {

				this.hideLoading();
				// Type 11: removes the cached image and its entry from the list, then broadcasts,
				// refreshes and caches.
				if (response.get("status").equals("ok")) {

					String storageId = (String) response.get("storageID");
					RecipeHelper.deleteCachedImage(this, storageId);
					ArrayList photos = RecipeHelper.getImageList(recipe);
					ArrayList newPhotos = new ArrayList();
					if (photos != null) {

						for (int i = 0; i < photos.size(); i++) {

							try {
								JSONObject photoObj = new JSONObject((String) photos.get(i));
								if (!photoObj.optString("storageID").equals(storageId)) {

									newPhotos.add(photoObj.toString());
								}

							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					}

					HashMap map = new HashMap();
					map.put("image", newPhotos);
					recipe.put("images", map);
					broadcastObjectChanged();
					refreshContent();
					this.saveRecipeLocally();
				} else {

					RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het verwijderen van de foto. Probeer het later nog eens.");
				}
			}
		} else if (requestType == 18) {

			// we returned from the server
			boolean success = response.get("status").equals("ok");
			// Type 18: decodes the Base64 PDF, writes it as recept.pdf in the share folder and
			// replacing any earlier file, and offers it through a FileProvider URI.
			if (success) {

				this.hideLoading();
				String content = (String) response.get("dataBase64");
				try {
					byte[] decodedBytes = Base64.decode(content, Base64.DEFAULT);
					File dir = RecipeHelper.getShareDir(this);
					String title = (String) response.get("title");
					String mailMessage = (String) response.get("mailMessage");
					String filename = (String) response.get("filename");
					File newPdf = new File(dir + "/" + "recept" + ".pdf");
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newPdf))) {
						bos.write(decodedBytes);
						bos.flush();
					}

					Uri pdfFileUri = FileProvider.getUriForFile(this,
							"nl.brivilio.receptenmaker.fileprovider", newPdf);

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("application/pdf");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					sendIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
					sendIntent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);

					PackageManager manager = this.getPackageManager();
					List<ResolveInfo> infos =
							manager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

					// The chooser opens only when some activity accepts a PDF stream.
					if (infos.size() == 0) {

						RecipeHelper.showMessage(this, "Er is geen programma ge\u00efnstalleerd waarmee het recept kan worden geprint.");
						return;
					}

					startActivity(Intent.createChooser(sendIntent, "Openen"));
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException ex2) {
					ex2.printStackTrace();
				} catch (IOException ex2) {
					ex2.printStackTrace();
				}
				// Reached only when writing or sharing threw; a success returns before this.
				RecipeHelper.showMessage(this, "Er trad een onbekende fout op. Probeer het later nog eens.");
			} else {

				this.hideLoading();
				RecipeHelper.showMessage(this, "Er is een onbekende fout opgetreden. Probeer het later nog eens.");
			}
		} else if (requestType == 17) {

			if (ignoreResponses) {

				return;
			}

			this.hideLoading();
			// Type 17: the state comes from the server's answer, not from the request.
			if (response.get("status").equals("ok")) {

				boolean open = response.get("openbaar").equals("1");
				this.updateSharing(open, (String) response.get("receptCode"));

				RecipeHelper.showMessage(this, "Het recept is niet meer gedeeld via een link.");
			} else {

				RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het veranderen van de instelling. Probeer het later nog eens.");
			}
		} else if (requestType == 19) {

			if (ignoreResponses) {

				return;
			}

			this.hideLoading();
			// Type 19: sharing opens only after the server has returned the recipe code.
			if (response.get("status").equals("ok")) {

				boolean open = response.get("openbaar").equals("1");
				this.updateSharing(open, (String) response.get("receptCode"));

				this.shareRecipe();
			} else {

				RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het veranderen van de instelling. Probeer het later nog eens.");
			}
		} else if (requestType == 16) {

			if (ignoreResponses) {

				return;
			}

			// Type 16: the temp image is cached under the new storageID and a pending entry is
			// shown at once. Then a thumbnail of 150 or 300 px is made, and onPhotoSaved
			// continues.
			boolean success = response.get("status").equals("ok");
			if (success) {

				String storageId = (String) response.get("storageID");
				RecipeHelper.cacheImage(ItemDetailActivity.this, RecipeHelper.getTempImageFile(ItemDetailActivity.this, false), storageId, true);

				this.hideLoading();

				this.addPendingPhoto(storageId, "0");
				this.broadcastObjectChanged();

				this.refreshContent();

				final String fromFilePath = RecipeHelper.getTempImageFile(ItemDetailActivity.this, false).getAbsolutePath();
				final String toFilePath = RecipeHelper.getTempImageFile(ItemDetailActivity.this, true).getAbsolutePath();
				int thumbWidth = RecipeHelper.isSmallScreen(ItemDetailActivity.this) ? 150 : 300;
				UiHelper.resizeImage(this, fromFilePath, toFilePath, thumbWidth,
						(newFilePath, resizeSuccess) -> ItemDetailActivity.this.onPhotoSaved(storageId, fromFilePath, newFilePath, resizeSuccess));
			} else {

				this.hideLoading();
				RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het opslaan van de foto. Probeer het later nog eens.");
			}
		} else if (requestType == 9) {

			// The flags are cleared even for an ignored response, so the next save starts clean.
			if (ignoreResponses) {

				this.finishAfterSave = false;
				this.saveRequested = false;
				return;
			}

			this.hideLoading();
			boolean success = response.get("status").equals("ok");
			// Type 9 success marks the recipe as saved, caches it, leaves edit mode when a save
			// was requested, and closes the activity when asked.
			if (success) {

				this.wasSaved = true;
				saveRecipeLocally();

				if (saveRequested) {

					setEditMode(false);
				}

				RecipeHelper.showToastShort(this, "Opgeslagen");
				broadcastObjectChanged();
				if (finishAfterSave) {

					closeActivity();
				}
			} else {

				RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het opslaan. Probeer het later nog eens.");
			}
			this.finishAfterSave = false;
			this.saveRequested = false;
		} else if (requestType == 10) {

			if (ignoreResponses) {

				return;
			}

			this.hideLoading();
			// Type 10: removes the cache file and every cached photo, asks the server to finish
			// the delete, broadcasts "deleted_recept" and closes.
			if (response.get("status").equals("ok")) {

				String objectIdDeleted = (String) response.get("objectID");

				RecipeHelper.deleteCacheFile(this, objectIdDeleted);

				if (this.recipe.get("images") != null) {

					ArrayList photos = RecipeHelper.getImageList(this.recipe);
					if (photos != null && photos.size() > 0) {

						for (int i = 0; i < photos.size(); i++) {

							try {
								JSONObject photoObj = new JSONObject((String) photos.get(i));
								String storageId = photoObj.optString("storageID");
								RecipeHelper.deleteCachedImage(this, storageId);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					}
				}

				new Thread(new Runnable() {

					@Override
					public void run() {

						HashMap params = new HashMap();
						params.put("function", "performDeleteObjectRequest");
						params.put("objectID", (String) response.get("objectID"));
						RecipeHelper.postWithDefaults(ItemDetailActivity.this, null, params, 0);
					}
				}).start();

				Intent retrieveIntent = new Intent("deleted_recept");
				retrieveIntent.putExtra("objectID", (String) response.get("objectID"));
				LocalBroadcastManager.getInstance(ItemDetailActivity.this).sendBroadcast(retrieveIntent);
				this.closeActivity();
			} else {

				RecipeHelper.showMessage(this, "Er is een fout opgetreden bij het verwijderen. Probeer het later nog eens.");
			}
		} else if (requestType == 15) {

			// Type 15: the add button comes back for every status.
			findViewById(R.id.add_recipe_to_mine_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.saving_progress_view).setVisibility(View.GONE);

			boolean success = response.get("status").equals("ok");
			if (success) {

				RecipeHelper.showToastWithGravity(this, "Toegevoegd!", Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);

				final SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();
				// Sorting by time puts the newly added recipe first when the list is reloaded.
				editor.putString("sortKey", "sortTimeDesc");
				editor.commit();

				Intent retrieveIntent = new Intent("retrieveObjectsForFileCache");
				LocalBroadcastManager.getInstance(ItemDetailActivity.this).sendBroadcast(retrieveIntent);

				finish();
			} else if (response.get("status").equals("reachedLimit")) {

				if (subscriptionDialog == null) {
					subscriptionDialog = new LimitReachedDialog(ItemDetailActivity.this);
				}
				subscriptionDialog.showSubscriptionDialog(LimitReachedDialog.TYPE_EXTRA_RECIPES);
			} else if (response.get("status").equals("alreadyAdded")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
				builder.setMessage("Dit recept heb je al! Wil je het toch toevoegen?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						saveCopy(true);
					}
				});
				builder.setNegativeButton("Nee", null);
				builder.create().show();
			} else if (response.get("status").equals("not_found")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
				builder.setMessage("Het recept is niet langer publiekelijk gedeeld of bestaat niet meer.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						ItemDetailActivity.this.finish();
					}
				});
				builder.create().show();
			} else {

				RecipeHelper.showMessage(this, "Er trad een fout op tijdens het opslaan van het recept. Probeer het later nog eens.");
			}
		}
	}

	/**
	 * Stores openbaar as "1" or "0" and receptCode, with null turned into "", then broadcasts,
	 * refreshes and caches.
	 */
	public void updateSharing(boolean openbaar, String receptCode) {

		this.recipe.put("openbaar", openbaar ? "1" : "0");
		receptCode = receptCode == null ? "" : receptCode;
		this.recipe.put("receptCode", receptCode);
		this.broadcastObjectChanged();

		refreshContent();
		this.saveRecipeLocally();
	}

	/**
	 * Shared types show only the public bar. Otherwise kookstandMode shows its own bar, and edit
	 * mode swaps the normal bar for the edit bar.
	 */
	private void updateViewVisibility() {

		View actionMenu = findViewById(R.id.bottom_action_bar);
		if (this.isSharedType()) {

			actionMenu.setVisibility(View.GONE);
			findViewById(R.id.bottom_action_bar_public_mode).setVisibility(View.VISIBLE);
		} else if (!this.kookstandMode) {

			View kookstandActionMenu = findViewById(R.id.bottom_action_bar_kook_mode);
			kookstandActionMenu.setVisibility(View.GONE);

			if (this.editMode) {

				actionMenu.setVisibility(View.GONE);
				findViewById(R.id.bottom_action_bar_edit_mode).setVisibility(View.VISIBLE);
			} else {

				actionMenu.setVisibility(View.VISIBLE);
				findViewById(R.id.bottom_action_bar_edit_mode).setVisibility(View.GONE);
			}
		} else {

			View kookstandActionMenu = findViewById(R.id.bottom_action_bar_kook_mode);
			kookstandActionMenu.setVisibility(View.VISIBLE);
			actionMenu.setVisibility(View.GONE);
			findViewById(R.id.bottom_action_bar_edit_mode).setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the thumbnail under the storageID, refreshes only in the photo grid, then shrinks the
	 * original in place to 1024 px and continues in onPhotoUploaded.
	 */
	private void onPhotoSaved(String storageId, String fromFilePath, String newFilePath, boolean success) {

		if (success) {

			File targetFile = RecipeHelper.getTempImageFile(this, true);
			RecipeHelper.storeImageFile(ItemDetailActivity.this, targetFile, storageId);

			if (viewMode == 1 && !this.isFinishing()) {

				this.refreshContent();
			}
			this.broadcastObjectChanged();

			UiHelper.resizeImage(ItemDetailActivity.this, fromFilePath, fromFilePath, 1024,
					(imageFilePath, uploadSuccess) -> ItemDetailActivity.this.onPhotoUploaded(storageId, imageFilePath, uploadSuccess));
		}
	}

	/**
	 * Adds an entry for storageID with isLoading "1" and head_image "0", and stores the list as
	 * {"image": list}; the photo grid shows it from the local file while it loads.
	 */
	private void addPendingPhoto(String storageId, String square) {

		ArrayList photos = null;
		if (this.recipe.get("images") != null) {

			photos = RecipeHelper.getImageList(this.recipe);
			// The image list is copied, so the list returned by RecipeHelper.getImageList is not changed.
			photos = new ArrayList(photos);
		} else {

			photos = new ArrayList();
		}

		try {
			JSONObject imageObj = new JSONObject();
			imageObj.put("image", storageId);
			imageObj.put("title", "");
			imageObj.put("imageID", storageId);
			imageObj.put("isLoading", "1");
			imageObj.put("storageID", storageId);
			imageObj.put("head_image", "0");
			imageObj.put("isSquare", square);
			photos.add(imageObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap map = new HashMap();
		map.put("image", photos);
		this.recipe.put("images", map);
	}

	/**
	 * Success hands upload to PhotoSaveTask on a new thread. A failure while finishing returns
	 * without caching the recipe.
	 */
	private void onPhotoUploaded(String storageId, String newFilePath, boolean success) {

		if (success) {

			new Thread(new PhotoSaveTask(this, storageId)).start();
		} else {

			if (this.isFinishing()) {

				return;
			}
			RecipeHelper.showToastShort(this, "Er is een onbekende fout opgetreden bij het opslaan van de foto.");
		}
		this.saveRecipeLocally();
	}

	/**
	 * Missing or non-numeric values give 0; "4" gives 4 and "4 personen" gives 0.
	 */
	private int getPersonCount() {

		String personCountString = (String) this.recipe.get("aantalPersonen");
		int personCount = 0;
		try {
			personCount = Integer.parseInt(personCountString);
		} catch (NumberFormatException ex) {

		}
		return personCount;
	}

	private int getPieceCount() {

		String pieceCountString = (String) this.recipe.get("aantalStuks");
		int pieceCount = 0;
		try {
			pieceCount = Integer.parseInt(pieceCountString);
		} catch (NumberFormatException ex) {

		}
		return pieceCount;
	}

	/**
	 * A missing key or an unparsable value gives 0, which every caller treats as no override.
	 */
	private int getChangedPersonCount() {

		String changedPersonCountString = (String) this.recipe.get("changeAantalPersonenTo");
		if (changedPersonCountString != null) {
			int changedPersonCount = 0;
			try {
				changedPersonCount = Integer.parseInt(changedPersonCountString);
			} catch (NumberFormatException ex) {

				ex.printStackTrace();
			}

			return changedPersonCount;
		} else {

			return 0;
		}
	}

	/**
	 * Returns the stored text unchanged when there is no override, no base count, no text, or the
	 * override equals the base. Example with base 4 and override 6: "200 g bloem" becomes "300 g bloem",
	 * "2,5 dl" becomes 3.75, "1½ el" gives 1.5 and then 2.25, "½ ui" becomes 0.75 ui, and "zout"
	 * stays as is. Numbers are formatted with the default locale.
	 */
	private String convertIngredients(boolean isPreview) {

		String ingredienten = (String) this.recipe.get("ingredienten");

		int personCount = this.getPersonCount();
		// Recipes counted in pieces use the piece count as the base.
		if (personCount == 0) {

			personCount = this.getPieceCount();
		}
		int changedPersonCount = this.getChangedPersonCount();
		if (changedPersonCount != 0 && personCount > 0 && ingredienten != null) {

			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(2);
			NumberFormat intNumberFormat = NumberFormat.getInstance();
			intNumberFormat.setMaximumFractionDigits(0);
			// An override equal to the base returns the stored text untouched.
			if (changedPersonCount != personCount) {

				DebugLogger.logWithValue("editedIngredienten", ingredienten);
				String[] ingredientenRows = ingredienten.split("\\r?\\n");
				ArrayList editedIngredienten = new ArrayList();
				for (int i = 0; i < ingredientenRows.length; i++) {

					String ingredientenRow = ingredientenRows[i];
					DebugLogger.logWithValue("ingredientenRow", ingredientenRow);
					if (ingredientenRow == null) {

						continue;
					}
					String newIngredientenRow = "";
					// Each row is turned into plain text, so any markup is dropped and entities
					// are decoded.
					newIngredientenRow = Html.fromHtml(ingredientenRow).toString();
					String marker = null;
					// A leading "• ", "- ", "--" or "—" is set aside and put back in front of the
					// converted row.
					if (newIngredientenRow.length() > 2 && newIngredientenRow.substring(0, 2).equals("\u2022 ")) {

						newIngredientenRow = newIngredientenRow.replaceFirst("\u2022 ", "");
						marker = "\u2022 ";
					} else if (newIngredientenRow.length() > 2 && newIngredientenRow.substring(0, 2).equals("- ")) {

						newIngredientenRow = newIngredientenRow.replaceFirst("- ", "");
						marker = "- ";
					} else if (newIngredientenRow.length() > 2 && newIngredientenRow.substring(0, 2).equals("--")) {

						newIngredientenRow = newIngredientenRow.replaceFirst("--", "");
						marker = "--";
					} else if (newIngredientenRow.length() > 1 && newIngredientenRow.substring(0, 1).equals("\u2014")) {

						newIngredientenRow = newIngredientenRow.replaceFirst("\u2014", "");
						marker = "\u2014";
					}
					newIngredientenRow = newIngredientenRow.replaceFirst("\u2022 ", "");
					String[] words = newIngredientenRow.split(" ");
					if (words.length > 0) {

						String firstWord = words[0];
						String possibleNumber = firstWord;
						DebugLogger.logWithValue("firstWord", possibleNumber);

						// unicode vulgar fractions in the first word
						double fractionFloat = 0.0;
						String fractionSymbol = null;
						if (possibleNumber.indexOf("\u00bd") != -1) {

							fractionSymbol = "\u00bd";
							fractionFloat = 0.5;
						} else if (possibleNumber.indexOf("\u2153") != -1) {

							fractionSymbol = "\u2153";
							fractionFloat = 0.33333333333333;
						} else if (possibleNumber.indexOf("\u00bc") != -1) {

							fractionSymbol = "\u00bc";
							fractionFloat = 0.25;
						} else if (possibleNumber.indexOf("\u2155") != -1) {

							fractionSymbol = "\u2155";
							fractionFloat = 0.2;
						} else if (possibleNumber.indexOf("\u2159") != -1) {

							fractionSymbol = "\u2159";
							fractionFloat = 0.16666666666667;
						} else if (possibleNumber.indexOf("\u2154") != -1) {

							fractionSymbol = "\u2154";
							fractionFloat = 0.66666666666666;
						} else if (possibleNumber.indexOf("\u00be") != -1) {

							fractionSymbol = "\u00be";
							fractionFloat = 0.75;
						} else if (possibleNumber.indexOf("\u2156") != -1) {

							fractionSymbol = "\u2156";
							fractionFloat = 0.4;
						} else if (possibleNumber.indexOf("\u2157") != -1) {

							fractionSymbol = "\u2157";
							fractionFloat = 0.6;
						} else if (possibleNumber.indexOf("\u2158") != -1) {

							fractionSymbol = "\u2158";
							fractionFloat = 0.8;
						} else if (possibleNumber.indexOf("\u215a") != -1) {

							fractionSymbol = "\u215a";
							fractionFloat = 0.83333333333335;
						} else if (possibleNumber.indexOf("\u215b") != -1) {

							fractionSymbol = "\u215b";
							fractionFloat = 0.125;
						} else if (possibleNumber.indexOf("\u215c") != -1) {

							fractionSymbol = "\u215c";
							fractionFloat = 0.375;
						} else if (possibleNumber.indexOf("\u215d") != -1) {

							fractionSymbol = "\u215d";
							fractionFloat = 0.625;
						} else if (possibleNumber.indexOf("\u215e") != -1) {

							fractionSymbol = "\u215e";
							fractionFloat = 0.875;
						}

						String theRest = null;
						if (words.length > 1) {

							theRest = newIngredientenRow.substring(firstWord.length() + 1);
						}

						String normalizedNumber = possibleNumber.replaceAll(",", ".");

						Pattern numberPattern = Pattern.compile("^[0-9.]+");
						Matcher numberMatcher = numberPattern.matcher(normalizedNumber);
						boolean foundNumber = numberMatcher.find();

						DebugLogger.logWithValue("firstWord", firstWord);
						DebugLogger.logWithValue("foundNumber", foundNumber);

						Pattern otherPattern = Pattern.compile("[^0-9.]+");
						Matcher otherMatcher = otherPattern.matcher(normalizedNumber);
						boolean foundOther = otherMatcher.find();

						// Rows whose first word has no leading digits and no fraction keep that
						// word unchanged.
						if (foundNumber || fractionFloat > 0.0) {

							double everythingNumber = 0;
							if (foundNumber) {

								try {

									everythingNumber = Double.parseDouble(numberMatcher.group(0));
								} catch (NumberFormatException ex) {

								}
							}
							everythingNumber += fractionFloat;

							// Scales linearly, for example 200 × 6 / 4 = 300. Results above 10 are
							// shown without decimals and others with up to two, so 7.5 stays "7,5"
							// in a Dutch locale.
							double newEverythingNumber = (double) changedPersonCount * (everythingNumber / (double) personCount);
							possibleNumber = newEverythingNumber > 10 ? intNumberFormat.format(newEverythingNumber) : numberFormat.format(newEverythingNumber);
							if (isPreview) {

								// Preview text colours the new number; the plain text for sharing,
								// the calendar and the PDF leaves it uncoloured.
								possibleNumber = "<font color=\"#dd3333\">" + possibleNumber + "</font>";
							}
							if (foundOther) {

								String remainder = "";
								try {

									remainder = otherMatcher.group(0);
								} catch (Exception ex) {

								}
								if (fractionSymbol != null) {

									// The first non-digit run is kept after the number without its
									// fraction character: "200g" becomes "300g" and "1½" becomes
									// "2,25".
									remainder = remainder.replaceAll(fractionSymbol, "");
								}
								possibleNumber += remainder;
							}
						}

						if (theRest == null) {

							newIngredientenRow = possibleNumber;
						} else {

							newIngredientenRow = possibleNumber + " " + theRest;
						}
					}

					if (marker != null) {

						newIngredientenRow = marker + newIngredientenRow;
					}

					editedIngredienten.add(newIngredientenRow);
				}

				String output = "";
				for (int i = 0; i < editedIngredienten.size(); i++) {

					String newIngredientenRow = (String) editedIngredienten.get(i);
					output += newIngredientenRow;
					if (i < editedIngredienten.size() - 1) {

						output += "\n";
					}
				}

				return output;
			}
		}

		return ingredienten;
	}

	/**
	 * Runs after formatRecipeText. It strips a leading "• " or "- " and starts every row with a
	 * word joiner (&#8288;) inside two <big> tags.
	 */
	private String formatIngredientsList(String input, boolean isPdf) {

		if (input == null || input.length() == 0) {

			return "";
		}

		String[] fullListRows = input.split("\\r?\\n");
		ArrayList formattedFullListRows = new ArrayList();

		for (int i = 0; i < fullListRows.length; i++) {

			String row = fullListRows[i];
			if (row == null) {

				continue;
			}

			// Only one leading "• " or "- " is removed.
			if (row.length() > 2 && row.substring(0, 2).equals("\u2022 ")) {

				row = row.replaceFirst("\u2022 ", "");
			} else if (row.length() > 2 && row.substring(0, 2).equals("- ")) {

				row = row.replaceFirst("- ", "");
			}
			row = "<big><big>&#8288;</big></big>" + row;

			formattedFullListRows.add(row);

			row.length();
		}

		String output = "";
		for (int i = 0; i < formattedFullListRows.size(); i++) {

			String formattedRow = (String) formattedFullListRows.get(i);
			output += formattedRow;
			if (i < formattedFullListRows.size() - 1) {

				output += "\n";
			}
		}

		return output;
	}

	/**
	 * Can run when nothing is showing, since each step checks for null. Setting loadingDismissed
	 * first tells the helper tasks the dialog is no longer wanted.
	 */
	private void hideLoading() {

		DebugLogger.logInfo("removing loading view");
		this.loadingDismissed = true;

		if (this.loadingTimer != null) {

			DebugLogger.logInfo("cancelling timer");
			this.loadingTimer.cancel();
			this.loadingTimer = null;
		}

		if (this.loadingDialog != null) {

			DebugLogger.logInfo("dismissing dialog");
			this.loadingDialog.dismiss();
			this.loadingDialog = null;
		}
	}

	/**
	 * Content such as the nutrition reference values and ads reads the configuration, so the
	 * content is rebuilt when it changes.
	 */
	@Override
	public void onConfigurationUpdated() {

		refreshContent();
	}

	/**
	 * The type 12 response marks the head photo in the local list.
	 */
	private void setPhotoAsHead(final String storageId) {

		this.showLoading("Wordt ingesteld..");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "setPhotoAsHead");
				params.put("storageID", storageId);
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 12);
			}
		}).start();
	}

	/**
	 * The type 11 response removes the photo and its cached file.
	 */
	private void deletePhoto(final String storageId) {

		this.showLoading("Foto wordt verwijderd..");
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap params = new HashMap();
				params.put("function", "deletePhoto");
				params.put("storageID", storageId);
				params.put("objectID", (String) recipe.get("objectID"));
				RecipeHelper.postWithDefaults(ItemDetailActivity.this, ItemDetailActivity.this, params, 11);
			}
		}).start();
	}

	/**
	 * Without a camera the gallery opens directly; otherwise a dialog offers camera or album.
	 */
	private void showPhotoChooser() {

		boolean canUseCamera = RecipeHelper.hasCamera(ItemDetailActivity.this);
		if (!canUseCamera) {

			this.pickImageFromGallery();
		} else {

			final Dialog dialog = new Dialog(ItemDetailActivity.this);
			LinearLayout dialogView = new LinearLayout(this);
			dialogView.setBackgroundColor(Color.WHITE);
			dialogView.setOrientation(LinearLayout.VERTICAL);

			CustomTextView takePhotoButton = new CustomTextView(this);
			takePhotoButton.styledFlag = true;
			takePhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			takePhotoButton.setText("Foto maken");
			takePhotoButton.underlineAll = true;
			takePhotoButton.setMinHeight(RecipeHelper.pxFromDp(ItemDetailActivity.this, 40));
			takePhotoButton.setGravity(Gravity.CENTER_VERTICAL);
			takePhotoButton.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10));
			takePhotoButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					dialog.dismiss();
					checkCameraPermission();
				}
			});
			takePhotoButton.applyFormatting();
			LinearLayout.LayoutParams lpTakePhotoButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialogView.addView(takePhotoButton, lpTakePhotoButton);

			CustomTextView albumButton = new CustomTextView(this);
			albumButton.styledFlag = true;
			albumButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			albumButton.setText("Foto uit album");
			albumButton.underlineAll = true;
			albumButton.setMinHeight(RecipeHelper.pxFromDp(ItemDetailActivity.this, 40));
			albumButton.setGravity(Gravity.CENTER_VERTICAL);
			albumButton.setPadding(RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 10), RecipeHelper.pxFromDp(this, 20), RecipeHelper.pxFromDp(this, 20));
			albumButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					dialog.dismiss();
					pickImageFromGallery();
				}
			});
			albumButton.applyFormatting();
			LinearLayout.LayoutParams lpAlbumButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialogView.addView(albumButton, lpAlbumButton);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(dialogView);
			dialog.show();
		}
	}

	/**
	 * Every caller goes through here with a 0.5 second argument.
	 */
	private void showLoading(String message) {

		this.showLoadingDelayed(message, 0.5);
	}

	/**
	 * Dismisses any earlier dialog, clears loadingDismissed and ignoreResponses, and schedules
	 * ShowDialogTask on a new loadingTimer with a delay of 0 ms.
	 */
	private void showLoadingDelayed(String message, double secondsDelay) {

		DebugLogger.logInfo("should show loading view after delay");
		this.hideLoading();
		this.loadingDismissed = false;
		this.ignoreResponses = false;

		this.loadingTimer = new Timer();
		this.loadingTimer.schedule(new ShowDialogTask(this, message), 0);
	}

	// Accessors for the loading helpers (ShowDialogTask, ShowDialogRunnable, DialogOkListener, PhotoSaveTask).
	static HashMap getRecipe(ItemDetailActivity activity) {

		return activity.recipe;
	}

	static boolean isLoadingDismissed(ItemDetailActivity activity) {

		return activity.loadingDismissed;
	}

	/**
	 * Lets the helper store the dialog it showed, so hideLoading can dismiss it.
	 */
	static void setLoadingDialog(ItemDetailActivity activity, AlertDialog loadingDialog) {

		activity.loadingDialog = loadingDialog;
	}

	/**
	 * Lets a helper make the handlers drop late responses.
	 */
	static void setIgnoreResponses(ItemDetailActivity activity, boolean ignoreResponses) {

		activity.ignoreResponses = ignoreResponses;
	}
}

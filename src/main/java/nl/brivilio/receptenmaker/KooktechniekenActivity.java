/*
 * Shows cooking techniques from the server as a fast-scrollable list split into letter sections.
 * loadTechniques shows a spinner and posts the request on a background thread. With tag 1,
 * onResponse inserts a header item at each change of first letter and hands the items and header
 * titles to SectionedListAdapter. On a non-ok status it instead shows an error view whose retry
 * button reloads. Toolbar clicks return to MenuActivity or close the screen.
 */
package nl.brivilio.receptenmaker;

import app.security.keychain.Analytics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KooktechniekenActivity extends AppCompatActivity implements ResponseCallback, View.OnClickListener {
	
	/**
	 * Leaves only the progress view visible, then posts the request off the main thread; called
	 * from onCreate and again from the error view's retry button.
	 */
	private void loadTechniques() {
		findViewById(R.id.kooktechniken_listview).setVisibility(View.GONE);
		findViewById(R.id.kooktechnieken_progress_view).setVisibility(View.VISIBLE);
		findViewById(R.id.kooktechnieken_error_view).setVisibility(View.GONE);
		
		final HashMap<String, String> commandData = new HashMap<String, String> ();
		commandData.put("function", "getKooktechnieken");
		
		// Post the request in a thread
		new Thread (new Runnable() {
			
			@Override
			public void run() {
				// The activity serves as both context and callback, and tag 1 lets onResponse
				// recognise this reply.
				RecipeHelper.postWithDefaults (KooktechniekenActivity.this, KooktechniekenActivity.this, commandData, 1);
			}
			
		}).start();
	}
	
	@Override
	public void onResponse (HashMap myHashMap, int tag) { // Asynchronous callback
		if (tag == 1) {
			if (myHashMap.get("status").equals("ok")) {
				try {
					JSONArray techniques = new JSONArray ((String) myHashMap.get("kooktechnieken"));
					
					JSONArray techniquesForList = new JSONArray ();
					ArrayList<String> listHeaders = new ArrayList<String> ();
					
					// '#' groups titles that start with a digit: while previousLetter is still
					// '#', a digit title leaves it unchanged, so all leading digit titles share
					// one '#' header.
					String previousLetter = "#";
					
					for (int i = 0; i < techniques.length(); ++i) {
						JSONObject technique = techniques.optJSONObject(i);
						String letter = technique.optString("title").substring(0, 1);
						
						if (!letter.equals(previousLetter)) { // Change in letter
							// Example: titles '3 min', '5 min', 'Bakken' give a '#' header (list
							// still empty), no header for '5', then a 'B' header, after which
							// previousLetter is 'B'; a digit after a letter gets its own header.
							if (previousLetter.equals("#") && (letter.equals("0") || letter.equals("1") || letter.equals("2") || letter.equals("3") || letter.equals("4") || letter.equals("5") || letter.equals("6") || letter.equals("7") || letter.equals("8") || letter.equals("9"))) {
								if (techniquesForList.length() == 0) {
									JSONObject item = new JSONObject ();
									item.put("title", previousLetter);
									item.put("type", "header");
									techniquesForList.put (item);
									listHeaders.add(previousLetter);
								}
							} else { // Add new section header
								previousLetter = letter;
								JSONObject item = new JSONObject ();
								item.put("title", letter);
								item.put("type", "header");
								techniquesForList.put (item);
								listHeaders.add(letter);
							}
						}
						// Each technique follows its header, so the list mixes header objects with
						// the server's items.
						techniquesForList.put (technique);
					}
					
					IndexableListView mListView = findViewById(R.id.kooktechniken_listview);
					// listHeaders holds the section titles in the order their header items appear
					// in the list.
					SectionedListAdapter adapter = new SectionedListAdapter(this, android.R.layout.simple_list_item_1, techniquesForList, listHeaders);
					mListView.setFastScrollEnabled(true);
					mListView.setAdapter(adapter);
					findViewById(R.id.kooktechniken_listview).setVisibility(View.VISIBLE);
					findViewById(R.id.kooktechnieken_progress_view).setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				LinearLayout errorView = findViewById(R.id.kooktechnieken_error_view);
				// Clears content from an earlier failed attempt before the new error view is
				// added.
				errorView.removeAllViews();
				findViewById(R.id.kooktechnieken_progress_view).setVisibility(View.GONE);
				findViewById(R.id.kooktechnieken_error_view).setVisibility(View.VISIBLE);
				UiHelper.addErrorView(this, "Er is tijdelijk een probleem met de verbinding.", errorView, new View.OnClickListener() {
					
					@Override
					public void onClick (View v) {
						loadTechniques();
					}
				});
			}
		}
	}
	
	@Override
	public void onClick (View v) {
		if (v.getId() == UiHelper.titleViewId) {
			// Returns to the menu: CLEAR_TOP removes activities above an existing MenuActivity,
			// and this screen is then finished.
			Intent intent = new Intent (this, MenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity (intent);
			finish();
		} else if (v.getId() == UiHelper.menuButtonId) {
			finish();
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {	
		UiHelper.setupStatusBar(this);
		super.onCreate (savedInstanceState);
		setContentView(R.layout.kooktechnieken);
		
		// The menu button area is padded for the status bar and cutouts; the title only for side
		// cutouts.
		Insetter.builder().padding(WindowInsetsCompat.Type.statusBars(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.menu_button_view));
		Insetter.builder().padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.title_view));

		// The list and error view consume navigation-bar insets and pad for the keyboard at the
		// bottom and cutouts at the sides.
		Insetter.builder().consume(WindowInsetsCompat.Type.navigationBars()).padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.kooktechniken_listview));
		Insetter.builder().consume(WindowInsetsCompat.Type.navigationBars()).padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM).padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT).padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT).applyToView(findViewById(R.id.kooktechnieken_error_view));
		
		RecipeHelper.lockPortrait(this);
		UiHelper.setupToolbar (this, this, true, true, false, "Kooktechnieken");
		loadTechniques();
		
		Analytics.logScreenView("Cooking techniques");
		RecipeHelper.trackEvent (this, "ObjectDetailView", "Kooktechnieken", "open");
		
	}
	
}

/*
 * Hosts a swipeable recipe form for one recipe and returns the edit result to the activity that
 * started it. The recipe arrives as a serialized HashMap under the "object" extra and is handed to
 * RecipeFormPagerAdapter, with this activity as the form listener. The optional "tab" extra picks
 * the first page. The form later calls back through onCancel, onSave or onEditMatchingRecipes.
 * Each of those sets a result and finishes the activity.
 */
package nl.brivilio.receptenmaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import java.util.HashMap;

public class EditObjectActivity extends AppCompatActivity implements RecipeFormListener {

    /**
     * Finishes with RESULT_CANCELED and an empty intent, so the caller receives no "object" extra.
     */
    @Override
    public void onCancel() {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Returns the edited map under "object" with RESULT_OK. The caller can tell this apart from
     * onEditMatchingRecipes only by the missing "requestForEditMatchingRecipes" flag.
     */
    @Override
    public void onSave(HashMap result) {
        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("object", result);
        resultIntent.putExtras(b);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Also returns RESULT_OK, but adds the "requestForEditMatchingRecipes" flag, so the caller
     * must check it before treating the result as a plain save.
     */
    @Override
    public void onEditMatchingRecipes(HashMap object) {
        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("object", object);
        b.putBoolean("requestForEditMatchingRecipes", true);
        resultIntent.putExtras(b);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The status bar is set up before super.onCreate, ahead of any content view.
        UiHelper.setupStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);

        // The top area is padded below the status bar and away from display cutouts, so its
        // content is not drawn under system UI.
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.topstylable));

        // Navigation-bar insets are consumed rather than applied as padding. The IME inset pads
        // the pager's bottom, so the page content moves above the soft keyboard.
        Insetter.builder()
                .consume(WindowInsetsCompat.Type.navigationBars())
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .padding(WindowInsetsCompat.Type.ime(), Side.BOTTOM)
                .applyToView(findViewById(R.id.pager));

        RecipeHelper.lockPortrait(this);

        HashMap object = (HashMap)this.getIntent().getSerializableExtra("object");
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        RecipeFormPagerAdapter adapter = new RecipeFormPagerAdapter(this, this, object);
        // The tab index defaults to 0 when the caller passes none. It drives both the starting
        // page and which swipe hint is shown below.
        int pagerIndex = this.getIntent().getIntExtra("tab", 0);
        pager.setAdapter(adapter);
        pager.setCurrentItem(pagerIndex);

        pager.setPageMargin(0);
        pager.setOffscreenPageLimit(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // Each starting tab has its own counter in the "settings" prefs, so each hint is shown at
        // most twice per tab. Worked example: a stored count of 0 shows the toast and stores 1; a
        // count of 1 shows it and stores 2; a count of 2 shows nothing. commit() writes
        // synchronously. A tab index outside 0 to 2 shows no hint.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        if (pagerIndex == 0) {
            int showCount = prefs.getInt("didShowEditViewSwipeTab0Count", 0);
            if (showCount < 2) {
                RecipeHelper.showToastLength(this, "Je kunt swipen voor invoer van bereiding en ingrediënten", Toast.LENGTH_LONG);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("didShowEditViewSwipeTab0Count", showCount + 1);
                editor.commit();
            }
        } else if (pagerIndex == 1) {
            int showCount = prefs.getInt("didShowEditViewSwipeTab1Count", 0);
            if (showCount < 2) {
                RecipeHelper.showToastLength(this, "Je kunt swipen voor invoer van basis en bereiding", Toast.LENGTH_LONG);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("didShowEditViewSwipeTab1Count", showCount + 1);
                editor.commit();
            }
        } else if (pagerIndex == 2) {
            int showCount = prefs.getInt("didShowEditViewSwipeTab2Count", 0);
            if (showCount < 2) {
                RecipeHelper.showToastLength(this, "Je kunt swipen voor invoer van basis en ingrediënten", Toast.LENGTH_LONG);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("didShowEditViewSwipeTab2Count", showCount + 1);
                editor.commit();
            }
        }
    }
}

/*
 * Adapter for an alphabetic list that interleaves header rows (type "header") with item rows,
 * using CustomTextView to colour the first character of each item title. As a SectionIndexer it
 * gives the fast-scroll labels from sectionTitles. It maps a section to the first row whose title
 * starts with that label, with section 0 standing for titles that start with a digit. Rows are
 * inflated fresh on every getView call.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionedListAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private JSONArray items;
    /**
     * Raw list expected to hold Strings, since getSections casts each element; its order defines
     * the section indices.
     */
    private ArrayList sectionTitles;

    public SectionedListAdapter(Context c, int resource, JSONArray items, ArrayList sectionTitles){
        context = c;
        this.items = items;
        this.sectionTitles = sectionTitles;
    }

    public JSONObject getItem(int i) {
        return items.optJSONObject(i);
    }

    public long getItemId(int i) {
        // The position serves as the row id.
        return i;
    }

    public int getCount() {
        return items.length();
    }

    public int getPositionForSection(int i)
    {
        // Starts at the requested section and steps back to earlier ones until a title matches, so
        // a letter with no rows jumps to the nearest earlier letter that has some. With sections
        // "#", "A", "B", "C" and no title starting with C, section 3 returns the first row
        // starting with B; if nothing matches, row 0 is returned. Each step scans every row,
        // header rows included.
        for (int s = i; s >= 0; s--)
        {
            for (int j = 0; j < this.getCount(); j++)
            {
                // Only the title's first character is compared, case-sensitively, with the section
                // title.
                String title = this.getItem(j).optString("title");

                if (s == 0)
                {
                    // Match all strings that begin with a number (0-9)
                    for (int num = 0; num <= 9; num++)
                    {
                        // Section 0 matches a title whose first character is any digit from 0 to
                        // 9; its own title string is not compared.
                        if (String.valueOf(title.charAt(0)).equals(String.valueOf(num)))
                        {
                            return j;
                        }
                    }
                }
                else if (String.valueOf(title.charAt(0)).equals(this.sectionTitles.get(s)))
                {
                    return j;
                }
            }
        }

        return 0;
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0, so a label for the current position always shows the
        // first section.
        return 0;
    }

    public Object[] getSections() {
        // Copies the titles into a new String array on each call.
        String[] sections = new String[sectionTitles.size()];

        for(int i = 0; i < sectionTitles.size(); i++){
            sections[i] = (String) sectionTitles.get(i);
        }
        return sections;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // No recycling: the passed view is ignored and each call inflates a new row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        JSONObject item = items.optJSONObject(i);
        if (item.optString("type").equals("header")) {
            rowView = inflater.inflate(R.layout.recipe_row_sectioned_header_item, viewGroup, false);
            CustomTextView header = rowView.findViewById(R.id.row_sectioned_header);
            header.setText(item.optString("title"));

            // Tablet layouts get larger text: 32sp headers, 22sp titles and 15sp subtitles.
            if (RecipeHelper.hasTabletLayout(this.context)) {
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            }

            // applyFormatting runs after setText so the font and flags apply to the new title; the
            // white colour is set after it.
            header.applyFormatting();
            header.setTextColor(Color.WHITE);
        } else {
            rowView = inflater.inflate(R.layout.recipe_row_sectioned_item, viewGroup, false);
            CustomTextView rowTitle = rowView.findViewById(R.id.title);
            rowTitle.setText(item.optString("title"));
            // Set before applyFormatting, which then colours the first character, such as the "A"
            // of "Appeltaart", in the accent colour.
            rowTitle.colorFirstChar = true;

            if (RecipeHelper.hasTabletLayout(this.context)) {
                rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }

            rowTitle.applyFormatting();
            // In item rows the subtitle view uses the header's id.
            CustomTextView subtitle = rowView.findViewById(R.id.row_sectioned_header);
            subtitle.setText(item.optString("content"));

            if (RecipeHelper.hasTabletLayout(this.context)) {
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }

            subtitle.applyFormatting();
        }
        return rowView;
    }
}

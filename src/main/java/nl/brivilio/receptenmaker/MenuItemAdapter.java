/*
 * Supplies cells for a dynamic grid menu from a JSON array, one cell per object. Each object holds
 * a title, a string resource id for the icon glyph and an iconIsSolid flag. Reordering is off for
 * every position and there is a single view type, so any recycled cell can be rebound to any item.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemAdapter extends BaseDynamicGridAdapter {
    protected JSONArray items;
    private LayoutInflater inflater;
    private Context context;

    protected MenuItemAdapter(Context context, int columnCount) {
        super(context, columnCount);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean canReorder(int position) {
        return false;
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject gives null when the position is past the end or the entry is not a JSON
        // object.
        return this.items.optJSONObject(position);
    }

    @Override
    public int getCount() {
        // A null items array counts as an empty grid rather than failing.
        return this.items == null ? 0: this.items.length();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = view;

        if (getItemViewType(position) == 0) {
            TextView textView;
            TextView iconView;

            // Font and size are set only when a cell is inflated, because a recycled cell already
            // carries them; only its texts and icon font are rebound.
            if (view == null) {
                v = inflater.inflate(R.layout.menu_cell, viewGroup, false);

                iconView = (TextView) v.findViewById(R.id.iconLabel);
                textView = (TextView) v.findViewById(R.id.textLabel);

                RecipeHelper.applyRegularFont(this.context, textView);
                // Each side is the dimension resource plus 2 dp, converted to pixels.
                v.setLayoutParams(new AbsListView.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.menuCellWidth) + RecipeHelper.pxFromDp(this.context, 2), this.context.getResources().getDimensionPixelSize(R.dimen.menuCellHeight) + RecipeHelper.pxFromDp(this.context, 2)));
            } else {
                textView = (TextView) v.findViewById(R.id.textLabel);
                iconView = (TextView) v.findViewById(R.id.iconLabel);
            }

            JSONObject dict = getItem(position);
            textView.setText(dict.optString("title"));

            // The int is used as a string resource id, so the icon text comes from the app's
            // resources, not from the JSON itself.
            iconView.setText(dict.optInt("iconStringResourceId"));

            // Reapplied on every bind because a recycled cell may have shown an item whose icon
            // had the other solidity.
            RecipeHelper.applyIconFont(this.context, iconView, dict.optBoolean("iconIsSolid", false));

            return v;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // One type for every position, matching getViewTypeCount, so the grid can recycle any cell
        // for any item.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}

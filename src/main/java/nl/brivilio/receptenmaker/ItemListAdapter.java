/*
 * Adapter that shows a JSONArray as three kinds of row, chosen by each object's "type": section
 * headers (1), section footers (2) and tappable items (any other value). getView inflates one
 * layout per kind, reuses recycled views of that kind, and stores the bound JSONObject as the
 * view's tag. A tap on an item row reads that tag and passes the object to the ItemClickListener.
 * The array is the only data source, and ArrayAdapter's own list is not used for counts or items.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemListAdapter extends ArrayAdapter
{
    /**
     * Receives the JSONObject of a tapped item row; header and footer rows get no click listener.
     */
    public interface ItemClickListener
    {
        void onItemClicked(JSONObject item);
    }

    private Context context;
    private LayoutInflater inflater;
    private JSONArray items;
    private ItemClickListener listener;

    protected ItemListAdapter(Context context, JSONArray items, ItemClickListener listener)
    {
        // The -1 resource is never inflated, because getView is overridden.
        super(context, -1);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * optJSONObject yields null for an index out of range or for an entry that is not an object.
     */
    public JSONObject getItem(int i) {
        return items.optJSONObject(i);
    }

    public long getItemId(int i)
    {
        // Every row reports id 0; hasStableIds returns false, so the ids are not relied on.
        return 0;
    }

    public int getItemViewType(int i) {

        JSONObject item = this.getItem(i);

        // A missing or non-numeric "type" reads as 0 and gives a regular item.
        if (item.optInt("type") == 1) {
            return 1;
        } else if (item.optInt("type") == 2) {
            return 2;
        }

        return 0;
    }

    public int getCount()
    {
        // A null array shows as an empty list.
        if (items == null) return 0;

        return items.length();
    }

    public View getView(int i, View view, ViewGroup viewGroup)
    {
        final View rowView;
        final int mode = getItemViewType(i);

        // A recycled view has the same type as position i because getViewTypeCount declares the
        // three types, so only the text and tag need rebinding.
        if (mode == 1)
        {
            // Item is a header of a section
            if (view == null) {
                view = inflater.inflate(R.layout.list_section_header, viewGroup, false);
                // The font is applied once, when the view is inflated, and carries over when the
                // view is reused.
                RecipeHelper.applyFontToViews(getContext(), false, view.findViewById(R.id.title));
            }

            JSONObject item = getItem(i);
            view.setTag(item);

            TextView headerTextView = view.findViewById(R.id.title);
            // Header text is shown in upper case, using the default locale.
            headerTextView.setText(item.optString("headerText").toUpperCase());
        }
        else if (mode == 2)
        {
            // Item is a footer of a section
            if (view == null)
            {
                view = inflater.inflate(R.layout.list_section_footer, viewGroup, false);
                RecipeHelper.applyFontToViews(getContext(), false, view.findViewById(R.id.title));
            }

            final JSONObject item = getItem(i);
            view.setTag(item);

            TextView headerTextView = view.findViewById(R.id.title);
            headerTextView.setText(item.optString("footerText"));
        }
        else
        {
            // Item is a regular item
            if (view == null)
            {
                view = inflater.inflate(R.layout.list_item, viewGroup, false);
                // The listener is set once per inflated view and reads the tag at click time, so
                // after reuse it reports whichever item was bound last.
                rowView = view;

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (ItemListAdapter.this.listener != null)
                        {
                            JSONObject item = (JSONObject) rowView.getTag();

                            ItemListAdapter.this.listener.onItemClicked(item);
                        }
                    }
                });

                RecipeHelper.applyFontToViews(getContext(), false, view.findViewById(R.id.title), view.findViewById(R.id.sub_title));
                // Turns icon markup in the disclosure indicator's text into Font Awesome glyphs.
                Iconify.addIcons((TextView) view.findViewById(R.id.menu_default_disclosure_indicator));
            }

            JSONObject item = getItem(i);
            view.setTag(item);

            // Title
            TextView titleTextView = view.findViewById(R.id.title);
            titleTextView.setText(item.optString("title"));

            TextView subTitleTextView = view.findViewById(R.id.sub_title);
            subTitleTextView.setText(item.optString("subTitle"));
        }

        return view;
    }

    public int getViewTypeCount()
    {
        // Must equal the number of values getItemViewType returns, 0 to 2.
        return 3;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isEmpty()
    {
        // Reports non-empty even with zero rows, so an AdapterView's empty view is not shown for
        // this adapter.
        return false;
    }

    /**
     * Observers are dropped, so notifyDataSetChanged reaches no attached list.
     */
    public void registerDataSetObserver(DataSetObserver dataSetObserver)
    {

    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {

    }

    /**
     * Every row, headers and footers included, counts as enabled.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
}

/*
 * ArrayAdapter that shows each LookupItem as one text row, taking the text from the item's table
 * under the item's key. It reuses row views through a ViewHolder stored as the view tag.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for listview showing only a LookupItem as text
 */
public class TextItemAdapter extends ArrayAdapter {
    public TextItemAdapter(Context context, int layoutID, ArrayList objects) {
        super(context, layoutID, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated, and its TextView cached in the tag, only when no recycled view is
        // passed in; otherwise the cached holder avoids another lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_text, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.tvText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Every list entry must be a LookupItem, or the cast fails. A null item leaves the row's
        // existing text unchanged.
        LookupItem item = (LookupItem)this.getItem(position);
        if( item != null ) {
            viewHolder.textView.setText((String) item.getTable().get(item.getKey()));
        }
        return convertView;
    }
    private static class ViewHolder {
        private TextView textView;
    }
}

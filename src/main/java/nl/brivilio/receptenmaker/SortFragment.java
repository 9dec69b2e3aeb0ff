/*
 * Fragment that lists the sort options for either cookbooks or recipes, marks the active option
 * and reports a tapped option's sortKey to its host activity through SortKeyListener. Options are
 * built in onActivityCreated from boolean arguments as title and sortKey maps, in display order. A
 * tapped row's position indexes sortOptions directly, so the title list and sortOptions must keep
 * the same order. The fragment must be created with an arguments bundle, which is read without a
 * null check.
 */
package nl.brivilio.receptenmaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SortFragment extends Fragment
{
    protected static String TAG = "SortFragment";
    /**
     * Each entry holds a display "title" and the "sortKey" sent to the listener; the list order is
     * the row order.
     */
    private ArrayList<HashMap<String, String>> sortOptions;
    /**
     * sortKey from the arguments; it is null when none was passed, and then no row is marked.
     */
    private String activeSortKey;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.sortOptions = new ArrayList<HashMap<String, String>>();

        // Cookbook mode gives five fixed options; recipe mode gives six, plus two with either
        // edit-mode flag and four more with showKookstandSort, so at most twelve.
        boolean isSortKookboeken = getArguments().getBoolean("isSortKookboeken", false);

        if (isSortKookboeken == true) {
            HashMap<String, String> sortRecentlyUsedAsc = new HashMap<String, String>();
            sortRecentlyUsedAsc.put("title", "Laatst gebruikt");
            sortRecentlyUsedAsc.put("sortKey", "sortRecentlyUsedAsc");
            this.sortOptions.add(sortRecentlyUsedAsc);

            HashMap<String, String> sortNameAsc = new HashMap<String, String>();
            sortNameAsc.put("title", "Naam a-z");
            sortNameAsc.put("sortKey", "sortNameAsc");
            this.sortOptions.add(sortNameAsc);

            HashMap<String, String> sortNameDesc = new HashMap<String, String>();
            sortNameDesc.put("title", "Naam z-a");
            sortNameDesc.put("sortKey", "sortNameDesc");
            this.sortOptions.add(sortNameDesc);

            HashMap<String, String> sortTimeAsc = new HashMap<String, String>();
            sortTimeAsc.put("title", "Toegevoegd oud-nieuw");
            sortTimeAsc.put("sortKey", "sortTimeAsc");
            this.sortOptions.add(sortTimeAsc);

            HashMap<String, String> sortTimeDesc = new HashMap<String, String>();
            sortTimeDesc.put("title", "Toegevoegd nieuw-oud");
            sortTimeDesc.put("sortKey", "sortTimeDesc");
            this.sortOptions.add(sortTimeDesc);
        }
        else {
            HashMap<String, String> sortNameAsc = new HashMap<String, String>();
            sortNameAsc.put("title", "Receptnaam a-z");
            sortNameAsc.put("sortKey", "sortNameAsc");
            this.sortOptions.add(sortNameAsc);

            HashMap<String, String> sortNameDesc = new HashMap<String, String>();
            sortNameDesc.put("title", "Receptnaam z-a");
            sortNameDesc.put("sortKey", "sortNameDesc");
            this.sortOptions.add(sortNameDesc);

            HashMap<String, String> sortBereidingstijdAsc = new HashMap<String, String>();
            sortBereidingstijdAsc.put("title", "Bereidingstijd laag-hoog");
            sortBereidingstijdAsc.put("sortKey", "sortBereidingstijdAsc");
            this.sortOptions.add(sortBereidingstijdAsc);

            HashMap<String, String> sortBereidingstijdDesc = new HashMap<String, String>();
            sortBereidingstijdDesc.put("title", "Bereidingstijd hoog-laag");
            sortBereidingstijdDesc.put("sortKey", "sortBereidingstijdDesc");
            this.sortOptions.add(sortBereidingstijdDesc);

            HashMap<String, String> sortTimeAsc = new HashMap<String, String>();
            sortTimeAsc.put("title", "Toegevoegd oud-nieuw");
            sortTimeAsc.put("sortKey", "sortTimeAsc");
            this.sortOptions.add(sortTimeAsc);

            HashMap<String, String> sortTimeDesc = new HashMap<String, String>();
            sortTimeDesc.put("title", "Toegevoegd nieuw-oud");
            sortTimeDesc.put("sortKey", "sortTimeDesc");
            this.sortOptions.add(sortTimeDesc);

            // Either edit-mode flag is enough to add the two selection sorts.
            if (this.getArguments().getBoolean("kookboekOwnEditMode", false) || this.getArguments().getBoolean("recipesMatchingEditMode", false)) {
                HashMap<String, String> sortSelectionAsc = new HashMap<String, String>();
                sortSelectionAsc.put("title", "Selectie aan-uit");
                sortSelectionAsc.put("sortKey", "sortSelectionAsc");
                this.sortOptions.add(sortSelectionAsc);

                HashMap<String, String> sortSelectionDesc = new HashMap<String, String>();
                sortSelectionDesc.put("title", "Selectie uit-aan");
                sortSelectionDesc.put("sortKey", "sortSelectionDesc");
                this.sortOptions.add(sortSelectionDesc);
            }

            // Sorts by kookstand use and by views, each in both directions; "most" maps to the
            // Desc key.
            if (this.getArguments().getBoolean("showKookstandSort", false)) {
                HashMap<String, String> sortMostCooked = new HashMap<String, String>();
                sortMostCooked.put("title", "Meest bereid (kookstand gebruikt)");
                sortMostCooked.put("sortKey", "sortKookstandDesc");
                this.sortOptions.add(sortMostCooked);

                HashMap<String, String> sortLeastCooked = new HashMap<String, String>();
                sortLeastCooked.put("title", "Minst bereid (kookstand gebruikt)");
                sortLeastCooked.put("sortKey", "sortKookstandAsc");
                this.sortOptions.add(sortLeastCooked);

                HashMap<String, String> sortMostViewed = new HashMap<String, String>();
                sortMostViewed.put("title", "Meest bekeken");
                sortMostViewed.put("sortKey", "sortViewedDesc");
                this.sortOptions.add(sortMostViewed);

                HashMap<String, String> sortLeastViewed = new HashMap<String, String>();
                sortLeastViewed.put("title", "Minst bekeken");
                sortLeastViewed.put("sortKey", "sortViewedAsc");
                this.sortOptions.add(sortLeastViewed);
            }
        }

        this.activeSortKey = this.getArguments().getString("activeSortKey");

        View view = getView();

        TextView toolbarTitle = view.findViewById(R.id.sort_toolbar_title);
        RecipeHelper.applyFont(getActivity(), toolbarTitle, true);

        ListView listView = view.findViewById(R.id.sortKeys);
        // Row children do not take focus, so taps reach the list's item click listener.
        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l)
            {
                // The tapped row is marked in the adapter before the activity is told, so the
                // marker moves even when the host is not a SortKeyListener.
                SelectableListAdapter listAdapter = (SelectableListAdapter) parent.getAdapter();
                listAdapter.selectPosition(position);

                // position indexes sortOptions because sortTitles below is built from it in the
                // same order; a host that is not a SortKeyListener throws ClassCastException,
                // which is caught, so the tap only moves the marker.
                try
                {
                    ((SortKeyListener) SortFragment.this.getActivity()).onSortKeySelected(SortFragment.this.sortOptions.get(position).get("sortKey"));
                }
                catch (ClassCastException e)
                {
                    // The hosting activity does not implement SortKeyListener
                }
            }
        });

        ArrayList<String> sortTitles = new ArrayList<String>();
        ArrayList<String> selectedSortTitle = new ArrayList<String>();

        // With cookbook mode and activeSortKey "sortTimeDesc", sortTitles gets the five titles and
        // selectedSortTitle holds only "Toegevoegd nieuw-oud"; an unknown or null key leaves
        // selectedSortTitle empty.
        for (HashMap<String, String> item : this.sortOptions) {
            String title = item.get("title");
            sortTitles.add(title);

            if (this.activeSortKey != null && this.activeSortKey.equals(item.get("sortKey"))) {
                selectedSortTitle.add(title);
            }
        }

        SelectableListAdapter listAdapter = new SelectableListAdapter(getActivity(), sortTitles, false, selectedSortTitle, false);
        // The text colour is set before the adapter is attached to the list.
        listAdapter.textColor = RecipeHelper.getBlackColor();

        listView.setAdapter(listAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the sort_toolbar_title and sortKeys views used in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_sort, container, false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering slides in from the left and leaving slides out to the right; transit and
        // nextAnim are ignored.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_from_left : R.anim.slide_out_to_right);
        return animation;
    }
}

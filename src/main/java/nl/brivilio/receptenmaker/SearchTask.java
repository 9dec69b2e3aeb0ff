/*
 * Runs a recipe search for the activity, either by requesting a recipe list from the endpoint or
 * by filtering the cached recipes locally. The local path narrows the cache with include and
 * exclude words taken from "textFilter" and with the activity's selected categories, sorts the
 * matches by the "sortKey" setting, and cuts one page starting at "startAt". It then posts that
 * page, led by a map holding the total match count, to the UI thread through ResultsPublisher,
 * which reads owner and semiOffline from this task.
 */
package nl.brivilio.receptenmaker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

class SearchTask implements Runnable {

	/**
	 * Activity that is searched for and receives the results; ResultsPublisher reads it too.
	 */
	final SearchActivity owner;
	private final boolean cached;
	private final HashMap params;
	/**
	 * Passed unchanged to showResults along with the page.
	 */
	final boolean semiOffline;
	private final String endPoint;


	SearchTask(SearchActivity owner, boolean cached, HashMap params, boolean semiOffline, String endPoint) {

		this.owner = owner;
		this.cached = cached;
		this.params = params;
		this.semiOffline = semiOffline;
		this.endPoint = endPoint;
	}

	@Override
	public void run() {

		// Does no work once the activity is closing.
		if(owner.isFinishing()) {
			return;
		}
		// geen cache gevraagd en internet beschikbaar, of geen volledige gegevens:
		// online zoeken
		if(!cached && RecipeHelper.isNetworkAvailable(owner) || owner.getType() != 2) {

			// Because && binds tighter than ||, this branch runs when no cache was asked for and
			// the network is up, or whenever the activity type is not 2; the request gets a new,
			// empty map rather than params.
			HashMap sendParams = new HashMap();

			RecipeHelper.loadRecipeList(owner, owner, endPoint, "object",
					1, null, sendParams, false, 10000);

		} else {
			// zoeken in de reeds binnengehaalde recepten
			owner.setPendingUpdate(false);
			ArrayList cache = RecipeHelper.loadCachedRecipes(owner);
			ArrayList resultsList = new ArrayList();

			boolean matched = false;
			String filter = (String) params.get("textFilter");
            ArrayList includeFilters = null;
            ArrayList excludeFilters = null;

			if(filter != null && !filter.equals("")) {

				// Example: "  Pasta -kaas ui" becomes "pasta -kaas ui", giving include [pasta] and
				// exclude [kaas]; "ui" is dropped as shorter than 3 characters.
				filter = filter.toLowerCase();
				filter = filter.trim();
				filter = filter.replaceAll("  +", " ");
				String[] filters = filter.split(" ");

				includeFilters = new ArrayList();
				excludeFilters = new ArrayList();
				for(String s : filters) {

					if(s.length() < 3) {
						continue;
					}
					if(s.substring(0, 1).equals("-")) {
						// An exclude word needs at least 3 characters after the dash, so "-ui" is
						// discarded rather than treated as an include word.
						if(s.length() >= 4) {
							excludeFilters.add(s.substring(1));
						}
					}
					else if(s.length() >= 3) {
						includeFilters.add(s);
					}
				}
				// Empty lists become null so the matching loops below are skipped.
				if(includeFilters.size() <= 0) {
					includeFilters = null;
				}
				if(excludeFilters.size() <= 0) {
					excludeFilters = null;
				}
			}

			ArrayList categories = null;
			if(owner.getCategories() != null && owner.getCategories().size() > 0) {

				// Each selected name is looked up by "key", ignoring case; an unknown name gets a
				// new CategoryItem whose key and title are both that name.
				ArrayList categoriesList = RecipeHelper.getCategories(owner);
				categories = new ArrayList();
				for(Object obj : owner.getCategories()) {

					String category = (String) obj;
					boolean found = false;
					for(Object obj2 : categoriesList) {

						CategoryItem item = (CategoryItem) obj2;
						if(((String) item.getTable().get("key")).equalsIgnoreCase(category)) {

							categories.add(item);
							found = true;
							break;
						}
					}
					if(!found) {

						Hashtable table = new Hashtable();
						table.put("key", category);
						table.put("title", category);
						categories.add(new CategoryItem(table, "title"));
					}
				}
			}

			// kies welke van de gecachete resultaten er in een nieuwe lijst moet voorkomen
			for(Object obj : cache) {

				HashMap resultsItem = (HashMap)obj;
				boolean excluded = false;
                // A recipe is dropped as soon as any exclude word matches any of the five searched
                // fields.
                if (excludeFilters != null) {
                    for (Object obj0 : excludeFilters) {
                        String word = (String) obj0;
                        if (SearchActivity.matchesText(word, resultsItem, "naam")
                                || SearchActivity.matchesText(word, resultsItem, "tags")
                                || SearchActivity.matchesText(word, resultsItem, "ingredienten")
                                || SearchActivity.matchesText(word, resultsItem, "soortGerecht")
                                || SearchActivity.matchesText(word, resultsItem, "omschrijving")) {

                            excluded = true;
                            break;
                        }
                    }
                    if (excluded) {
                        continue;
                    }
                }
				if(includeFilters != null) {
					// Every include word must match at least one field; the first word that
					// matches none rejects the recipe.
					for(Object obj0 : includeFilters) {

						String word = (String)obj0;
						if(SearchActivity.matchesText(word, resultsItem, "naam")
								|| SearchActivity.matchesText(word, resultsItem, "tags")
								|| SearchActivity.matchesText(word, resultsItem, "ingredienten")
								|| SearchActivity.matchesText(word, resultsItem, "soortGerecht")
								|| SearchActivity.matchesText(word, resultsItem, "omschrijving")) {
							matched = true;
						} else {
							matched = false;
							break;
						}
					}
					if(!matched) {
						continue;
					}
				}
				// Only recipes that passed the text filters get here; resetting matched keeps a
				// false left from an earlier recipe from carrying over when there are no include
				// words.
				matched = true;
				if(categories != null) {

					matched = false;
					String recipeCategoryField = (String)resultsItem.get("soortGerecht");
					// With categories selected, a recipe without soortGerecht can never match.
					if(recipeCategoryField == null || recipeCategoryField.equals("")) {
						continue;
					}
					// soortGerecht holds comma-separated entries; the recipe matches when any
					// trimmed entry equals a selected item's "key" or its value under getKey(),
					// ignoring case.
					String[] recipeCategories = recipeCategoryField.split(",");
					for(String recipeCategory : recipeCategories) {
						recipeCategory = recipeCategory.trim().toLowerCase();
						for(Object obj2 : categories) {
							CategoryItem item = (CategoryItem) obj2;
							if(((String) item.getTable().get("key")).equalsIgnoreCase(recipeCategory) ||
									((String) item.getTable().get(item.getKey())).equalsIgnoreCase(recipeCategory)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							break;
						}
					}
				}
				if(matched) {
					resultsList.add(resultsItem);
				}
			}

			// A page size of 0 means no limit.
			int pageSize = owner.getPageSize();
			int start = 0;
			String startParam = (String)params.get("startAt");
			if(startParam != null) {
				try {
					// A malformed startAt is logged and start stays 0.
					start = Integer.parseInt(startParam);
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// nu de resultaten sorteren zoals in de instellingen is gekozen
			int i = 0;
			SharedPreferences settings = owner.getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean sorted = false;
			String sortKey = settings.getString("sortKey", "");
			// An empty or unrecognised key leaves sorted false and falls through to the default
			// order.
			if(!sortKey.equals("")) {
				if(sortKey.equals("sortNameAsc")) {
					Collections.sort(resultsList, new NameAscComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortNameDesc")) {
					Collections.sort(resultsList, new NameDescComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortBereidingstijdAsc")) {
					Collections.sort(resultsList, new PrepTimeAscComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortBereidingstijdDesc")) {
					Collections.sort(resultsList, new PrepTimeDescComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortTimeAsc")) {
					Collections.sort(resultsList, new ObjectIdAscComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortTimeDesc")) {
					Collections.sort(resultsList, new ObjectIdDescAltComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortViewedAsc")) {
					Collections.sort(resultsList, new ViewedAscComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortViewedDesc")) {
					Collections.sort(resultsList, new ViewedDescComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortKookstandAsc")) {
					Collections.sort(resultsList, new KookstandAscComparator(this));
					sorted = true;
				}
				else if(sortKey.equals("sortKookstandDesc")) {
					Collections.sort(resultsList, new KookstandDescComparator(this));
					sorted = true;
				}
			}
			if(!sorted) {
				// zorg dat de nieuwe recepten bovenaan komen te staan
				Collections.sort(resultsList, new ObjectIdDescComparator(this));
			}

			ArrayList sortedResults = new ArrayList();
			// eerste item: het totaal aantal resultaten, daarna de gevraagde pagina
			HashMap header = new HashMap();
			// The count covers every match, not just the returned page.
			header.put("resultCount", String.valueOf(resultsList.size()));
			sortedResults.add(header);
			for(Object obj4 : resultsList) {
				HashMap resultsItem = (HashMap) obj4;
				// Items before start are skipped while i still advances, so with start 20 and
				// pageSize 10 exactly indices 20 to 29 are copied.
				if(!(start > 0 && i < start)) {
					if(pageSize != 0 && i >= start + pageSize) {
						break;
					}
					sortedResults.add(resultsItem);
				}
				i++;
			}
			// de resultaten weergeven, in de UI-thread
			owner.runOnUiThread(new ResultsPublisher(this, sortedResults));
		}
	}
}

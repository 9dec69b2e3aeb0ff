/*
 * Orders recipe maps alphabetically by "naam", ignoring case, with nameless recipes placed after
 * all named ones.
 */
package nl.brivilio.receptenmaker;

import java.util.Comparator;
import java.util.HashMap;

class NameAscComparator implements Comparator
{

	private final SearchTask outer;

	NameAscComparator(SearchTask outer) {
		this.outer = outer;
	}

	public int compare(Object object, Object object1)
	{
		return compareNameAsc((HashMap)object, (HashMap)object1);
	}

	public int compareNameAsc(HashMap recipeA, HashMap recipeB)
	{
		String s = (String)recipeA.get("naam");
		String s1 = (String)recipeB.get("naam");
		// Null and empty names equal each other and rank above any name, e.g. "" against "Soep"
		// gives 1.
		if(s1 == null || s1.equals(""))
			return s == null || s.equals("") ? 0 : -1;
		return s == null || s.equals("") ? 1 : s.compareToIgnoreCase(s1);
	}
}

/*
 * Orders recipe maps by "naam" in reverse case-insensitive order, still keeping nameless recipes
 * last.
 */
package nl.brivilio.receptenmaker;

import java.util.Comparator;
import java.util.HashMap;

class NameDescComparator implements Comparator
{

	private final SearchTask outer;

	NameDescComparator(SearchTask outer) {
		this.outer = outer;
	}

	public int compare(Object object, Object object1)
	{
		return compareNameDesc((HashMap)object, (HashMap)object1);
	}

	public int compareNameDesc(HashMap recipeA, HashMap recipeB)
	{
		String s = (String)recipeA.get("naam");
		String s1 = (String)recipeB.get("naam");
		if(s1 == null || s1.equals(""))
			return s == null || s.equals("") ? 0 : -1;
		// Swapping the operands reverses the order: "Appel" against "Zuurkool" yields a positive
		// value, so "Zuurkool" comes first.
		return s == null || s.equals("") ? 1 : s1.compareToIgnoreCase(s);
	}
}

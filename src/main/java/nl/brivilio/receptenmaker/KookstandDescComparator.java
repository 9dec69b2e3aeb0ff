/*
 * Orders recipe maps by kookstandUsedCounter in descending numeric order; recipes without the
 * counter come last.
 */
package nl.brivilio.receptenmaker;

import java.util.Comparator;
import java.util.HashMap;

class KookstandDescComparator implements Comparator
{

	private final SearchTask outer;

	KookstandDescComparator(SearchTask outer) {
		this.outer = outer;
	}

	public int compare(Object object, Object object1)
	{
		return compareKookstandDesc((HashMap)object, (HashMap)object1);
	}

	public int compareKookstandDesc(HashMap recipeA, HashMap recipeB)
	{
		String s = (String)recipeA.get("kookstandUsedCounter");
		String s1 = (String)recipeB.get("kookstandUsedCounter");
		// Missing or empty counters sort after any present value; two missing ones compare equal.
		if(s1 == null || s1.equals(""))
			return s == null || s.equals("") ? 0 : -1;
		if(s == null || s.equals(""))
			return 1;
		int i = 0;
		int j = 0;
		try
		{
			i = Integer.parseInt(s);
		}
		catch(NumberFormatException numberformatexception1)
		{
		}
		try
		{
			j = Integer.parseInt(s1);
		}
		catch(NumberFormatException numberformatexception)
		{
		}
		if(i == j)
			return 0;
		// Larger counts go first: "7" against "3" gives -1; a string that fails to parse counts as
		// 0.
		return i >= j ? -1 : 1;
	}
}

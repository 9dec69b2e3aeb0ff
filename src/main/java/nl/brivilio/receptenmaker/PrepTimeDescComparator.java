/*
 * Orders recipe maps by totalBereidingstijd as an integer, largest first, with recipes that have
 * no value sorted last.
 */
package nl.brivilio.receptenmaker;

import java.util.Comparator;
import java.util.HashMap;

class PrepTimeDescComparator implements Comparator
{

	private final SearchTask outer;

	PrepTimeDescComparator(SearchTask outer) {
		this.outer = outer;
	}

	public int compare(Object object, Object object1)
	{
		return comparePrepTimeDesc((HashMap)object, (HashMap)object1);
	}

	public int comparePrepTimeDesc(HashMap recipeA, HashMap recipeB)
	{
		String s = (String)recipeA.get("totalBereidingstijd");
		String s1 = (String)recipeB.get("totalBereidingstijd");
		// Null or empty values go after any present value, e.g. "" against "30" returns 1.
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
		// "45" against "30" gives -1, so 45 comes first; a value that fails to parse counts as 0.
		return i >= j ? -1 : 1;
	}
}

/*
 * Orders recipe maps by integer objectID, largest first, with recipes lacking an ID at the end;
 * SearchTask uses it for the sortTimeDesc setting.
 */
package nl.brivilio.receptenmaker;

import java.util.Comparator;
import java.util.HashMap;

class ObjectIdDescAltComparator implements Comparator
{

	private final SearchTask outer;

	ObjectIdDescAltComparator(SearchTask outer) {
		this.outer = outer;
	}


	public int compare(Object object, Object object1)
	{
		return compareObjectIdDescAlt((HashMap)object, (HashMap)object1);
	}

	public int compareObjectIdDescAlt(HashMap recipeA, HashMap recipeB)
	{
		String s = (String)recipeA.get("objectID");
		String s1 = (String)recipeB.get("objectID");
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
		// "9" against "4" returns -1, placing 9 first; IDs that fail to parse count as 0, and
		// equal values return 0.
		return i >= j ? -1 : 1;
	}
}

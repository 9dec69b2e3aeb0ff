package nl.brivilio.receptenmaker;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Ordered case-insensitively by the string under key. It serializes only if every value in the
 * table is serializable.
 */
public class LookupItem implements Comparable, Serializable {
	private Hashtable table;
    private String    key;
    
    /**
     * @param table key-value data of the item
     * @param key the key of the value that is shown and compared
     */
    protected LookupItem(Hashtable table, String key) {
        this.table = table; 
        this.key   = key;
    }
	
    /**
     * Both values must be Strings present in their tables, or this throws. Each side uses its own
     * key.
     */
    public int compareByValue(LookupItem other) {
    	String item1 = (String)table.get(key);
    	String item2 = (String)other.getTable().get(other.getKey());
    	int result = item1.compareToIgnoreCase(item2);
    	return result;
    }
    
    /**
     * Throws ClassCastException for anything that is not a LookupItem.
     */
    public int compareTo(Object other)      { return compareByValue((LookupItem)other); }
    protected Hashtable getTable()          { return table; }
    protected String    getKey()            { return key; }
    public String    toString()             { return (String)table.get(key); }

}

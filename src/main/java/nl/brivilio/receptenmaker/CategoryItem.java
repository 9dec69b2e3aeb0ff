package nl.brivilio.receptenmaker;

import java.util.Hashtable;

/**
 * Ordered case-insensitively by the string stored under key, and shown as that string.
 */
public class CategoryItem implements Comparable {
	private Hashtable table;
    private String    key;
    
    /**
     * @param table key-value data of the item
     * @param key the key of the value that is shown and compared
     */
    protected CategoryItem(Hashtable table, String key) {
        this.table = table; 
        this.key   = key;
    }
	
    /**
     * Both values must be Strings present in their tables, or this throws. Each side uses its own
     * key, so the two keys may differ.
     */
    public int compareByValue(CategoryItem other) {
    	String item1 = (String)table.get(key);
    	String item2 = (String)other.getTable().get(other.getKey());
    	return item1.compareToIgnoreCase(item2);
    }
    
    /**
     * Throws ClassCastException for anything that is not a CategoryItem.
     */
    public int compareTo(Object other)      { return compareByValue((CategoryItem)other); }
    protected Hashtable getTable()          { return table; }
    protected String    getKey()            { return key; }
    public String    toString()             { return (String)table.get(key); }
}

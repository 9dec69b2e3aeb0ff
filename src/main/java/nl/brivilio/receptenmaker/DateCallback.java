/*
 * Callback interface whose single method receives a java.util.Date value.
 */
package nl.brivilio.receptenmaker;

import java.util.Date;

public interface DateCallback {
    void onDateSet(Date date);
}

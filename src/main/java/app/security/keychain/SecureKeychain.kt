package app.security.keychain

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in account's values (user, username, password, email, loggedIn), kept in the app's
 * private preferences so they survive a restart. App.onCreate calls init before any other use.
 */
object SecureKeychain {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("keychain", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun hasKey(key: String): Boolean = preferences.contains(key)

    @JvmStatic
    fun read(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key, so hasKey is false afterwards. */
    @JvmStatic
    fun write(key: String, value: String?) {
        // commit, so a value written just before an activity switch is on disk for the next screen
        preferences.edit().putString(key, value).commit()
    }

    @JvmStatic
    fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }
}

/*
 * Callbacks through which a WebView client reports page starts, page finishes and intercepted link
 * URLs.
 */
package nl.brivilio.receptenmaker;

public interface RecipeListener {
    void onPageFinished(String url);
    void onUrlIntercepted(String url);
    void onPageStarted(String url);
}

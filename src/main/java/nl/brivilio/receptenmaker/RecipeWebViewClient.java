/*
 * A WebView client that reports page events to a RecipeListener and routes links by scheme.
 * onPageStarted sets the loading flags, shows the search layout on every page except the
 * configured sites page, notifies the listener and restarts a 30-second TimeoutTask.
 * onPageFinished clears loading, notifies the listener, marks the page loaded and cancels the
 * task. When interceptLinks is set, every clicked link goes to the listener first. Otherwise
 * mailto links become an e-mail intent. The receptenmaker:action/addOwnRecipe deep link is
 * broadcast locally and closes the activity, and other receptenmaker: links open through a view
 * intent.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class RecipeWebViewClient extends WebViewClient {

    private Activity activity;

    private ProgressBar progressBar;

    protected String homeUrl;
    protected boolean openExternally;
    protected boolean interceptLinks;
    /**
     * True from onPageStarted until onPageFinished.
     */
    protected boolean loading;

    /**
     * Called only while the activity exists and is not finishing, so callbacks never reach a
     * closing screen.
     */
    private RecipeListener listener;

    final int timeoutMillis = 30000;
    /**
     * Sleeps in one-second steps so cancellation stops it within about a second. onPostExecute
     * runs only when it was not cancelled, and then warns if the page never finished.
     */
    private class TimeoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            long incrementMillis = 1000;
            for(long i = 0; i < timeoutMillis; i += incrementMillis) {
                try {
                    Thread.sleep(incrementMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ( isCancelled() ) {
                    break;
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if ( !pageLoaded && activity != null && !activity.isFinishing() ) {
                RecipeHelper.showMessage(activity, "De pagina kon niet worden geladen. Controleer je internetverbinding of probeer het later nog eens.");
            }
        }
    }

    TimeoutTask timeoutTask;
    boolean pageLoaded;

    public RecipeWebViewClient(Activity activity, RecipeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    protected void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        loading = false;
        if ( progressBar != null ) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if ( listener != null && activity != null && !activity.isFinishing() ) {
            listener.onPageFinished(url);
        }
        // Set after notifying the listener and before cancelling the timeout task.
        pageLoaded = true;

        if ( timeoutTask != null ) {
            timeoutTask.cancel(true);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        loading = true;
        pageLoaded = false;

        if ( progressBar != null ) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The comparison URL comes from the app's configuration map. If the key is missing,
        // optString gives an empty string, so the search layout stays visible on every real page.
        String sitesUrl = ((App)activity.getApplication()).getConfigUrlMap().optString("contentsFromReceptenSites");
        if ( url.equals(sitesUrl) ) {
            // The lookup is repeated and null-checked because the hosting layout may not contain a
            // search view.
            if ( activity.findViewById(R.id.layout_search) != null ) {
                activity.findViewById(R.id.layout_search).setVisibility(View.GONE);
            }
        } else {
            if ( activity.findViewById(R.id.layout_search) != null ) {
                activity.findViewById(R.id.layout_search).setVisibility(View.VISIBLE);
            }
        }

        if ( listener != null && activity != null && !activity.isFinishing() ) {
            listener.onPageStarted(url);
        }

        // Cancels any previous timeout, so each navigation gets its own 30-second window.
        if ( timeoutTask != null ) {
            timeoutTask.cancel(true);
        }
        timeoutTask = new RecipeWebViewClient.TimeoutTask();
        timeoutTask.execute(null, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Takes priority over all other routing. With interception on, even mailto and deep links
        // go only to the listener.
        if ( interceptLinks && listener != null && activity != null && !activity.isFinishing() ) {
            listener.onUrlIntercepted(url);
            return true;
        }

        if ( url.startsWith("mailto:") ) {

            MailTo mt = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            if ( mt.getSubject() != null ) {
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            }
            if ( mt.getBody() != null ) {
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            }
            if ( mt.getTo() != null ) {
                i.putExtra(i.EXTRA_EMAIL, new String[]{mt.getTo()});
            }

            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                RecipeHelper.showMessage(activity, "Er is geen e-mail app gevonden");
            }

            return true;

        } else if ( url.startsWith("receptenmaker:") ) {

            // Both keys are checked for null before equals, because links that are not
            // app-specific may lack them.
            HashMap returnValues = RecipeHelper.parseDeepLink(url);
            // The action/addOwnRecipe deep link is sent as an "addOwnRecipe" intent through
            // LocalBroadcastManager, and this activity closes.
            if ( returnValues.get("appSpecificType") != null && returnValues.get("appSpecificId") != null && returnValues.get("appSpecificType").equals("action") && returnValues.get("appSpecificId").equals("addOwnRecipe") ) {

                Intent messageIntent = new Intent("addOwnRecipe");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(messageIntent);
                // The activity closes right after broadcasting, so handling is left to whichever
                // component receives "addOwnRecipe".
                activity.finish();

            } else {
                // Open receptenmaker link in other activity
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(i);
            }
            return true;
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }
}

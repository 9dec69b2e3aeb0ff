/*
 * A WebView client that toggles a progress bar while pages load and shows a warning if a load does
 * not finish within 30 seconds. onPageStarted resets pageLoaded and starts a fresh TimeoutTask.
 * onPageFinished sets pageLoaded and cancels the task, and the task's result step reads that same
 * flag. shouldOverrideUrlLoading routes links as follows. When openExternally is set, every URL
 * except homeUrl is sent to another app. mailto links become an e-mail compose intent, and
 * receptenmaker: links become a view intent handled outside the WebView.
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

public class LinkWebViewClient extends WebViewClient {

    private Activity activity;

    private ProgressBar progressBar;

    protected String homeUrl;
    protected boolean openExternally;

    /**
     * Total wait before warning: the task loops 30 times with 1000 ms sleeps.
     */
    final int timeoutMillis = 30000;
    /**
     * Sleeps in one-second steps and checks isCancelled after each step, so a cancel stops the
     * loop within about a second. A cancelled AsyncTask skips onPostExecute, so the warning
     * appears only after a full uninterrupted wait.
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
            // pageLoaded is the deciding check here. A load that finished without cancelling this
            // task still produces no message.
            if ( !pageLoaded && activity != null && !activity.isFinishing() ) {
                RecipeHelper.showMessage(activity, "De pagina kon niet worden geladen. Controleer je internetverbinding of probeer het later nog eens.");
            }
        }
    }

    TimeoutTask timeoutTask;
    boolean pageLoaded;

    public LinkWebViewClient(Activity activity) {
        this.activity = activity;
    }

    protected void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if ( progressBar != null ) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Set before cancelling, so a task that is already past its loop sees the page as loaded.
        pageLoaded = true;

        if ( timeoutTask != null ) {
            timeoutTask.cancel(true);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        pageLoaded = false;

        if ( progressBar != null ) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Cancels the previous task, so a redirect or new navigation restarts the 30-second window
        // instead of keeping an older one alive.
        if ( timeoutTask != null ) {
            timeoutTask.cancel(true);

        }

        timeoutTask = new LinkWebViewClient.TimeoutTask();
        timeoutTask.execute(null, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // homeUrl itself falls through, so that page stays inside the WebView. Links are consumed
        // (true) even when no app can open them.
        if ( openExternally && url != null && !url.equals(homeUrl) ) {
            // Open link in other app/browser
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
            return true;
        }

        if ( url.startsWith("mailto:") ) {

            // The address, subject and body are moved into intent extras, while the intent data
            // stays a bare "mailto:".
            MailTo mt = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            if ( mt.getSubject() != null ) {
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            }
            if ( mt.getBody() != null ) {
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            }
            if ( mt.getTo() != null ) {
                // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in
                // one.
                i.putExtra(i.EXTRA_EMAIL, new String[]{mt.getTo()});
            }

            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                RecipeHelper.showMessage(activity, "Er is geen e-mail app gevonden");
            }

            return true;

        } else if ( url.startsWith("receptenmaker:") ) {

            // Open receptenmaker link in other activity
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(i);
            return true;
        }
        view.loadUrl(url);
        return false;
    }

}

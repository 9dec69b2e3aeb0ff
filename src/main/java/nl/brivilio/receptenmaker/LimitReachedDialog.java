/*
 * Shows a subscription offer when a free limit is reached and can open a payment page for it.
 * showSubscriptionDialog builds the message from the given type and from the app configuration
 * (cookbook limit, yearly price). If a username is set, the dialog gets a start button. That
 * button calls fetchPaymentLink, which shows a progress dialog and posts a request on a background
 * thread with call id 1. The reply arrives in onResponse, which closes the progress dialog and
 * opens the returned URL in an external viewer. The timer and dialog fields are shared between the
 * timer thread, the UI thread and the response callback.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LimitReachedDialog implements ResponseCallback {

    /**
     * Progress dialog currently on screen. It is assigned on the UI thread by the timer task and
     * cleared by dismissDialog or by the dialog's own button listener.
     */
    private AlertDialog dialog;
    /**
     * Timer whose pending task will create the progress dialog. It is non-null only until
     * dismissDialog cancels it.
     */
    private Timer timer;
    /**
     * Set true when the user closes the progress dialog and reset for each new message.
     */
    private boolean dismissed;

    /**
     * Type keys for showSubscriptionDialog that pick its opening sentence. TYPE_FROM_SETTINGS has
     * no branch of its own, so it gets only the common subscription text.
     */
    public static String TYPE_OWN_COOKBOOKS = "payment_type_kookboeken_own";
    public static String TYPE_FROM_SETTINGS = "payment_type_from_settings";
    public static String TYPE_ONLY_SUBSCRIBERS = "payment_type_only_for_subscribers";
    public static String TYPE_EXTRA_RECIPES = "payment_type_extra_recepten";

    private Activity activity;

    public LimitReachedDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passes a delay of 0.0, so the progress dialog is scheduled at once. The request then runs
     * off the UI thread, and its reply is handled in onResponse.
     */
    private void fetchPaymentLink() {
        showDelayedMessage("Informatie wordt opgehaald...", 0.0);
        final Activity activity = this.activity;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("function", "getSubscriptionPaymentLink");
                // Call id 1 is the only id onResponse acts on.
                RecipeHelper.postWithDefaults(activity, LimitReachedDialog.this, params, 1);
            }
        });
        thread.start();
    }

    /**
     * Safe to call more than once. Cancelling the timer first keeps a task that has not yet run
     * from opening a dialog after this one is gone.
     */
    private void dismissDialog() {
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }
        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Here f is a delay in milliseconds, truncated to int; for example, 0.0 schedules the task
     * immediately. Any earlier dialog is closed first, so at most one is tracked at a time.
     */
    private void showDelayedMessage(final String message, double f) {
        dismissDialog();
        dismissed = false;
        timer = new Timer();
        final Activity activity = this.activity;
        timer.schedule(new TimerTask() {
            public void run() {
                if ( !activity.isFinishing() ) {
                    // Timer tasks run on the timer's own thread, so building the dialog has to be
                    // handed to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog = RecipeHelper.showProgressDialog(activity, "", message, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialog = null;
                                    dismissed = true;
                                }
                            }, false, false);
                        }
                    });
                }
            }
        }, (int)f);
    }

    @Override
    public void onResponse(HashMap map, int callId) {

        // The reply can arrive after the screen was closed. In that case nothing is shown and the
        // progress dialog is left as it is.
        if ( activity == null || activity.isFinishing() ) {
            return;
        }

        if ( callId == 1 ) {
            dismissDialog();
            // Assumes the reply map holds a "status" entry. Any value other than "ok" shows the
            // generic error instead of opening a link.
            if ( map.get("status").equals("ok") ) {

                String paymentUrl = (String)map.get("paymentUrl");

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                activity.startActivity(i);

            } else {
                RecipeHelper.showUnknownError(activity);
            }
        }
    }

    protected void showSubscriptionDialog(String type) {

        // A null type falls back to the extra-recipes message.
        if ( type == null ) {
            type = LimitReachedDialog.TYPE_EXTRA_RECIPES;
        }

        JSONObject config = RecipeHelper.getConfiguration2(activity);
        // Stays 0 when no configuration is available, so the own-cookbooks sentence then reads
        // "0".
        int cookbooksLimit = 0;
        if ( config != null ) {
            cookbooksLimit = config.optInt("cookbooksLimit");
        }
        String message = "";
        if ( type.equals(LimitReachedDialog.TYPE_EXTRA_RECIPES) ) {
            message += "Je zit aan het maximum aantal recepten dat je kunt opslaan. ";
        } else if ( type.equals(LimitReachedDialog.TYPE_OWN_COOKBOOKS) ) {
            message += "Je kunt gratis " + cookbooksLimit + " eigen kookboeken aanmaken. ";
        } else if ( type.equals(LimitReachedDialog.TYPE_ONLY_SUBSCRIBERS) ) {
            message += "Deze functionaliteit kun je alleen gebruiken als je een abonnement op Receptenmaker afneemt! ";
        }

        message += "Door een abonnement op Receptenmaker te nemen voor nog geen euro per maand";

        if ( config != null ) {
            // optString yields an empty string for a missing key, and parsing that throws. In that
            // case the price part is left out; a value such as "12.5" is appended in formatted
            // form.
            String priceStr = config.optString("priceSubscription");
            try {
                double price = Double.parseDouble(priceStr);
                message += " (je betaalt per jaar " + RecipeHelper.formatCurrency(price) + ")";
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        message += " kun je een onbeperkt aantal recepten en kookboeken opslaan, verdwijnt de reclame en maak je gebruik van alle functies!";

        // Without a username, only an information dialog is shown, with no way to start paying.
        // Otherwise the positive button starts fetchPaymentLink and the negative one just closes
        // the dialog.
        if ( RecipeHelper.isUsernameMissing(activity)) {
            message += " Voordat je een abonnement kunt starten, moet je een account instellen onder instellingen (zonder uit te loggen!).";
            RecipeHelper.showDialog(activity, "Abonnement", message);
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("Abonnement");
            final String finalMessage = message;
            alertDialogBuilder.setMessage(finalMessage).setPositiveButton("Abonnement starten",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            LimitReachedDialog.this.fetchPaymentLink();
                        }
                    });
            alertDialogBuilder.setNegativeButton("Annuleren", null);
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }
}

/*
 * Background body that posts the accepted parameters; the response returns to the activity's
 * onResponse under the stored request code.
 */
package nl.brivilio.receptenmaker;

class TermsRequestRunnable implements Runnable {
    final TermsAcceptListener listener;

    TermsRequestRunnable(TermsAcceptListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RecipeHelper.postWithDefaults(
                listener.activity,
                listener.activity,
                listener.params,
                listener.requestCode
        );
    }
}

/*
 * Opens a progress dialog showing the delay task's message, stores it on the activity, and routes
 * its clicks to DialogClickListener.
 */
package nl.brivilio.receptenmaker;

class SearchDialogRunnable implements Runnable {

	final SearchDelayTask outer;

	SearchDialogRunnable(SearchDelayTask outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.owner.setProgressDialog(RecipeHelper.showProgressDialog(
				outer.owner, "", outer.message, new DialogClickListener(this), false, false));
	}
}

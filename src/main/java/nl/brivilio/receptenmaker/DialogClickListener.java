/*
 * When the progress dialog's button is clicked, clears the activity's stored dialog and flags the
 * pending response as ignored.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

	private final SearchDialogRunnable outer;

	DialogClickListener(SearchDialogRunnable outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reaches the activity through the creating runnable and its delay task.
		outer.outer.owner.setProgressDialog(null);
		outer.outer.owner.setResponseIgnored(true);
	}
}

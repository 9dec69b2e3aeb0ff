/*
 * When the timer fires, posts a progress-dialog runnable to the UI thread unless the activity is
 * already finishing.
 */
package nl.brivilio.receptenmaker;

import java.util.TimerTask;

class SearchDelayTask extends TimerTask {

	final SearchActivity owner;
	/**
	 * Text shown in that dialog.
	 */
	final String message;

	SearchDelayTask(SearchActivity owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		if(!owner.isFinishing()) {
			owner.runOnUiThread(new SearchDialogRunnable(this));
		}
	}
}

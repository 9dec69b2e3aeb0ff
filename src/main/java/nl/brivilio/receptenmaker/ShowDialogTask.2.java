package nl.brivilio.receptenmaker;

class ShowDialogTask implements Runnable {

	final SearchDelayTask outer;

	ShowDialogTask(SearchDelayTask outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		// The title is blank. The returned dialog is kept on the activity, and the click listener
		// clears it again.
		outer.owner.setProgressDialog(RecipeHelper.showProgressDialog(
				outer.owner, "", outer.message, new DialogClickListener(this), false, false));
	}
}

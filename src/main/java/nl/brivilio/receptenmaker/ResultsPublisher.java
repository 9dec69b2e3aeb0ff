package nl.brivilio.receptenmaker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Hands the finished page, with its leading count header, to the activity on the UI thread,
 * passing semiOffline unchanged.
 */
class ResultsPublisher implements Runnable {

	private final SearchTask outer;
	private final ArrayList results;

	ResultsPublisher(SearchTask outer, ArrayList results) {
		this.outer = outer;
		this.results = results;
	}

	public void run() {
		try {
			outer.owner.showResults(results, outer.semiOffline);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}

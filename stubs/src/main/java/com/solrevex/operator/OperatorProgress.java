// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator;

public final class OperatorProgress {

	private int total;
	private int completed;
	private boolean checkForStop;

	public void setTotal(int total) {
		this.total = total;
	}

	public void setCheckForStop(boolean checkForStop) {
		this.checkForStop = checkForStop;
	}

	public void step(int steps) {
		completed += steps;
	}

	public void complete() {
		completed = total;
	}
}

/*
 * Delivers one bond-state change to a view. The constructor captures the view, device name,
 * address and state code, and run wraps them in a BondEvent passed to the view's bondStatus; all
 * fields are final, so every run sends the same values.
 */
package app.alvanex.actions;

import app.bond.BondEvent;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

public final class BondStatusTask implements Runnable {

	public final AlvaNexView view;

	public final String deviceName;

	public final String deviceAddress;

	/**
	 * Passed through unchanged; its meaning is settled by BondEvent and the view, not here.
	 */
	public final int bondState;

	public BondStatusTask(AlvaNexView view, String deviceName, String deviceAddress, int bondState) {
		this.view = view;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.bondState = bondState;
	}

	@Override
	public final void run() {
		final AlvaNexView view = this.view;
		final String deviceName = this.deviceName;
		final String deviceAddress = this.deviceAddress;
		final int bondState = this.bondState;
		view.bondStatus(new BondEvent(deviceName, deviceAddress, bondState));
	}
}

/*
 * Tells a view that new blood-pressure data has arrived for one device. The constructor stores the
 * view, device name and address, and run passes them to the view's newBloodDataComing.
 */
package app.alvanex.actions;

import app.bond.NewAlvaNexData;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

public final class NewBloodDataTask implements Runnable {

	public final AlvaNexView view;

	public final String deviceName;

	public final String deviceAddress;

	/**
	 * Name and address are stored as given; nothing here checks them for null or empty.
	 */
	public NewBloodDataTask(AlvaNexView view, String deviceName, String deviceAddress) {
		this.view = view;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
	}

	@Override
	public final void run() {
		final AlvaNexView view = this.view;
		final String deviceName = this.deviceName;
		final String deviceAddress = this.deviceAddress;
		// A fresh NewAlvaNexData is built on every run.
		view.newBloodDataComing(new NewAlvaNexData(deviceName, deviceAddress));
	}
}

/*
 * Animation callback that, once an animation finishes, replaces every view in the container with
 * the one child captured at construction.
 */
package app.alvanex.actions;

import android.view.View;
import android.widget.RelativeLayout;

import app.card.animation.ViewAnimations;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

public final class SwapViewCallbackM implements ViewAnimations.AnimationCallback {

	public final View child;

	public final AlvaNexView container;

	public SwapViewCallbackM(AlvaNexView container, View child) {
		this.container = container;
		this.child = child;
	}

	@Override
	public final void onFinished() {
		final RelativeLayout parent = this.container;
		final View child = this.child;
		// Clearing first leaves the child as the only view and detaches it if it was already in
		// this container, so addView does not fail on a view that has a parent.
		parent.removeAllViews();
		parent.addView(child);
	}
}

/*
 * Click handler that opens the same fixed permission activity as LaunchPermissionTask, with
 * needPermission set to true, a new task, no transition animation and the default display.
 */
package app.alvanex.actions;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

public final class PermissionClickListener implements View.OnClickListener {

	public final AlvaNexView view;

	public PermissionClickListener(AlvaNexView that) {
		this.view = that;
	}

	/**
	 * The clicked view v is ignored; the context always comes from the view held since
	 * construction.
	 */
	@Override
	public final void onClick(View v) {
		final RelativeLayout me = this.view;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("cn.com.elvodor.omronplus.vivo", "cn.com.elvodor.omronplus.vivo.ui.activity.PermissionActivity"));
		intent.putExtra("needPermission", true);
		// Lets the start succeed even when the held view's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityOptions options = ActivityOptions.makeCustomAnimation(me.getContext(), 0, 0);
		// Display 0 is the default display.
		options.setLaunchDisplayId(0);
		me.getContext().startActivity(intent, options.toBundle());
	}
}

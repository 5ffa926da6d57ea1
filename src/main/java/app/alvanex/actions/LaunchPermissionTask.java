/*
 * Opens a fixed permission activity when run, using the held view's context. The intent carries
 * the needPermission flag set to true and starts in a new task on the default display with no
 * transition animation.
 */
package app.alvanex.actions;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RelativeLayout;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

public final class LaunchPermissionTask implements Runnable {

	public final AlvaNexView view;

	public LaunchPermissionTask(AlvaNexView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		// The view is used as a RelativeLayout only to reach its Context.
		final RelativeLayout me = this.view;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("cn.com.elvodor.omronplus.vivo", "cn.com.elvodor.omronplus.vivo.ui.activity.PermissionActivity"));
		intent.putExtra("needPermission", true);
		// Starting an activity from a context that is not an Activity requires this flag, so the
		// view's context may be of any kind.
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		// Zero resource ids for enter and exit mean no custom transition animation is played.
		android.app.ActivityOptions options = ActivityOptions.makeCustomAnimation(me.getContext(), 0, 0);
		// Display id 0 is the platform's default display, so the activity opens there whichever
		// display holds the view.
		options.setLaunchDisplayId(0);
		me.getContext().startActivity(intent, options.toBundle());
	}
}

/*
 * Logs one analytics event per click through the application-wide WidgetApplication.context and
 * does nothing else.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;

public class MemberChoiceClick implements View.OnClickListener {
    public MemberChoiceClick(MemberChoiceActivity memberChoiceActivity) {

    }

    @Override
    public void onClick(View v) {
        // The static application context is used, so the event does not depend on any activity
        // reference.
        ObtarenUtils.trackEvent(
                WidgetApplication.context,
                "widgetoMemberChoice001",
                "MemberChoiceActivity");
    }
}

/*
 * Click handler that sends the click through PerfectInformationActivity.onBackPressed, so it acts
 * like the system back key, including any override.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.PerfectInformationActivity;

public class PerfectInfoBackClickListener implements View.OnClickListener {
    public final PerfectInformationActivity activity;

    public PerfectInfoBackClickListener(PerfectInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}

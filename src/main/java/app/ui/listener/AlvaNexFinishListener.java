package app.ui.listener;

import app.bond.UpdateAlvaNex;
import app.jalvolio.SyncDoneCallback;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexFinishListener implements SyncDoneCallback {
    public final AlvaNexEditActivity activity;

    public AlvaNexFinishListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone() {

        i.a.a.c_2.b().f(new UpdateAlvaNex());


        activity.finish();
    }
}

/*
 * A window laid out full-width and pinned to the bottom that closes itself as soon as the user
 * navigates away.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import app.jalvolio.BaseActivity;

import cn.com.elvodor.omronplus.vivo.R;

public class AlvaNexViewActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bloodpview);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        getWindow().setLayout(-1, -2);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.BOTTOM;
    }

    @Override//用户离开时调用（切换界面等）
    public void onUserLeaveHint() {
        // Finishing here means the panel never remains in the back stack after the user leaves.
        super.onUserLeaveHint();
        finish();
    }

}

/*
 * A scrollable store screen: the back button and the buy button get click listeners, and scroll
 * changes go to a listener that is given the activity.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import app.jalvolio.BaseActivity;
import app.ui.listener.AlvaNexStoreScrollChangeListener;
import app.ui.listener.FinishStoreClickListener;
import app.ui.listener.ShowPurchaseDialogClickListener;

import cn.com.elvodor.omronplus.vivo.R;

public class AlvaNexStoreActivity extends BaseActivity {
    public static final int DEFAULT_POSITION = 0;
    public String TAG = "AlvaNexStoreActivity";
    public View devIdView;
    public ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alvanex_store);
        findViewById(R.id.iv_back).setOnClickListener(new FinishStoreClickListener(this));
        findViewById(R.id.btn_buy).setOnClickListener(new ShowPurchaseDialogClickListener(this));

        devIdView = findViewById(R.id.view_devid);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The listener receives the activity and can reach its public devIdView and scrollView
        // fields.
        scrollView.setOnScrollChangeListener(new AlvaNexStoreScrollChangeListener(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The override only defers to the superclass; the activity adds nothing of its own on a
        // configuration change.
        super.onConfigurationChanged(newConfig);
    }
}

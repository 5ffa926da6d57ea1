/*
 * Shows the scrollable activity_priv page with a back button. The back and scroll listeners
 * receive this activity, and the view_devid view is kept in a public field.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import app.jalvolio.BaseActivity;
import app.ui.listener.PrivBackClickListener;
import app.ui.listener.PrivScrollListener;

import cn.com.elvodor.omronplus.vivo.R;

public class PrivActivity extends BaseActivity {

    public View devIdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priv);

        findViewById(R.id.iv_back).setOnClickListener(new PrivBackClickListener(this));

        devIdView = findViewById(R.id.view_devid);

        ((ScrollView) findViewById(R.id.scrollview)).setOnScrollChangeListener(new PrivScrollListener(this));
    }
}

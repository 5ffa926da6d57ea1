/*
 * Account management screen: on creation it lays out the page, records a tracking event and hands
 * itself to three click listeners for the back icon, the auth row and the relate row. It listens
 * on EventBus from onCreate until onDestroy, and any BondStatus event closes the screen.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.jalvolio.BaseActivity;
import app.bond.BondStatus;
import app.card.animation.AppLog;
import app.ui.listener.AccountManagerBackListener;
import app.ui.listener.AccountManagerLoginClick;
import app.ui.listener.AccountManagerUnAuthClick;

import cn.com.elvodor.omronplus.vivo.R;

import app.util.ObtarenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountManagerActivity extends BaseActivity {
    public View relateLayoutView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_account_manager);
        ObtarenUtils.trackEvent(getApplicationContext(), "widgetAdminAccountPage", "AccountManagerActivity");
        findViewById(R.id.iv_back).setOnClickListener(new AccountManagerBackListener(this));
        findViewById(R.id.ll_auth).setOnClickListener(new AccountManagerUnAuthClick(this));
        relateLayoutView = findViewById(R.id.ll_relate);
        relateLayoutView.setOnClickListener(new AccountManagerLoginClick(this));
    }

    /**
     * Runs for every BondStatus posted, whatever its content; under EventBus's default posting
     * mode it runs on the thread that posted the event.
     */
    @Subscribe
    public void logout(BondStatus status) {
        AppLog.info("AccountManagerActivity", "logout");
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; without it EventBus would keep a reference to the
        // finished activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }
}

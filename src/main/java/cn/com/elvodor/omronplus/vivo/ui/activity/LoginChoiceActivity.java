/*
 * Offers vivo and OMRON login buttons, each built with the privacy checkbox, and handles two
 * outcomes. The first is a member returned by the screen opened under request code 1: it is stored
 * and then handed to VivoLoginManager. The second is a BondResult on EventBus, which closes the
 * screen.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import app.bond.BondResult;
import app.jalvolio.BaseActivity;
import app.jalvolio.VivoLoginManager;
import app.store.SharedPrefUtil;
import app.ui.listener.LoginChoiceAgreeClickListener;
import app.ui.listener.LoginChoiceBackClickListener;
import app.ui.listener.LoginChoiceCheckClick;
import app.ui.listener.LoginChoiceCheckClickListener;
import app.ui.listener.LoginChoicePrivacyListener;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lets the user sign in with the vivo account or the OMRON account once the privacy policy is
 * agreed to. The vivo login's member choice comes back here under request code 1.
 */
public class LoginChoiceActivity extends BaseActivity {

    public CheckBox privacyCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choice);
        EventBus.getDefault().register(this);
        privacyCheckBox = findViewById(R.id.cb_agree);
        findViewById(R.id.iv_back).setOnClickListener(new LoginChoiceBackClickListener(this));
        findViewById(R.id.tv_vivo_login).setOnClickListener(new LoginChoiceCheckClickListener(this, privacyCheckBox));
        findViewById(R.id.tv_omron_login).setOnClickListener(new LoginChoiceAgreeClickListener(this, privacyCheckBox));
        privacyCheckBox.setOnClickListener(new LoginChoiceCheckClick(this, privacyCheckBox));
        findViewById(R.id.tv_privacy).setOnClickListener(new LoginChoicePrivacyListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 1 is handled. data is read without a null check, so
        // such a reply must carry an intent.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String memberId = data.getStringExtra("MemberId");
            // The member id is saved before the VivoLoginManager calls, which run in order: member
            // binding, device info upload, then bindBpDevice.
            SharedPrefUtil.put(this, "MEMBER_ID", memberId);
            ObtarenUtils.setMemberImage(data.getStringExtra("MemberImage"), this);
            VivoLoginManager manager = VivoLoginManager.VivoLoginManagerHolder.INSTANCE;
            manager.memberBinding(this, memberId);
            manager.uploadDeviceInfo(this);
            manager.bindBpDevice(this);
        }
    }

    /**
     * Posted when a login has finished and the readings list is open.
     */
    @Subscribe
    public void onBondResult(BondResult result) {
        // Any BondResult closes the screen; its contents are not read.
        finish();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Runs the quick-bind flow for one detected monitor, whose model and mac arrive as intent extras.
 * onCreate fills the bind page, shows the login or the bind button depending on whether a member
 * id is stored, and registers with EventBus. The guide page's next button posts status 2 and asks
 * DeviceManager to bind. BondEvents handled on the main thread then show the connecting panel,
 * offer the user slots, return to the guide page with an error, or finish the screen. The shared
 * FastBindManager dialogShown flag is true while this activity lives.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.scan.DeviceModel;
import app.bond.BondEvent;
import app.card.animation.DeviceImageMap;
import app.jalvolio.BaseActivity;
import app.jalvolio.DeviceManager;
import app.jalvolio.FastBindManager;
import app.jalvolio.WidgetState;
import app.ui.listener.FastBindCloseListener;
import app.ui.listener.FastBindFullscreenRunnable;
import app.ui.listener.FastBindLoginListener;
import app.ui.listener.FastBindNextListener;
import app.ui.listener.FastBindUser1Listener;
import app.ui.listener.FastBindUser2Listener;
import app.ui.listener.FinishFastBindClickListener;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Quick-bind screen FastBindManager opens for a new monitor seen near the home screen. The bind
 * page shows the model, the guide page asks for pairing mode and starts the bind; the bind's
 * BondEvents then drive it as they drive the widget: 2 connecting, 5 user slots, 3 done, -2 failed.
 */
public class FastBindActivity extends BaseActivity {

    /**
     * Required extra: onCreate reads its model at once for the image and the label.
     */
    public DeviceModel deviceType;
    public String mac;
    public int userIndex;
    public View bindPage;
    public View guidePage;
    public View connectingView;
    public View choiceEnsureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_bind);
        // Marks the screen as shown on the shared FastBindManager instance; onDestroy sets it back
        // to false.
        FastBindManager.InstanceHolder.INSTANCE.dialogShown = true;
        deviceType = (DeviceModel) getIntent().getSerializableExtra("deviceType");
        mac = getIntent().getStringExtra("mac");
        bindPage = findViewById(R.id.ll_bind_page);
        guidePage = findViewById(R.id.ll_guide_page);
        connectingView = findViewById(R.id.ll_connecting);
        choiceEnsureView = findViewById(R.id.ll_choice_ensure);
        ((ImageView) findViewById(R.id.iv_device)).setImageResource(DeviceImageMap.getImageResource(deviceType.model));
        ((TextView) findViewById(R.id.tv_device)).setText(deviceType.model);
        // A non-empty stored member id counts as logged in. In that case only the bind button
        // shows; otherwise only the login button shows.
        boolean login = !TextUtils.isEmpty(ObtarenUtils.getMemberId(this));
        findViewById(R.id.tv_login).setVisibility(login ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_bind).setVisibility(login ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_login).setOnClickListener(new FastBindLoginListener(this));
        findViewById(R.id.tv_bind).setOnClickListener(new FastBindNextListener(this));
        findViewById(R.id.tv_close).setOnClickListener(new FinishFastBindClickListener(this));
        findViewById(R.id.tv_guide_close).setOnClickListener(new FastBindCloseListener(this));
        findViewById(R.id.tv_guide_next).setOnClickListener(v -> startBind());
        // Posted to the decor view so the runnable runs on a later main-loop pass rather than
        // during onCreate.
        getWindow().getDecorView().post(new FastBindFullscreenRunnable(this));
        // Registered before any bind can start, so every BondEvent that the bind produces reaches
        // onBondEvent.
        EventBus.getDefault().register(this);
        // Starts on the bind page with the guide page and both panels hidden.
        switchPage(bindPage);
    }

    /**
     * Same steps as DeviceManager's scan callback for a new device: status 2, the event, the bind.
     */
    private void startBind() {
        // Hides an error left from an earlier failed attempt (status -2) before retrying.
        findViewById(R.id.tv_guide_error).setVisibility(View.GONE);
        // The shared widget state is set first so the posted event carries status 2. This activity
        // receives that event too and shows the connecting panel.
        WidgetState.WidgetStateHolder.instance.status = 2;
        EventBus.getDefault().post(new BondEvent(deviceType.model, null, WidgetState.WidgetStateHolder.instance.status));
        DeviceManager.DeviceManagerHolder.instance.bindDevice(deviceType, mac);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBondEvent(BondEvent bondEvent) {
        switch (bondEvent.status) {
            case 2:
                showPanel(connectingView);
                break;
            case 5:
                // msg holds one flag per slot, "1" when the slot is taken, e.g. "10".
                String flags = bondEvent.msg == null ? "" : bondEvent.msg;
                switchPage(bindPage);
                findViewById(R.id.ll_bind_buttons).setVisibility(View.GONE);
                findViewById(R.id.ll_user).setVisibility(View.VISIBLE);
                // Slot A counts as taken when the first flag is '1'. A null msg becomes "", so
                // both slots then read as free.
                findViewById(R.id.ll_A).setOnClickListener(new FastBindUser1Listener(this, flags.startsWith("1")));
                // Slot B needs a second character that is '1'. For example, "10" marks A taken and
                // B free, and "1" alone leaves B free.
                findViewById(R.id.ll_B).setOnClickListener(new FastBindUser2Listener(this, flags.length() > 1 && flags.charAt(1) == '1'));
                break;
            case 3:
                finish();
                break;
            case -2:
                // A failed bind goes back to the guide page, so the next button can retry the
                // bind; the event's message is shown as the error text.
                switchPage(guidePage);
                TextView error = findViewById(R.id.tv_guide_error);
                error.setText(bondEvent.msg);
                error.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows one page and hides the others and both panels.
     */
    public void switchPage(View page) {
        // Both panels are in this list too, so any page switch also hides the connecting and
        // choice panels.
        for (View view : new View[]{bindPage, guidePage, connectingView, choiceEnsureView}) {
            view.setVisibility(view == page ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows one panel over the current page.
     */
    public void showPanel(View panel) {
        // Unlike switchPage, this leaves the pages as they are. Passing any other view hides both
        // panels.
        connectingView.setVisibility(panel == connectingView ? View.VISIBLE : View.GONE);
        choiceEnsureView.setVisibility(panel == choiceEnsureView ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so EventBus stops delivering to this activity.
        EventBus.getDefault().unregister(this);
        FastBindManager.InstanceHolder.INSTANCE.dialogShown = false;
    }
}

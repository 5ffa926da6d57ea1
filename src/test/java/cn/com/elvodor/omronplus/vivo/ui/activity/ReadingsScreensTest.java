/*
 * Exercises the blood-pressure reading screens against readings saved with LitePal for member m1,
 * whose id the @Before method stores as MEMBER_ID. Readings are written either as already uploaded
 * through synced or through BpDbData.createAndSave. Screens are opened through open, which keeps
 * each ActivityController so @After can pause, stop and destroy them. Popup menus are reached
 * through the application shadow's latest popup window, rows through a RecyclerView measured and
 * laid out by hand, and dialogs through ShadowDialog. The tests cover the daily list and its
 * filter, the chart dialog, adding and deleting readings, the store link, consent, and the
 * permission screen's BondState post.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.bond.BondState;
import app.store.SharedPrefUtil;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The readings screens as a member uses them: list of daily averages, edit, delete, consent, permission. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsScreensTest {
    private Application app;
    /**
     * Holds every controller started through open, so each one can be torn down after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signedInMember() {
        app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.put(app, "MEMBER_ID", "m1");
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // Pause, stop and destroy are called in the order a real screen leaves.
            screen.pause().stop().destroy();
        }
    }

    /**
     * A null intent lets Robolectric build the default launch intent for the class.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Saves a reading that is already on the server: it has a server id and isUploaded 1, fixed
     * device fields, user index 1 and pulse 70, and it is saved before being returned.
     */
    private static BpDbData synced(String serverId, String time, String sbp, String dbp) {
        BpDbData data = new BpDbData();
        data.setServerId(serverId);
        data.setMemberId("m1");
        data.setDeviceMac("AA:BB:CC:DD:EE:FF");
        data.setDeviceDigitalId("HEM-7600T-1");
        data.setDeviceType("HEM-7600T");
        data.setUserIndex("1");
        data.setMeasureTime(time);
        data.setSystolic(sbp);
        data.setDiastolic(dbp);
        data.setPulse("70");
        data.setCwsFlg("0");
        data.setBmFlg("0");
        data.setArrhythmiaFlg("0");
        data.setUploadTime("2024-03-05 09:00:00");
        // The delete test relies on this value: a reading with isUploaded 1 is marked 3 rather
        // than removed.
        data.setIsUploaded("1");
        data.save();
        return data;
    }

    @Test
    public void listShowsADayARowAndALongPressOnTheHighListOpensTheChartAtThatDay() {
        synced("s1", "2024-03-01 08:00:00", "120", "80");
        synced("s2", "2024-03-01 20:00:00", "130", "90");
        synced("s3", "2024-03-02 08:00:00", "140", "95");
        synced("s4", "2024-03-03 08:00:00", "120", "80");

        AlvaNexListActivity list = open(AlvaNexListActivity.class, null);

        // Four readings over three days give three rows, one per day, because the first two share
        // a day.
        assertEquals(3, list.adapter.items.size());

        // the high days only (3-02, 3-01): a long-press on 3-02 opens the chart of all days at 3-02
        list.findViewById(R.id.iv_filter).performClick();
        // tv_warn in the filter popup keeps only the high days, two of the three here.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_warn).performClick();
        assertEquals(2, list.adapter.items.size());
        RecyclerView rows = list.recyclerView;
        // The list is measured and laid out by hand so findViewHolderForAdapterPosition finds a
        // bound row to long-press.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root).performLongClick();

        // The chart is built from the intent the long-press started, so it opens at that row's
        // day.
        AlvaNexDialogActivity chart = open(AlvaNexDialogActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("2024-03-02", chart.recyclerView.getAdapter().items.get(chart.selectedPosition).getMeasureAt());
    }

    @Test
    public void shareTapWhenTheImageIsNotSavedStaysOnTheList() {
        synced("s1", "2024-03-01 08:00:00", "120", "80");
        AlvaNexListActivity list = open(AlvaNexListActivity.class, null);
        RecyclerView rows = list.recyclerView;
        // Exact 1080 by 1920 specs give the list a real size before layout.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);

        list.findViewById(R.id.iv_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_share).performClick();

        // With no saved share image, tv_share starts nothing and the list stays open.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    @Test
    public void editRefusesAnOutOfRangeValueAndSavesAValidOne() {
        AlvaNexEditActivity edit = open(AlvaNexEditActivity.class, null);

        edit.etSys.setText("350");
        // 350 is cut to 299 as it is typed, so the field never holds more than 299.
        assertEquals("299", edit.etSys.getText().toString());
        edit.etDis.setText("299");
        edit.etHart.setText("70");
        edit.tvComp.performClick();
        // This first click saves nothing; the count for m1 stays 0.
        assertEquals(0, DataSupport.where("memberId = ?", "m1").find(BpDbData.class).size());

        edit.etSys.setText("128");
        edit.etDis.setText("82");
        // With 128 and 82 and pulse 70, the click stores one record.
        edit.tvComp.performClick();

        List<BpDbData> saved = DataSupport.where("memberId = ?", "m1").find(BpDbData.class);
        assertEquals(1, saved.size());
        assertEquals("128", saved.get(0).getSystolic());
        assertEquals("82", saved.get(0).getDiastolic());
        // A reading entered by hand gets this fixed device MAC.
        assertEquals("00:00:00:00:00:00", saved.get(0).getDeviceMac());
    }

    @Test
    public void editSavesTheYearPickedOnTheDateWheel() {
        AlvaNexEditActivity edit = open(AlvaNexEditActivity.class, null);
        edit.etSys.setText("128");
        edit.etDis.setText("82");
        edit.etHart.setText("70");

        // the year wheel reports its first entry, as after a scroll to the top
        edit.datepicker.onItemSelected(edit.datepicker.yearPicker, "1970", 0);
        edit.tvComp.performClick();

        // Only the year prefix of the saved measure time is checked.
        assertTrue(DataSupport.where("memberId = ?", "m1").find(BpDbData.class).get(0).getMeasureTime().startsWith("1970-"));
    }

    @Test
    public void deletingADaysRecordMarksItDeletedOrRemovesItWhenNotUploaded() {
        synced("s1", "2024-03-01 08:00:00", "120", "80");
        synced("s2", "2024-03-01 20:00:00", "130", "90");
        // Unlike synced readings these are not uploaded; the first is on the same day as s1 and
        // s2, the second on the next day.
        BpDbData.createAndSave("m1", "125", "85", "70", "2024-03-01 12:00:00");
        BpDbData.createAndSave("m1", "135", "95", "70", "2024-03-02 08:00:00");
        BpAverageBean day = new BpAverageBean();
        day.setMeasureAt("2024-03-01");
        Intent intent = new Intent(app, AlvaNexDetailActivity.class).putExtra("BpAverageBean", day);
        AlvaNexDetailActivity detail = open(AlvaNexDetailActivity.class, intent);
        // The detail screen lists the three readings of the day in the bean and leaves out the
        // next day's reading.
        assertEquals(3, detail.adapter.items.size());
        // The first row's server id is kept so the record can be found after the delete.
        String serverId = detail.adapter.items.get(0).getServerId();

        RecyclerView rows = detail.bpRecyclerView;
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_do).performClick();

        // The uploaded reading keeps its record with isUploaded set to 3, while the other three
        // readings stay below 3.
        assertEquals(1, DataSupport.where("serverId = ? and isUploaded = 3", serverId).find(BpDbData.class).size());
        assertEquals(3, DataSupport.where("isUploaded < 3").find(BpDbData.class).size());
        // Pressing tv_do also dismisses the confirm dialog.
        assertFalse(confirm.isShowing());

        // the reading entered by hand at noon never reached the server: it alone goes
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();

        List<BpDbData> left = DataSupport.where("isUploaded < 3").find(BpDbData.class);
        // Two readings remain below 3: the synced evening one and the next day's.
        assertEquals(2, left.size());
        assertEquals(0, DataSupport.where("measureTime = ?", "2024-03-01 12:00:00").find(BpDbData.class).size());
        // The other day's hand-entered reading is untouched.
        assertEquals(1, DataSupport.where("measureTime = ?", "2024-03-02 08:00:00").find(BpDbData.class).size());
    }

    @Test
    public void averagesDialogSwitchesToTheMorningAverages() {
        synced("s1", "2024-03-01 07:30:00", "120", "80");
        synced("s2", "2024-03-02 21:00:00", "140", "95");
        AlvaNexDialogActivity dialog = open(AlvaNexDialogActivity.class, new Intent(app, AlvaNexDialogActivity.class).putExtra("position", 0));
        // Both days appear before the morning switch.
        assertEquals(2, dialog.recyclerView.getAdapter().items.size());

        // rl_morning switches the adapter to morning averages; only the day with the 07:30 reading
        // has one.
        dialog.findViewById(R.id.rl_morning).performClick();

        List<BpAverageBean> morning = dialog.recyclerView.getAdapter().items;
        assertEquals(1, morning.size());
        assertEquals("2024-03-01", morning.get(0).getMeasureAt());
    }

    @Test
    public void storeBuyConfirmOpensTheShopInTheBrowser() {
        AlvaNexStoreActivity store = open(AlvaNexStoreActivity.class, null);

        store.findViewById(R.id.btn_buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();

        // The ACTION_VIEW intent is read from the application shadow, not from the activity's.
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("equity.tmall.com", shop.getData().getHost());
    }

    @Test
    public void agreeingToTheSensitiveNoticeStoresTheConsent() {
        SensitiveActivity consent = open(SensitiveActivity.class, null);

        // The notice dialog is already showing once setup returns; tv_do records the consent and
        // finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();

        // Consent is stored as Boolean TRUE under the Sensitive key.
        assertEquals(Boolean.TRUE, SharedPrefUtil.get(app, "Sensitive", Boolean.FALSE));
        assertTrue(consent.isFinishing());
    }

    public static class BondStateCatcher {
        public BondState received;

        @Subscribe
        public void onBondState(BondState state) {
            received = state;
        }
    }

    @Test
    public void permissionScreenPostsBondStateOnceThePermissionsAreGranted() {
        // All four permissions are granted before the screen opens, so it has none left to
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BondStateCatcher catcher = new BondStateCatcher();
        EventBus.getDefault().register(catcher);
        try {
            Intent intent = new Intent(app, PermissionActivity.class).putExtra("needPermission", true);
            PermissionActivity screen = open(PermissionActivity.class, intent);

            // BondState is already posted during setup, before any looper idling.
            assertNotNull(catcher.received);
            // 300 ms of main-looper time lets the screen's delayed finish run.
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertTrue(screen.isFinishing());
        } finally {
            // Unregistering in finally takes the catcher off the shared default bus even when an
            // assertion fails.
            EventBus.getDefault().unregister(catcher);
        }
    }
}

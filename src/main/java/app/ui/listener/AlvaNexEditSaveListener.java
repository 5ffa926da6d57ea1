/*
 * Saves the edited blood pressure reading when the save button is clicked. It copies the date and
 * time labels and the three number fields into the activity's bpData and then validates the
 * numbers. A record with a server id is updated and any other record is created; both paths call
 * BpDataManager.syncAll with a callback that later finishes the activity. A validation failure or
 * an existing reading at the same time only shows a toast and keeps the screen open.
 */
package app.ui.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.jalvolio.BpDataManager;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexEditSaveListener implements View.OnClickListener {
    public final AlvaNexEditActivity activity;

    public AlvaNexEditSaveListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AlvaNexEditActivity editActivity;
        int systolic;
        int diastolic;
        int pulse;
        editActivity = this.activity;
        ObtarenUtils.trackEvent(editActivity.getApplicationContext(), "widgetAddBPpage002", "AlvaNexEditActivity");

        // The date label text is joined with the tvTime tag, which AlvaNexTimeSetListener keeps in
        // 12-hour form with an am/pm marker. The joined text is parsed with one pattern and then
        // reformatted as yyyy-MM-dd HH:mm:ss for storage.
        String date =
                ObtarenUtils.formatDate(
                        ObtarenUtils.parseDate(activity.tvDate.getText().toString() + activity.tvTime.getTag(), "yyyy年MM月dd日ahh:mm"),
                        "yyyy-MM-dd HH:mm:ss");
        editActivity = this.activity;
        // bpData is filled before validation, so its fields hold the raw text even when the checks
        // below reject the input.
        editActivity.bpData.setMeasureTime(date);
        editActivity = this.activity;
        editActivity.bpData.setSystolic(editActivity.etSys.getText().toString());
        editActivity = this.activity;
        editActivity.bpData.setDiastolic(editActivity.etDis.getText().toString());
        editActivity = this.activity;
        editActivity.bpData.setPulse(editActivity.etHart.getText().toString());
        BpDbData data = this.activity.bpData;
        AppLog.info("AlvaNexEditActivity", "BpDbData : " + data);

        try {
            // Empty or non-numeric text in any of the three fields throws NumberFormatException,
            // which the catch below turns into a toast.
            systolic = Integer.parseInt(this.activity.etSys.getText().toString());
            diastolic = Integer.parseInt(this.activity.etDis.getText().toString());
            pulse = Integer.parseInt(this.activity.etHart.getText().toString());
            // Each value must lie in 0..299 and systolic must be strictly greater than diastolic.
            // For example, 120/80 with pulse 70 passes, while 80/80 fails the last check.
            if (systolic >= 0 && systolic <= 299) {
                if (diastolic < 0 || diastolic > 299) {
                    Toast.makeText(this.activity, "舒张压可输入范围是0~299", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pulse < 0 || pulse > 299) {
                    Toast.makeText(this.activity, "心率可输入范围是0~299", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (systolic <= diastolic) {
                    Toast.makeText(this.activity, "舒张压不能大于等于收缩压", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                Toast.makeText(this.activity, "收缩压可输入范围是0~299", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this.activity, "输入有误", Toast.LENGTH_SHORT).show();
            return;
        }

        BpDataManager.SyncDoneCallback callback;
        // records that already came from the server are updated, others are created
        if (data != null && !TextUtils.isEmpty(data.getServerId())) {
            // The update is keyed by server id and writes the values that were just copied into
            // bpData.
            BpDbData.updateMeasurementByServerId(data.getServerId(), data.getMemberId(), data.getMeasureTime(), data.getSystolic(), data.getDiastolic(), data.getPulse());
            // Both branches call syncAll; updated records finish through AlvaNexFinishListener and
            // new ones through AlvaNexEditDialogCallback.
            callback = new AlvaNexFinishListener(this.activity);
            BpDataManager.syncAll(this.activity, callback);
        } else if (BpDbData.createAndSave(this.activity.memberId, this.activity.bpData.getSystolic(), this.activity.bpData.getDiastolic(), this.activity.bpData.getPulse(), this.activity.bpData.getMeasureTime())) {
            callback = new AlvaNexEditDialogCallback(this.activity);
            BpDataManager.syncAll(this.activity, callback);
        } else {
            Toast.makeText(this.activity, "该时间已存在血压数据", Toast.LENGTH_LONG).show();
        }
    }
}

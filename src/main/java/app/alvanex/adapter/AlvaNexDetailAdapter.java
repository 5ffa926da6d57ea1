/*
 * Shows single blood-pressure records from a list of BpDbData rows. Each row is a RecordViewHolder
 * inflated from item_alvanex_detail and wired to the click target given to the constructor. The
 * caller passes a new list to refreshData, which replaces the reference and rebinds every row; a
 * null or empty list yields no rows at all. Binding copies the systolic, diastolic and pulse
 * strings unchanged and formats the measure and upload timestamps. It shows one error marker per
 * flag that is not "0" and gives manual entries an edit control and a fixed source label.
 */
package app.alvanex.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;
import app.viewholder.BaseViewHolder;
import app.viewholder.RecordViewHolder;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

import java.util.Date;
import java.util.List;

public final class AlvaNexDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter keeps the caller's list reference and does not copy it, so changes made to that
     * list elsewhere only appear after refreshData or another notify call.
     */
    public List<BpDbData> items;
    public BaseViewHolder.ItemClickTarget listener;

    /**
     * notifyDataSetChanged makes RecyclerView rebind every visible row from the new list in one
     * step.
     */
    public void refreshData(List<BpDbData> list) {
        AppLog.info("AlvaNexAdapter", "refreshData: data = " + list);
        items = list;
        notifyDataSetChanged();
    }

    public AlvaNexDetailAdapter(BaseViewHolder.ItemClickTarget itemClickTarget) {
        listener = itemClickTarget;
    }

    @Override
    public int getItemCount() {
        return (this.items == null || this.items.isEmpty()) ? 0 : this.items.size();
    }

    @Override
    public long getItemId(int position) {
        AppLog.info("AlvaNexAdapter", "getItemId: position=" + position);
        // Ids are plain positions, so an id only names the same record while the list order stays
        // unchanged.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false uses the parent for layout params without attaching the view, because
        // RecyclerView attaches holders itself.
        return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alvanex_detail, parent, false),
                listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecordViewHolder) {
            bindAlvaNexListView((RecordViewHolder) holder, position);
        }
    }

    private void bindAlvaNexListView(@NonNull RecordViewHolder holder, int position) {
        // Guards binding when the list was cleared, so the get call below can never index an empty
        // or null list.
        if (items == null || items.isEmpty()) {
            return;
        }
        AppLog.info("AlvaNexAdapter", "bindAlvaNexDetailView position : " + position);
        BpDbData itemData = items.get(position);
        String sbpAverage = itemData.getSystolic();
        String dbpAverage = itemData.getDiastolic();
        String pulseRate = itemData.getPulse();
        String measureAt = itemData.getMeasureTime();
        String nowAt = itemData.getUploadTime();
        String deviceName = itemData.getDeviceType();

        // A record without a device address was entered by hand
        boolean isManual = TextUtils.equals(itemData.getDeviceMac(), "00:00:00:00:00:00");
        boolean isCwsZore = TextUtils.equals(itemData.getCwsFlg(), "0");
        boolean isBmZore = TextUtils.equals(itemData.getBmFlg(), "0");
        boolean isArrhythmiaZore = TextUtils.equals(itemData.getArrhythmiaFlg(), "0");

        // measureAt must match yyyy-MM-dd HH:mm:ss; in "ahh:mm" the AM/PM marker comes before a
        // 12-hour time, so a 14:05 reading shows the PM marker followed by 02:05, and the date
        // line below shows month/day.
        holder.timeView.setText(ObtarenUtils.formatDate(ObtarenUtils.parseDate(measureAt, "yyyy-MM-dd HH:mm:ss"), "ahh:mm"));
        holder.dateView.setText(ObtarenUtils.formatDate(ObtarenUtils.parseDate(measureAt, "yyyy-MM-dd HH:mm:ss"), "MM/dd"));
        holder.systolicView.setText(sbpAverage);
        holder.diastolicView.setText(dbpAverage);
        holder.heartRateView.setText(pulseRate);

        Date nowTime = ObtarenUtils.parseDate(nowAt, "yyyy-MM-dd HH:mm:ss");
        // A parsed upload time at or before the epoch counts as never uploaded and shows a fixed
        // label instead of a date.
        if (nowTime.getTime() <= 0) {
            holder.addTimeView.setText("未上传");
        } else {
            holder.addTimeView.setText(ObtarenUtils.formatDate(nowTime, "yyyy年MM月dd日ahh:mm"));
        }
        holder.sourceView.setText(deviceName);
        // A flag equal to "0" hides its marker; any other value, including null, shows it, because
        // TextUtils.equals(null, "0") is false.
        holder.error1View.setVisibility(isCwsZore ? View.GONE : View.VISIBLE);
        holder.error2View.setVisibility(isBmZore ? View.GONE : View.VISIBLE);
        holder.error3View.setVisibility(isArrhythmiaZore ? View.GONE : View.VISIBLE);

        // The shared error container is hidden only when all three flags are "0", so it stays
        // visible whenever at least one marker is.
        if(isCwsZore && isBmZore && isArrhythmiaZore){
            holder.errorView.setVisibility(View.GONE);
        }else{
            holder.errorView.setVisibility(View.VISIBLE);
        }

        // Both branches set editView so a recycled holder never keeps the previous row's
        // visibility; the manual label replaces the device name set above.
        if (isManual) {
            holder.editView.setVisibility(View.VISIBLE);
            holder.sourceView.setText("手动添加");
        } else {
            holder.editView.setVisibility(View.GONE);
        }
    }
}

/*
 * Holds a blood pressure record row. It finds the date, time, added-time, source, systolic,
 * diastolic and heart rate texts, the edit and delete icons, and an error area with three error
 * icons. Only the edit and delete icons are wired to the click target, each reporting its own id,
 * so the target tells them apart by R.id.iv_edit or R.id.iv_delete.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.R;

public class RecordViewHolder extends BaseViewHolder {
    public TextView addTimeView;
    public TextView sourceView;
    public TextView dateView;
    public TextView timeView;
    public TextView systolicView;
    public TextView diastolicView;
    public TextView heartRateView;
    public ImageView editView;
    public ImageView deleteView;
    public View errorView;
    public ImageView error1View;
    public ImageView error2View;
    public ImageView error3View;
    public RecordViewHolder(View itemView, ItemClickTarget target) {
        super(itemView, target);
        timeView = itemView.findViewById(R.id.tv_time);
        dateView = itemView.findViewById(R.id.tv_date);
        deleteView = itemView.findViewById(R.id.iv_delete);
        editView = itemView.findViewById(R.id.iv_edit);
        systolicView = itemView.findViewById(R.id.tv_systolic);
        diastolicView = itemView.findViewById(R.id.tv_diastolic);
        heartRateView = itemView.findViewById(R.id.tv_hart);
        addTimeView = itemView.findViewById(R.id.tv_time_add);
        sourceView = itemView.findViewById(R.id.tv_source);
        errorView = itemView.findViewById(R.id.rl_error);
        error1View = itemView.findViewById(R.id.iv_error1);
        error2View = itemView.findViewById(R.id.iv_error2);
        error3View = itemView.findViewById(R.id.iv_error3);
        // Taps anywhere else on the row are not reported, since no other view gets a listener.
        bindClickListener(editView, R.id.iv_edit);
        bindClickListener(deleteView, R.id.iv_delete);
    }
}

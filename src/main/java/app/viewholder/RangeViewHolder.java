/*
 * Holds a range row's root, foreground, background, range and date views, and sends taps on the
 * root to the click target with R.id.root.
 */
package app.viewholder;

import android.view.View;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.R;

public class RangeViewHolder extends BaseViewHolder {
    public View rootView;
    public TextView foregroundView;
    public TextView backgroundView;
    public TextView rangeView;
    public TextView dateView;

    public RangeViewHolder(View view, ItemClickTarget target) {
        super(view, target);
        rootView = view.findViewById(R.id.root);
        backgroundView = view.findViewById(R.id.tv_background);
        foregroundView = view.findViewById(R.id.tv_foreground);
        rangeView = view.findViewById(R.id.tv_alvanex_range);
        dateView = view.findViewById(R.id.tv_date);
        // The background and foreground views are stored as tags on the root, keyed by their own
        // ids, so code holding only the root can fetch them with getTag(R.id.tv_background) or
        // getTag(R.id.tv_foreground).
        rootView.setTag(R.id.tv_background, backgroundView);
        rootView.setTag(R.id.tv_foreground, foregroundView);
        bindClickListener(rootView, R.id.root);
    }
}

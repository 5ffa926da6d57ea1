/*
 * Draws one bar per daily average, using AlvaNexRecyclerView.getPxByAlvaNex to turn readings into
 * bar height and bottom margin. selectedPosition is shared state: setSelectedPosition stores it
 * and notifies selectionListener. Each bind reads it to choose the date opacity, the selected bar
 * drawable and the highlight alpha. The row layout is chosen from the recycler's width when a
 * holder is created. Each bind stores the row's highlight views in the root view's tags.
 */
package app.alvanex.adapter;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;
import app.viewholder.BaseViewHolder;
import app.viewholder.EmptyViewHolder;
import app.viewholder.RangeViewHolder;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexRecyclerView;

import java.util.List;
import java.util.TimeZone;

/**
 * Draws a bar for each daily average inside a AlvaNexRecyclerView, spanning the diastolic to the
 * systolic value. A null or empty list shows one placeholder row of view type 1.
 */
public final class AlvaNexWidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<BpAverageBean> items;
    /**
     * Optional text for the placeholder row; when it is null or empty the layout's own text is
     * kept.
     */
    public String emptyText;
    public BaseViewHolder.ItemClickTarget listener;
    public AlvaNexRecyclerView.OnItemSelectedChangeListener selectionListener;
    public AlvaNexRecyclerView recyclerView;

    public AlvaNexWidgetAdapter(AlvaNexRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Starts at -1, which matches no position, so no row is drawn as selected until a position is
     * set.
     */
    public int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        // Setting the current position again is ignored, except for -1, which always re-notifies
        // the listener. The field is updated here, but no rows are rebound, so callers must
        // refresh the rows themselves.
        if (position != selectedPosition || position == -1) {
            AppLog.info("SAMPLEDEV", "OldPos:" + selectedPosition + ", newPos:" + position + ", lisenter:" + selectionListener);
            this.selectedPosition = position;
            if (selectionListener != null)
                selectionListener.onItemSelectedChange(position);
        }
    }

    @Override
    public int getItemCount() {
        return (this.items == null || this.items.isEmpty()) ? 1 : this.items.size();
    }

    @Override
    public long getItemId(int position) {
        AppLog.info("AlvaNexWidgetAdapter", "getItemId: position=" + position);
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || items.size() < 1)
            return 1;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Unlike the other list's placeholder, this one receives the click target.
        if (viewType == 1) {
            return new EmptyViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alvanex_list_empty, viewGroup, false)
                    , listener);
        } else {
            // The recycler's pixel width is converted to dp, and at 580 dp or more the large row
            // layout is used; holders created earlier keep whichever layout they were built with.
            int width = ObtarenUtils.pxToDp(viewGroup.getContext(), recyclerView.getWidth());
            AppLog.info("AlvaNexWidgetAdapter", "onCreateViewHolder viewGroup : " + width
                    + ", screen: " + (ObtarenUtils.pxToDp(viewGroup.getContext(), ObtarenUtils.getScreenWidth(recyclerView.getContext()))));
            if (width >= 580) {
                return new RangeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alvanex_widget_large, viewGroup, false)
                        , listener);
            } else {
                return new RangeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alvanex_widget, viewGroup, false)
                        , listener);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RangeViewHolder) {
            bindAlvaNexListView((RangeViewHolder) holder, position);
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            // Only a non-empty emptyText replaces the placeholder text, set at 14 dp.
            if (!TextUtils.isEmpty(emptyText)) {
                emptyHolder.emptyText.setText(emptyText);
                emptyHolder.emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
    }

    private void bindAlvaNexListView(@NonNull RangeViewHolder holder, int position) {
        AppLog.info("AlvaNexWidgetAdapter", "bindAlvaNexListView position : " + position);
        double dbpAverage = items.get(position).getDbpAverage();
        double sbpAverage = items.get(position).getSbpAverage();
        items.get(position).getPluseAverage();
        String measureAt = items.get(position).getMeasureAt();

        // top and bottom are the pixel positions of the systolic and diastolic values, and their
        // difference truncated to int is the bar height; if the view mapped 135 to 270.8 px and 85
        // to 170.2 px, the bar would be 100 px high.
        double top = recyclerView.getPxByAlvaNex(sbpAverage);
        double bottom = recyclerView.getPxByAlvaNex(dbpAverage);
        AppLog.info("AlvaNexWidgetAdapter", "getAlvaNexHeight top-bottom:" + top + ", - " + bottom);
        holder.rangeView.setHeight((int)(top - bottom));
        // Uses the same 85 / 135 thresholds as the record list, tested on unrounded averages.
        holder.rangeView.setBackgroundResource(dbpAverage >= 85 || sbpAverage >= 135
                ? R.drawable.item_alvanex_range_warn : R.drawable.item_alvanex_range);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rangeView.getLayoutParams();
        // The bar's bottom margin is the diastolic position, raised to a 10 dp floor. The top
        // margin is never taken from the data; it is only raised to the same 10 dp floor.
        layoutParams.bottomMargin = (int) recyclerView.getPxByAlvaNex(dbpAverage);
        if (layoutParams.bottomMargin < ObtarenUtils.dpToPx(recyclerView.getContext(), 10)) {
            layoutParams.bottomMargin = ObtarenUtils.dpToPx(recyclerView.getContext(), 10);
        }
        if(layoutParams.topMargin < ObtarenUtils.dpToPx(recyclerView.getContext(), 10)){
            layoutParams.topMargin = ObtarenUtils.dpToPx(recyclerView.getContext(), 10);
        }
        holder.rangeView.setLayoutParams(layoutParams);
        long nowTime = System.currentTimeMillis();
        long mDate = ObtarenUtils.parseTimestamp(measureAt, "yyyy-MM-dd");
        TimeZone current = TimeZone.getDefault();
        // Same calendar day in the default time zone
        boolean isToday = nowTime - mDate < 24 * 3600 * 1000
                && nowTime - mDate > -24 * 3600 * 1000
                && (nowTime + current.getOffset(nowTime)) / (24 * 3600 * 1000)
                == (mDate + current.getOffset(mDate)) / (24 * 3600 * 1000);
        long nMouth = System.currentTimeMillis();
        long mMouth = ObtarenUtils.parseTimestamp(measureAt, "yyyy-MM-dd");
        boolean isSameMonth = TextUtils.equals(ObtarenUtils.formatTime(nMouth, "yyyy-MM"),
                ObtarenUtils.formatTime(mMouth, "yyyy-MM"));
        // Today shows a fixed label; other dates in the current month show only the day number,
        // and dates from other months show month/day.
        holder.dateView.setText(isToday ? "今天" : ObtarenUtils.formatDate(ObtarenUtils.parseDate(measureAt, "yyyy-MM-dd")
                , isSameMonth ? "d" : "M/d"));
        // Only the selected row's date is fully opaque; every other row's date is drawn at 0.24.
        holder.dateView.setAlpha(selectedPosition == position ? 1.0f : 0.24f);
        Object alpha = holder.backgroundView.getTag(R.id.tv_background);
        AppLog.info("AlvaNexWidgetAdapter", "bindAlvaNexListView position : " + position + ", mSelectPosition:"
                + selectedPosition + ", obj:" + alpha);
        // A Float alpha in the background view's tag applies to the selected item and its neighbours
        if (alpha != null) {
            // With selectedPosition 5, positions 4, 5 and 6 take the tag alpha for the foreground
            // and 17% of it for the background; every other row gets 0.
            int distence = Math.abs(position - selectedPosition);
            if (distence <= 1) {
                holder.backgroundView.setAlpha((float) alpha * 0.17f);
                holder.foregroundView.setAlpha((float) alpha);
            } else {
                holder.backgroundView.setAlpha(0.0f);
                holder.foregroundView.setAlpha(0.0f);
            }
        } else if (position == selectedPosition) {
            // Without a tag alpha only the selected row is highlighted, and its bar switches to
            // the selected drawable, replacing the one chosen above.
            holder.backgroundView.setAlpha(0.17f);
            holder.foregroundView.setAlpha(1.0f);
            holder.rangeView.setBackgroundResource(dbpAverage >= 85 || sbpAverage >= 135
                    ? R.drawable.item_alvanex_range_warn_selected : R.drawable.item_alvanex_range_selected);
        } else {
            holder.backgroundView.setAlpha(0.0f);
            holder.foregroundView.setAlpha(0.0f);
        }
        // Both highlight views are stored on rootView under the two ids, on every bind, whichever
        // branch ran.
        holder.rootView.setTag(R.id.tv_background, holder.backgroundView);
        holder.rootView.setTag(R.id.tv_foreground, holder.foregroundView);
    }
}

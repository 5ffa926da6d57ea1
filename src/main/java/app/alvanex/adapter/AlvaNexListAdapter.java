/*
 * Lists daily blood-pressure averages from BpAverageBean items. Each row shows rounded systolic,
 * diastolic and pulse values, a relative or absolute date, a warning marker and six habit tags.
 * When the list is null or empty the adapter reports one item of view type 1, which
 * onCreateViewHolder turns into an EmptyViewHolder whose image animation starts on bind. Otherwise
 * every position uses a RecordDetailViewHolder carrying the click and long-click targets from the
 * constructor. getItemCount and getItemViewType must agree on the empty case, or the placeholder
 * position would be bound as a record.
 */
package app.alvanex.adapter;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;
import app.viewholder.BaseViewHolder;
import app.viewholder.EmptyViewHolder;
import app.viewholder.RecordDetailViewHolder;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.model.HabitBean;

import java.util.Date;
import java.util.List;

public final class AlvaNexListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<BpAverageBean> items;
    public BaseViewHolder.ItemClickTarget listener;
    public BaseViewHolder.ItemLongClickTarget itemListener;

    public void refreshData(List<BpAverageBean> list) {
        AppLog.info("AlvaNexListAdapter", "refreshData: data = " + list);
        // The list is kept by reference; refreshData then rebinds every row, including a switch
        // between the placeholder and real rows.
        items = list;
        notifyDataSetChanged();
    }

    public AlvaNexListAdapter(BaseViewHolder.ItemClickTarget listener,
                             BaseViewHolder.ItemLongClickTarget itemListener,
                             List<BpAverageBean> items) {
        this.listener = listener;
        this.itemListener = itemListener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports 1 so the placeholder has a position: null gives 1, an
        // empty list gives 1, three items give 3.
        return (this.items == null || this.items.isEmpty()) ? 1 : this.items.size();
    }

    @Override
    public long getItemId(int position) {
        AppLog.info("AlvaNexListAdapter", "getItemId: position=" + position);
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the placeholder; real rows fall through to the default type 0 returned by
        // RecyclerView.Adapter.
        if (items == null || items.size() < 1)
            return 1;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // The empty holder gets no click target, so the placeholder does not react to taps
            // through this adapter.
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alvanex_list_empty, parent, false),
                    null);
        } else {
            return new RecordDetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alvanex_list, parent, false),
                    listener, itemListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecordDetailViewHolder) {
            bindAlvaNexListView((RecordDetailViewHolder) holder, position);
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            // Only an AnimatedVectorDrawable is started; any other drawable in the empty image is
            // left untouched.
            if (emptyHolder.emptyImage.getDrawable() instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) emptyHolder.emptyImage.getDrawable()).start();
            }
        }
    }

    private void bindAlvaNexListView(RecordDetailViewHolder holder, int position) {
        // Reached only with a non-empty list, because otherwise every position has the placeholder
        // view type.
        BpAverageBean itemData = items.get(position);
        double dbpAverage = itemData.getDbpAverage();
        double sbpAverage = itemData.getSbpAverage();
        double pluseAverage = itemData.getPluseAverage();
        String measureAt = itemData.getMeasureAt();

        // Math.round on a double returns a long and rounds halves up, so an average of 134.5 shows
        // as 135 and 84.4 as 84.
        holder.systolicView.setText("" + Math.round(sbpAverage));
        holder.diastolicView.setText("" + Math.round(dbpAverage));
        holder.heartView.setText(String.valueOf(Math.round(pluseAverage)));

        // measureAt is parsed as a plain day; if parsing yields null the date view keeps the text
        // and size the recycled holder already had.
        Date dayDate = ObtarenUtils.parseDate(measureAt, "yyyy-MM-dd");

        if (dayDate != null) {
            long mDate = dayDate.getTime();
            // Days are compared as formatted yyyy-MM-dd strings rather than by millisecond
            // distance, so any time on the current day gives the today label at 16 dp.
            if (TextUtils.equals(ObtarenUtils.formatTime(mDate, "yyyy-MM-dd"), ObtarenUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd"))) {
                holder.dateView.setText("今天");
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else if (TextUtils.equals(ObtarenUtils.formatTime(mDate, "yyyy-MM-dd")
                    , ObtarenUtils.formatTime(System.currentTimeMillis() - 24 * 3600 * 1000, "yyyy-MM-dd"))) {
                // Reached when the record's day string equals that of the current time minus 24 *
                // 3600 * 1000 = 86,400,000 ms; that int product fits without overflow.
                holder.dateView.setText("昨天");
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else if (TextUtils.equals(ObtarenUtils.formatTime(mDate, "yyyy"), ObtarenUtils.formatTime(System.currentTimeMillis(), "yyyy"))) {
                // Older dates in the current year drop the year with pattern M/d and use the
                // larger 26 dp size; dates from other years use yyyy/M/d at the same size.
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                holder.dateView.setText(ObtarenUtils.formatDate(dayDate, "M/d"));
            } else {
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                holder.dateView.setText(ObtarenUtils.formatDate(dayDate, "yyyy/M/d"));
            }
        }

        // Footer under the last item once the list holds 90 or more entries
        if (position >= 89 && position == getItemCount() - 1) {
            holder.lastView.setVisibility(View.VISIBLE);
        } else {
            // Every other position hides the footer so a recycled holder does not carry it to a
            // middle row.
            holder.lastView.setVisibility(View.GONE);
        }

        // The thresholds test the unrounded averages, so a diastolic of 84.6 shows as 85 on screen
        // but does not raise the warning.
        boolean isHypertens = itemData.getDbpAverage() >= 85 || itemData.getSbpAverage() >= 135;
        // INVISIBLE keeps the marker's space, so rows with and without a warning stay aligned.
        holder.warnView.setVisibility(isHypertens ? View.VISIBLE : View.INVISIBLE);

        HabitBean firstHabitData = itemData.getHabitBean();
        if (firstHabitData == null) {
            // A record without habit data gets a fresh HabitBean, so the flag checks below read
            // from a bean instead of failing on null.
            firstHabitData = new HabitBean();
        }
        // Medication and sport use the blue style when their flag is 1, while smoking, drinking,
        // insomnia and salt use the yellow style; any other value gets the gray style. Each branch
        // sets both background and text color so a recycled holder never mixes two styles.
        if (firstHabitData.getFlgMedical() == 1) {
            holder.medicineView.setBackgroundResource(R.drawable.item_alvanex_hobit_1);
            // Colors are looked up through the application instance's context on every bind rather
            // than the holder's context.
            holder.medicineView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.blue_579CF8));
        } else {
            holder.medicineView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.medicineView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
        if (firstHabitData.getFlgSports() == 1) {
            holder.sportView.setBackgroundResource(R.drawable.item_alvanex_hobit_1);
            holder.sportView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.blue_579CF8));
        } else {
            holder.sportView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.sportView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
        if (firstHabitData.getFlgSmoke() == 1) {
            holder.smokeView.setBackgroundResource(R.drawable.item_alvanex_hobit_2);
            holder.smokeView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.yellow_D68924));
        } else {
            holder.smokeView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.smokeView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
        if (firstHabitData.getFlgDrink() == 1) {
            holder.drinkView.setBackgroundResource(R.drawable.item_alvanex_hobit_2);
            holder.drinkView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.yellow_D68924));
        } else {
            holder.drinkView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.drinkView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
        if (firstHabitData.getFlgInsomnia() == 1) {
            holder.sleepView.setBackgroundResource(R.drawable.item_alvanex_hobit_2);
            holder.sleepView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.yellow_D68924));
        } else {
            holder.sleepView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.sleepView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
        if (firstHabitData.getFlgSalt() == 1) {
            holder.eatView.setBackgroundResource(R.drawable.item_alvanex_hobit_2);
            holder.eatView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.yellow_D68924));
        } else {
            holder.eatView.setBackgroundResource(R.drawable.item_alvanex_hobit);
            holder.eatView.setTextColor(WidgetApplication.instance
                    .getApplicationContext().getResources().getColor(R.color.gray_343434));
        }
    }
}

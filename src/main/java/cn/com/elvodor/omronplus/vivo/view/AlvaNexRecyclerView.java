/*
 * Shows a list of BpAverageBean items in a horizontal, reverse-ordered RecyclerView and draws
 * reference lines behind them. The view owns its AlvaNexWidgetAdapter and layout manager. setData
 * swaps the adapter's list, selects the first item and scrolls to it, while the selection and
 * click listeners are stored directly on the adapter. onDraw derives the pixel scale that
 * getPxByAlvaNex uses on the first draw with a usable height, so pixel values read before that
 * draw are 0.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alvanex.actions.ScrollToPositionTask;
import app.card.animation.AppLog;
import app.alvanex.adapter.AlvaNexWidgetAdapter;
import app.util.ObtarenUtils;
import app.viewholder.BaseViewHolder;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.util.List;

@RemoteViews.RemoteView
public class AlvaNexRecyclerView extends RecyclerView {
  private static final String TAG = "AlvaNexRecyclerView";
  private Paint mPaint;
  private Path mPath;
  private Context mContext;

  /**
   * The adapter holds a single click listener, so a later call replaces the earlier one.
   */
  public void addOnItemClickLisenter(BaseViewHolder.ItemClickTarget listener) {
    mAdapter.listener = listener;
  }

  public void addOnItemSelectedChangeLisenter(OnItemSelectedChangeListener listener){
    mAdapter.selectionListener = listener;
  }

  private final int multiple = 2;


  private LinearLayoutManager mLinearLayoutManager;

  private AlvaNexWidgetAdapter mAdapter;

  public int getSelectPosition() {
    return mAdapter.selectedPosition;
  }


  /**
   * Returns null when nothing is selected, when the index is out of range, or when the list shows
   * its empty placeholder.
   */
  public BpAverageBean getSelectedItem() {
    int selectPosition = this.getSelectPosition();
    // view type 1 at position 0 marks the empty placeholder item
    if (selectPosition >= 0 && selectPosition < mAdapter.getItemCount()
        && mAdapter.getItemViewType(0) != 1) {
      return mAdapter.items.get(selectPosition);
    }
    return null;
  }

  public boolean isEmpty() {
    return mAdapter.getItemViewType(0) == 1;
  }

  /**
   * The old selection is cleared before the list is swapped, so no stale index carries over. data
   * must be non-null because its size is read, and an empty list leaves the selection at -1.
   */
  public synchronized void setData(List<BpAverageBean> data) {
    if (mAdapter == null) {
      initRecyclerView();
    }
    AppLog.info("AlvaNexWidgetAdapter", "refreshData: data = " + data);
    mAdapter.selectedPosition = -1;
    mAdapter.items = data;
    mAdapter.notifyDataSetChanged();
    if (data.size() > 0) {
      mAdapter.setSelectedPosition(0);
      scrollToTarget(0);
    }
    else {
      mAdapter.setSelectedPosition(-1);
    }
    postInvalidate();
  }


  public interface OnItemSelectedChangeListener {
    void onItemSelectedChange(int position);
  }


  public AlvaNexRecyclerView(Context context) {
    this(context, null);
  }

  public AlvaNexRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AlvaNexRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;
    initRecyclerView();

  }


  private void centerItem(int position) {
    float x_line = getWidth() / 2.0f;
    ViewHolder viewHolder = findViewHolderForLayoutPosition(position);
    AppLog.info("LINGXIAOMING", "needScroll x_line:" + x_line + ", viewHolder:" + viewHolder);
    if (viewHolder != null) {
      float x = viewHolder.itemView.getX();
      float width = viewHolder.itemView.getWidth();
      int need_scroll_x = (int) (width / 2 + x - x_line);
      smoothScrollBy(need_scroll_x, 0);
      AppLog.info("LINGXIAOMING", "needScroll need_scroll_x:" + need_scroll_x + ", x:" + x + "width:" + width);
    }
  }

  /**
   * An existing adapter or layout manager is reused. reverseLayout true puts position 0 at the far
   * end of the row.
   */
  private void initRecyclerView() {
    if (mAdapter == null) {
      mAdapter = new AlvaNexWidgetAdapter(this);
    }
    if (mLinearLayoutManager == null) {
      mLinearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, true);
    }
    setLayoutManager(mLinearLayoutManager);
    setAdapter(mAdapter);
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStyle(Paint.Style.STROKE);
    mPath = new Path();
  }

  @Override
  public AlvaNexWidgetAdapter getAdapter() {
    return mAdapter;
  }

  public int getCount() {
    return mAdapter.getItemCount();
  }

  // pixels per unit: full scale for 85-135, half below 85, quarter above 135
  private float pxPerUnitLow;
  private float pxPerUnitMid;
  private float pxPerUnitHigh;

  /**
   * Maps a value to a height on a three-slope scale: the half-scale slope below 85, the full-scale
   * slope from 85 to 135, and the quarter-scale slope up to 299. Values at or below 0, or above
   * 299, give 0. Example: with listHeight 267.5, low=2, mid=1 and high=0.5, so 100 gives 85*1 +
   * 15*2 = 115 px and 299 gives 85 + 100 + 82 = 267 px.
   */
  public double getPxByAlvaNex(double alvanex) {
    if (alvanex <= 0) {
      return 0;
    }
    else if (alvanex < 85) {
      return alvanex * pxPerUnitMid;
    }
    else if (alvanex < 135) {
      return 85 * pxPerUnitMid + (alvanex - 85) * pxPerUnitLow;
    }
    else if (alvanex <= 299) {
      return 85 * pxPerUnitMid + 50 * pxPerUnitLow + (alvanex - 135) * pxPerUnitHigh;
    }
    else if (alvanex > 299) {
      return 0;
    }
    return 0;
  }

  private int paddingBottom = ObtarenUtils.dpToPx(getContext(), 40);
  private float listHeight;


  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (isEmpty()) return;

    mPaint.setColor(getResources().getColor(R.color.gray_D8D8D8));
    mPaint.setStrokeWidth(ObtarenUtils.dpToPx(getContext(), 1));
    mPaint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));


    // This runs once the height is known, since listHeight stays 0 until then. The range up to 299
    // spans 42.5 + 50 + 41 = 133.5 full-scale units, so dividing by 133.75 puts 299 just under
    // listHeight. The adapter is notified so that items are bound again with the new scale.
    if (listHeight <= 10) {
      AppLog.info(TAG, "onDraw listHeight:" + listHeight);
      listHeight = getHeight() - paddingBottom;
      pxPerUnitLow = listHeight / 133.75f;
      pxPerUnitMid = pxPerUnitLow / 2;
      pxPerUnitHigh = pxPerUnitMid / 2;
      mAdapter.notifyDataSetChanged();
    }

    mPath.reset();
    // Canvas y grows downward, so subtracting a height from listHeight gives the line's position.
    // The dashed lines mark 135 and 85 at alpha 69 of 255.
    mPath.moveTo(0, (float) (listHeight - getPxByAlvaNex(135)));
    mPath.lineTo(getWidth(), (float) (listHeight - getPxByAlvaNex(135)));
    mPaint.setAlpha(69);
    canvas.drawPath(mPath, mPaint);

    mPath.reset();
    mPath.moveTo(0, (float) (listHeight - getPxByAlvaNex(85)));
    mPath.lineTo(getWidth(), (float) (listHeight - getPxByAlvaNex(85)));
    mPaint.setAlpha(69);
    canvas.drawPath(mPath, mPaint);

    // A solid baseline is drawn 4 dp below the bottom of the scale at 13% opacity (alpha 33).
    mPaint.setPathEffect(null);
    mPath.reset();
    mPath.moveTo(0, listHeight + ObtarenUtils.dpToPx(getContext(), 4));
    mPath.lineTo(getWidth(), listHeight + ObtarenUtils.dpToPx(getContext(), 4));
    mPaint.setAlpha((int) (255 * 0.13f));
    canvas.drawPath(mPath, mPaint);
  }

  /**
   * Jumps at once, then posts a ScrollToPositionTask for the same position 10 ms later.
   */
  public void scrollToTarget(int position) {
    scrollToPosition(position);
    postDelayed(new ScrollToPositionTask(this, position), 10);
  }
}

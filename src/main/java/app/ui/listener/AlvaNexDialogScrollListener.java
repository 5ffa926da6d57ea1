/*
 * Drives a horizontal picker. On every scroll it finds the child under the list's center point,
 * tells the adapter that position is selected, and fades the tagged background and foreground
 * views of that child and of its laid-out neighbours. A view that leaves the center, right or left
 * role has its tagged views set back to alpha 0. When scrolling stops after any movement, it
 * smooth-scrolls by the last measured offset so the center item lands on the list's midline.
 */
package app.ui.listener;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexRecyclerView;

public class AlvaNexDialogScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Signed distance from the list's midline to the center item's midline, measured in the last
     * onScrolled and consumed when the scroll goes idle.
     */
    public float offset=0;
    /**
     * Set when a scroll had horizontal movement or left the center item off the midline; it gates
     * the snap in onScrollStateChanged so an idle state with no movement does nothing.
     */
    public boolean moved=false;
    public float xLine = 0;
    /**
     * Views whose alphas were changed last, as center, right and left item. They are kept so their
     * tagged views can be reset to 0 when another view takes that role.
     */
    public View centerItem = null;
    public View nextItem = null;
    public View prevItem = null;

    /**
     * The activity argument is not stored; all state comes from the RecyclerView handed to the
     * callbacks.
     */
    public AlvaNexDialogScrollListener(AlvaNexDialogActivity alvaNexDialogActivity) {}

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        //SCROLL_STATE_IDLE 表示滑动停止, 可以在滑动停止的时候进行修正位置
        if (newState==RecyclerView.SCROLL_STATE_IDLE && moved) {
            AppLog.info("LINGXIAOMING","smoothScrollBy X:"+offset+"");
            moved=false;
            //smoothScrollBy,跟smoothScrollToPosition一样是 RecyclerView的一个独立的平滑滚动方法
            // 此处实现微调的效果
            recyclerView.smoothScrollBy((int)-offset,0);
            offset=0;
        }

    }
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.onScrolled(recyclerView, dx, dy);

        AppLog.info("LINGXIAOMING","onScrolled dx:"+dx+"");

        // Only AlvaNexRecyclerView offers getCount and the adapter's setCenterPosition, so other
        // lists are ignored.
        if( recyclerView instanceof AlvaNexRecyclerView) {
            AlvaNexRecyclerView recyclerView2 = (AlvaNexRecyclerView)recyclerView;
            // Only a non-zero dx counts as movement here; vertical-only callbacks leave the flag
            // as it was.
            if(dx!=0) {
                moved = true;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager(); //获取到LayoutManager
             if (layoutManager instanceof LinearLayoutManager) {
                 xLine = (float) recyclerView.getWidth() / 2; //计算RecyclerView的水平中点
                 // findChildViewUnder returns null when no child covers the midpoint, for example
                 // in a gap between items, and then nothing is updated in this callback.
                 View view = recyclerView2.findChildViewUnder(xLine, recyclerView2.getHeight() / 2);

                 if (view == null) {
                     return;
                 }

                 int pos = recyclerView2.getChildAdapterPosition(view);
                 recyclerView2.getAdapter().setSelectedPosition(pos);

                 View next = null;
                 // getCount() greater than pos+1 means a next item exists.
                 // findViewHolderForLayoutPosition still returns null when that item is not laid
                 // out, so next and prev stay null for items off screen.
                 if (recyclerView2.getCount()>pos+1) {
                     RecyclerView.ViewHolder holder = recyclerView2.findViewHolderForLayoutPosition(pos+1);
                     if (holder!= null) {
                         next = holder.itemView;
                     }

                 }
                 View prev = null;
                 if (pos>0) {
                     RecyclerView.ViewHolder holder = recyclerView2.findViewHolderForLayoutPosition(pos-1);
                     if (holder!= null) {
                         prev = holder.itemView;
                     }

                 }

                 // On the first callback the tracked views start as the current ones, so no reset
                 // happens yet.
                 if (centerItem == null) {
                     centerItem = view;
                 }
                 if (nextItem == null) {
                     nextItem = next;
                 }
                 if (prevItem == null) {
                     prevItem = prev;
                 }

                 // The old center's tagged views are faded out before the new center is shaded. If
                 // the old center has no background tag, the method returns before updating
                 // centerItem or shading anything.
                 if (centerItem != view) {
                     //切换中间项时，复位
                     View left=(View)centerItem.getTag(R.id.tv_background);
                     View right = (View)centerItem.getTag(R.id.tv_foreground);
                     if (left == null) {
                         return;
                     }

                     left.setAlpha(0f);
                     right.setAlpha(0f);
                     centerItem = view;
                 }
                 // Same reset for the view that was the right-hand neighbour.
                 if (nextItem != next) {
                     //切换右侧项时，复位
                     View left=(View)nextItem.getTag(R.id.tv_background);
                     View right = (View)nextItem.getTag(R.id.tv_foreground);

                     left.setAlpha(0f);
                     right.setAlpha(0f);
                     nextItem = next;
                 }
                 // Same reset for the view that was the left-hand neighbour.
                 if (prevItem != prev) {
                     //切换左侧项时，需要复位
                     View left=(View)prevItem.getTag(R.id.tv_background);
                     View right = (View)prevItem.getTag(R.id.tv_foreground);

                     left.setAlpha(0f);
                     right.setAlpha(0f);
                     prevItem = prev;
                 }

                 View background = (View)view.getTag(R.id.tv_background);
                 View foreground = (View)view.getTag(R.id.tv_foreground);
                 if (background == null) {
                     return;
                 }
                 int width = view.getWidth();
                 float itemLine =view.getX() + (width / 2f);//计算Item中心坐标
                 float offLine = xLine - itemLine;
                 // Alpha falls linearly with the distance from the midline, in item widths. With
                 // width 200 and an item center at 500 against a midline at 540, alpha is
                 // (200-40)/200 = 0.8, giving a foreground of 0.8 and a background of 0.136. The
                 // child under the midline has its center within half a width of it, so its alpha
                 // stays between 0.5 and 1.
                 float alpha = (width - Math.abs(offLine)) / (float) width;
                 background.setAlpha(alpha*0.17f); //变更透明度
                 foreground.setAlpha(alpha);

                 // Same value as offLine; it is kept in the field for the snap when scrolling
                 // stops.
                 offset = (xLine - (view.getX()) - (width / 2f));
                 if (offset != 0) {
                     moved = true;
                 }
                 AppLog.info("LINGXIAOMING", "中间:" + offset + ", view.getX:" + view.getX() + ", width:" + width + ", x_line:" + xLine);

                 // Stores the computed alpha as a tag on the background view itself, under the
                 // tv_background key.
                 background.setTag(R.id.tv_background, alpha);

                 if (next != null){
                     int width_right = next.getWidth();
                     float rightItemLine =next.getX() + (width_right / 2f);//计算Item中心坐标
                     float rightOffLine = xLine - rightItemLine;

                     // realAlpha is 1 minus the signed distance from the midline to the next
                     // item's center, in that item's widths. It is floored at 0 and applied with
                     // the same 0.17 background factor as the center item.
                     float realAlpha = (float) (1f - rightOffLine / ((float)width_right));
                     if (realAlpha<0) {
                         realAlpha = 0;
                     }
                     View leftRight=(View)next.getTag(R.id.tv_background);
                     View rightRight = (View)next.getTag(R.id.tv_foreground);

                     leftRight.setAlpha(realAlpha*0.17f);
                     rightRight.setAlpha(realAlpha);

                     leftRight.setTag(R.id.tv_background,realAlpha);
                     AppLog.info("LINGXIAOMING", "左边:"+realAlpha);
                 }
                 if (prev != null){
                     int width_left = prev.getWidth();
                     float leftItemLine =prev.getX() + (width_left / 2f);//计算Item中心坐标
                     float leftOffLine = xLine - leftItemLine;
                     // For the previous item, realAlpha is the signed distance from its center to
                     // the midline plus one width, divided by its width. It is floored at 0, and
                     // the same 0.17 background factor applies.
                     float realAlpha = (float) ((leftOffLine+width_left ) / ((float)width_left));
                     if (realAlpha<0) {
                         realAlpha = 0;
                     }

                     View leftLeft=(View)prev.getTag(R.id.tv_background);
                     View rightLeft = (View)prev.getTag(R.id.tv_foreground);

                     leftLeft.setAlpha(realAlpha*0.17f);
                     rightLeft.setAlpha(realAlpha);

                     leftLeft.setTag(R.id.tv_background,realAlpha);
                     AppLog.info("LINGXIAOMING", "右边:"+realAlpha+", getX:"+prev.getX()+", x_line:"+xLine+", width_right:"+ width_left);

                 }
             }
        }
    }
}

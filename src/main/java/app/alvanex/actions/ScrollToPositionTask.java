/*
 * Horizontally centres one list item when run. It compares the centre of the item's view with the
 * centre of the list and asks the list to smooth-scroll by the difference, doing nothing if that
 * position has no view holder.
 */
package app.alvanex.actions;

import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.view.AlvaNexRecyclerView;

/** Scrolls the list so that the item at the given position is centered horizontally. */
public final class ScrollToPositionTask implements Runnable {

	public final AlvaNexRecyclerView recyclerView;

	public final int position;

	public ScrollToPositionTask(AlvaNexRecyclerView recyclerView, int position) {
		this.recyclerView = recyclerView;
		this.position = position;
	}

	@Override
	public final void run() {
		final AlvaNexRecyclerView recyclerView = this.recyclerView;
		final int position = this.position;
		float x_line = ((float)recyclerView.getWidth()) / 2.0f;
		// Returns null when the item at this layout position is not laid out, for example off
		// screen, so the scroll is skipped.
		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);
		AppLog.info("JOHNDOE", "needScroll x_line:" + x_line + ", viewHolder:" + viewHolder);
		if(viewHolder == null) {
			return;
		}
		float x = viewHolder.itemView.getX();
		float width = viewHolder.itemView.getWidth();
		// Signed offset from the list centre to the item centre, cut toward zero by the cast: list
		// width 1080 gives x_line 540, and an item at x 700 with width 200 gives 700 + 100 - 540 =
		// 260, a scroll of 260 px; a negative value scrolls the other way.
		int need_scroll_x = (int)(x + width / 2.0f - x_line);
		recyclerView.smoothScrollBy(need_scroll_x, 0);
		AppLog.info("JOHNDOE", "needScroll need_scroll_x:" + need_scroll_x + ", x:" + x + "width:" + width);
	}
}

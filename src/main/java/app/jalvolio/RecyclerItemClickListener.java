/*
 * Turns touches on a RecyclerView into item clicks for subclasses. Every event reaching
 * onInterceptTouchEvent is fed to a GestureDetectorCompat, whose GestureListener resolves a single
 * tap to the child view under the finger and calls onItemClick. The listener never claims an
 * event, so scrolling and the children's own touch handling keep working.
 */
package app.jalvolio;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;

// RecyclerView项目点击监听类（处理RecyclerView的触摸事件）
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public GestureDetectorCompat gestureDetector;
    public RecyclerView recyclerView;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The detector uses the list's own Context, and the inner listener reads the recyclerView
        // field when a tap arrives.
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureListener());
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Hit-tests the tap position in the list's coordinates; a hit calls onItemClick with
            // the item's ViewHolder and type 11, empty space calls it with null and type 1.
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            AppLog.info("OnRecyclerItemClickListener", "child : " + child);
            if (child != null) {
                onItemClick(recyclerView.getChildViewHolder(child), 11);
                return true;
            }
            onItemClick(null, 1);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            View child = recyclerView.findChildViewUnder(e1.getX(), e1.getY());
            return true;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Returning false leaves the gesture with the RecyclerView and its children while the
        // detector only observes it.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    // 项目点击回调（由子类实现具体点击逻辑）
    public abstract void onItemClick(RecyclerView.ViewHolder viewHolder, int type);
}

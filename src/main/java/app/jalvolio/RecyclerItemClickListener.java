package app.jalvolio;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;

// RecyclerView项目点击监听类（处理RecyclerView的触摸事件）
public abstract class RecyclerItemClickListener implements RecyclerView.s {
    /**
     * Fed every touch the list sees; only a single tap turns into onItemClick.
     */
    public b.h.j.e_2 gestureDetector;
    public RecyclerView recyclerView;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new b.h.j.e_2(recyclerView.getContext(), new GestureListener());
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Type 11 means a row was tapped and its holder is passed; type 1 means empty space
            // with a null holder.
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

    @Override // androidx.recyclerview.widget.RecyclerView.s
    public boolean a(RecyclerView rv, MotionEvent event) {
        ((b.h.j.e_2.b_2) gestureDetector.a).a.onTouchEvent(event);
        return false;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.s
    public void b(RecyclerView rv, MotionEvent event) {
        ((b.h.j.e_2.b_2) gestureDetector.a).a.onTouchEvent(event);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.s
    public void c(boolean disallowIntercept) {
    }

    // 项目点击回调（由子类实现具体点击逻辑）
    public abstract void onItemClick(RecyclerView.d0 viewHolder, int type);
}

/*
 * Hides the activity's device-id view while the list's first item is fully visible, and shows it
 * once the list scrolls past that. The check runs on every scroll callback through the
 * LinearLayoutManager passed in.
 */
package app.ui.listener;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDetailActivity;

public class AlvaNexDetailScrollListener extends RecyclerView.OnScrollListener{
    public final AlvaNexDetailActivity activity;
    public final LinearLayoutManager layoutManager;

    public AlvaNexDetailScrollListener(AlvaNexDetailActivity alvaNexDetailActivity, LinearLayoutManager linearLayoutManager) {
        this.activity = alvaNexDetailActivity;
        this.layoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no
        // item is fully visible, so that case goes to the else branch and shows the view.
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == 0){
            activity.devIdView.setVisibility(View.GONE);
        }else {
            activity.devIdView.setVisibility(View.VISIBLE);
        }
        super.onScrolled(recyclerView, dx, dy);
    }
}

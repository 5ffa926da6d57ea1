/*
 * Holds a selectable row's head image, check box and name views; it extends
 * RecyclerView.ViewHolder directly, so it has no click target and wires no listeners.
 */
package app.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.elvodor.omronplus.vivo.R;

public class SelectableViewHolder extends RecyclerView.ViewHolder {
    public ImageView headView;
    public CheckBox checkBox;
    public TextView nameView;

    public SelectableViewHolder(View view) {
        super(view);
        headView = view.findViewById(R.id.iv_head);
        checkBox = view.findViewById(R.id.cb_choice);
        nameView = view.findViewById(R.id.tv_name);
    }
}

/*
 * Base for the app's RecyclerView holders. It keeps the click and long-click targets and wires
 * views to ItemClickListener.
 */
package app.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public ItemClickTarget clickTarget;
    public ItemLongClickTarget longClickTarget;

    public BaseViewHolder(View v, ItemClickTarget target) {
        super(v);
        this.clickTarget = target;
    }

    /**
     * position is the id the subclass passes, such as a view's R.id, not a row index; the row
     * index is taken from getAdapterPosition at click time.
     */
    public void bindClickListener(View view, int position) {
        view.setOnClickListener(new ItemClickListener(this, position));
    }

    public interface ItemClickTarget {
        void onItemViewClick(int position, int adapterPosition);
    }

    public interface ItemLongClickTarget {
    }
}

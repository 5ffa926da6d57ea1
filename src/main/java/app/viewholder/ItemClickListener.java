/*
 * Forwards a fixed id and the holder's adapter position at click time to the holder's click
 * target, and does nothing while that target is null.
 */
package app.viewholder;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final BaseViewHolder holder;
    public final int position;

    public ItemClickListener(BaseViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        BaseViewHolder tHolder = holder;
        int tPosition = position;
        // The target is read on each click, so a target set on the holder after binding is still
        // used.
        BaseViewHolder.ItemClickTarget target = tHolder.clickTarget;
        if (target != null) {
            target.onItemViewClick(tPosition, tHolder.getAdapterPosition());
        }
    }
}

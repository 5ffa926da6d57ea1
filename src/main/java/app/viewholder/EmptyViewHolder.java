/*
 * Finds the empty-state layout, image and text, and sends a tap on the layout to the click target
 * with R.id.lyEmpty as the first argument.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.R;

public class EmptyViewHolder extends BaseViewHolder {
    public View emptyLayout;
    public ImageView emptyImage;
    public TextView emptyText;

    public EmptyViewHolder(View view, ItemClickTarget clickTarget) {
        super(view, clickTarget);
        emptyLayout = view.findViewById(R.id.lyEmpty);
        emptyImage = view.findViewById(R.id.ivEmpty);
        emptyText = view.findViewById(R.id.tvEmpty);
        bindClickListener(emptyLayout, R.id.lyEmpty);
    }
}

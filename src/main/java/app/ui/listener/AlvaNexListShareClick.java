/*
 * Renders the list into one tall image and hands it to the system share sheet. Up to the first 14
 * adapter items are bound into fresh view holders, measured, laid out and snapshotted; their
 * heights plus 80dp become the bitmap height. The snapshots are drawn top to bottom over the list
 * background, followed by a white footer with a centred logo and caption, and the result is saved
 * to MediaStore and shared with ACTION_SEND.
 */
package app.ui.listener;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListShareClick implements View.OnClickListener {

    public final AlvaNexListActivity activity;
    public final PopupWindow popup;

    public AlvaNexListShareClick(final AlvaNexListActivity activity, final PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetDetailsPageClick008", "AlvaNexListActivity");
        this.popup.dismiss();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        final ContentResolver cr = this.activity.getContentResolver();
        Bitmap bitmap = null;
        final RecyclerView recycler = this.activity.recyclerView;
        final RecyclerView.Adapter listAdapter = recycler.getAdapter();
        if (listAdapter != null) {
            // At most 14 items are rendered: with 3 items the loop runs 3 times, with 40 it stops
            // at 14.
            final int ADAPTER_COUNT = Math.min(listAdapter.getItemCount(), 14);
            int height = 0;
            Bitmap itemBitmap;
            final Paint paint = new Paint();
            // The cache limit is an eighth of the maximum heap in KB, so a 256 MB heap gives
            // 262144 KB and a 32768 limit; with no sizeOf override each snapshot counts as one
            // entry.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            final LruCache<String, Bitmap> bitmapLruCache = new LruCache<>(cacheSize);
            RecyclerView.ViewHolder holder;
            for (int i = 0; i < ADAPTER_COUNT ; i ++) {
                final int itemType = listAdapter.getItemViewType(i);
                // A new holder is created and bound for each position instead of reusing on-screen
                // rows, so items scrolled out of view are captured too.
                holder = listAdapter.createViewHolder(recycler, itemType);
                listAdapter.onBindViewHolder(holder, i);
                // Width is forced to the RecyclerView's width and height left unspecified, so each
                // row takes its natural height; layout must follow before the drawing cache can be
                // built.
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());

                holder.itemView.setDrawingCacheEnabled(true);
                holder.itemView.buildDrawingCache();
                // getDrawingCache can return null; such rows are not cached and are skipped when
                // drawing, though their measured height still counts toward the bitmap.
                itemBitmap = holder.itemView.getDrawingCache();
                if (itemBitmap != null) {
                    bitmapLruCache.put(String.valueOf(i), itemBitmap);
                }
                height += holder.itemView.getMeasuredHeight();
            }
            // 创建图片并画到canvas
            height += ObtarenUtils.dpToPx(recycler.getContext(), 80);
            bitmap = Bitmap.createBitmap(recycler.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final Drawable bgDrawable =recycler.getBackground();
            // Only a plain colour background is copied; any other drawable leaves the new bitmap
            // transparent under the rows.
            if (bgDrawable instanceof ColorDrawable) {
                canvas.drawColor(((ColorDrawable) bgDrawable).getColor());
            }
            int top = 0;
            for (int i = 0; i < ADAPTER_COUNT; i ++) {
                itemBitmap = bitmapLruCache.get(String.valueOf(i));
                if (itemBitmap == null) {
                    continue;
                }
                canvas.drawBitmap(itemBitmap, 0, top, paint);
                top += itemBitmap.getHeight();
                itemBitmap.recycle();
            }
            final int width = ObtarenUtils.getScreenWidth(recycler.getContext());

            final Drawable logoDrawable = recycler.getContext().getDrawable(R.drawable.ic_omron_gray_smal);
            final Bitmap logoBitmap = Bitmap.createBitmap(width, ObtarenUtils.dpToPx(recycler.getContext(), 80), Bitmap.Config.ARGB_8888);
            final Canvas logoCanvas = new Canvas(logoBitmap);
            logoCanvas.drawColor(Color.WHITE);
            // 居中画图
            final int left = (width - logoDrawable.getIntrinsicWidth()) / 2;
            final int logoTop = ObtarenUtils.dpToPx(recycler.getContext(), 16);
            final int right = (width + logoDrawable.getIntrinsicWidth()) / 2;
            final int bottom = logoDrawable.getIntrinsicHeight() + ObtarenUtils.dpToPx(recycler.getContext(), 16);
            logoDrawable.setBounds(left, logoTop, right, bottom);
            logoDrawable.draw(logoCanvas);

            canvas.drawBitmap(logoBitmap, 0, top, paint);
            top += logoDrawable.getIntrinsicHeight();

            paint.setTextSize(ObtarenUtils.dpToPx(recycler.getContext(), 14));
            paint.setColor(recycler.getContext().getColor(R.color.gray_E0E0E0));
            // Measured with the same paint used to draw it, after size and colour are set, so the
            // x offset centres the caption across the screen width.
            final float textWidth = paint.measureText("\u6b27\u59c6\u9f99\u8840\u538b");
            canvas.drawText("\u6b27\u59c6\u9f99\u8840\u538b", (width - textWidth) / 2,
                    top + ObtarenUtils.dpToPx(recycler.getContext(), 32), paint);
        }
        // insertImage returns null when the image cannot be stored, and then nothing is shared;
        // the title joins the app name with the current time in milliseconds.
        final String url =MediaStore.Images.Media.insertImage(cr, bitmap, this.activity.getString(R.string.app_name)+"_" + System.currentTimeMillis(), "OMRON");
        if (url == null) {
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(Intent.createChooser(intent, ""));
    }
}

/*
 * Text view that draws its text in the ddin font loaded from raw resources. The typeface is loaded
 * on the first construction and kept in a static field, so every later instance in the process
 * reuses the same object without loading it again.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import cn.com.elvodor.omronplus.vivo.R;

@RemoteViews.RemoteView
public class DinDTextView extends AppCompatTextView {
  public static Typeface tf;

  public DinDTextView(Context context) {
    this(context, null);
  }

  public DinDTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DinDTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  @SuppressLint("ResourceType")
  private void init(AttributeSet attrs) {
    if (tf == null) {
      tf = ResourcesCompat.getFont(getContext(), R.raw.ddin);
    }
    setTypeface(tf);
  }

}

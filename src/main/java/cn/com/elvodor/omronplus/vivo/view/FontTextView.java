/*
 * Text view that uses a system variable font at a weight read from its XML attributes.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import app.jalvolio.StyleableIds;
import app.card.animation.TypefaceCache;

@RemoteViews.RemoteView
public class FontTextView extends androidx.appcompat.widget.AppCompatTextView {

  public FontTextView(Context context) {
    this(context, null);
  }

  public FontTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(attrs);
  }

  private void init(AttributeSet attrs) {
    // Reads the first entry of StyleableIds.IconAttrs as the weight, defaulting to 50 when it is
    // unset, and recycles the array before the weight is used.
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.IconAttrs);
    int weight = typedArray.getInteger(0, 50);
    typedArray.recycle();

    Typeface typeface = TypefaceCache.getVariableTypeface("system/fonts/DroidSansFallbackMonster.ttf", weight);
    // When TypefaceCache returns null, the view keeps its inherited typeface.
    if (typeface != null) {
      setTypeface(typeface);
    }
  }

}

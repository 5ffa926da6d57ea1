/*
 * Lays wheels and unit labels out in one horizontal row. Each wheel takes an equal share of the
 * width, and each label takes its own width. Subclasses build the row with addWheel and addUnit in
 * their constructors. Every wheel reports selections to the subclass's onItemSelected, and the
 * styling setters loop over the wheels list.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of ScrollNumberPicker wheels with unit labels, as BBKDatePicker and BBKTimePicker show
 * them; the styling setters apply to every wheel, in the order they were added.
 */
public abstract class WheelPickerGroup extends LinearLayout implements ScrollNumberPicker.OnItemSelectedListener {
    public final List<ScrollNumberPicker> wheels = new ArrayList<>();
    /**
     * Item count that subclasses pass to setRange. setVisibleItemCount updates it and every
     * existing wheel, so later ranges use the new count.
     */
    public int visibleCount = 5;

    public WheelPickerGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    protected ScrollNumberPicker addWheel(Context context) {
        ScrollNumberPicker picker = new ScrollNumberPicker(context);
        // Every wheel reports to this group, so the subclass tells wheels apart by reference in
        // onItemSelected.
        picker.setOnItemSelectedListener(this);
        // Width 0 with weight 1 splits the space the labels leave evenly among the wheels.
        addView(picker, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        wheels.add(picker);
        return picker;
    }

    protected TextView addUnit(Context context) {
        TextView unit = new TextView(context);
        addView(unit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return unit;
    }

    public void setSelectedItemTextColor(int color) {
        for (ScrollNumberPicker wheel : wheels) {
            wheel.setSelectedItemTextColor(color);
        }
    }

    public void setItemTextColor(int color) {
        for (ScrollNumberPicker wheel : wheels) {
            wheel.setItemTextColor(color);
        }
    }

    /** One text size per wheel, in the order the wheels were added. */
    public void setSelectedTextSize(int... sizes) {
        for (int i = 0; i < wheels.size(); i++) {
            // sizes needs at least one entry per wheel, three for either picker, or the indexing
            // throws. Extra entries are ignored.
            wheels.get(i).setItemTextSize(sizes[i]);
        }
    }

    public void setCurved(boolean curved) {
        for (ScrollNumberPicker wheel : wheels) {
            wheel.setCurved(curved);
        }
    }

    public void setVisibleItemCount(int count) {
        visibleCount = count;
        for (ScrollNumberPicker wheel : wheels) {
            wheel.setVisibleItemCount(count);
        }
    }

    public void setTypeFace(Typeface typeface) {
        for (ScrollNumberPicker wheel : wheels) {
            wheel.setTypeface(typeface);
        }
    }
}

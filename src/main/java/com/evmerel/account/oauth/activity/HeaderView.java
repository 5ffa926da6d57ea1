/*
 * Header bar with a left button, a right button, a main title and a small subtitle, looked up
 * through ResourceIdResolver once the layout is inflated. onFinishInflate calls initViews to bind
 * these children, and the setters below work on them afterwards. Text, background and click
 * setters make their target visible first. The header can also be wired so a click scrolls an
 * attached ListView back to its first row.
 */
package com.evmerel.account.oauth.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.account.oauth.helper.ResourceIdResolver;

public class HeaderView extends RelativeLayout {
    private TextView        title;
    private TextView        secondTitle;
    private Button          leftButton;
    private Button          rightButton;
    /**
     * Set to the header itself by initViews; clicks on it scroll listView to the top once
     * setTitleClickToListViewSelection0 has run.
     */
    private View            titleTarget;
    /**
     * Only assigned by setTitleClickToListViewSelection0, and read through getListView from the
     * click listener.
     */
    private ListView        listView;


    /**
     * Field initialisers run after the superclass constructor, so getResources already has a
     * context here.
     */
    private Resources       r = getResources();
    private ResourceIdResolver resourceHelper;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs ,-1);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends here, so the resolver exists before onFinishInflate calls
        // initViews.
        resourceHelper = new ResourceIdResolver(context);
    }


    private int getResourceId(String key){
        return resourceHelper.getViewId(key);
    }


    /**
     * Used by the anonymous click listener in setTitleClickToListViewSelection0 to read the list
     * it should scroll.
     */
    public static ListView getListView(HeaderView view){
        return view.listView;
    }

    /**
     * Ids come from resource names, and findViewById returns null when no child has the resolved
     * id; the null checks in the setters guard against that case.
     */
    public void initViews(){
        leftButton = (Button) findViewById(getResourceId("left_button"));
        rightButton = (Button) findViewById(getResourceId("right_button"));
        title = (TextView) findViewById(getResourceId("middle_title"));
        secondTitle = (TextView) findViewById(getResourceId("small_title"));
        titleTarget = this;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public TextView getSecondTitle() {
        return secondTitle;
    }

    public TextView getTitle() {
        return title;
    }

    @Override
    public void onFinishInflate() {
        // Children exist only after inflation completes, so binding must follow the superclass
        // call.
        super.onFinishInflate();
        initViews();
    }

    public void setLeftButtonBackground(int resid) {
        setLeftButtonVisibility(View.VISIBLE);
        if (leftButton != null) {
            // Clearing the text first leaves the image as the button's only content.
            leftButton.setText(null);
            leftButton.setBackgroundResource(resid);
        }
    }

    public void setLeftButtonBackground(Drawable drawable) {
        setLeftButtonVisibility(View.VISIBLE);
        if(leftButton != null) {
            leftButton.setText(null);
            leftButton.setBackground(drawable);
        }
    }

    public void setLeftButtonClickListener(OnClickListener clickListener) {
        setLeftButtonVisibility(View.VISIBLE);
        if (clickListener != null) {
            leftButton.setOnClickListener(clickListener);
        }
    }

    public void setLeftButtonEnable(boolean enable) {
        if(leftButton != null){
            leftButton.setEnabled(enable);
        }
    }

    /**
     * Resolves the string and delegates, so the button becomes visible and loses its background
     * just as with plain text.
     */
    public void setLeftButtonText(int resid) {
        setLeftButtonText(r.getString(resid));
    }

    public void setLeftButtonText(String text) {
        setLeftButtonVisibility(View.VISIBLE);
        if (leftButton != null) {
            // Passing null selects the Drawable overload, which shows the button, clears its text
            // and removes its background; the text must be set afterwards or it would be wiped.
            setLeftButtonBackground(null); 
            leftButton.setText(text);
        }
    }

    public void setLeftButtonTextColor(int color) {
        if(leftButton != null)
            leftButton.setTextColor(color);
    }

    /**
     * Dereferences leftButton directly, so every setter that shows the button first expects
     * initViews to have found it.
     */
    public void setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setOnTitleClickListener(OnClickListener clickListener) {
        setTitleVisibility(View.VISIBLE);
        if (clickListener != null) {
            title.setOnClickListener(clickListener);
        }
    }

    public void setRightButtonBackground(int resid) {
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            rightButton.setText(null);
            rightButton.setBackgroundResource(resid);
        }
    }

    public void setRightButtonBackground(Drawable drawable) {
        setRightButtonVisibility(View.VISIBLE);
        if(rightButton != null) {
            rightButton.setText(null);
            rightButton.setBackground(drawable);
        }
    }

    public void setRightButtonClickListener(OnClickListener clickListener) {
        setRightButtonVisibility(View.VISIBLE);
        if (clickListener != null) {
            rightButton.setOnClickListener(clickListener);
        }
    }

    public void setRightButtonEnable(boolean enable) {
        if(rightButton != null)
            rightButton.setEnabled(enable);
    }

    public void setRightButtonText(int resid) {
        setRightButtonText(r.getString(resid));
    }

    public void setRightButtonText(String text) {
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            // Same order as on the left: background and text cleared together, then the new text
            // set.
            setRightButtonBackground(null); 
            rightButton.setText(text);
        }
    }

    public void setRightButtonTextColor(int color) {
        // Unlike the left-side colour setter, this one also makes the button visible.
        setRightButtonVisibility(View.VISIBLE);
        if(rightButton != null)
            rightButton.setTextColor(color);
    }

    public void setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public void setSecondTitle(int resid) {
        setSecondTitleVisibility(View.VISIBLE);
        if (secondTitle != null) {
            secondTitle.setText(resid);
        }
    }

    public void setSecondTitle(CharSequence title) {
        setSecondTitleVisibility(View.VISIBLE);
        if (secondTitle != null) {
            secondTitle.setText(title);
        }
    }

    public void setSecondTitleVisibility(int visibility) {
        secondTitle.setVisibility(visibility);
    }

    public void setSecondTitleColor(int color){
        if (secondTitle != null) {
            secondTitle.setTextColor(color);
        }
    }

    public void setTitle(int resid) {
        setTitleVisibility(View.VISIBLE);
        if (title != null) {
            title.setText(resid);
        }
    }

    public void setTitle(CharSequence ch) {
        setTitleVisibility(View.VISIBLE);
        if (title != null) {
            title.setText(ch);
        }
    }

    /**
     * titleTarget is null until initViews runs, so this must follow inflation; a null list leaves
     * any earlier listener in place.
     */
    public void setTitleClickToListViewSelection0(ListView listView){
        if (listView != null) {
            this.listView = listView;
            titleTarget.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                   // The field is read at click time, so the list most recently passed in is the
                   // one scrolled to its first row.
                   getListView(HeaderView.this).setSelection(0);
               }
            });
        }
    }

    public void setTitleColor(int color){
        if (title != null) {
            title.setTextColor(color);
        }
    }

    public void setTitleVisibility(int visibility) {
        title.setVisibility(visibility);
    }
}

package com.valnorel.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnorel.mobile.R;

/**
 * Title bar of the editor screens: a back button on the left (the Toolbar's navigation button), a
 * centred title and an optional text button on the right. All three are built in code, so no own
 * layout is needed. The right button stays hidden until it has a non-empty text (app:rightText or
 * setRightText).
 */
public class MyToolbar extends Toolbar {

    private TextView titleView;
    private TextView rightView;
    /** A title set while the super constructor runs (android:title / app:title), before titleView exists. */
    private CharSequence pendingTitle;
    private OnLeftBtnclickListener leftListener;
    private OnRightBtnclickListener rightListener;

    public MyToolbar(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public MyToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Keeps a title given in XML; Toolbar's own title view is never used.
        CharSequence xmlTitle = pendingTitle;
        int textColor = themeColor(context, android.R.attr.textColorPrimary, 0xFF333333);

        // Left: the navigation button. An icon set in XML (app:navigationIcon) is kept.
        if (getNavigationIcon() == null) {
            Drawable back = AppCompatResources.getDrawable(context,
                    android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            setNavigationIcon(back);
        }
        setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftListener != null)
                    leftListener.leftClick();
            }
        });
        // Without this, the title is pushed right by the default 72dp inset after the button.
        setContentInsetStartWithNavigation(0);

        // Centre: the title.
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(textColor);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (xmlTitle != null)
            titleView.setText(xmlTitle);

        // Right: the text button, hidden until it has a text.
        rightView = new TextView(context);
        rightView.setSingleLine(true);
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightView.setTextColor(textColor);
        rightView.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        rightView.setPadding(pad, 0, pad, 0);
        int bg = themeResource(context, android.R.attr.selectableItemBackground);
        if (bg != 0)
            rightView.setBackgroundResource(bg);
        rightView.setVisibility(View.GONE);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightListener != null)
                    rightListener.rightClick();
            }
        });
        addView(rightView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        // A right text given in XML (app:rightText) shows from the start.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyToolbar);
        setRightText(a.getString(R.styleable.MyToolbar_rightText));
        a.recycle();
    }

    /**
     * Overrides Toolbar.setTitle(CharSequence), so a String (and setTitle(int)) goes to the centred
     * title view. It can run from the super constructor, before the view exists.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (titleView == null) {
            pendingTitle = title;
            return;
        }
        titleView.setText(title);
    }

    @Override
    public CharSequence getTitle() {
        return titleView == null ? pendingTitle : titleView.getText();
    }

    /** Shows the right button with this text; a null or empty text hides it. */
    public void setRightText(String text) {
        rightView.setText(text);
        rightView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setOnLeftBtnclickListener(OnLeftBtnclickListener listener) {
        this.leftListener = listener;
    }

    public void setOnRightBtnclickListener(OnRightBtnclickListener listener) {
        this.rightListener = listener;
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    private static int themeResource(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public interface OnLeftBtnclickListener {
        void leftClick();
    }

    public interface OnRightBtnclickListener {
        void rightClick();
    }
}

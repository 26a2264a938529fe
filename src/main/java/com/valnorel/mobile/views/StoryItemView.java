package com.valnorel.mobile.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One cover cell of the home list (story_left_item / story_right_item): the cover on top, filling
 * the space the row gives the cell, then the story name and the author. The children are built in
 * code; HomeDataAdapter reaches them as the Kotlin properties storyimg, storyname and author.
 */
public class StoryItemView extends LinearLayout {

    private ImageView storyimg;
    private TextView storyname;
    private TextView author;

    public StoryItemView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public StoryItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoryItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setClickable(true);
        int pad = dp(4);
        setPadding(pad, pad, pad, pad);

        storyimg = new ImageView(context);
        storyimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Weight 1 with no height: the cover takes whatever the two text lines leave.
        addView(storyimg, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        storyname = new TextView(context);
        storyname.setSingleLine(true);
        storyname.setEllipsize(TextUtils.TruncateAt.END);
        storyname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        storyname.setTextColor(0xFF333333);
        storyname.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams nameParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(4);
        addView(storyname, nameParams);

        author = new TextView(context);
        author.setSingleLine(true);
        author.setEllipsize(TextUtils.TruncateAt.END);
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        author.setTextColor(0xFF999999);
        author.setGravity(Gravity.CENTER_VERTICAL);
        addView(author, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public ImageView getStoryimg() {
        return storyimg;
    }

    public TextView getStoryname() {
        return storyname;
    }

    public TextView getAuthor() {
        return author;
    }
}

/*
 * Builds a small dialog entirely in code. onCreate lays out a white vertical panel with a centred
 * message and a full-width OK text that dismisses the dialog. It then stretches the window to the
 * display width and pins it to the bottom edge. The two constructors only pass on the context and
 * the optional theme. All view work waits for onCreate, which Dialog runs on the first show(), so
 * getContext() there already carries that theme. A tap outside the panel also closes it.
 */
package com.valnorel.mobile.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tip dialog of CreateInfoActivity: a short tip and an OK button that closes it. The content is
 * built in code, so no layout file is needed. The window sits at the bottom, as wide as the screen,
 * to suit the DialogStyleBottom theme.
 */
public class TipDialog extends Dialog {

    private static final String MESSAGE = "个人资料创建功能暂未开放，敬请期待";
    private static final String BUTTON = "知道了";

    public TipDialog(@NonNull Context context) {
        super(context);
    }

    public TipDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        int pad = dp(16);
        // The panel has 16dp padding on three sides but only 8dp at the bottom, under the 48dp
        // button row.
        root.setPadding(pad, pad, pad, dp(8));

        TextView messageview = new TextView(context);
        messageview.setText(MESSAGE);
        messageview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageview.setTextColor(0xFF333333);
        messageview.setGravity(Gravity.CENTER);
        root.addView(messageview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView okbutton = new TextView(context);
        okbutton.setText(BUTTON);
        okbutton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okbutton.setTextColor(0xFF2196F3);
        okbutton.setGravity(Gravity.CENTER);
        // The button is a plain TextView with a fixed 48dp height and a 12dp gap above it;
        // MATCH_PARENT width makes the whole row tappable, not just the text.
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        okParams.topMargin = dp(12);
        root.addView(okbutton, okParams);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(root);
        setCanceledOnTouchOutside(true);

        // getWindow() is checked for null before use. The attributes are edited and then written
        // back through setAttributes, which is what applies them. widthPixels is the display width
        // in pixels (1080 on a 1080x1920 screen), so the panel spans edge to edge. WRAP_CONTENT
        // lets its height follow the two rows.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();
            p.width = context.getResources().getDisplayMetrics().widthPixels;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.gravity = Gravity.BOTTOM;
            window.setAttributes(p);
        }
    }

    /**
     * Converts dp to whole pixels, dropping the fraction: at density 2.75, dp(16) is 44, dp(12) is
     * 33 and dp(48) is 132.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}

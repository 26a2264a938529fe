/*
 * Shows a fixed-size two-button message dialog using the mydialog2 layout. The message and button
 * labels are stored by chainable setters and applied only in onCreate, which Dialog runs once when
 * the dialog is first created, so later changes do not reach the views. The window is sized to 70%
 * of the screen width by 55% of that width, with the soft keyboard set to pan the window. Each
 * button dismisses the dialog and then calls its OnBtnClickListener method if a listener is set.
 * Cancelability is left at the Dialog default, so the back key can close it without any button
 * callback.
 */
package com.valnorel.mobile.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnorel.mobile.R;
import com.valnorel.mobile.util.Const;

public class MyDialog2 extends Dialog {

    private String message;
    private String leftbtn;
    private String rightbtn;
    private OnBtnClickListener listener;
    private int deffaultwidth;
    private int deffaultheight;
    private String title;
    private int height;
    private int width;

    public MyDialog2(@NonNull Context context) {
        super(context);
    }

    public MyDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MyDialog2(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MyDialog2 setMessage(String message) {
        this.message = message;
        return this;
    }

    public MyDialog2 setLeftbtn(String leftbtn) {
        this.leftbtn = leftbtn;
        return this;
    }

    public MyDialog2 setRightbtn(String rightbtn) {
        this.rightbtn = rightbtn;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen width of 1080 gives 756 wide by (int) 415.8 = 415 high.
        deffaultwidth = (int) (Const.Companion.getScreenWidth() * 0.7);
        deffaultheight = (int) (deffaultwidth * 0.55);
        setDialogSize(deffaultwidth, deffaultheight);
        setContentView(R.layout.mydialog2);
        TextView messageview = findViewById(R.id.message);
        TextView leftbutton = findViewById(R.id.leftbtn);
        TextView rightbutton = findViewById(R.id.rightbtn);
        // Null or empty values keep the layout's own text.
        if (!TextUtils.isEmpty(message)) {
            messageview.setText(message);
        }
        if (!TextUtils.isEmpty(leftbtn)) {
            leftbutton.setText(leftbtn);
        }
        if (!TextUtils.isEmpty(rightbtn))
            rightbutton.setText(rightbtn);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling back, and dismisses even when no listener is set.
                dismiss();
                if (listener != null)
                    listener.onLeftClick();
            }
        });
        rightbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null)
                    listener.onRightClick();
            }
        });
    }

    private void setDialogSize(int width, int height) {

        Window mWindow = getWindow();
        // ADJUST_PAN pans the window so the focused view stays visible when the soft keyboard
        // opens, rather than resizing the window.
        mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager.LayoutParams p = mWindow.getAttributes();  //获取对话框当前的参数值
        p.width = width;
        p.height = height;
        mWindow.setAttributes(p);
    }

    /**
     * The listener is read at click time, so setting it after show still takes effect.
     */
    public MyDialog2 setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnBtnClickListener {
        void onLeftClick();

        void onRightClick();
    }

}

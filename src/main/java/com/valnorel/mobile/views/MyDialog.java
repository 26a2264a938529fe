/*
 * Shows a fixed-size two-button message dialog that the back key and outside touches cannot
 * cancel. The title, message and button labels are stored by setters and applied only in onCreate,
 * which Dialog runs once when the dialog is first created, so later changes do not reach the
 * views. The window is sized to 70% of the screen width by 55% of that width before the layout is
 * set. Each button dismisses the dialog and then calls its OnBtnClickListener method if a listener
 * is set.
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

public class MyDialog extends Dialog {

    private String message;
    private String leftbtn;
    private String rightbtn;
    private OnBtnClickListener listener;
    private int deffaultwidth;
    private int deffaultheight;
    private String title;

    public MyDialog(@NonNull Context context) {
        super(context);
    }

    public MyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MyDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Overloads Dialog.setTitle for String arguments and only stores the text for onCreate instead
     * of setting the window title; unlike the other setters it is not chainable.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public MyDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MyDialog setLeftbtn(String leftbtn) {
        this.leftbtn = leftbtn;
        return this;
    }

    public MyDialog setRightbtn(String rightbtn) {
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
        setContentView(R.layout.mydialog);
        // With cancel disabled, only the two buttons close the dialog.
        setCancelable(false);
        TextView titlevew = findViewById(R.id.title);
        TextView messageview = findViewById(R.id.message);
        TextView leftbutton = findViewById(R.id.leftbtn);
        TextView rightbutton = findViewById(R.id.rightbtn);
        // Null or empty values keep the text defined in the layout.
        if(!TextUtils.isEmpty(title)){
            titlevew.setText(title);
        }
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
                // Dismiss runs first, even with no listener, so the callback sees an already
                // dismissed dialog.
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
        // FLAG_ALT_FOCUSABLE_IM on a focusable window keeps it from interacting with the input
        // method.
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        WindowManager.LayoutParams p = mWindow.getAttributes();  //获取对话框当前的参数值
        p.width = width;
        p.height = height;
        mWindow.setAttributes(p);
    }

    /**
     * The listener is read at click time, so it may be set before or after show.
     */
    public MyDialog setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnBtnClickListener {
        void onLeftClick();

        void onRightClick();
    }

}

/*
 * Builds and shows a bottom-anchored list dialog in one static call, with an optional title, one
 * row per string and a cancel button. A row tap reports its position and the cancel button reports
 * onCancel to the listener, and each then dismisses the dialog. With a null listener neither tap
 * closes it, so only an outside touch or the back key does.
 */
package com.valnorel.mobile.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.mobile.R;
import com.valnorel.mobile.util.Const;

import java.util.List;

public class ActionSheet {
	/**
	 * Private, so the class is used only through showSheet.
	 */
	private ActionSheet(){
	}
	
	public static void showSheet(final Context context, int resoure, CharSequence title, List<String> list, final OnActionSheetListener listener){
		final Dialog dialog = new Dialog(context, R.style.ActionSheet);
		View view = View.inflate(context, R.layout.actionsheet, null);
		ListView mContent = (ListView) view.findViewById(R.id.content);
		TextView mCancelButton = (TextView) view.findViewById(R.id.tv_cancel);
		TextView mTitle = (TextView) view.findViewById(R.id.title);
		if(TextUtils.isEmpty(title)){
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(title);
		}
		// resoure is the row layout given to ArrayAdapter, which puts each string into that
		// layout's TextView; row positions follow list order.
		mContent.setAdapter(new ArrayAdapter<String>(context, resoure, list));
		// 子项的点击事件
		mContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listener != null) {
					listener.onItemClick(position);
					dialog.dismiss();
				}
			}
		});
		// 取消按钮的点击事件
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCancel();
					dialog.dismiss();
				}
			}
		});
		// 设置显示内容
		dialog.setContentView(view);
		// 开始显示
		dialog.show();
		// 设置对话框的宽度
		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = 0;
		// Width is 40 less than the reported screen width, so 1080 gives 1040; x and y are zeroed
		// so the bottom gravity applies with no offset.
		int width = Const.Companion.getScreenWidth()-40; // 比屏幕宽度窄40
		lp.width = width;
		lp.gravity = Gravity.BOTTOM;
		w.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public interface OnActionSheetListener {
	
		/**点击了列表项*/
		void onItemClick(int position);
		
		/**取消了*/
		void onCancel();
	}
}

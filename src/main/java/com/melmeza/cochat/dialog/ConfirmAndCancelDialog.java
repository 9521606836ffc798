/*
 * Builds and immediately shows a dialog with an optional title, a message, an area for extra views
 * and a cancel and a confirm button. The constructor does all the setup: it creates the
 * AlertDialog, shows it, sizes its window, installs the custom layout and binds the views. Every
 * other method changes one of those views or the dialog, and most return the same instance so
 * calls can be chained. Because the views are bound only after the dialog is shown, none of the
 * setters may be used when construction stopped early.
 */
package com.melmeza.cochat.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 *	一个确定和一个取消的对话框
 */
public class ConfirmAndCancelDialog {
	private TextView title;
	private LinearLayout ll_title;
	private TextView content;
	private TextView cancel;
	private LinearLayout ll_content;
	private TextView confirm;
	/**
	 * Created in the constructor and kept even when it is never shown, so dismiss() and
	 * setCanceledOnTouchOutside() always have a dialog to act on.
	 */
	private AlertDialog dialog;

	public ConfirmAndCancelDialog(BaseActivity activity) {
		dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
		//点击外部对话框是否消失
		dialog.setCanceledOnTouchOutside(true);
		
		//显示之前需要判断Activity是否处于正常状态
		if (activity.isFinishing()) {
			// When the activity is finishing, construction ends here: nothing is shown and every
			// view field stays null.
			return;
		}
		
		// show() comes first so the window attributes and the content view set below replace what
		// AlertDialog installs when it is created.
		dialog.show();

		//宽高单位是像素。所以如果是写死固定值的话需要做适配，默认是按独立像素写。
		DisplayMetrics dm = new DisplayMetrics();
		// The window width comes from the display's pixel width; on a 1080-pixel-wide screen, 1080
		// * 0.8 = 864 pixels.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window window = dialog.getWindow();
		//获取属性参数对象
		WindowManager.LayoutParams params = window.getAttributes();
		//宽度是手机宽度的0.80
		params.width = (int) (dm.widthPixels * 0.8);

		//设置属性
		window.setAttributes(params);

		//填充页面
		View layout = View.inflate(activity, R.layout.dialog_confirm_cancel, null);

		dialog.setContentView(layout);
		
		ll_title = (LinearLayout) layout.findViewById(R.id.ll_title);
		title = (TextView) layout.findViewById(com.melmeza.R.id.title);
		ll_content = (LinearLayout) layout.findViewById(R.id.ll_content);
		content = (TextView) layout.findViewById(com.melmeza.base.R.id.content);
		cancel = (TextView) layout.findViewById(R.id.cancel);
		confirm = (TextView) layout.findViewById(R.id.confirm);
		// Clicking cancel dismisses by default; setCancelListener replaces this listener, so a
		// replacement has to call dismiss() itself if the dialog should close.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}
	
	/**
	 * Appends the view after any children the content container already holds.
	 */
	public void addContentView(View content) {
		ll_content.addView(content);
	}
	/**
	 * 设置取消按钮的监听
	 * @param cancelListener
	 */
	public ConfirmAndCancelDialog setCancelListener(View.OnClickListener cancelListener) {
		cancel.setOnClickListener(cancelListener);
		return this;
	}
	
	/**
	 * 设置确定按钮的监听
	 * @param confirmListener
	 */
	public ConfirmAndCancelDialog setConfirmListener(View.OnClickListener confirmListener) {
		confirm.setOnClickListener(confirmListener);
		return this;
	}
	
	/** 
		* 设置内容文字
		*/
	public ConfirmAndCancelDialog setContentText(String text) {
		content.setText(text);
		// Messages of 14 or more characters are left-aligned, and shorter ones keep the layout's
		// gravity. The gravity is never set back, so a later shorter text stays left-aligned.
		if(text != null && text.length() >= 14){
			content.setGravity(Gravity.LEFT);
		}
		return this;
	}
	
	/**
	 * 设置取消按钮的文字内容
	 * @param text
	 * @return
	 */
	public ConfirmAndCancelDialog setCancelText(String text) {
		cancel.setText(text);
		return this;
	}
	
	/**
	 * 设置确定按钮的文字内容
	 * @param text
	 * @return
	 */
	public ConfirmAndCancelDialog setConfirmText(String text) {
		confirm.setText(text);
		return this;
	}

	public ConfirmAndCancelDialog setTitleText(String text){
		// The title row becomes visible only once a title is set.
		ll_title.setVisibility(View.VISIBLE);
		title.setText(text);
		if(text != null && text.length() >= 14){
			title.setGravity(Gravity.LEFT);
		}
		return this;
	}

	public ConfirmAndCancelDialog setConfirmTextColor(String color){
		// If the string is null or cannot be parsed, parseColor throws and the text falls back to
		// black; for example "#FF0000" gives red and "xyz" gives black.
		int iColor = Color.BLACK;
		try {
			iColor = Color.parseColor(color);
		} catch (Exception e) {
		}
		confirm.setTextColor(iColor);
		return this;
	}

	public void dismiss(){
		// Does nothing if the dialog is already hidden, so it can be called more than once.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * 隐藏取消按钮
	 * @return
	 */
	public ConfirmAndCancelDialog hideCancelBtn(){
		cancel.setVisibility(View.GONE);
		return this;
	}
	/**
	 * 隐藏确定按钮
	 * @return
	 */
	public ConfirmAndCancelDialog hideConfirmBtn(){
		confirm.setVisibility(View.GONE);
		return this;
	}
	/**
	 * 点击空白是否能够取消显示
	 */
	public void setCanceledOnTouchOutside(boolean cancel){
		dialog.setCanceledOnTouchOutside(cancel);
	}
	/**
	 * 设置点击返回按钮不可用
	 */
	public void setBackUnable()
	{
		dialog.setCanceledOnTouchOutside(false);
		// Every key is consumed because both branches return true. Together with the outside-touch
		// setting, this leaves the dialog closable only through its buttons, and this class offers
		// no way to undo it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			  
		     @Override
		     public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		           switch (keyCode) {
		        //屏蔽搜索键
		           case KeyEvent.KEYCODE_SEARCH:
		           return true;
		           }
		           
		           //屏蔽返回键等其余按键
		           return true;
		     }
		});
	}
}

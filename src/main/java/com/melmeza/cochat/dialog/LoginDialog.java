/*
 * Builds and shows a login-style dialog with a title, a hint text, a number text field, an area
 * for extra views and a cancel and a confirm button. The constructor creates the AlertDialog with
 * a placeholder view, shows it, sets the window to 80% of the screen width, swaps in the login
 * layout, binds the views and asks for the soft keyboard. The setters change single views and
 * return this for chaining. getTextStr reads back the number field. None of them may be used if
 * construction stopped because the activity was finishing.
 */
package com.melmeza.cochat.dialog;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * 登录
 */
public class LoginDialog {
    private TextView title;
    private LinearLayout ll_content;
    private TextView desc;
    private TextView cancel;
    private TextView confirm;
    private AlertDialog dialog;
    private TextView textview_number;

    public LoginDialog(BaseActivity activity) {
        dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
        //点击外部对话框是否消失
        dialog.setCanceledOnTouchOutside(true);
        //先设置一个占位视图
        TextView display = new TextView(activity);
        // Set before show(), so AlertDialog builds its content around this view; setContentView
        // replaces it afterwards.
        dialog.setView(display);

        //显示之前需要判断Activity是否处于正常状态
        if (activity.isFinishing()) { return; }

        // If the activity is finishing, the return above leaves the dialog unshown and all view
        // fields null.
        dialog.show();

        //宽高单位是像素。所以如果是写死固定值的话需要做适配，默认是按独立像素写。
        DisplayMetrics dm = new DisplayMetrics();
        // With a 720-pixel-wide display, the dialog is (int)(720 * 0.8) = 576 pixels wide.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = dialog.getWindow();
        //获取属性参数对象
        WindowManager.LayoutParams params = window.getAttributes();
        //宽度是手机宽度的0.80
        params.width = (int) (dm.widthPixels * 0.8);

        //设置属性
        window.setAttributes(params);

        //填充页面
        View layout = View.inflate(activity, R.layout.dialog_login, null);
        dialog.setContentView(layout);
        ll_content = (LinearLayout) layout.findViewById(R.id.ll_content);
        title = (TextView) layout.findViewById(com.melmeza.R.id.title);
        desc = (TextView) layout.findViewById(R.id.desc);
        textview_number = (TextView) layout.findViewById(R.id.textview_number);
        cancel = (TextView) layout.findViewById(R.id.cancel);
        confirm = (TextView) layout.findViewById(R.id.confirm);

        // By default, cancel only dismisses; setCancelListener replaces this behavior entirely.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Asks for the soft keyboard to be shown whenever the dialog window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

	public void addContentView(View content) {
		ll_content.addView(content);
	}
	/**
	 * 设置取消按钮的监听
	 * @param cancelListener
	 */
	public LoginDialog setCancelListener(View.OnClickListener cancelListener) {
		cancel.setOnClickListener(cancelListener);
		return this;
	}
	/**
	 * 隐藏登录提示
	 * @return
	 */
	public LoginDialog setDescDismiss() {
		desc.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * 设置确定按钮的监听
	 * @param confirmListener
	 */
	public LoginDialog setConfirmListener(View.OnClickListener confirmListener) {
		confirm.setOnClickListener(confirmListener);
		return this;
	}

	public LoginDialog setTitleText(String text){
		title.setText(text);
		// Titles of 14 or more characters are left-aligned, and the gravity is never set back for
		// later shorter titles.
		if(text != null && text.length() >= 14){
			title.setGravity(Gravity.LEFT);
		}
		return this;
	}
	 
	/**
	 * 设置文本(提示)

	 * @param text
	 * @return
	 */
	public LoginDialog setDescText(String text) {
		desc.setText(text);
		if(text != null && text.length() >= 14){
			desc.setGravity(Gravity.LEFT);
		}
		return this;
	}
	
	/**
	 * 设置textview的内容
	 * @param text
	 * @return
	 */
	public LoginDialog setTextViewContent(String text) {
		textview_number.setText(text);
		// This field uses a threshold of 18 characters, not 14; a 20-character text is
		// left-aligned and a 17-character one is not.
		if(text != null && text.length() >= 18){
			textview_number.setGravity(Gravity.LEFT);
		}
		return this;
	}
	/**
	 * 设置textview内容
	 * @param folderTitle
	 * @return
	 */
	public LoginDialog setEditStr(String folderTitle) {
		// Sets the same view as setTextViewContent but never changes its gravity.
		textview_number.setText(folderTitle);
		return this;

	}
	/**
	 * 获取textview内容
	 * @return
	 */
	public String getTextStr() {
		// Leading and trailing spaces are dropped, so " 12345 " is returned as "12345".
		String textStr = textview_number.getText().toString().trim();
		return textStr;
	}
	/**
	 * 设置取消按钮的文字内容
	 * @param text
	 * @return
	 */
	public LoginDialog setCancelText(String text) {
		cancel.setText(text);
		return this;
	}
	
	/**
	 * 设置确定按钮的文字内容
	 * @param text
	 * @return
	 */
	public LoginDialog setConfirmText(String text) {
		confirm.setText(text);
		return this;
	}

	public LoginDialog setConfirmTextColor(String color){
		// An unparsable or null color string makes parseColor throw, and the text falls back to
		// black.
		int iColor = Color.BLACK;
		try {
			iColor = Color.parseColor(color);
		} catch (Exception e) {
		}
		confirm.setTextColor(iColor);
		return this;
	}

	public void dismiss(){
		// Does nothing when the dialog is not showing.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * 隐藏取消按钮
	 * @return
	 */
	public LoginDialog hideCancelBtn(){
		cancel.setVisibility(View.GONE);
		return this;
	}
	/**
	 * 隐藏确定按钮
	 * @return
	 */
	public LoginDialog hideConfirmBtn(){
		confirm.setVisibility(View.GONE);
		return this;
	}
	/**
	 * 点击空白是否能够取消显示
	 */
	public void setCanceledOnTouchOutside(boolean cancel){
		dialog.setCanceledOnTouchOutside(cancel);
	}
}

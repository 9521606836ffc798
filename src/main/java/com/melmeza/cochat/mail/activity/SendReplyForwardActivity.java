/*
 * Prepares the mail compose screen for replying, replying to all, forwarding a mail, or forwarding
 * a note or message, and handles backing out of it. initReply loads the source record and fills
 * recipients, CC, BCC, attachments, subject and body. It records each of these as an "old"
 * snapshot field. isSave compares those snapshots with the current inputs, and absBack either
 * finishes at once or offers to delete or save a draft, optionally scaling newly added images
 * first. When the "algin" extra is true, stored recipients, flags and content are restored as they
 * are instead of being built into a new reply.
 */
package com.melmeza.cochat.mail.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.widget.IWebView;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class SendReplyForwardActivity extends AbstractSendActivity {
	private String TAG = SendReplyForwardActivity.class.getSimpleName();
	public static final String HAS_ATTACH = "HAS_ATTACH";
	public static final String HAS_CONTENT = "HAS_CONTENT";
	/**
	 * Snapshots of the To, CC and BCC entries as first filled in; isSave joins each with commas
	 * and compares it with mailToList, ccList and bccList, so both content and order must match.
	 */
	private List<String> oldSend = new ArrayList<>();
	private List<String> oldCopy = new ArrayList<>();
	private List<String> oldMi = new ArrayList<>();
	/**
	 * Taken from the source IMPORTANCE and REPLY_SIGN; isSave compares them with 1 for selected
	 * and 2 otherwise, so a stored value other than 1 or 2 always counts as a change.
	 */
	private int oldImportence;
	private int oldReply;
	/**
	 * Attachment beans from the source FILE_LIST; compared with files through toString in isSave.
	 */
	private List<Bean> OldFileList = new ArrayList<>();
	/**
	 * Source record for this compose; set near the start of initReply and replaced by an empty
	 * Bean when the lookup returns null.
	 */
	private Bean bean;
	private String oldContent;
	private String oldZhuti;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see the new extras; pictures are
		// added only when the new intent carries a "urls" list.
		setIntent(intent);
		urls = getIntent().getStringArrayListExtra("urls");
		if (urls != null)
			addPic();
	}

	@Override
	public ArrayList<String> getUrls() {
		return urls;

	}


	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void initReply(String mailId) {
		// Both extras default to true, so a caller must pass false to leave out the attachments or
		// the body.
		final boolean hasAttach = getIntent().getBooleanExtra(HAS_ATTACH, true);
		final boolean hasContent = getIntent().getBooleanExtra(HAS_CONTENT, true);
		// Notes and messages are parsed from JSON extras; every other action loads the mail by
		// mailId.
		if (action == SEND_TYPE.FORWARD_NOTE)
			bean = JsonUtils.toBean(getIntent().getStringExtra("FORWARD_NOTE_JSON"));
		else if (action == SEND_TYPE.MESSAGE)
			bean = JsonUtils.toBean(getIntent().getStringExtra("FORWARD_MESSAGE_JSON"));
		else
			bean = MailFactory.getMaiMgr().getMail(mailId);
		// An empty Bean keeps the later lookups from running on null.
		if (null == bean) {
			bean = new Bean();
		}

		switch (action) {
			case REPLY:
				// Replies use flag 1 and forwards 2; in "algin" mode the stored OPERATION_FLAG
				// overrides it.
				OPERATION_FLAG = 1;
				replyMailId = mailId;

				if (getIntent().getBooleanExtra("algin", false)) {
					OPERATION_FLAG = bean.getInt("OPERATION_FLAG");
					receiver(action);
					List<Bean> beanList = bean.getList("FILE_LIST");
					// Filling OldFileList here makes the attachment block after the switch skip,
					// so stored attachments are not added twice.
					OldFileList.addAll(beanList);
					for (Bean beann : beanList)
						addAttachView(beann);

					// performClick sets the selected state that isSave later reads through
					// isSelected.
					if (bean.getInt("IMPORTANCE") == 1) {
						ll_important.performClick();
					}
					if (bean.getInt("REPLY_SIGN") == 1) {
						ll_callback.performClick();
					}
				} else {
					String name = bean.getStr("USER_NAME");
					// The entry is built by ping from the display name, or from MAIL_FROM when the
					// name is empty, plus the MAIL_FROM address.
					String str = ping(StringUtils.isEmpty(name) ? bean.getStr("MAIL_FROM") : name, bean.getStr("MAIL_FROM"));
					if (!oldSend.contains(str))
						oldSend.add(str);
					addChildView(str, req);
					// Focus is requested through post so it runs after the current UI work rather
					// than immediately.
					neirong.post(new Runnable() {
						@Override
						public void run() {
							neirong.requestFocus();
						}
					});
					InputTools.KeyBoard(neirong,true);
				}
				break;
			case REPLY_ALL:
				OPERATION_FLAG = 1;
				replyMailId = mailId;
				String userName=bean.getStr("USER_NAME");
				String mailFrom=bean.getStr("MAIL_FROM");
						if (TextUtils.isEmpty(userName))
								userName=mailFrom;
				// The sender goes to To; the original To and CC recipients are added to CC further
				// down.
				oldSend.add(ping(userName,mailFrom));
				addChildView(ping(userName, mailFrom),req);

				neirong.post(new Runnable() {
					@Override
					public void run() {
						neirong.requestFocus();
					}
				});
				InputTools.KeyBoard(neirong,true);
				break;
			case FORWARD:
				OPERATION_FLAG = 2;
				forwardMailId = mailId;
				break;
		}
		// Runs for forwards and new replies; a restored "algin" reply already filled OldFileList,
		// so its size check skips this.
		if (hasAttach && OldFileList.size() == 0) {
			List<Bean> beanList = bean.getList("FILE_LIST");
			OldFileList.addAll(beanList);
			for (Bean beann : beanList)
				addAttachView(beann);
		}

		oldImportence = bean.getInt("IMPORTANCE");
		oldReply = bean.getInt("REPLY_SIGN");
		// Prefix choice: "转发：" for forward, "回复：" for reply-all and a new reply, none for notes,
		// messages or a restored reply. Example: SUBJECT "Budget" forwarded gives "转发：Budget".
		String titlePre = "";
		if (action == SEND_TYPE.FORWARD)
			titlePre = "转发：";
		else if (action == SEND_TYPE.FORWARD_NOTE || action == SEND_TYPE.MESSAGE)
			titlePre = "";
		else if (action == SEND_TYPE.REPLY_ALL)
			titlePre = "回复：";
		else if (action == SEND_TYPE.REPLY) {
			if (!getIntent().getBooleanExtra("algin", false))
				titlePre = "回复：";
	}
		zhuti.setText(String.format("%s%s", titlePre, bean.getStr("SUBJECT")));
		// Read back from the field so isSave compares against exactly the shown subject.
		oldZhuti = zhuti.getText().toString();
		// 设置内容
		if (hasContent) {

			if (getIntent().getBooleanExtra("algin", false)) {
				String con = bean.getStr("CONTENT");
				// Stored content is split at the marker: text before it becomes editable, and the
				// marker plus everything after it goes to the web view. Example: "Hi<!--
				// SEPARATOR_CONTENT -->quoted" gives editor "Hi" and web view "<!--
				// SEPARATOR_CONTENT -->quoted".
				if (con.contains("<!-- SEPARATOR_CONTENT -->")) {
					int index = con.indexOf("<!-- SEPARATOR_CONTENT -->");
					neirong.setText(Html.fromHtml(con.substring(0, index), imgGetter, null));
					oldMailContent = con.substring(index);
					webViewSetting(iWebView);
					iWebView.loadDataWithBaseURL(null, oldMailContent, "text/html", "UTF-8", null);
					iWebView.setVisibility(View.VISIBLE);
				} else {
					// Without a marker the whole content is editable; "<br/>" tags become newlines
					// before getSafeHtml and are restored afterwards for Html.fromHtml.
					String str = con.replace("<br/>", "\n");


					str = getSafeHtml(str);
					str = str.replace("\n", "<br/>");

					neirong.setText(Html.fromHtml(str, imgGetter, null));


				}
			} else {
				// A new reply or forward starts with four blank lines and the signature; the
				// quoted part gets the marker prefix so a later restore can split it again.
				if (action == SEND_TYPE.FORWARD_NOTE) {
					neirong.setText(Html.fromHtml("<br/><br/><br/><br/>" + MailSettingMgr.getMailSettingSign() + "<br/>", imgGetter, null));

					// Note content has its newlines turned into <br> so line breaks show in the
					// HTML view.
					oldMailContent = "<!-- SEPARATOR_CONTENT -->" + getForwardNoteHeader(bean) + bean.getStr("CONTENT").replaceAll("\n", "<br>");

				} else {
					neirong.setText(Html.fromHtml("<br/><br/><br/><br/>" + MailSettingMgr.getMailSettingSign() + "<br/>", imgGetter, null));

					oldMailContent = "<!-- SEPARATOR_CONTENT -->" + getForwardHeader(bean) + bean.getStr("CONTENT");
				}
				webViewSetting(iWebView);
				iWebView.loadDataWithBaseURL(null, oldMailContent, "text/html", "UTF-8", null);
				iWebView.setVisibility(View.VISIBLE);
			}
			// Taken from the editor, so isSave compares rendered text rather than the HTML source.
			oldContent = neirong.getText().toString();
		} else
			neirong.setText(Html.fromHtml("<br/><br/><br/><br/>" + MailSettingMgr.getMailSettingSign() + "<br/>"));
		// In "algin" mode the stored CC is restored as is, including the user's own address.
		if (getIntent().getBooleanExtra("algin", false)) {
			String CC = bean.getStr("CC");
			if (!TextUtils.isEmpty(CC)) {
				List<Bean> beanList = MailUtils.parseMailList(CC, "");
				for (Bean item : beanList) {
					String beanName = item.getStr("BEAN_NAME");
					String beanMail = item.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					oldCopy.add(wholeMail);
					addChildView(wholeMail, req_chao);
				}
			}
		}
		// 抄送人
		if (action.equals(SEND_TYPE.REPLY_ALL)) {
			List<Bean> beanList = MailUtils.parseMailList(bean.getStr("MAIL_TO"), "");
			for (Bean item : beanList) {
				String beanName = item.getStr("BEAN_NAME");
				String beanMail = item.getStr("BEAN_MAIL");
				String wholeMail = ping(beanName, beanMail);
				if (!beanMail.equals(EMSessionManager.getLoginInfo().getEmail())) {
					if (!oldCopy.contains(wholeMail)) {
						oldCopy.add(wholeMail);
						addChildView(wholeMail, req_chao);
					}
				}
			}

			// 原抄送人
			String CC = bean.getStr("CC");
			if (!TextUtils.isEmpty(CC)) {
				List<Bean> beanListCC = MailUtils.parseMailList(CC, "");
				for (Bean item : beanListCC) {
					String beanName = item.getStr("BEAN_NAME");
					String beanMail = item.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					if (!beanMail.equals(EMSessionManager.getLoginInfo().getEmail())) {
						if (!oldCopy.contains(wholeMail)) {
							oldCopy.add(wholeMail);
							addChildView(wholeMail, req_chao);
						}
					}
				}
			}
		}

		// 密送人
		if (getIntent().getBooleanExtra("algin", false)) {
			String BCC = bean.getStr("BCC");
			if (!TextUtils.isEmpty(BCC)) {
				List<Bean> beanList = MailUtils.parseMailList(BCC, "");
				for (Bean item : beanList) {
					String beanName = item.getStr("BEAN_NAME");
					String beanMail = item.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					oldMi.add(wholeMail);
					addChildView(wholeMail, req_mi);
				}
			}
		}
	}


	/**
	 * Configures the quoted-mail view: JavaScript off, pinch zoom without on-screen controls, SSL
	 * errors cancelled, and content debugging only for debuggable builds.
	 */
	private void webViewSetting(IWebView webView) {
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(false);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setUseWideViewPort(false);
			settings.setLoadWithOverviewMode(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(false);
			webView.setWebViewClient(new MyWebViewClient());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				settings.setMediaPlaybackRequiresUserGesture(false);
			}
			IWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			// Every SSL error cancels the request, so content behind a certificate error is not
			// loaded.
			handler.cancel();

		}
	}
	/**
	 * Fills To from MAIL_TO; for REPLY_ALL the sender is appended as "name<address>", with the
	 * address used as the name when the name is empty.
	 */
	private void receiver(SEND_TYPE action) {
		String mailTo = bean.getStr("MAIL_TO");
		if (action == SEND_TYPE.REPLY_ALL) {

			String userName = bean.getStr("USER_NAME");
			String mailFrom = bean.getStr("MAIL_FROM");
			if (TextUtils.isEmpty(userName))
				userName = mailFrom;
			mailTo = mailTo + "," + userName + "<" + mailFrom + ">";
		}
		List<Bean> beanList = MailUtils.parseMailList(mailTo, "");
		for (Bean item : beanList) {
			String beanName = item.getStr("BEAN_NAME");
			String beanMail = item.getStr("BEAN_MAIL");
			String wholeMail = ping(beanName, beanMail);
			// In "algin" mode every address is kept; otherwise the logged-in user's own address is
			// left out.
			if (getIntent().getBooleanExtra("algin", false) || !beanMail.equals(EMSessionManager.getLoginInfo().getEmail())) {
				if (!oldSend.contains(wholeMail))
					oldSend.add(wholeMail);
				addChildView(wholeMail, req);
			}
		}
	}

	/**
	 * Returns true when anything differs from the snapshots. Example: removing one CC entry
	 * changes the joined CC string, so the result is true.
	 */
	private boolean isSave() {
		if (Lang.arrayJoin(oldSend, ",").equals(Lang.arrayJoin(mailToList, ","))
				&& Lang.arrayJoin(oldCopy, ",").equals(Lang.arrayJoin(ccList, ","))
				&& Lang.arrayJoin(oldMi, ",").equals(Lang.arrayJoin(bccList, ","))
				&& zhuti.getText().toString().equals(oldZhuti) && neirong.getText().toString().equals(oldContent)
				&& files.toString().equals(OldFileList.toString()) && oldImportence == (ll_important.isSelected() ? 1 : 2) && oldReply == (ll_callback.isSelected() ? 1 : 2))
			return false;
		return true;
	}
	@Override
	protected void absBack() {
		InputTools.hideInput(this);
		// Delete just finishes; save builds a draft bean with FOLDER "草稿" and SEND_FLAG 3.
		if (isSave()) {
			List<CommonMenuItem> menuList = new ArrayList<>();
			menuList.add(CommonMenuItem.create("del", getString(R.string.delete_draft), 0, "red"));
			menuList.add(CommonMenuItem.create("save", getString(R.string.save_draft)));
			final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(SendReplyForwardActivity.this, menuList, null);
			dialog.itemClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonMenuItem menu = (CommonMenuItem) v.getTag();
					if (menu != null) {
						if (menu.getCode().equals("del")) {
							finish();
						} else if (menu.getCode().equals("save")) {
							int filenum = files.size();
							Bean mailBean = getMailBean();
							final Boolean boo = getIntent().getBooleanExtra("algin", false);
							if (boo) {
								// A reopened mail from the "草稿" folder keeps newMailId; every
								// other save gets a fresh UUID.
								if ("草稿".equals(getIntent().getStringExtra("FOLDER"))) {
									mailBean.set("MAIL_ID", newMailId).set("FOLDER", "草稿").set("SEND_FLAG", 3);
								} else {
									mailBean = getMailBean().set("MAIL_ID", Lang.getUUID()).set("FOLDER", "草稿").set("SEND_FLAG", 3);
								}

							} else
								mailBean = getMailBean().set("MAIL_ID", Lang.getUUID()).set("FOLDER", "草稿").set("SEND_FLAG", 3);
							// With new local images the user first picks a size, and saving waits
							// for scaling; otherwise the draft is saved right after finishing.
							if (filenum > 0) {
								mailBean.set("FILE_FLAG", 1);
								if (localfiles.size() > 0) {
									List<CommonMenuItem> menuList = new ArrayList<>();
									menuList.add(CommonMenuItem.create("small", "小(" + StorageHelper.getInstance().getFormatSize(fileSmallLength) + ")"));
									menuList.add(CommonMenuItem.create("middle", "中(" + StorageHelper.getInstance().getFormatSize(fileMidLength) + ")"));
									menuList.add(CommonMenuItem.create("big", "大(" + StorageHelper.getInstance().getFormatSize(fileBigLength) + ")"));
									menuList.add(CommonMenuItem.create("orign", "原图(" + StorageHelper.getInstance().getFormatSize(fileOrignLength) + ")"));
									String StrToShow = "您新增加了" + localfiles.size() + "张图片，共" + StorageHelper.getInstance().getFormatSize(fileOrignLength) + "。您可以选择缩小图片的尺寸，减少邮件的大小。";
									final CommonBottomMenuDialog dialog1 = new CommonBottomMenuDialog(SendReplyForwardActivity.this, menuList, StrToShow);
									final Bean finalMailBean = mailBean;
									dialog1.itemClick(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog1.dismiss();
											CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
											switch (menuItem.getCode()) {
												case "small":
													// Each choice rebuilds files from otherfiles and
													// localfiles and sets scale; the scale picks the
													// output folder. Example: "中" gives 0.5 and
													// ".../cc_open_mail/MIDDLE".
													files = getFinalBeans(otherfiles,localfiles);
													scale = (float) 0.3;
													break;
												case "middle":
													files = getFinalBeans(otherfiles,localfiles);
													scale = (float) 0.5;
													break;
												case "big":
													files = getFinalBeans(otherfiles,localfiles);
													scale = (float) 0.8;
													break;
												case "orign":
													files = getFinalBeans(otherfiles,localfiles);
													scale = (float) 1.0;
													break;
											}
											// The activity finishes before scaling starts. The
											// draft is saved once batch scaling completes.
											if (boo) {
												// A reopened mail returns to the draft box after the
												// screen closes.
												finish();
												startActivity(new Intent(SendReplyForwardActivity.this, DraftBoxMailActivity.class));
											} else finish();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String toPath = StorageHelper.getInstance().getFilePath().getAbsolutePath();
													// Matching works because the same float literals are
													// compared as were assigned above.
													if (scale == (float) 0.3)
														toPath = toPath + "/cc_open_mail/SMALL";
													else if (scale == (float) 0.5)
														toPath = toPath + "/cc_open_mail/MIDDLE";
													else if (scale == (float) 0.8)
														toPath = toPath + "/cc_open_mail/BIG";
													else if (scale == (float) 1.0)
														toPath = toPath + "/cc_open_mail/ORIGN";
													ImagebaseUtils.batchScaledImage(files, toPath, scale,
															new CmdCallback() {
																@Override
																public void onError(OutBean outBean) {
																	// The draft is saved on error as well as on success,
																	// so a failed scale still keeps the draft.
																	MailFactory.getMaiMgr().saveMail(finalMailBean);
																}
																@Override
																public void onSuccess(OutBean outBean) {
																	MailFactory.getMaiMgr().saveMail(finalMailBean);
																}
															});
												}
											});
										}
									});

								} else {
									if (boo) {
										finish();
										startActivity(new Intent(SendReplyForwardActivity.this, DraftBoxMailActivity.class));
									} else finish();

									MailFactory.getMaiMgr().saveMail(mailBean);
								}

							} else {
								mailBean.set("FILE_FLAG", 0);
								if (boo) {
									finish();
									startActivity(new Intent(SendReplyForwardActivity.this, DraftBoxMailActivity.class));
								} else finish();
								MailFactory.getMaiMgr().saveMail(mailBean);
							}
						}


					}
					// The first dialog is dismissed after any tap, including one whose tag is
					// null.
					dialog.dismiss();
				}
			});
		} else
			finish();
	}

}

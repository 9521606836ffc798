/*
 * Static helpers that turn a tap on a mail contact, a mail address or a file attachment into the
 * right screen. Contact taps go to the user detail page when a user code can be found, from the
 * mail bean, the local org cache or a server lookup, and to the mail-person page otherwise.
 * openFileStandard resolves a local path and checks the download records. It then either opens a
 * local copy through openFile or starts the download screen. openFile picks the image viewer, a
 * web view with a detected text charset, or a system viewer, and afterwards finishes the download
 * screen if that is the caller.
 */
package com.melmeza.cochat.bodyui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.docview.activity.DocWebViewActivity;
import com.melmeza.cochat.mail.activity.PersonDetailActivity;
import com.melmeza.cochat.mail.activity.SendReplyActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.ui.activity.ShowFileDownloadActivity;
import com.melmeza.cochat.ui.activity.ShowMessageActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.user.activity.CreateIntent;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.mail.service.MailMgr;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.setting.service.SettingMgr;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.utils.ScreenUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class MailFileHelper {

	public static void openImage(Activity activity, String url) {
		Intent intent = new Intent(activity, ImageViewActivity.class);
		// The viewer takes an array of URLs, so the single file is wrapped in a one-element array.
		intent.putExtra("FILE_URL", new String[] { url });
		activity.startActivity(intent);
	}

	public static void openMailUserContact(final BaseActivity activity, Bean userBean, Bean mailbean, boolean ifShowDelete) {
		String type = userBean.getStr("BEAN_FROM");
		final String name = userBean.getStr("BEAN_NAME");
		final String mail = userBean.getStr("BEAN_MAIL");
		// Only the sender case can use the USER_CODE carried on the mail bean; every other role
		// (e.g. a recipient) has to resolve the address itself.
		if (type.equals(activity.getString(R.string.sender))) {
			if (StringUtils.isNotEmpty(mailbean.getStr("USER_CODE"))) {// 邮箱绑定过，跳到通讯录详情
				String userCode = mailbean.getStr("USER_CODE");
				openUserDetail(activity, userCode);
			} else {// 邮箱没绑定，跳到邮箱的详情页
				openMailUser(activity, mail, name, false);
			}
		} else {
			String userCode = null;
			// 首先从缓存中获取
			Bean Org = OrgAddrDao.IsExist(mail);
			if (Org != null) {
				userCode = Org.getId();
			}
			if (userCode != null) {
				openUserDetail(activity, userCode);
			} else {
				// 从服务器查找
				activity.showLoadingDlg(activity.getString(R.string.loading));
				MailMgr.getUserBeanByMail(mail, new CmdCallback() {
					@Override
					public void onSuccess(OutBean outBean) {
						// The loading dialog is cancelled on both the success and the error path,
						// so it never outlives the lookup.
						activity.cancelLoadingDlg();
						Bean newBean = (Bean) outBean.getData();
						// An empty bean from the server means no user is bound to this address, so
						// the mail-person page is shown instead.
						if (newBean.isEmpty()) {// 没找到用户
							// 进入邮箱页
							openMailUser(activity, mail, name, false);
						} else {
							// 找到用户，进入用户详情页
							openUserDetail(activity, newBean.getStr("USER_CODE"));
						}
					}

					@Override
					public void onError(OutBean outBean) {
						activity.cancelLoadingDlg();
						// 异常情况走邮箱详情页
						openMailUser(activity, mail, name, false);
						EMLog.d(getClass().getName(), outBean.getRealErrorMsg());
					}
				});
			}
		}
	}

	public static void openMail(Activity activity, String mail, String name, String flag) {
		if (StringUtils.isNotEmpty(mail)) {
			mail = Uri.decode(mail);
			if (StringUtils.isEmpty(name)) {
				name = mail;
			}
			Intent intent = new Intent(activity, SendReplyActivity.class);
			intent.putExtra("RECEIVER", String.format("%s<%s>", name, mail));
			// FLAG is only put on the intent when given, so a null flag leaves the extra out.
			if (flag != null) {
				intent.putExtra("FLAG", flag);
			}
			activity.startActivity(intent);
		}
	}

	public static void openMailUser(Activity activity, String mail, String name, boolean ifShowDelete) {
		// Same decoding and "name<mail>" formatting as openMail, but it opens the person page and
		// also passes the delete-button switch.
		if (StringUtils.isNotEmpty(mail)) {
			mail = Uri.decode(mail);
			if (StringUtils.isEmpty(name)) {
				name = mail;
			}
			Intent intent = new Intent(activity, PersonDetailActivity.class);
			intent.putExtra("MAIL_COMPLETE", String.format("%s<%s>", name, mail));
			intent.putExtra("IF_SHOW_DELETE", ifShowDelete);
			activity.startActivity(intent);
		}
	}

	public static void openUserDetail(Activity activity, String userCode) {
		Intent intent = new Intent(activity, UserDetailActivity.class);
		intent.putExtra("USER_CODE", userCode);
		activity.startActivity(intent);
	}

	/**
	 * 打开文件
	 * 
	 * @param file
	 * @param fileName
	 * @param activity
	 */
	public static void openFile(File file, String fileName, Activity activity) {
		// A null or finishing activity is skipped, since there is nothing left to start the viewer
		// from.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (FileUtils.isImage(fileName)) {
			openImage(activity, "file://" + file.getAbsolutePath());
			closeShowFileDownloadActivity(activity);
		} else if (FileUtils.isTxt(fileName)) {
			// Text files are opened through a web view, which needs the charset that
			// getCharsetFromFile reports to the callback below.
			getCharsetFromFile(file, new CharsetCallBack() {

				@Override
				public void call(String chartSet) {
					EMLog.d("getCharsetFromFile", chartSet);
					// A Big5 guess is replaced with GBK before the web view is told how to decode.
					if ("Big5".equalsIgnoreCase(chartSet)) {
						chartSet = "GBK";
					}
					String url = Uri.fromFile(file).toString();
					showWithWebView(activity, url, fileName, chartSet);
					closeShowFileDownloadActivity(activity);
				}
			});
		}
		else {
			// When no MIME type can be derived, the generic octet-stream type lets the system
			// offer any viewer that accepts arbitrary data.
			String mType = FileUtils.getMIMEType(file);
			if (mType == null || mType.length() == 0) {
				mType = "application/octet-stream";
			}
			Intent localIntent = CreateIntent.getViewIntent(mType, file);
			PackageManager pm = activity.getPackageManager();
			// resolveActivity returns null when no installed app handles the intent, so starting
			// the activity is skipped and a toast is shown instead.
			ComponentName cn = localIntent.resolveActivity(pm);
			if (cn == null) {
				// The toast and the finish are posted to the UI thread, so this branch works from
				// whatever thread openFile is called on.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						closeShowFileDownloadActivity(activity);
						ToastUtils.longMsg("没有找到打开此类文件的程序");
					}
				});
			} else {
				activity.startActivity(localIntent);
				// The flag is set right after handing the file to the external app and before the
				// download screen is closed.
				ScreenUtils.isLock = true;
				closeShowFileDownloadActivity(activity);
			}
		}
	}

	/**
	 * The finish only applies when the caller is the download screen, so that screen goes away
	 * once its file has been handed on, while any other caller stays open.
	 */
	private static void closeShowFileDownloadActivity(Activity activity) {
		if ((activity instanceof ShowFileDownloadActivity)) {
			activity.finish();
		}
	}

	public interface CharsetCallBack {
		public void call(String chartSet);
	}

	/**
	 * Detection is synchronous: the callback fires on the calling thread before this method
	 * returns.
	 */
	public static void getCharsetFromFile(File file, CharsetCallBack callBack) {
		// A one-element array lets the anonymous observer record that the detector already
		// reported a charset, so the fallback below is skipped.
		final boolean[] found = { false };
		nsDetector det = new nsDetector();
		nsICharsetDetectionObserver observer = new nsICharsetDetectionObserver() {

			@Override
			public void Notify(String charset) {
				found[0] = true;
				if (callBack != null)
					callBack.call(charset);
			}
		};
		det.Init(observer);

		byte[] buf = new byte[1024];
		int len;
		boolean done = false;
		boolean isAscii = true;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			BufferedInputStream imp = new BufferedInputStream(fileInputStream);
			// Reads in 1024-byte chunks. The ASCII check stops once any chunk fails it, and DoIt
			// stops being fed once it reports it is done.
			while ((len = imp.read(buf, 0, buf.length)) != -1) {
				// Check if the stream is only ascii.
				if (isAscii)
					isAscii = det.isAscii(buf, len);

				// DoIt if non-ascii and not done yet.
				if (!isAscii && !done) {
					done = det.DoIt(buf, len, false);
				}
			}
		} catch (Exception e) {
		}
		// Any read error is swallowed and detection ends on what was read. If nothing non-ASCII
		// was read, e.g. the file could not be opened, isAscii keeps its initial true and the
		// result is "ASCII".
		det.DataEnd();

		if (isAscii) {
			found[0] = true;
			if (callBack != null)
				callBack.call("ASCII");
		}

		// When the detector never notified, the first probable charset is used, and GBK if it
		// offers none.
		if (!found[0]) {
			String chartSet = "GBK";
			String[] prob = det.getProbableCharsets();
			if (prob != null && prob.length > 0) {
				// 有可能的猜测
				chartSet = prob[0];
			}
			if (callBack != null)
				callBack.call(chartSet);
		}
	}

	public static void openFileStandard(Activity activity, String fileId, String fileName, String localPath, String servId,
			String dataId) {
		// With no file id there is no way to look up or download the file, so the call does
		// nothing.
		if (TextUtils.isEmpty(fileId)) {
			return;
		}
		// With no local path, one is derived from the file id and name. If that yields nothing,
		// the call does nothing.
		if (TextUtils.isEmpty(localPath)) {
			localPath = FileUtils.getLocalFileName(fileId, fileName);
			if (StringUtils.isEmpty(localPath)) {
				return;
			}
			localPath = FileUtils.getLocalFilePathFromFileId(localPath);
		} else {
			// 判断localpath是不是一个文件名。
			String aLocalFileName = localPath.substring(localPath.lastIndexOf("/") + 1);
			// A last path segment without a dot is taken as a folder, not a file, and the path is
			// derived as above. For example "/x/report" is rederived, while "/x/report.pdf" is
			// used as given.
			if (StringUtils.isEmpty(aLocalFileName) || !aLocalFileName.contains(".")) {
				// 不是文件名。
				localPath = FileUtils.getLocalFileName(fileId, fileName);
				if (StringUtils.isEmpty(localPath)) {
					return;
				}
				localPath = FileUtils.getLocalFilePathFromFileId(localPath);
			} else {
				// 是一个文件名。用这个文件名去本地查找。
			}
		}

		String suffix = FileUtils.getFileSuffix(fileName);
		File localFile = new File(localPath);
		// 1,是否下载过。
		LocalFileBean ll = new LocalFileBean();
		ll.put("SERVER_FILEID", fileId);
		// The download record keyed by server file id takes priority: its stored PATH is opened
		// instead of the computed local path.
		LocalFileBean fileBean = FileMgr.find(ll);
		if (!fileBean.isEmpty()) {
			localFile = new File(fileBean.getPATH());
			if (TextUtils.isEmpty(fileName)) {
				fileName = localFile.getName();
			}
			openFile(localFile, fileName, activity);
			// 添加下载记录
			if (StringUtils.isNotEmpty(servId) && StringUtils.isNotEmpty(dataId)) {
				// The found record is reused with a fresh ID and this service and data id, and
				// then saved. This only happens when both ids are given and no record exists yet
				// for this service, data and file id.
				Bean bean = FileMgr.find(servId, dataId, fileId);
				if (bean.isEmpty()) {
					fileBean.put("ID", Lang.getUUID());
					fileBean.put("SERV_ID", servId);
					fileBean.put("DATA_ID", dataId);
					fileBean.put("FILE_SIZE", localFile.length());
					FileMgr.save(fileBean);
				}
			}
		} else {
			// Without a download record, an existing file at the computed path is still opened,
			// and a record is saved for it when both ids are present.
			if (localFile.exists()) { // 已下载文件
				if (TextUtils.isEmpty(fileName)) {
					fileName = localFile.getName();
				}
				openFile(localFile, fileName, activity);
				if (StringUtils.isNotEmpty(servId) && StringUtils.isNotEmpty(dataId)) {
					FileMgr.save(Lang.getUUID(), fileId, servId, dataId, "" + localFile.length(), localFile.getPath());
				}
			} else {
				// Files with this suffix are not downloaded; a dialog with only a confirm button
				// says they can't be viewed on the mobile device.
				if ("dsm".equalsIgnoreCase(suffix)) {
					final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog((BaseActivity) activity);
					dialog.setContentText("暂不支持在移动终端上查看加密文件").setConfirmText("确定").hideCancelBtn().setConfirmListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					if (NetUtils.hasNetwork(activity)) {
						// The download starts at once on Wi-Fi or when the mobile-data setting is
						// not 1. Otherwise the user is asked to confirm downloading over the
						// mobile network.
						if (NetUtils.isWifiConnection(activity) || SettingMgr.getPhoneNetUseFlag() != 1) {
							download(activity, servId, dataId, fileId, fileName, localPath);
						} else {// 移动网络，提示是否下载
							final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog((BaseActivity) activity);
							// Copies into final locals so the click listener can capture them.
							final String finalFileName = fileName;
							final String finalLocalPath = localPath;
							dialog.setContentText("当前在移动网络下，是否下载？").setConfirmListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									download(activity, servId, dataId, fileId, finalFileName, finalLocalPath);
								}
							}).setConfirmText("确认");
						}
					} else {
						ToastUtils.longMsg(activity.getString(com.melmeza.echat.R.string.network_exception));
					}
				}
			}
		}
	}

	private static void download(Activity activity, String servId, String dataId, String fileId, String fileName, String localPath) {
		File file = new File(localPath);
		// Creates the parent folders first, so the download screen can write to the target path.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		Intent intent = new Intent(activity, ShowFileDownloadActivity.class);
		// The bean handed to the download screen carries everything needed to save the download
		// record later: a new ID, the service and data ids, the server file id and the target
		// path.
		LocalFileBean localFileBean = (LocalFileBean) new LocalFileBean().set("ID", Lang.getUUID())
				.set("SERV_ID", servId).set("DATA_ID", dataId).set("SERVER_FILEID", fileId)
				.set("PATH", localPath);
		intent.putExtra(ShowFileDownloadActivity.FIlE_BEAN, localFileBean);
		intent.putExtra("FILE_NAME", fileName);
		activity.startActivity(intent);
	}

	public static void openFileStandard(BaseActivity activity, Bean fileBean) {
		if (fileBean != null) {
			// SERV_FILE_ID is preferred and FILE_ID is the fallback when it is empty.
			String fileId = fileBean.getStr("SERV_FILE_ID");
			if (TextUtils.isEmpty(fileId))
				fileId = fileBean.getStr("FILE_ID");
			String fileName = fileBean.getStr("FILE_NAME");
			String filePath = fileBean.getStr("FILE_PATH");
			String servId = fileBean.getStr("CLIENT_SERV_ID");
			String dataId = fileBean.getStr("CLIENT_DATA_ID");
			// The lower-case mail service id is mapped to the upper-case form before it is stored
			// in the download records.
			if (servId.equals("cc_open_mail")) {
				servId = "CC_OPEN_EMAIL";
			}
			openFileStandard(activity, fileId, fileName, filePath, servId, dataId);
		}
	}

	public static void openFile(Uri paramUri, String paramString, Activity activity) {
		Intent localIntent = new Intent();
		// NEW_TASK is added to the VIEW intent for the file's Uri and MIME type.
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localIntent.setAction("android.intent.action.VIEW");
		localIntent.setDataAndType(paramUri, paramString);
		PackageManager pm = activity.getPackageManager();
		ComponentName cn = localIntent.resolveActivity(pm);
		// Same no-handler path as openFile: the toast and the download-screen finish are posted to
		// the UI thread.
		if (cn == null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					closeShowFileDownloadActivity(activity);
					ToastUtils.longMsg("没有找到打开此类文件的程序");
				}
			});
		} else {
			activity.startActivity(localIntent);
		}
	}

	public static void showContentMessage(Activity activity, String fileName, String content) {
		Intent intent = new Intent(activity, ShowMessageActivity.class);
		intent.putExtra("TITLE", fileName);
		intent.putExtra("CONTENT", content);
		activity.startActivity(intent);
	}

	public static void showWithWebView(Activity activity, String url, String fileName, String coding) {
		Intent intent = new Intent(activity, DocWebViewActivity.class);
		intent.putExtra("TITLE", fileName);
		intent.putExtra("URL", url);
		intent.putExtra("CODING", coding);
		activity.startActivity(intent);
	}

	public static void openFileOnline(Activity activity, Bean fileBean) {
		if (fileBean != null) {
			String FILE_ID = fileBean.getStr("FILE_ID");
			// Does nothing when the bean has no FILE_ID.
			if (!TextUtils.isEmpty(FILE_ID))
				openFileOnline(activity, FILE_ID, fileBean.getStr("FILE_NAME"));
		}
	}

	public static void openFileOnline(Activity activity, String fileId, String fileName) {
		// Only document types, as judged by the file name, are opened online; other names, or an
		// empty id, do nothing.
		if (!TextUtils.isEmpty(fileId) && FileUtils.isDoc(fileName)) {
			StringBuilder builder = new StringBuilder();

			// The text passed to the web view joins login name, display name, department and the
			// current time, separated by tabs. It stays empty when there is no login info.
			UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
			if (loginInfo != null) {
				builder.append(loginInfo.getLoginName());
				builder.append("\t");
				builder.append(loginInfo.getName());
				builder.append("\t");
				builder.append(loginInfo.getStr("DEPT_NAME"));
				builder.append("\t");
				builder.append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
			}

			int markerNum = 3;
			// For example, file id "abc" gives the server base followed by
			// "docview/abc/index.html".
			String url = ServiceContext.getHttpServer() + "docview/" + fileId + "/index.html";
			OpenUrlUtils.open(activity, WebviewParam.toParam(fileName, url, builder.toString(), markerNum, true));
		}
	}

	public static void playVideoOnline(BaseActivity activity, Bean fileBean) {
		fileBean.getStr("FILE_NAME");
		String fileId = fileBean.getStr("SERV_FILE_ID");
		FileUtils.getRemoteFileUrl(fileId);
	}

}

/*
 * Fills a mail compose screen from its launching intent and decides, when the user backs out,
 * whether to discard it or save it as a draft. onCreate first puts blank lines and the mail
 * signature in the body. It then adds the optional body text, subject, one recipient, one
 * attachment and a receipt mode from the intent. The body text and attachment list captured there
 * are the baseline that isSave compares against in absBack. Saving builds a draft Bean, may first
 * scale newly added local pictures to a size the user picks, and passes the draft to the mail
 * manager.
 */
package com.melmeza.cochat.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendReplyActivity extends AbstractSendActivity {

    /**
     * Intent extra keys read in onCreate: RECEIVER holds one address for the recipient row, ATTACH
     * a serializable HashMap wrapped into a Bean, and CALLBACK switches to receipt mode only when
     * it equals "callback".
     */
    public static final String RECEIVER = "RECEIVER";
    public static final String CALLBACK = "FLAG";//回执
    public static final String ATTACH = "ATTACH";
    private String TAG = "SendReplyActivity";
    /**
     * Recipients pre-filled from the intent, kept free of duplicates by the contains check before
     * adding.
     */
    private List<String> oldSend = new ArrayList<>();
    /**
     * Attachments present when the screen opens; isSave compares this list's toString with that of
     * files, so any change in the attachment count or order counts as an edit.
     */
    private List<Bean> OldFileList = new ArrayList<>();

    /**
     * Body text captured right after the signature is set and before intent content is put in
     * front of it, so a NEWS_CONTENT body by itself already makes isSave return true.
     */
    private String oldContent;

    private Bean attaBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Html.fromHtml turns the br tags into line breaks, leaving empty lines above and below
        // the signature; the plain-text result becomes oldContent.
        neirong.setText(Html.fromHtml("<br/><br/><br/><br/>" + MailSettingMgr.getMailSettingSign() + "<br/><br/><br/>"));
        oldContent = neirong.getText().toString();

        if (StringUtils.isNotEmpty(getIntent().getStringExtra(MelmezaWebViewActivity.NEWS_CONTENT))) {
            // The intent content is prepended as plain text, not parsed as HTML, in front of the
            // signature block.
            neirong.setText(getIntent().getStringExtra(MelmezaWebViewActivity.NEWS_CONTENT) + oldContent);
        }

        if (StringUtils.isNotEmpty(getIntent().getStringExtra(MelmezaWebViewActivity.NEWS_TITLE))) {
            zhuti.setText(getIntent().getStringExtra(MelmezaWebViewActivity.NEWS_TITLE));
        }

        //回复发件人
        String receiver = getIntent().getStringExtra(RECEIVER);
        if (StringUtils.isNotEmpty(receiver)) {
            if (!oldSend.contains(receiver))
                oldSend.add(receiver);
            addChildView(receiver, req);

        }
        // If the cast or the Bean constructor throws, the exception is swallowed and attaBean
        // stays null, so the attachment block below is skipped.
        try {
            HashMap map = (HashMap) getIntent().getSerializableExtra(ATTACH);
            attaBean = new Bean(map);
        } catch (Exception e) {
        }
        if (attaBean != null) {
            // Adding the attachment to OldFileList makes it part of the baseline, so a pre-filled
            // attachment alone is not treated as an edit.
            OldFileList.add(attaBean);
            addAttachView(attaBean);
        }

        String flag = getIntent().getStringExtra(CALLBACK);
        // In receipt mode the subject is replaced by a fixed string resource and focus moves to
        // the body with the cursor at index 0, so typing starts above the signature.
        if (flag != null && flag.equals("callback")) {
            query.requestFocus();
            zhuti.setText(R.string.question_return);
            neirong.setFocusable(true);
            neirong.setFocusableInTouchMode(true);
            neirong.requestFocus();
            neirong.setSelection(0);
        }


    }

    @Override
    public ArrayList<String> getUrls() {
        return urls;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // urls is replaced by the new intent's "urls" list; when that extra is absent urls becomes
        // null and no pictures are added. getUrls returns this same field.
        urls = getIntent().getStringArrayListExtra("urls");
        if (urls != null) {
            addPic();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public String getTag() {
        return TAG;
    }


    /**
     * Left empty: this screen does not load an earlier mail by id.
     */
    @Override
    public void initReply(String mailId) {

    }

    /**
     * Returns true if any recipient list is non-empty, the subject has text, the body differs from
     * oldContent, or the attachments differ from OldFileList; for example, typing only a subject
     * is enough to show the delete/save menu.
     */
    private boolean isSave() {
        //修改过。
        if (mailToList.size() > 0 || ccList.size() > 0 || bccList.size() > 0 || StringUtils.isNotEmpty(zhuti.getText().toString()) || !oldContent.equals(neirong.getText().toString()) || !files.toString().equals(OldFileList.toString())) {
            return true;
        }
        return false;
    }

    @Override
    protected void absBack() {
        // The keyboard is hidden first so it does not cover the bottom menu or stay open after
        // finish.
        InputTools.hideInput(this);
        if (isSave()) {
            List<CommonMenuItem> menuList = new ArrayList<>();
            // "del" finishes the screen without saving anything.
            menuList.add(CommonMenuItem.create("del", getString(R.string.delete_draft), 0, "red"));
            menuList.add(CommonMenuItem.create("save", getString(R.string.save_draft)));
            final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, menuList, null);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonMenuItem menu = (CommonMenuItem) v.getTag();
                    if (menu != null) {
                        if (menu.getCode().equals("del")){
                            finish();
                        } else if (menu.getCode().equals("save")) {

                            int filenum = files.size();
                            // Each save gets a fresh UUID as MAIL_ID, so saving twice creates two
                            // separate drafts.
                            final Bean mailBean = getMailBean().set("MAIL_ID", Lang.getUUID()).set("FOLDER", "草稿").set("SEND_FLAG", 3);
                            // FILE_FLAG is 1 when files has any entry and 0 otherwise.
                            if (filenum > 0) {
                                mailBean.set("FILE_FLAG", 1);


                                // The scale menu appears only when local pictures were added; its
                                // labels format the byte sizes held in fileSmallLength,
                                // fileMidLength, fileBigLength and fileOrignLength.
                                if (localfiles.size() > 0) {
                                    List<CommonMenuItem> menuList = new ArrayList<>();
                                    menuList.add(CommonMenuItem.create("small", "小(" + StorageHelper.getInstance().getFormatSize(fileSmallLength) + ")"));
                                    menuList.add(CommonMenuItem.create("middle", "中(" + StorageHelper.getInstance().getFormatSize(fileMidLength) + ")"));
                                    menuList.add(CommonMenuItem.create("big", "大(" + StorageHelper.getInstance().getFormatSize(fileBigLength) + ")"));
                                    menuList.add(CommonMenuItem.create("orign", "原图(" + StorageHelper.getInstance().getFormatSize(fileOrignLength) + ")"));

                                    String StrToShow = "您新增加了" + localfiles.size() + "张图片，共" + StorageHelper.getInstance().getFormatSize(fileOrignLength) + "。您可以选择缩小图片的尺寸，减少邮件的大小。";
                                    final CommonBottomMenuDialog dialog1 = new CommonBottomMenuDialog(SendReplyActivity.this, menuList, StrToShow);
                                    dialog1.itemClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog1.dismiss();
                                            CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                                            // Each option rebuilds files from otherfiles and
                                            // localfiles and sets scale to 0.3, 0.5, 0.8 or 1.
                                            switch (menuItem.getCode()) {
                                                case "small":
                                                    files = getFinalBeans(otherfiles, localfiles);
                                                    scale = 0.3f;
                                                    break;
                                                case "middle":
                                                    files = getFinalBeans(otherfiles, localfiles);
                                                    scale = 0.5f;
                                                    break;
                                                case "big":
                                                    files = getFinalBeans(otherfiles, localfiles);
                                                    scale = 0.8f;
                                                    break;
                                                case "orign":
                                                    files = getFinalBeans(otherfiles, localfiles);
                                                    scale = 1f;
                                                    break;
                                            }

                                            // The screen closes before scaling. The draft is saved
                                            // once batch scaling completes.
                                            finish();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String toPath = StorageHelper.getInstance().getFilePath().getAbsolutePath();
                                                    // The exact float comparisons match because scale
                                                    // was assigned these same literals above; each value
                                                    // picks its own subfolder, e.g. 0.5 gives
                                                    // <storage>/cc_open_mail/MIDDLE.
                                                    if (scale == 0.3f) {
                                                        toPath += "/cc_open_mail/SMALL";
                                                    } else if (scale == 0.5f) {
                                                        toPath += "/cc_open_mail/MIDDLE";
                                                    } else if (scale == 0.8f) {
                                                        toPath += "/cc_open_mail/BIG";
                                                    } else if (scale == 1f) {
                                                        toPath += "/cc_open_mail/ORIGN";
                                                    }

                                                    // saveMail is called in both onSuccess and onError,
                                                    // so the draft is stored whether or not scaling
                                                    // succeeds.
                                                    ImagebaseUtils.batchScaledImage(files, toPath, scale, new CmdCallback() {
                                                        @Override
                                                        public void onSuccess(OutBean outBean) {

                                                            MailFactory.getMaiMgr().saveMail(mailBean);
                                                        }

                                                        @Override
                                                        public void onError(OutBean outBean) {
                                                            MailFactory.getMaiMgr().saveMail(mailBean);
                                                        }
                                                    });//1    0.8   0.5   0.3
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // With attachments but no new local pictures, the draft is
                                    // saved at once without scaling.
                                    finish();
                                    MailFactory.getMaiMgr().saveMail(mailBean);
                                }
                            } else {
                                mailBean.set("FILE_FLAG", 0);

                                finish();
                                MailFactory.getMaiMgr().saveMail(mailBean);
                            }

                        }
                    }
                    // The first menu is dismissed after any tap, even when the tapped view carries
                    // no menu item.
                    dialog.dismiss();
                }
            });
        } else {
            finish();
        }
    }

}

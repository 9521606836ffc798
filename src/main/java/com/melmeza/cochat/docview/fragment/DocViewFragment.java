/*
 * Lays out one screen of a paged document by measuring text and image paragraphs and adding them
 * to a container until their summed height reaches the usable screen height. A screen the activity
 * has already saved is replayed. Otherwise layout starts from paragraphs left over by the previous
 * screen and, while room remains, loads numbered JSON data files. On overflow a text paragraph is
 * cut at the number of characters that fit. The rest goes to the activity for the next screen, and
 * this screen's paragraphs are saved under its page index.
 */
package com.melmeza.cochat.docview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.docview.activity.DocViewActivity;
import com.melmeza.cochat.docview.adapter.DocViewAdapter;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.function.docview.TextViewUtils;
import com.melmeza.function.docview.service.DocMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class DocViewFragment extends BaseFragment {
    /**
     * Flag in a saved page bean: true means the screen was closed as full, so a replay adds its
     * views without height checks.
     */
    public static final String IS_FULL_SCREEN = "IS_FULL_SCREEN";
    private static final String DATA_PAGE_INDEX = "page";
    /**
     * Key of the data file count in a loaded JSON file; the value is passed to setFileTotal.
     */
    private static final String DATA_PAGE_TOTAL = "tn";
    /**
     * Key of the paragraph list, used both in loaded data files and in page beans saved by
     * savePageData.
     */
    private static final String DATA_PAGE_LIST = "parags";
    /**
     * Key of a paragraph's type; the "c" key holds its text, or for images a bean with the sizes
     * "iw" and "ih".
     */
    private static final String ITEM_TYPE = "t";
    private static final String ITEM_TYPE_TEXT = "txt";
    private static final String ITEM_TYPE_IMG = "pic";
    /**
     * Usable content height: screen height minus the header and footer strips, set in
     * onActivityCreated.
     */
    private int screenHeight = 0;
    /**
     * Running height of the paragraphs measured for this screen; it grows before each fit check,
     * so it includes the paragraph being tested.
     */
    private int mHeight = 0;
    /**
     * Content width inside the container's left and right padding; text is measured against it.
     */
    private int mWidth = 0;

    private View ll_loading;
    private View top_bar_click;
    private LinearLayout ll_container;
    private TextView top_title, top_time, bottom_left, bottom_right;
    private LinearLayout ll_water_mark;
    private AutofitTextView tv_water_mark1, tv_water_mark2, tv_water_mark3;
    /**
     * Paragraphs placed on this screen, stored with the activity by savePageData so the screen can
     * be replayed.
     */
    private List<Bean> pageData = new ArrayList<>();
    /**
     * Set when renderBody found this screen among the activity's saved pages.
     */
    private boolean isCached = false;
    private boolean fullScreenData = false;
    private String title;
    /**
     * Base URL for this document; image paragraphs append their "index", data files append
     * "<n>.json".
     */
    private String urlPre;

    private int page = 0;

    private DocViewActivity activity;

    /**
     * Loader callbacks are posted here so views are changed on the thread that created the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Paragraphs being laid out now: a saved screen, leftovers from the previous screen, or a
     * freshly loaded file.
     */
    private List<Bean> dataList;
    /**
     * Marks text that is the tail or head of a split paragraph, so getTextView strips it instead
     * of indenting again.
     */
    private static final String PARAGRAPH_PRE = "$_PARAGRAPH_PRE_$";


    public static final String DOC_FILE_ID = "DOC_FILE_ID";
    public static final String DOC_FILE_NAME = "DOC_FILE_NAME";


    public static DocViewFragment newInstance() {
        return new DocViewFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // The title serves both as header text and as the local cache directory name in
        // getJsonFile.
        String fId = intent.getStringExtra(DOC_FILE_ID);
        title = intent.getStringExtra(DOC_FILE_NAME);

        urlPre = ServiceContext.getHttpServer() + "docview/" + fId + "/";
        activity.hideTopBar();
        // With the top bar hidden, tapping this strip brings it back.
        top_bar_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTopBar();
            }
        });
        DisplayMetrics metrics = ImagebaseUtils.getScreenMetrics(activity);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        this.screenHeight = heightPixels - ImagebaseUtils.dip2px(60) - ImagebaseUtils.dip2px(40); //减头尾
        // The watermark and all later measurements depend on these two values, so they must be set
        // before handleWaterMarker and show.
        this.mWidth = widthPixels - ll_container.getPaddingLeft() - ll_container.getPaddingRight();

        handleWaterMarker(widthPixels);
        show();
    }

    private void handleWaterMarker(double widthPixels) {
        // Text is login name, name, department and current time, separated by tabs; with no login
        // info the watermark is empty.
        StringBuilder builder = new StringBuilder();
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
        tv_water_mark1.setText(builder.toString());
        tv_water_mark2.setText(builder.toString());
        tv_water_mark3.setText(builder.toString());
        ViewGroup.LayoutParams params = ll_water_mark.getLayoutParams();
        // Width of the strip is tied to the content height so that, once tilted, it reaches across
        // the content area.
        params.width = screenHeight - 40;
        ll_water_mark.setLayoutParams(params);

        //按内容区对角线的角度倾斜水印
        double v = screenHeight / widthPixels;
        double atan = Math.atan(v);
        int degree = Math.round((float) (atan / Math.PI * 180));

        // Shifts the strip left by half its excess width so it stays centred; a 1580 px strip over
        // 1040 px of content gives -270 (integer division).
        ll_water_mark.setTranslationX(-((params.width - mWidth) / 2));
        ll_water_mark.setRotation(-degree); //旋转
    }

    /**
     * Can be called again to redraw; height and the saved paragraph list are reset first so
     * nothing is counted twice.
     */
    public void show() {
        mHeight = 0; //重置页面高度
        pageData.clear();
        renderHeaderAndFooter();

        ll_container.removeAllViews();
        renderBody();
    }

    private void renderHeaderAndFooter() {
        top_title.setText(title);
        top_time.setText(DateUtils.getCurrentTime("HH:mm"));

        // For page 2 of a total of 8, the footer shows "3/8" and "37.5%".
        int screenIndex = page + 1;
        int screenTotal = activity.getScreenTotal();
        bottom_right.setText(String.format("%d/%d", screenIndex, screenTotal));
        float page_percent = screenIndex * 100.0f / screenTotal;
        DecimalFormat df = new DecimalFormat("#.0");
        bottom_left.setText(String.format("%s%%", df.format(page_percent)));
    }

    private LayoutInflater inflater;

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because every paragraph view is inflated later, outside this callback.
        this.inflater = inflater;
        View rootView = inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view, container, false);
        ll_container = (LinearLayout) rootView.findViewById(com.melmeza.echat.R.id.ll_container);
        ll_loading = rootView.findViewById(com.melmeza.echat.R.id.ll_loading);
        top_title = (TextView) rootView.findViewById(com.melmeza.echat.R.id.top_title);
        top_time = (TextView) rootView.findViewById(com.melmeza.echat.R.id.top_time);
        bottom_left = (TextView) rootView.findViewById(com.melmeza.echat.R.id.bottom_left);
        bottom_right = (TextView) rootView.findViewById(com.melmeza.echat.R.id.bottom_right);
        ll_water_mark = (LinearLayout) rootView.findViewById(com.melmeza.echat.R.id.ll_water_mark);
        tv_water_mark1 = (AutofitTextView) rootView.findViewById(com.melmeza.echat.R.id.tv_water_mark1);
        tv_water_mark2 = (AutofitTextView) rootView.findViewById(com.melmeza.echat.R.id.tv_water_mark2);
        tv_water_mark3 = (AutofitTextView) rootView.findViewById(com.melmeza.echat.R.id.tv_water_mark3);
        top_bar_click = rootView.findViewById(com.melmeza.echat.R.id.top_bar_click);

        return rootView;
    }

    private void renderBody() {
        Bean pageData = activity.getPageData(page);

        // A saved screen is replayed as is; isCached and its stored full-screen flag decide
        // whether render skips height checks.
        if (pageData != null) {
            dataList = pageData.getList(DATA_PAGE_LIST);

            isCached = true;
            fullScreenData = pageData.getBoolean(IS_FULL_SCREEN);
            render(null);
        } else {
            dataList = new ArrayList<>();
            List<Bean> restData = activity.getRestData();
            if (restData != null && !restData.isEmpty()) {
                dataList.addAll(restData);
                // Cleared after being taken, so the leftovers are laid out only once.
                activity.setRestData(null);
                render(null);
            } else {
                // With nothing left over the list is empty, and render goes straight on to loading
                // a data file.
                render(null);
            }
        }

    }

    /**
     * Estimates the document's screen count by running the loaded file's paragraphs through the
     * same fit rule, starting from mHeight.
     */
    private void calculateScreenTotal(List<Bean> dataList) {
        int fileTotal = activity.getFileTotal();
        int fileIndex = this.activity.getFileIndex(false);
        float h = mHeight;
        float screens = 0.0f;
        // These views are inflated only to be measured and are never attached.
        TextView view1 = (TextView) inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view_text, null).findViewById(R.id.text);
        ImageView view2=(ImageView)inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view_img, null).findViewById(com.melmeza.echat.R.id.img);
        for (Bean paragr : dataList) {
            float bc = 0;
            if (paragr.equals(ITEM_TYPE, ITEM_TYPE_TEXT)) {
                bc = calculateTextView(paragr, view1);
            } else if (paragr.equals(ITEM_TYPE, ITEM_TYPE_IMG)) {
                bc = calculateImageView(paragr, view2);
            }
            // A paragraph that would reach the limit starts a new screen, and its own height
            // becomes the new fill.
            if (h + bc >= screenHeight) {
                float b = 1;
                screens += b;
                h = bc;
            } else {
                h += bc;
            }
        }


        // A file that fits on the current screen leaves the total unchanged.
        if (screens > 0) {
            screens += h / screenHeight;

            float page_count = page + screens;
            // Extrapolates screens per file over the files not yet read; with page 0, 2.5 screens,
            // file index 1 and 4 files, this gives 2.5 + 2.5 × 3 = 10.
            page_count += (page_count / fileIndex) * (fileTotal - fileIndex);
            activity.setScreenTotal((int) Math.ceil(page_count));
            renderHeaderAndFooter();
        }
    }

    /**
     * Also resizes the view's layout params as a side effect; the result includes vertical
     * margins.
     */
    private float calculateImageView(Bean paragr,ImageView imageView) {
        Bean conBean = paragr.getBean("c");
        LinearLayout.LayoutParams layoutParams = resetLayoutParams(conBean, imageView);
        return layoutParams.height + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    private float calculateTextView(Bean paragr, TextView view1) {
        // String.format turns a missing text into "null" rather than throwing.
        String content = String.format("%s", paragr.getStr("c"));
       return TextViewUtils.getHeight(view1, content, this.mWidth);
    }

    private ViewObject getImgView(Bean paragr) {
        ViewObject viewObject = new ViewObject();
        View view = inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view_img, null);
        ImageView imageView = (ImageView) view.findViewById(com.melmeza.echat.R.id.img);
        float bc = calculateImageView(paragr, imageView);
        // Added before render checks fit, so an image that overflows still counts toward mHeight.
        mHeight += bc;
        viewObject.setView(view);
        viewObject.setChildView(imageView);
        viewObject.setHeight(bc);

        String url = urlPre + paragr.getStr("index");

        ImageLoaderService.getInstance().displayImage(url, imageView, ImagebaseUtils.getMomentDefaultOptions(),
                ImageLoaderParam.getDefaultImageParam());


        // An array lets the anonymous listener change values captured from this method.
        float[] X = {0, 0}; //按下和松开时的横坐标
        //横向移动很小时视为点击，打开图片
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        X[0] = event.getX();
                        // Claiming the down event is what lets this listener receive the matching
                        // up event.
                        return true;
                    case MotionEvent.ACTION_UP:
                        X[1] = event.getX();
                        // Horizontal movement under 40 px counts as a tap and opens the full
                        // image; larger movement returns false.
                        if (Math.abs(X[1] - X[0]) < 40) {
                            MailFileHelper.openImage(getActivity(), url);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        return viewObject;
    }

    private ViewObject getTextView(Bean paragr) { //文本块
        ViewObject vo = new ViewObject();
        View view = inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view_text, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String content = paragr.getStr("c");
        // Split pieces keep their original indentation, so only whole paragraphs get the four-tab
        // indent.
        if (content.startsWith(PARAGRAPH_PRE)) {
            content = content.substring(PARAGRAPH_PRE.length());
        } else {
            content = String.format("\t\t\t\t%s", content);
        }
        textView.setText(content);
        float height = TextViewUtils.getHeight(textView, content, mWidth);
        mHeight += height;

        vo.setHeight(height);
        vo.setView(view);
        vo.setChildView(textView);
        // Content is kept so render can cut it if the paragraph overflows.
        vo.setContent(content);
        return vo;
    }

    /**
     * Builds the leading part of a split paragraph from text that already has its indent applied.
     */
    private View getOwnTextView(Bean paragr) {
        // Unlike getTextView it neither strips the marker nor adds to mHeight, because render
        // closes the screen right after.
        View view = inflater.inflate(com.melmeza.echat.R.layout.fragment_doc_view_text, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String content = paragr.getStr("c");

        textView.setText(content);
        return view;
    }


    private Bean createTextBean(String content) {
        // Builds a text paragraph in the same shape as those in a loaded data file.
        return new Bean().set(ITEM_TYPE, ITEM_TYPE_TEXT).set("c", content);
    }

    private void render(CmdCallback callback) {
        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            ViewObject vo = null;
            Bean paragr = dataList.get(i);

            if (paragr.equals(ITEM_TYPE, ITEM_TYPE_TEXT)) {
                vo = getTextView(paragr);
            } else if (paragr.equals(ITEM_TYPE, ITEM_TYPE_IMG)) {
                vo = getImgView(paragr);
            } else {
                // Paragraphs of an unknown type get a short notice and are skipped.
                activity.showShortMsg("存在未解析的类型");
            }
            if (vo != null) {
                View v = vo.getView();
                View childView = vo.getChildView();
                String content = vo.getContent();
                float height = vo.getHeight();
                if (isCached && fullScreenData) {
                    ll_container.addView(v);
                } else {
                    // mHeight already includes this paragraph, so this fires once adding it
                    // reaches or passes the screen height.
                    if (!checkPageHeight()) {
                        // A view of dataList from the overflowing paragraph on; setting its first
                        // element writes through to dataList.
                        List<Bean> rest_list = dataList.subList(i, dataList.size());
                        if (paragr.equals(ITEM_TYPE, ITEM_TYPE_TEXT) && !TextUtils.isEmpty(content) && childView instanceof TextView) {

                            // Room left before this paragraph was counted; with screenHeight 1620,
                            // mHeight 1800 and a 400 px paragraph, 220 px are offered.
                            int num = TextViewUtils.canRenderNum((TextView) childView, content, mWidth, (int) (screenHeight - mHeight + height));

                            if (num > 0) {
                                String preText = content.substring(0, num);
                                // Saved with the marker so a replay shows the piece as is, without
                                // a second indent.
                                Bean preConBean = createTextBean(PARAGRAPH_PRE + preText);
                                View ownTextView = getOwnTextView(createTextBean(preText));
                                ll_container.addView(ownTextView);
                                pageData.add(preConBean); //存储当前block的数据
                                if (num < content.length()) {
                                    //之后的作为rest
                                    Bean afterConBean = createTextBean(PARAGRAPH_PRE + content.substring(num));
                                    if (!rest_list.isEmpty()) {
                                        rest_list.set(0, afterConBean);
                                    }
                                }
                            }
                        }
                        // The screen is saved as full and the leftovers are handed on before
                        // layout stops.
                        savePageData(true);
                        activity.setRestData(rest_list);
                        break; //退出渲染
                    }
                    ll_container.addView(v);
                    pageData.add(paragr); //存储当前block的数据
                }
            }
        }
        if (callback != null) {
            // Runs after the paragraphs are placed, before any further file is requested.
            callback.onSuccess(null);
        }
        if (isCached && fullScreenData) {
            // A replayed full screen needs neither loading nor a new total.
            ll_loading.setVisibility(View.GONE);
        } else {
            // With no data files and no rest left this is the last screen, so the total is fixed
            // to page + 1.
            if (!hasFileData()) {
                savePageData(true); //可能最后一段数据也不够一页，弥补;
                ll_loading.setVisibility(View.GONE);
                // The total is fixed only when no leftovers wait for another screen.
                if (activity.getRestData() == null || activity.getRestData().isEmpty()) {
                    activity.setScreenTotal(page + 1);
                }
                renderHeaderAndFooter();

                return;
            }
            if (checkPageHeight()) { //页面未装满，加载下一个数据文件
                // The returned index names both the cached local file and the server file to
                // fetch.
                int index = activity.getFileIndex(true);
                String fileName = index + ".json";
                File local = getJsonFile(title, fileName);
                String server = urlPre + fileName;


                DocMgr.loadData(local, server, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean out) {

                        Bean data = (Bean) out.getData();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Records how many data files the document has; hasFileData and
                                // calculateScreenTotal depend on it.
                                activity.setFileTotal(data.getInt(DATA_PAGE_TOTAL));
                                dataList = data.getList(DATA_PAGE_LIST);

                                // Lays out the new file on this screen, which may in turn request
                                // further files while room remains, then re-estimates the total.
                                render(new CmdCallback() {
                                    @Override
                                    public void onSuccess(OutBean out) {

                                        calculateScreenTotal(dataList);
                                    }

                                    @Override
                                    public void onError(OutBean out) {
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean out) {
                        handleError(out);
                    }
                });
            } else {
                // Screen already full, so no more data is requested.
                ll_loading.setVisibility(View.GONE);
            }
        }
    }

    private File getJsonFile(String title, String fileName) {
        File file = new File(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/" + title, fileName);
        // Creates the per-title cache directory on first use.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    private void handleError(final OutBean out) {
        // Saves the partial screen as not full, so a replay goes back through the height checks.
        savePageData(false);
        activity.setIsSuccess(false);
        handler.post(new Runnable() {
            @Override
            public void run() {

                DocViewAdapter docViewAdapter = activity.getDocViewAdapter();
                // Limits the pager to the screens reached so far.
                docViewAdapter.setCount(page + 1);
                docViewAdapter.notifyDataSetChanged();
                ll_loading.setVisibility(View.GONE);
                EMLog.e("ERROR,", out.getRealErrorMsg());

            }
        });
    }

    private void savePageData(boolean fullScreen) {
        // Stores the page index, the full-screen flag and the list of paragraphs placed;
        // renderBody reads these back by page.
        Bean bean = new Bean()
                .set(IS_FULL_SCREEN, fullScreen)
                .set(DATA_PAGE_INDEX, page)
                .set(DATA_PAGE_LIST, pageData);
        activity.addPageData(page, bean);
    }

    private boolean hasFileData() {
        int fileTotal = activity.getFileTotal();
        // True before any file count is known or while the file index is below the total.
        return fileTotal == 0 || activity.getFileIndex(false) < activity.getFileTotal();
    }

    @NonNull
    private LinearLayout.LayoutParams resetLayoutParams(Bean conBean, ImageView img1) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img1.getLayoutParams();
        // Box the image must fit in: content width and height, each reduced by 40 px.
        int mx_width = mWidth - 40;
        int mx_height = screenHeight - 40;
        //原图尺寸
        int img1_w = ImagebaseUtils.dip2px(conBean.getInt("iw"));
        int img1_h = ImagebaseUtils.dip2px(conBean.getInt("ih"));
        //调整图片尺寸
        if (img1_w > mx_width || img1_h > mx_height) {
            double aspect = (double) mx_width / mx_height;
            double m_a = (double) img1_w / img1_h;
            if (m_a > aspect) { //按宽设置
                img1_h = img1_h * mx_width / img1_w;
                img1_w = mx_width;
            } else {
                img1_w = img1_w * mx_height / img1_h;
                img1_h = mx_height;
            }
        }
        layoutParams.width = img1_w;
        layoutParams.height = img1_h;
        img1.setLayoutParams(layoutParams);
        return layoutParams;
    }

    private boolean checkPageHeight() {
        // Strictly less, so a screen filled exactly to the limit counts as full.
        return mHeight < screenHeight;
    }

    /**
     * Must be called before the fragment's views are created; the adapter sets it together with
     * the page.
     */
    public void setActivity(DocViewActivity activity) {
        this.activity = activity;
    }

    public void setPage(int page) {
        this.page = page;
    }


    /**
     * Carries one paragraph's inflated root view, its inner text or image view, its measured
     * height and, for text only, its shown content.
     */
    private class ViewObject {
        private float height;
        private View view;
        private String content;
        private View childView;

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public View getChildView() {
            return childView;
        }

        public void setChildView(View childView) {
            this.childView = childView;
        }
    }
}

/*
 * Renders task feed items in a list and sends user actions back to the owning TaskMomentsActivity.
 * Each row uses one of four layouts, normal, file, link or video, chosen from the TYPE field or,
 * when TYPE is absent, from the FILES and LINK fields. getView picks that type and looks up or
 * builds the matching holder. It then fills the header parts every row shares and passes the body
 * to one render*Mode method. Last, it shows either a resend button for send state 3 or the likes
 * and comments block. isFling is refreshed from the parent MomentsListView on each getView call;
 * while it is true, avatar and link image loads are skipped. The nested FileListAdapter lists the
 * files attached to a single file feed.
 */
package com.melmeza.cochat.jobtask.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.jobtask.activity.TaskMomentsActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.moments.adapter.FileViewHolder;
import com.melmeza.cochat.moments.adapter.LinkViewHolder;
import com.melmeza.cochat.moments.adapter.MomentsBaseAdapter;
import com.melmeza.cochat.moments.adapter.MomentsViewHolder;
import com.melmeza.cochat.moments.adapter.NomalViewHolder;
import com.melmeza.cochat.moments.adapter.VideoViewHolder;
import com.melmeza.cochat.moments.widget.CommentShow;
import com.melmeza.cochat.moments.widget.ImageShow;
import com.melmeza.cochat.moments.widget.MomentsListView;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FeedDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.moments.manager.MomentsVideoManager;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own references to the activity, layout and list so that rows can call
 * activity-specific methods such as feedDel, sendFeed and replySomeBody.
 */
public class TaskMomentsAdapter extends MomentsBaseAdapter
{

    /**
     * Backing list that every position refers to. It is never null, because the constructor swaps
     * a null argument for an empty list.
     */
    private List<Bean> data;
    private TaskMomentsActivity context;
    /**
     * One layout resource is inflated for every row, whatever its view type.
     */
    private int res;
    private LayoutInflater inflater;
    /**
     * View type ids, which must stay in the range 0..3 because getViewTypeCount reports 4.
     */
    private static final int NOMAL = 0;
    /**
     * Set from the parent list's fling state at the start of each getView. The same value is read
     * by the image-loading steps and passed on to ImageShow.
     */
    private boolean isFling;
    private static final int FILE = 1;
    private static final int LINK = 2;
    private static final int VIDEO = 3;

    public TaskMomentsAdapter(TaskMomentsActivity context, int resource, List<Bean> data)
    {
        super(context, resource, data);
        // With an empty list in place of null, getCount returns 0 instead of throwing.
        if (data == null)
        {
            data = new ArrayList<>();
        }
        this.context = context;
        this.res = resource;
        this.data = data;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Bean getItem(int position)
    {
        // An out-of-range position returns an empty Bean rather than throwing.
        if (position >= 0 && position < data.size())
        {
            return data.get(position);
        }
        else
        {
            return new Bean();
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of type constants, since ListView keeps a separate recycle pool
        // for each type.
        return 4;
    }

    @Override
    public int getItemViewType(int position)
    {
        Bean feedBean = data.get(position);
        int type = NOMAL;
        // A non-empty TYPE decides alone. "text" and "image" share the normal layout, and any
        // other unknown value keeps NOMAL.
        String newType = feedBean.getStr("TYPE");
        if (StringUtils.isNotEmpty(newType))
        {
            switch (newType)
            {
                case "text":
                    type = NOMAL;
                    break;
                case "image":
                    type = NOMAL;
                    break;
                case "file":
                    type = FILE;
                    break;
                case "link":
                    type = LINK;
                    break;
                case "video":
                    type = VIDEO;
                    break;
            }
        }
        else
        {
            // With no TYPE, FILES takes priority over LINK. For example, an empty TYPE plus a
            // FILES entry carrying LOCAL_VIDEO_NAME yields VIDEO. A feed with neither FILES nor
            // LINK stays NOMAL.
            if (feedBean.isNotEmpty("FILES"))
            {
                type = getDetailType(feedBean);
            }
            else if (feedBean.isNotEmpty("LINK"))
            {
                type = LINK;
            }
        }
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Fling state can only be read when the parent is a MomentsListView; otherwise the
        // previous value of isFling is kept.
        if (parent instanceof MomentsListView)
        {

            MomentsListView listView = (MomentsListView) parent;
            isFling = listView.isListViewFling();
        }
        final Bean feedBean = data.get(position);
        int viewType = getItemViewType(position);

        // All four types share the same inflated layout, and each holder class picks its own
        // subviews out of it.
        if (convertView == null)
        {
            convertView = inflater.inflate(res, null);
        }
        // The holder is looked up under the tag key for the current type. A recycled row last used
        // for another type therefore yields null here, and a fresh holder is built over the same
        // view.
        MomentsViewHolder holder = null;
        switch (viewType)
        {
            case NOMAL:
                holder = (convertView.getTag(R.id.NOMAL) == null) ? null : (MomentsViewHolder) convertView.getTag(R.id.NOMAL);
                break;
            case FILE:
                holder = (convertView.getTag(R.id.FILE) == null) ? null : (MomentsViewHolder) convertView.getTag(R.id.FILE);
                break;
            case LINK:
                holder = (convertView.getTag(R.id.LINK) == null) ? null : (MomentsViewHolder) convertView.getTag(R.id.LINK);
                break;
            case VIDEO:
                holder = (convertView.getTag(R.id.VIDEO) == null) ? null : (MomentsViewHolder) convertView.getTag(R.id.VIDEO);
                break;
        }
        if (holder == null)
        {
            switch (viewType)
            {
                case NOMAL:
                    holder = new NomalViewHolder(convertView, viewType);
                    break;
                case FILE:
                    holder = new FileViewHolder(convertView, viewType);
                    break;
                case LINK:
                    holder = new LinkViewHolder(convertView, viewType);
                    break;
                case VIDEO:
                    holder = new VideoViewHolder(convertView, viewType);
                    break;
            }
        }
        final String userCode = feedBean.getStr("OWNER");
        final String userName = feedBean.getStr("OWNER_NAME");
        int sendState = feedBean.getInt("SEND_STATE");
        final Bean locationBean = feedBean.getBean("POSITION");
        holder.uName.setText(userName);
        // The delete button appears only on the current user's own feeds. Its listener captures
        // this row's position and passes it to feedDel.
        if (userCode.equals(MomentsUtils.getUserCode()))
        {
            holder.feed_del.setVisibility(View.VISIBLE);
            holder.feed_del.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    context.feedDel(position);
                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE, so the header keeps the same width on feeds owned by
            // others.
            holder.feed_del.setVisibility(View.INVISIBLE);
        }

        Log.e("dev_user", "getView: " + viewType);
        switch (viewType)
        {
            case NOMAL:
                NomalViewHolder nomalViewHolder = (NomalViewHolder) holder;
                renderNormalMode(nomalViewHolder, feedBean);
                break;
            case FILE:
                FileViewHolder fileViewHolder = (FileViewHolder) holder;
                renderFileMode(fileViewHolder, feedBean);
                break;
            case LINK:
                LinkViewHolder linkViewHolder = (LinkViewHolder) holder;
                renderLinkMode(linkViewHolder, feedBean);
                break;
            case VIDEO:
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                renderVideoMode(videoViewHolder, feedBean);
                break;
            default:
                break;
        }
        // A time that converts to 0 is replaced with the current time, so the row is labelled as
        // if just published.
        long publishTime = MomentsUtils.getLongTime(feedBean.getStr("S_MTIME"));
        if (publishTime == 0)
        {
            publishTime = System.currentTimeMillis();
        }
        holder.publish_time.setText(DateUtils.timeAgo(publishTime));

        String uri = ImagebaseUtils.getUserIconUrl(userCode);
        // During a fling the avatar load is skipped, and the recycled image view keeps whatever
        // image it already had.
        if (!isFling)
        {
            ImageLoaderUtils.displayImage(uri, holder.headerImg, ImagebaseUtils.getUserImageOptions(userName, holder.headerImg, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
        }

        // The location row appears only when POSITION holds data. A click passes latitude,
        // longitude, address and name from that bean to GaoDeMapHelper.openLocation.
        if (!locationBean.isEmpty())
        {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
            holder.location.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GaoDeMapHelper.openLocation(context, locationBean.getDouble(GaoDeMapActivity.KEY_LATITUDE), locationBean.getDouble(GaoDeMapActivity.KEY_LONGITUDE), locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS),locationBean.getStr(GaoDeMapActivity.name));
                }
            });
        }
        else
        {
            holder.location.setVisibility(View.GONE);
        }
        // Rows in send state 3 show only the resend button and hide the comment trigger and the
        // likes and comments block.
        if (sendState == 3)
        {
            final View sendFeedAgain = holder.sendFeedAgain;
            sendFeedAgain.setVisibility(View.VISIBLE);
            holder.showMyCommentLayout.setVisibility(View.GONE);
            holder.feedCommentsLayout.setVisibility(View.GONE);
            sendFeedAgain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The list item itself is set to state 2 before a copy is reformatted and
                    // sent. A later rebind of this row therefore takes the else branch.
                    sendFeedAgain.setVisibility(View.GONE);
                    feedBean.set("SEND_STATE", 2);
                    context.sendFeed(FeedDao.reformatBean(new Bean(feedBean)));
                }
            });
        }
        else
        {
            View sendFeedAgain = holder.sendFeedAgain;
            sendFeedAgain.setVisibility(View.GONE);
            // Final copy of the row view, so the listeners below can hand it to the activity.
            final View finalConvertView = convertView;

            // The tag is reset to false on each bind, because the view may carry state from an
            // earlier row.
            holder.showMyCommentLayout.setTag(false);
            final List<Bean> likeList = feedBean.getList("LIKE_USERS");
            final List<Bean> comments = feedBean.getList("COMMENTS");

            holder.feedLikes.setLikeText(likeList);
            // The like state is captured at bind time. A change to LIKE_USERS only reaches this
            // click handler after the row is bound again.
            final boolean meLike = holder.feedLikes.isILike();

            holder.showMyCommentLayout.setVisibility(View.VISIBLE);
            holder.showMyCommentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    context.showMyComment(v, position, finalConvertView, meLike);
                }
            });
            if (!comments.isEmpty())
            {
                // Each comment bean is given this row's position before CommentShow builds its
                // views.
                for (Bean bean : comments)
                {
                    bean.set("POSITION", position);
                }
                CommentShow show = new CommentShow(context, comments, holder.comment_container, true);
                show.show(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The clicked view's tag_index picks the comment. Its user code, user name
                        // and ID go to replySomeBody together with the feed position and the
                        // comment index.
                        int index = (int) view.getTag(com.melmeza.base.R.string.tag_index);
                        final Bean commentBean = comments.get(index);
                        context.replySomeBody(commentBean.getStr("_USER_CODE"), commentBean.getStr("_USER_NAME"), position, index, commentBean.getStr("ID"), view, finalConvertView);
                    }
                });
            }
            else
            {
                holder.comment_container.setVisibility(View.GONE);
            }
            // The whole block is hidden only when there are no comments and no likes.
            if (comments.isEmpty() && likeList.isEmpty())
            {
                holder.feedCommentsLayout.setVisibility(View.GONE);
            }
            else
            {
                holder.feedCommentsLayout.setVisibility(View.VISIBLE);
            }
            // The gray bottom background on the likes line is applied only when comments follow
            // it.
            if (!comments.isEmpty() && !likeList.isEmpty())
            {
                holder.feedLikes.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.touming_bottom_gray));
            }
            else
            {
                holder.feedLikes.setBackgroundDrawable(null);
            }

        }
        return convertView;
    }

    /**
     * Parses the FILES JSON and inspects only its first entry. If that entry has a
     * LOCAL_VIDEO_NAME the type is VIDEO, otherwise FILE.
     */
    private int getDetailType(Bean feedBean)
    {
        int type;
        List<Bean> beanList = JsonUtils.toBeanList(feedBean.getStr("FILES"));
        Bean bean = beanList.get(0);
        String videoName = bean.getStr("LOCAL_VIDEO_NAME");
        if (StringUtils.isNotEmpty(videoName))
        {
            type = VIDEO;
        }
        else
        {
            type = FILE;
        }
        return type;
    }

    //渲染文本
    private void renderNormalMode(NomalViewHolder holder, Bean feedBean)
    {
        // Fills the text and images of a normal feed.
        TextView contentText = holder.content;

        int status = feedBean.getInt("SEND_STATE");
        feedBean.getStr("OWNER");
        String feedImgStr;
        // Send states 3 and 2 read LOCAL_IMAGES; every other state reads IMAGES. Both hold
        // comma-separated values.
        if (status == 3 || status == 2)
        {
            feedImgStr = feedBean.getStr("LOCAL_IMAGES");
        }
        else
        {
            feedImgStr = feedBean.getStr("IMAGES");
        }

        String text = feedBean.getStr("CONTENT");
        if (!TextUtils.isEmpty(text))
        {
            // A non-zero count from calLines hands the text and the "more" view to
            // dealWithContent. A zero count caps the text at one line with a transparent
            // background.
            int lines = calLines(contentText, text);
            contentText.setVisibility(View.VISIBLE);
            if (lines != 0)
            {
                dealWithContent(holder.content, holder.more, feedBean, lines);
            }
            else
            {
                holder.content.setMaxLines(1);
                holder.content.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            MomentsUtils.setText(context, holder.content, text);
            // Registers the copy-and-collect menu on the text view with this feed's text.
            context.registerMenu(holder.content, TaskMomentsActivity.COPY_AND_COLLECT, text, feedBean);
        }
        else
        {
            // Cleared explicitly because a recycled holder may still show the previous row's text.
            holder.content.setText("");

        }
        // Stays null when there are no images, and ImageShow receives it as null.
        String[] feedImgs = null;
        if (!TextUtils.isEmpty(feedImgStr))
        {
            feedImgs = feedImgStr.split(",");
        }
        ImageShow show = new ImageShow(context, feedImgs, holder.pic_multi, holder.pic_single, isFling, feedBean, ImageViewActivity.getImageParam("TASK"));
        show.show();
    }

    //链接模式
    private void renderLinkMode(LinkViewHolder holder, Bean feedBean)
    {
        holder.linkShowName.setVisibility(View.VISIBLE);
        // Writes TYPE into the feed bean itself, so later calls to getItemViewType take the
        // explicit-TYPE branch for this item.
        feedBean.set("TYPE", "link");
        final TextView linkDisView = holder.linkDis;
        TextView linkTextView = holder.linkText;
        ImageView linkImgView = holder.linkImg;
        View linkClickView = holder.linkClick;
        final String link = feedBean.getStr("LINK");
        final String userCode = feedBean.getStr("OWNER");
        final String userName = feedBean.getStr("OWNER_NAME");
        String dis = feedBean.getStr("CONTENT");
        if (StringUtils.isNotEmpty(dis))
        {
            linkDisView.setVisibility(View.VISIBLE);

            // Uses the same fold-or-single-line rule as the normal text, applied to the link
            // description.
            int lines = calLines(holder.linkDis, dis);
            if (lines != 0)
            {
                dealWithContent(holder.linkDis, holder.more, feedBean, lines);

            }
            else
            {
                holder.linkDis.setMaxLines(1);
                holder.linkDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
            MomentsUtils.setText(context, linkDisView, dis);
        }
        else
        {
            linkDisView.setVisibility(View.GONE);
        }
        // Reads the upper-case RICHTEXT key first and falls back to the lower-case one.
        Bean linkBean = feedBean.getBean("RICHTEXT");
        if(linkBean.isEmpty())
            linkBean = feedBean.getBean("richtext");
        String title = linkBean.getStr("title");
        // A title is preferred over text. When both are empty, the raw link is shown instead.
        String text = TextUtils.isEmpty(title) ? linkBean.getStr("text") : title;
        String media = linkBean.getStr("media");
        linkTextView.setText(StringUtils.isEmpty(text) ? link : text);
        if (!isFling)
            ImageLoaderUtils.displayImage(media, linkImgView, ImagebaseUtils.getLinkOptions(), ImageLoaderParam.getTaskImageParam());
        // A click opens the link through OpenUrlUtils, with the owner's code and name as the app
        // id and name and CommTypeUtils.TASKS as the type.
        linkClickView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebviewParam param = new WebviewParam();
                param.appId = userCode;
                param.type = CommTypeUtils.TASKS;
                param.appName = userName;
                param.url = link;
                OpenUrlUtils.open(context, param);
            }
        });
        context.registerMenu(linkClickView, MomentsBaseActivity.COLLECT, null, feedBean);
    }

    //文件模式
    private void renderFileMode(FileViewHolder holder, Bean feedBean)
    {
        // Returns early on an empty FILES field, so the holder keeps whatever the recycled row
        // last showed.
        if (feedBean.isEmpty("FILES"))
        {
            return;
        }
        holder.fileShowName.setVisibility(View.VISIBLE);
        if (feedBean.isNotEmpty("CONTENT"))
        {
            String dis = feedBean.getStr("CONTENT");
            holder.fileDis.setVisibility(View.VISIBLE);
            int lines = calLines(holder.fileDis, dis);
            if (lines != 0)
            {
                dealWithContent(holder.fileDis, holder.more, feedBean, lines);
            }
            else
            {
                holder.fileDis.setMaxLines(1);
                holder.fileDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
            MomentsUtils.setText(context, holder.fileDis, dis);

        }
        else
        {
            holder.fileDis.setVisibility(View.GONE);
        }

        // A new FileListAdapter is built on every bind. An empty parsed list clears the adapter.
        List<Bean> beanList = JsonUtils.toBeanList(feedBean.getStr("FILES"));

        if (beanList.size() > 0)
        {
            FileListAdapter fileListAdapter = new FileListAdapter(feedBean, beanList);
            holder.fileList.setAdapter(fileListAdapter);
        }
        else
        {
            holder.fileList.setAdapter(null);
        }

    }


    //视频模式
    private void renderVideoMode(VideoViewHolder holder, final Bean feedBean)
    {
        // Only the first file entry is used. The feed's ID is copied into that entry before it is
        // turned into a message bean.
        List<Bean> beanList = JsonUtils.toBeanList(feedBean.getStr("FILES"));
        final Bean videobean = beanList.get(0);
        videobean.set("ID", feedBean.getStr("ID"));
        holder.fileShowName.setVisibility(View.GONE);
        holder.linkShowName.setVisibility(View.GONE);
        if (feedBean.isNotEmpty("CONTENT"))
        {
            String dis = feedBean.getStr("CONTENT");
            holder.videoDis.setVisibility(View.VISIBLE);
            int lines = calLines(holder.videoDis, dis);
            if (lines != 0)
            {
                dealWithContent(holder.videoDis, holder.more, feedBean, lines);
            }
            else
            {
                holder.videoDis.setMaxLines(1);
                holder.videoDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
            MomentsUtils.setText(context, holder.videoDis, dis);
        }
        else
        {
            holder.videoDis.setVisibility(View.GONE);
        }
        final int sendState = feedBean.getInt("SEND_STATE");
        View videoClickView = holder.flVideo;
        videoClickView.setVisibility(View.VISIBLE);
        String imgeId = "";
        // Send states 3 and 2 take the cover image from LOCAL_VIDEO_BEAN. Other states build an
        // image URL from FIRST_IMAGE_ID with the "800" argument.
        if (sendState == 3 || sendState == 2)
        {
            imgeId = feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_IMAGE");
        }
        else
        {
            imgeId = ImagebaseUtils.getImageUrl(videobean.getStr("FIRST_IMAGE_ID"), "800");
        }
        MomentsVideoManager.loadVideoPic(holder.ivVideoPic, imgeId);
        // The message bean is built once per bind and reused by every click on this row.
        final Bean vidoeMsgBean = MomentsVideoManager.createMsgBeanByMoments(videobean);
        videoClickView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The entry is stored in MomentsVideoManager before ImageViewActivity starts.
                MomentsVideoManager.setMomentsStr(videobean.toString());
                Intent imgViewIntent = new Intent(context, ImageViewActivity.class);

                String videoId = "";
                // Uses the same state split as the cover image: states 3 and 2 play the local
                // path, others the server VIDEO_ID.
                if (sendState == 3 || sendState == 2)
                {
                    videoId = feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_VIDEO_PATH");
                }
                else
                {
                    videoId = videobean.getStr("VIDEO_ID");
                }

                // The viewer receives a single-item array starting at index 0, with the TASK image
                // parameters and the current user as the source.
                String[] imgs = new String[]{videoId};
                imgViewIntent.putExtra("FILE_URL", imgs);
                imgViewIntent.putExtra("INDEX", 0);
                imgViewIntent.putExtra("showindex", "0");
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.TASK);
                imgViewIntent.putExtra("VIDEO_TRANS_BEAN", vidoeMsgBean.toString());
                imgViewIntent.putExtra("IMAGE_FROM_USER", EMSessionManager.getUserCode());
                imgViewIntent.putExtra("SERV_ID", "MOMENTS");
                context.startActivity(imgViewIntent);
            }
        });

    }

    /**
     * Lists the files of one feed. The feed bean is kept so that clicks can read its ID and owner.
     */
    class FileListAdapter extends BaseAdapter
    {
        private List<Bean> fileList;
        private Bean feedBean;

        public FileListAdapter(Bean feedBean,List<Bean> fileList)
        {
            this.fileList = fileList;
            this.feedBean = feedBean;
        }

        @Override
        public int getCount()
        {
            return fileList.size();
        }

        @Override
        public Bean getItem(int position)
        {
            if (position >= 0 && position < fileList.size())
            {
                return fileList.get(position);
            }
            return new Bean();
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on each call, and convertView is never reused.
            View view = View.inflate(context, R.layout.row_moments_filemodel_item, null);
            view.findViewById(R.id.fileClick);
            final LinearLayout ll_file_click = (LinearLayout) view.findViewById(R.id.ll_file_click);
            ImageView fileImg = (ImageView) view.findViewById(R.id.fileImg);
            TextView fileName = (TextView) view.findViewById(R.id.fileName);
            TextView fileSize = (TextView) view.findViewById(R.id.fileSize);
            final Bean fileBean = getItem(position);
            final String fileId = fileBean.getStr("FILE_ID");
            final String name = fileBean.getStr("FILE_NAME");
            String suffix = FileUtils.getFileSuffix(name);
            fileName.setText(name);
            // The icon is set only when the file's suffix is a key in TaskUtils.fileType;
            // otherwise the layout's default image stays.
            if (TaskUtils.fileType.isNotEmpty(suffix))
            {
                fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
            }

            // FILE_SIZE is read as a long and formatted for display by TextFormater.getDataSize.
            fileSize.setText(TextFormater.getDataSize(fileBean.getLong("FILE_SIZE")));
            ll_file_click.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the file with the "TASK" source and the parent feed's ID.
                    MailFileHelper.openFileStandard(context, fileId, name, null, "TASK", feedBean.getStr("ID"));
                }
            });

            ll_file_click.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // getItem returns the list element itself, so TYPE and the owner fields
                    // written here stay on the file entry after the menu is registered.
                    Bean itemBean = getItem(position);
                    itemBean.set("TYPE", "file");
                    itemBean.set("OWNER", feedBean.getStr("OWNER"));
                    itemBean.set("OWNER_NAME", feedBean.getStr("OWNER_NAME"));
                    context.registerMenu(ll_file_click, MomentsBaseActivity.COLLECT, null, itemBean);
                    return true;
                }
            });
            return view;
        }
    }
}

/*
 * Renders one calendar entry into a reusable list row. getInstance wraps a single RHCalendar, and
 * getView fills the row's holder with the entry's picture, time range, date, title, creator avatar
 * and name. The picture is resolved to a local file first: an external-storage path, a locally
 * stored copy of a server file, or a computed cache path. It falls back to a remote load only when
 * decoding yields nothing. Time text comes from getShowTime, and the entry's category then decides
 * whether the person views or the plain time view are shown.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalenSetValMgr;
import com.melmeza.function.calendar.manager.UiTag;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.utils.FileUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarBody {

	/**
	 * The one entry this instance renders; getView and getShowTime read all their data from it.
	 */
	private RHCalendar rhCalendar;

	private CalendarBody(RHCalendar rhCalendar) {
		this.rhCalendar = rhCalendar;
	}

	/**
	 * Builds a fresh wrapper on every call, so each row binding gets its own instance rather than
	 * a shared one.
	 */
	public static CalendarBody getInstance(RHCalendar rhCalendar) {
		return new CalendarBody(rhCalendar);
	}

	
	/**
	 * Returns the row to display, reusing convertView only when it already carries a
	 * UserViewHolder tag.
	 */
	public View getView(Context context, View convertView,String currentTime) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_calendar, null);
		}

		UserViewHolder userholder = null;
		if (convertView != null) {
			userholder = (UserViewHolder) convertView.getTag();
		}
		// A view without a holder tag, including one just inflated above, is replaced by a new
		// inflation. This keeps the holder and its view lookups tied to the view that is returned.
		if (userholder == null) {
			convertView = View.inflate(context, R.layout.row_calendar, null);
			userholder = new UserViewHolder();
			convertView.setTag(userholder);
			userholder.llNamePic = (RelativeLayout) convertView.findViewById(R.id.ll_name_pic);
			userholder.llNameTime = (RelativeLayout) convertView.findViewById(R.id.ll_name_time);
			userholder.ivAvater = (CircleImageView) convertView.findViewById(R.id.iv_avater);
			userholder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			userholder.heander = (TextView) convertView.findViewById(R.id.row_time);
			userholder.timetop = (TextView) convertView.findViewById(R.id.row_time_top);
			userholder.timebottom = (TextView) convertView.findViewById(R.id.time_bottom2);
			userholder.rowTimeWeek = (TextView) convertView.findViewById(R.id.row_time_week);
			userholder.tvItemTime = (TextView) convertView.findViewById(R.id.tv_item_time);
			userholder.tvOtherTime = (TextView) convertView.findViewById(R.id.tv_other_time);
			
			userholder.tvDayTime = (TextView) convertView.findViewById(R.id.tv_day_time);
			userholder.ivCalItemPic = (ImageView) convertView.findViewById(R.id.iv_cal_item_pic);

			userholder.rowTextContent = (TextView) convertView.findViewById(R.id.row_text_content);
			userholder.rowTimeTop2 = (TextView) convertView.findViewById(R.id.row_time_top2);

		}
		
		if(!TextUtils.isEmpty(rhCalendar.smallPic)){
			String picUrl = rhCalendar.smallPic;
			String absolutePic = null;

			// A path under external storage is already local, so only its path part is kept.
			if(picUrl.contains(Environment.getExternalStorageDirectory().getPath())){
				absolutePic = Uri.parse(picUrl).getPath();
			}else if(FileUtils.isServerFile(picUrl)){

				// Server URLs are looked up among the editor files stored for this entry's id, so
				// a downloaded local copy can be reused.
				RichEditorFileMgr editorFileMgr = RichEditorFileMgr.getInstance(rhCalendar.id);

				RichEditorFile editorFile = editorFileMgr.getAllInfoByRemoteUrl(picUrl);
				if(editorFile != null && StringUtils.isNotEmpty(editorFile.localPath)){
					absolutePic = Uri.parse(editorFile.localPath).getPath();

				}
			}

			// With no local file found, the expected cache location is derived from the URL's file
			// name under the entry's id. A server URL is converted with transHttpUrl first, and
			// that converted URL is also what a remote load below would use.
			if(StringUtils.isEmpty(absolutePic)){
				if(FileUtils.isServerFile(picUrl)){
					picUrl = FileUtils.transHttpUrl(picUrl);
				}
				String fileName = EditorFileUtils.getFileName(picUrl);
				absolutePic = ConstantUtil.getFilePath("CC_OPEN_CAL", rhCalendar.id,fileName);
			}
			// Decoding the local file is tried first. Only when it yields no bitmap and the URL is
			// a server file does the row load a remote image with a size parameter. Otherwise the
			// decoded bitmap is set directly, and if it is null the image is cleared.
			Bitmap bm = EditorFileUtils.compressBitmap(context, absolutePic);
			if(bm==null && EditorFileUtils.isServerFile(picUrl)){
				ImageLoaderService.getInstance().displayImage(picUrl + "?size=300", userholder.ivCalItemPic,
						ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
			}else {
				userholder.ivCalItemPic.setImageBitmap(bm);
			}
			userholder.ivCalItemPic.setVisibility(View.VISIBLE);
		}else{
			userholder.ivCalItemPic.setVisibility(View.GONE);
		}

		userholder.llNameTime.setVisibility(View.GONE);
		// Any exception in the time and date text, such as SMTIME being shorter than ten
		// characters, is logged and skips the rest of this block. The two time views then keep
		// whatever visibility the reused row had.
		try {
			String s = getShowTime(context);
			userholder.tvOtherTime.setText(s);
			if(s!=null){
				userholder.tvItemTime.setText(s);
			}else {
				String startItemtime = rhCalendar.startTime.substring(11, rhCalendar.startTime.length());
				String endItemtime = rhCalendar.endTime.substring(11, rhCalendar.endTime.length());
				String itemTime = startItemtime + " ~ " + endItemtime;
				userholder.tvItemTime.setText(itemTime);
			}
			
			// Only the first ten characters of SMTIME are parsed, and the date is shown as
			// two-digit month and day.
			Date date = DateUtils.stringToDate(rhCalendar.SMTIME.substring(0, 10));

			SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
			String dateStr =  formatter.format(date);
			userholder.tvDayTime.setText(dateStr);

			userholder.timebottom.setVisibility(View.GONE);
			userholder.timetop.setVisibility(View.GONE);
		} catch (Exception e) {
			WriteErrorLogUtil.writeErrorLog(e);
		}
		userholder.tvName.setText(rhCalendar.userName);
		
		userholder.rowTextContent.setText(rhCalendar.title);
		
		// The second time line shows text that CalenSetValMgr builds from the entry's bean.
		userholder.rowTimeTop2.setText(CalenSetValMgr.getConJson(rhCalendar.getBean()));
		
		String uri = ImagebaseUtils.getUserIconUrl(rhCalendar.userId);

		ImageLoaderService.getInstance().displayImage(uri, userholder.ivAvater,
				ImagebaseUtils.getUserImageOptions(rhCalendar.userName, userholder.ivAvater, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		
		String category = rhCalendar.category;
		// Category "1", and any other or empty value, shows only the combined time view. Category
		// "2" shows the avatar, name and item time instead, plus the day view when
		// UiTag.WEEKORMOUTHBOOLEAN is set.
		if(StringUtils.isNotEmpty(category) && category.equals("1")){
			userholder.tvOtherTime.setVisibility(View.VISIBLE);
			userholder.ivAvater.setVisibility(View.GONE);
			userholder.tvName.setVisibility(View.GONE);
			userholder.tvItemTime.setVisibility(View.GONE);
		}else if(StringUtils.isNotEmpty(category) && category.equals("2")){
			userholder.ivAvater.setVisibility(View.VISIBLE);
			userholder.tvName.setVisibility(View.VISIBLE);
			userholder.tvItemTime.setVisibility(View.VISIBLE);
			userholder.tvOtherTime.setVisibility(View.GONE);


			if(UiTag.WEEKORMOUTHBOOLEAN){
				userholder.tvDayTime.setVisibility(View.VISIBLE);
			}else {
				userholder.tvDayTime.setVisibility(View.GONE);
			}

		}else{
			userholder.tvOtherTime.setVisibility(View.VISIBLE);
			userholder.ivAvater.setVisibility(View.GONE);
			userholder.tvName.setVisibility(View.GONE);
			userholder.tvItemTime.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Builds the display range from showStartTime and showEndTime, using 00:00 for a null start
	 * and 23:59 for a null end. When both are "0" it returns the all-day string. For example, a
	 * start of 09:00 with no end gives "09:00 ~ 23:59".
	 */
	private String getShowTime(Context context){
		String showStartTime = rhCalendar.showStartTime;
		String showEndTime = rhCalendar.showEndTime;
		if(showStartTime == null) showStartTime = "00:00";
		if(showEndTime == null) showEndTime = "23:59";
		String showTime = null;
		if("0".equals(showStartTime) && "0".equals(showEndTime)){
			showTime = context.getString(com.melmeza.base.R.string.allday);
		}else{
			showTime = showStartTime + " ~ " + showEndTime; 
		}
		return showTime;
	}

	/**
	 * Caches the child views of a calendar row so a recycled row is filled without repeating
	 * findViewById; getView stores it as the row's tag.
	 */
	public static class UserViewHolder {
		public RelativeLayout llNamePic;
		public RelativeLayout llNameTime;
		public CircleImageView ivAvater;
		public TextView tvName;
		public TextView heander;
		public TextView timetop;
		public TextView timebottom;
		public TextView rowTimeWeek;
		public TextView tvItemTime;
		public TextView tvOtherTime;
		public TextView tvDayTime;
		public ImageView ivCalItemPic;
		
		public TextView rowTextContent;
		public TextView rowTimeTop2;

	}
}

/*
 * Records microphone audio to an AAC file chosen by type, editor id and voice index, and draws the
 * placeholder bitmaps the editor shows during and after recording. startRecorder creates and
 * starts the recorder held in mRecorder, and stopRecoder must follow it to stop and release that
 * recorder. getDuration reads the same path back through VoiceUtil and formats the length as
 * mm:ss.
 */
package com.melmeza.function.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.media.MediaRecorder;

import com.melmeza.base.log.EMLog;
import com.melmeza.function.R;
import com.melmeza.function.note.util.BitmapUtils;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorUtils;

import java.io.File;
import java.io.IOException;

public class RecordHelper 
{
    private static final String TAG = "RecordHelper";

    /**
     * Each startRecorder call creates a new recorder here, and stopRecoder sets it back to null,
     * so stopRecoder needs a prior start.
     */
    private MediaRecorder mRecorder;

    public void startRecorder(String type, String editorId, String voiceIndex)
    {
        mRecorder = new MediaRecorder();
        // MediaRecorder requires the source before the output format and the format before the
        // encoder; these setters throw if reordered.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        File file=new File(ConstantUtil.getFilePath(type, editorId, voiceIndex));
        File parentFile=file.getParentFile();
        if(!parentFile.exists())
        {
        	parentFile.mkdirs();
        }
        // An earlier recording at the same type, editor id and index is deleted, so a new take
        // replaces it.
        if(file.exists())
        {
        	file.delete();
        }        
        mRecorder.setOutputFile(file.getAbsolutePath());      
        try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}        
        try
        {
            // If prepare fails, mRecorder stays set but unstarted; a later stopRecoder lands in
            // its catch and still releases it.
            mRecorder.prepare();
        } catch (IOException e)
        {
        	EMLog.i(TAG, "prepare() failed");
        	return;
        }
        // start() is only reached when prepare() succeeded.
        mRecorder.start();
    }
    public void stopRecoder()
    {
        try
        {
            // stop() throws a RuntimeException when nothing usable was recorded, such as right
            // after start; finally releases the recorder either way.
            mRecorder.stop();  
        } catch (RuntimeException e)
        {
        	EMLog.i(TAG, "stop() failed");
        } finally
        {
            mRecorder.release();  
            mRecorder = null;  
        }
    }
    public static Bitmap getRecordingImage(Context context) 
    {
		// The bitmap is the editor width wide and a seventh of it tall: width 700 gives 700x100.
		int width = EditorUtils.getEditorWidth(context);
		Bitmap bitmap = Bitmap.createBitmap(width, width / 7,
				Bitmap.Config.ARGB_4444);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bitmap);
		// 绘制灰色矩形边框
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		PathEffect pathEffect = new DashPathEffect(new float[] { 6, 6 }, 1);
		paint.setPathEffect(pathEffect);
		paint.setStrokeWidth(1f);
		canvas.drawRect(new Rect(0, 0, width - 1, width / 7 - 1), paint);
		
		paint.reset();
		// 绘制红色实心圆
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Cap.ROUND);
		// The cast makes this float math: width 700 gives a 5px round-capped stroke, so drawPoint
		// paints a filled dot centred at (50, 50).
		paint.setStrokeWidth((float) width / 7 / 20);
		float circleX = (float) width / 7 / 2;
		float circleY = (float) width / 7 / 2;
		canvas.drawPoint(circleX, circleY, paint);
		
		paint.reset();
		// 绘制黑色文字
		paint.setAntiAlias(true);
		float textSize = context.getResources().getDimension(
				R.dimen.textsize_20);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);
		// Text starts at 1.5 times the dot's x, 75px for width 700, with its baseline half a text
		// size below the centre.
		float recordingTextX = (float) (circleX * 1.5);
		float recordingTextY = textSize / 2 + circleY;
		canvas.drawText("正在录音", recordingTextX,
				recordingTextY, paint);
    	return bitmap;
	}
    public static Bitmap getRecordedImage(Context context,String text)
    {
		int width = EditorUtils.getEditorWidth(context);
		Bitmap bitmap = Bitmap.createBitmap(width, width / 7,
				Bitmap.Config.ARGB_4444);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bitmap);
		// 绘制白色背景
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		// The white fill makes this bitmap opaque, while the recording bitmap's inside stays
		// transparent.
		canvas.drawRect(new Rect(0, 0, width - 1, width / 7 - 1), paint);
		
		// 绘制灰色矩形框
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		canvas.drawRect(new Rect(0, 0, width - 1, width / 7 - 1), paint);
		paint.reset();
		// 绘制图标

		BitmapFactory.Options opts = new BitmapFactory.Options();
		int ow = opts.outWidth;
		int oh = opts.outHeight;
		opts.inJustDecodeBounds = false;
		Bitmap iconbmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_recording, opts);
		// The icon is scaled to a square one pixel shorter than the bitmap, 99px for width 700,
		// and drawn at x 99/4 = 24 by integer division.
		iconbmp = BitmapUtils.zoomImage(iconbmp, width / 7 - 1, width / 7 - 1);
		paint.setAntiAlias(true);
		canvas.drawBitmap(iconbmp, (width / 7 - 1) / 4, 0, paint);
		
		paint.reset();
		// 绘制黑色文字
		paint.setColor(Color.BLACK);
		float textSize = context.getResources().getDimension(
				R.dimen.textsize_20);
		paint.setTextSize(textSize);
		
		// Width 700 puts the text at x 140, right of the icon, with its baseline half a text size
		// below 49.5.
		float recordingTextX = width / 5;
		float recordingTextY = textSize / 2 + (width / 7 - 1) / 2f;
		paint.setAntiAlias(true);
		canvas.drawText(text, recordingTextX,
				recordingTextY, paint);
    	return bitmap;
	}
    public static String getDuration(String type, String editorId, String voiceIndex)
    {
    	// A missing or empty file at this path yields 0 ms and "00:00".
    	File voiceFile = new File(ConstantUtil.getFilePath(type, editorId, voiceIndex));
        int duration = VoiceUtil.getDuration(voiceFile);
        return VoiceUtil.getTimeStr(duration);
    }
}

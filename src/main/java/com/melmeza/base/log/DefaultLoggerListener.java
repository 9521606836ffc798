/*
 * Formats each message into a line and writes it to Logcat, to a rolling set of files, or to both,
 * depending on the AppConfigHelper switches and level. Files are named yyyy-MM-dd_N.log.
 * getFileName lists StorageHelper's logs folder and keeps using the highest-numbered file while
 * its size check stays under 5. Otherwise it starts number N+1 under today's date, first deleting
 * the lowest-numbered file when ten or more exist. writeTxtToFile then creates folders and the
 * file under AppConfigHelper.outputDir as needed and appends the line. Exceptions from file
 * handling are printed and not passed to the caller.
 */
package com.melmeza.base.log;

import android.util.Log;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.helper.ZipHelper;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.FileSizeUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 默认的logger 监听器
 */
public class DefaultLoggerListener implements ILoggerListener {

    /**
     * Prefix of the version part of each line header, followed by AppConfigHelper's client version
     * and build number.
     */
    protected String BRAND = "MELMEZA_";
    /**
     * Tags placed after the timestamp for Logger.INFO, WARNING, EXCEPTION and ERROR respectively.
     */
    protected String INFO = "[I]";
    protected String WARNING = "[W]";
    protected String EXCEPTION = "[E]";
    protected String ERROR = "[R]";

    @Override
    public void log(int level, String clazz, String message, Throwable t, Object[] params) {
        // 根据config中定义的来判断是否记录日志到文件或者控制台
        if (AppConfigHelper.isOutputConsoleEnable || AppConfigHelper.isOutputSdCardEnabled) {
            // 根据输入的日志级别判断和开关级别进行输出
            if (level >= AppConfigHelper.logEnableLevel) {
                // A level other than the four Logger constants gets no tag but is still written.
                if (t != null) {
                    // The stack trace goes to standard error whenever the message passes both
                    // checks above, whichever outputs are on.
                    t.printStackTrace();
                }
                // Layout: timestamp, level tag, simple class name in brackets, then the message.
                // For example, a WARNING from com.a.Foo gives "<time>[W][Foo]disk low".
                String logMessage = getDate();
                switch (level) {
                    case Logger.INFO:
                        logMessage += INFO;
                        break;
                    case Logger.WARNING:
                        logMessage += WARNING;
                        break;
                    case Logger.EXCEPTION:
                        logMessage += EXCEPTION;
                        break;
                    case Logger.ERROR:
                        logMessage += ERROR;
                        break;
                }
                logMessage += "[" + getClass(clazz) + "]" + message;
                // Logcat gets only the raw message, at warn priority for every level, with device
                // and version in the tag. Null or blank messages are skipped here but still go to
                // the file.
                if (AppConfigHelper.isOutputConsoleEnable && (message != null) && !"".equals(message.trim())) {
                    Log.w("[" + DeviceUtils.getDeviceName() + "." + DeviceUtils.getReleaseVersion() + "][" + BRAND + AppConfigHelper.mandatoryClientVersion + "." + AppConfigHelper.buildNumber, message);
                }
                if (AppConfigHelper.isOutputSdCardEnabled) {
                    // The file line carries the same device and version header before the
                    // formatted text and ends in "\n"; writeTxtToFile adds "\r\n" after that.
                    String outputToSdcardString = "[" + DeviceUtils.getDeviceName() + "." + DeviceUtils.getReleaseVersion() + "][" + BRAND + AppConfigHelper.mandatoryClientVersion + "." + AppConfigHelper.buildNumber + "] " + logMessage + "\n";
                    try {
                        // Failures while choosing the file name also land here, for example a file
                        // in the logs folder not named date_number.log, and only this line is
                        // lost.
                        saveToSdCard(outputToSdcardString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private void saveToSdCard(String outputToSdcardString) throws  Exception {
        // The name has no extension; ".log" is added on the next line.
        String timeStamp = getFileName();
        String fileName = timeStamp + ".log";
        writeTxtToFile(outputToSdcardString, AppConfigHelper.outputDir, fileName);
    }

    /**
     * 写入文件转换函数
     *
     * @param logContent  文件将要写入的内容
     * @param filePath    文件的路径
     * @param fileName    文件的名字
     */
    private void writeTxtToFile(String logContent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(filePath, fileName);

        try {
            // Plain concatenation, so filePath must end with a separator, as outputDir does.
            String strFilePath = filePath + fileName;
            // 每次写入时都换行写
            String strContent = logContent + "\r\n";
            File file1 = new File(strFilePath);
            // Repeats the existence check with mkdirs, which also creates the missing parent
            // folders that makeRootDirectory's single mkdir cannot.
            if (!file1.exists()) {
                Log.d(getClass().getName(), "Create the log file:" + strFilePath);
                file1.getParentFile().mkdirs();
                file1.createNewFile();
            }
            // 使用随机访问文件类可以在原有内容后面追加内容
            RandomAccessFile raf = new RandomAccessFile(file1, "rwd");
            // The "rwd" mode makes each write reach the storage device before it returns.
            raf.seek(file1.length());
            // getBytes uses the platform default charset.
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error on writing File:" + e);
        }
    }

    /**
     * 生成文件
     */
    private  File makeFilePath(String filePath, String fileName) {
        // writeTxtToFile ignores the returned File and relies only on the side effects;
        // createNewFile throws, and the error is printed, when the folder could not be made.
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return file;
    }


    /**
     * 生成文件夹
     */
    private  static void makeRootDirectory(String filePath) {
        // mkdir creates only the last folder of the path, so it fails when a parent is missing;
        // exceptions are logged and swallowed.
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            EMLog.i("error:", e + "");
        }
    }


    /**
     * 获取最近的时间，小时
     *
     * @return
     */
    private String getTimeStamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
        return simpleDateFormat.format(new Date());
    }

    /**
     * 获取最近的名称
     *
     * @return
     */
    private String getFileName() {
        // With no files, or a folder that cannot be listed, the name is today's date with number
        // 1. With fewer than ten files, getName reuses the highest-numbered file or starts a new
        // one. With ten or more, starting a new file also deletes the lowest-numbered one.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        File log = StorageHelper.getInstance().getLogsPath();
        File[] logFiles = log.listFiles();

        String name = "";

        if (logFiles != null && logFiles.length > 0) {
            if (logFiles.length < 10) {
                name = getName(logFiles, false);
            } else if (logFiles.length >= 10) {
                name = getName(logFiles, true);
            }
        } else {
            name = simpleDateFormat.format(new Date()) + "_" + 1;
        }
        return name;
    }

    /**
     * 获取要写入的日志文件名
     *
     * @param logFiles
     * @return
     */
    private String getName(File[] logFiles, boolean isMoreThanTen) {
        String name;
        // Example: files _1 to _10 with _10 too large return "<today>_11" and delete _1. If _10
        // were small enough, its own base name would come back, keeping its original date.
        int bigestNum = getbigestNum(logFiles);
        File bigetFile = getBigetFile(logFiles, bigestNum);
        boolean canSave = getBigestFileSaveRight(bigetFile);

        if (canSave) {
            name = getBigetFileName(logFiles, bigestNum);
        } else {
            if (isMoreThanTen)
                deleteSmallestNumFile(logFiles);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");// 获得当前的天名称
            // The number continues from the highest existing number across all dates rather than
            // restarting each day.
            name = simpleDateFormat.format(new Date()) + "_" + (bigestNum + 1);
        }
        return name;
    }

    /**
     * 获取最大的一个数值
     *
     * @param logFiles
     * @return
     */
    private int getbigestNum(File logFiles[]) {
        int[] numlist = new int[logFiles.length];
        for (int i = 0; i < logFiles.length; i++) {
            String logFileName = logFiles[i].getName();
            // substring(11) skips the 11 characters of "yyyy-MM-dd_", so a name of that form
            // ending in "_12.log" gives 12; any other name pattern makes substring or parseInt
            // throw.
            int num = Integer.parseInt(logFileName.substring(0, logFileName.indexOf(".")).substring(11));
            numlist[i] = num;
        }
        numlist = ZipHelper.getInstance().BubbleSort(numlist);

        // Element 0 of the array from BubbleSort is taken as the largest number;
        // deleteSmallestNumFile takes the last element as the smallest.
        return numlist[0];
    }

    /**
     * 获取最大值的名字
     *
     * @param logFiles
     * @return
     */
    private String getBigetFileName(File[] logFiles, int n) {
        // Returns the base name, without ".log", of the last file in array order whose base name
        // ends with the digits of n, or null if none does.
        String FileName = null;

        for (int i = 0; i < logFiles.length; i++) {
            String logFileName = logFiles[i].getName();
            if (logFileName.substring(0, logFileName.indexOf(".")).endsWith(String.valueOf(n))) {
                FileName = logFileName.substring(0, logFileName.indexOf("."));
            }
        }

        return FileName;
    }

    /**
     * 获取最大值的文件
     *
     * @param logFiles
     * @param n
     * @return
     */
    private File getBigetFile(File[] logFiles, int n) {
        // Uses the same match as getBigetFileName but returns the File itself, or null when
        // nothing matches.
        File file = null;

        for (int i = 0; i < logFiles.length; i++) {
            String logFileName = logFiles[i].getName();
            if (logFileName.substring(0, logFileName.indexOf(".")).endsWith(String.valueOf(n))) {
                file = logFiles[i];
            }
        }

        return file;
    }

    private boolean getBigestFileSaveRight(File logFile) {
        boolean saveRight = false;
        // 文件大小，单位MB
        double size = FileSizeUtil.getFileOrFilesSize(logFile.getAbsolutePath(), 3);
        // Reuse is allowed only while the size that FileSizeUtil reports with unit code 3 is below
        // 5.
        if (size < 5) {
            saveRight = true;
        }
        return saveRight;
    }

    /**
     * Returns false only if name parsing or deletion throws.
     */
    private boolean deleteSmallestNumFile(File logFiles[]) {
        boolean isSuccess = true;
        try {
            // 获取最小的数字，并删除
            int[] numlist = new int[logFiles.length];
            for (int i = 0; i < logFiles.length; i++) {
                String logFileName = logFiles[i].getName();
                int num = Integer.parseInt(logFileName.substring(0, logFileName.indexOf(".")).substring(11));
                numlist[i] = num;
            }
            numlist = ZipHelper.getInstance().BubbleSort(numlist);
            // The last element of the sorted array is taken as the smallest number; each file
            // whose base name ends with its digits is deleted.
            int smallest = numlist[logFiles.length - 1];

            for (int i = 0; i < logFiles.length; i++) {
                String logFileName = logFiles[i].getName();
                if (logFileName.substring(0, logFileName.indexOf(".")).endsWith(String.valueOf(smallest))) {
                    ZipHelper.getInstance().deleteFile(logFiles[i]);
                }
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    protected String getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));

        // Calendar months are zero-based, hence the +1. No field is zero-padded, so 09:05:02
        // prints as 9:5:2, and the string has no year.
        return (calendar.get(Calendar.MONTH) + 1) + "-" +
                calendar.get(Calendar.DATE) + " " +
                calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                calendar.get(Calendar.MINUTE) + ":" +
                calendar.get(Calendar.SECOND);
    }

    /**
     * Returns the text after the last dot, for example "com.a.Foo" gives "Foo"; with no dot,
     * lastIndexOf gives -1 and the whole string is returned.
     */
    protected String getClass(String clazz) {
        int lastDotIndex = clazz.lastIndexOf('.');
        return clazz.substring(lastDotIndex + 1);
    }
}

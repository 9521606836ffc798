/*
 * Caches news data and works out which news columns a user sees. writeNews serializes a Bean to
 * JSON in a per-channel file under the storage file path, and readNews parses that file back. The
 * First variants fix the channel to "0", and readTestNews parses a built-in sample instead.
 * readNews and readTestNews both leave their parsed result in the shared static channelData and
 * return it. getColmnlist turns the full column JSON into the chosen list: getTabsWithType sorts
 * every column into unmoveable, default chosen and unchosen groups, and the result is merged with
 * the user's stored choice and kept in KeyValueMgr under "allTab", "chooseChannelTab" and
 * "unChooseChannelTab".
 */
package com.melmeza.function.news.utils;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMSessionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCacheUtils {
    /**
     * Shared by readNews and readTestNews: each call overwrites it with its latest parse and
     * returns it, so both methods hand out whatever Bean was parsed last.
     */
    private static Bean channelData;
    /**
     * Parsed with the pattern "yyyy-MM-dd HH:mm:ss" to give every column its initial
     * "preRefreshTime".
     */
    private static final String DEFAULT_DATE = "2000-00-00 00:00:00";
    public static final int NOT_EDIT_ITEM = 0;
    public static final int CHANNEL_ID = 0;
    /**
     * 获取缓存所在父目录
     */
    private static File getNewsFilePath(String type, String channel_id) {
        // For channel "0" this is the directory "1/0" under StorageHelper's file path.
        return new File(StorageHelper.getInstance().getFilePath(),"1/"+channel_id);
    }
    /**
     * 将各个频道的新闻缓存
     */
    public static void writeNews(String type, String channel_id, Bean channelData) {
        // One file per channel, named channel_id + "_0.json", so channel "0" maps to
        // "1/0/0_0.json"; each call replaces the previous content because FileWriter opens the
        // file without append.
        File file = new File(getNewsFilePath(type, channel_id), channel_id+"_"+0+".json");
        LogUtil.i("cache", "缓存存的位置" + file);
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            // Serialization runs first, so a failing toJson throws before the file is opened and
            // leaves any earlier cache file intact.
            String channelData_str = JsonUtils.toJson(channelData);
            File parentFile = file.getParentFile();
            // mkdirs creates the whole "1/<channel_id>" chain on the first write; without it the
            // FileWriter constructor fails with a FileNotFoundException that would only be
            // printed.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            fileWriter = new FileWriter(file);
            writer = new BufferedWriter(fileWriter);
            writer.write(channelData_str);
            writer.flush();
 
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
 
    /**
     * 解析以前保存的新闻缓存
     */
    public static Bean readNews(String type,String channel_id) {
        // Uses the same file name rule as writeNews, so a read finds only what writeNews stored
        // for that channel_id.
        File file = new File(getNewsFilePath(type, channel_id), channel_id+"_"+0+".json");
        // With no cache file yet, null is returned before channelData is touched.
        if (!file.exists()) {
            return null;
        }
        LogUtil.i("cache", "取缓存的位置" + file);
        FileReader fileReader = null;
        BufferedReader reader = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            String str;
            // readLine strips line breaks, so the lines are joined directly; JSON written by
            // writeNews parses the same without them.
            while ((str = reader.readLine()) != null) {
                stringBuffer.append(str);
            }
            String channelData_str = stringBuffer.toString();
            // The result is stored in the shared static field, and the return below hands back
            // that field rather than a local.
            channelData = JsonUtils.toBean(channelData_str);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return channelData;
    }

    /**
     * Caches the data for channel "0"; the app id is converted with IDUtils.getFullId and passed
     * as the type argument.
     */
    public static void writeFirstNews(String appId, Bean bean) {
        writeNews(IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP),"0", bean);
    }
    /**
     * Reads back what writeFirstNews stored for channel "0", or returns null when no such file
     * exists.
     */
    public static Bean readFirstNews(String appId){
        return readNews(IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP),"0");
    }

    /**
     * 使用内置的json数据作为测试
     */
    public static Bean readTestNews() {
        // Sample payload with a "channels" array (each entry has id, sort, title, url and isadd),
        // the paging fields "count", "morePage", "page" and "nextPageUrl", and a "newsList" whose
        // first entry is a "rollingImage" group holding its own "list", followed by "normal" and
        // "image" items.
        String channelData_str = "{\n" +
                "    \"channelID\": \"当前栏目ID\",\n" +
                "    \"channels\": [\n" +
                "        {\n" +
                "            \"id\": \"0\",\n" +
                "            \"sort\": \"0\",\n" +
                "            \"title\": \"企业新闻\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"1\",\n" +
                "            \"sort\": \"1\",\n" +
                "            \"title\": \"重点推荐\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"2\",\n" +
                "            \"sort\": \"2\",\n" +
                "            \"title\": \"市场热线\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"3\",\n" +
                "            \"sort\": \"3\",\n" +
                "            \"title\": \"公告\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"4\",\n" +
                "            \"sort\": \"4\",\n" +
                "            \"title\": \"人事公告\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"5\",\n" +
                "            \"sort\": \"5\",\n" +
                "            \"title\": \"企业要闻\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"6\",\n" +
                "            \"sort\": \"6\",\n" +
                "            \"title\": \"企业招聘\",\n" +
                "            \"url\": \"\",\n" +
                "            \"isadd\": \"1\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"count\": 20,\n" +
                "    \"morePage\": false,\n" +
                "    \"newsList\": [\n" +
                "        {\n" +
                "            \"list\": [\n" +
                "                {\n" +
                "                    \"count\": \"2\",\n" +
                "                    \"iconUrl\": \"http://img3.cache.netease.com/photo/0003/2016-06-27/BQI7QJDU00AJ0003.jpg\",\n" +
                "                    \"id\": \"40508\",\n" +
                "                    \"pub_time\": \"2016-06-12 14:00:00\",\n" +
                "                    \"title\": \"企业新闻图片发布-6月版本投产验证-组图\",\n" +
                "                    \"url\": \"http://www.sina.com.cn\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"iconUrl\": \"http://cms-bucket.nosdn.127.net/873ce66b72f345fd9b1d8af91ddfc96e20160627130837.jpeg\",\n" +
                "                    \"id\": \"40506\",\n" +
                "                    \"pub_time\": \"2016-06-12 13:53:39\",\n" +
                "                    \"title\": \"企业新闻图片发布-6月版本投产验证-单图\",\n" +
                "                    \"url\": \"http://www.sina.com.cn\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"iconUrl\": \"http://dingyue.nosdn.127.net/EJyhv3iuw0Bk0EeMe9gXGsK15HWOag4sKCXLj1mce0WAS1466989001823.jpg\",\n" +
                "                    \"id\": \"40498\",\n" +
                "                    \"pub_time\": \"2016-04-13 14:44:15\",\n" +
                "                    \"title\": \"企业新闻图片-发布-1（核心）\",\n" +
                "                    \"url\": \"http://www.sina.com.cn\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"iconUrl\": \"http://img3.cache.netease.com/photo/0003/2016-06-27/BQI7QJDU00AJ0003.jpg\",\n" +
                "                    \"id\": \"40496\",\n" +
                "                    \"pub_time\": \"2016-04-13 12:00:00\",\n" +
                "                    \"title\": \"企业新闻图片-预发布-1（核心）\",\n" +
                "                    \"url\": \"http://www.sina.com.cn\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"count\": \"1\",\n" +
                "                    \"iconUrl\": \"http://cms-bucket.nosdn.127.net/873ce66b72f345fd9b1d8af91ddfc96e20160627130837.jpeg\",\n" +
                "                    \"id\": \"40490\",\n" +
                "                    \"pub_time\": \"2016-04-11 16:30:00\",\n" +
                "                    \"title\": \"企业新闻图片-核心案例-1（预发布）\",\n" +
                "                    \"url\": \"http://www.sina.com.cn\"\n" +
                "                }\n" +
                "            ],\n" +
                "            \"style\": \"normal\",\n" +
                "            \"type\": \"rollingImage\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"3296212\",\n" +
                "            \"pub_time\": \"2012-05-07 15:11:48\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"同进步共发展——蓝海员工工作随感第一辑（8）\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"count\": \"2\",\n" +
                "            \"iconUrl\": \"http://cms-bucket.nosdn.127.net/873ce66b72f345fd9b1d8af91ddfc96e20160627130837.jpeg\",\n" +
                "            \"id\": \"40508\",\n" +
                "            \"pub_time\": \"2016-06-12 14:00:00\",\n" +
                "            \"title\": \"企业新闻图片发布-6月版本投产验证-组图\",\n" +
                "            \"type\": \"image\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"count\": \"1\",\n" +
                "            \"iconUrl\": \"http://img5.cache.netease.com/cnews/2016/6/27/20160627135211059ea.png\",\n" +
                "            \"id\": \"40506\",\n" +
                "            \"pub_time\": \"2016-06-12 13:53:39\",\n" +
                "            \"title\": \"企业新闻图片发布-6月版本投产验证-单图\",\n" +
                "            \"type\": \"image\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"count\": \"1\",\n" +
                "            \"iconUrl\": \"http://cms-bucket.nosdn.127.net/87e7fc0ff5664134a65b59c0bec9c0ce20160624204153.jpeg\",\n" +
                "            \"id\": \"40498\",\n" +
                "            \"pub_time\": \"2016-04-13 14:44:15\",\n" +
                "            \"title\": \"企业新闻图片-发布-1（核心）\",\n" +
                "            \"type\": \"image\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"http://img4.cache.netease.com/news/2016/6/27/201606271057062fd4b.png\",\n" +
                "            \"id\": \"2430945\",\n" +
                "            \"pub_time\": \"2012-03-13 15:14:00\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"陈雅文出席庆“三八”总行在京机构女领导干部联谊会\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"2295394\",\n" +
                "            \"pub_time\": \"2011-10-14 09:29:00\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"国际能源机构再度下调全球石油需求\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"6036720\",\n" +
                "            \"pub_time\": \"2016-06-12 14:00:00\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"企业快讯-6月投产验证-预发布\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"6036717\",\n" +
                "            \"pub_time\": \"2016-06-12 13:53:37\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"总行快讯-6月投产验证-发布\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"6036613\",\n" +
                "            \"pub_time\": \"2016-04-11 16:18:19\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"总行快讯-2（发布）\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"2295090\",\n" +
                "            \"pub_time\": \"2011-10-14 14:18:00\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"2011年9月28日，赵志远副行长\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"3295992\",\n" +
                "            \"pub_time\": \"2012-04-10 18:14:22\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"测试我国经济增速继续放缓市场寄望微调措施\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"3499752\",\n" +
                "            \"pub_time\": \"2014-12-25 10:29:31\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"测试已发布2\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"6007185\",\n" +
                "            \"pub_time\": \"2015-01-26 03:21:04\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"1-23海外专递预发布-1\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"6007182\",\n" +
                "            \"pub_time\": \"2015-01-26 02:29:17\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"1-26转发测试-海外专递-转发1\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"iconUrl\": \"\",\n" +
                "            \"id\": \"2427212\",\n" +
                "            \"pub_time\": \"2012-03-13 07:48:00\",\n" +
                "            \"summary\": \"\",\n" +
                "            \"title\": \"万象分行向中国大唐集团公司老挝项目展开营销活动\",\n" +
                "            \"type\": \"normal\",\n" +
                "            \"url\": \"http://www.sina.com.cn\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"nextPageUrl\": \"\",\n" +
                "    \"page\": 1\n" +
                "}";
        // Parsed again on every call and, like readNews, stored in the shared static field before
        // being returned.
        channelData = JsonUtils.toBean(channelData_str);
        return channelData;
    }

    /**
     * 获取栏目columb列表
     */
    public static List<Bean> getColmnlist(String columbStrs) {
        // Null or empty input returns null before anything is read or saved, so the stored keys
        // stay unchanged.
        if (TextUtils.isEmpty(columbStrs)) {
            return null;
        }
        // Cache hit: when the stored "allTab" string equals the new one exactly and a chosen list
        // was saved, that list is returned as is and classification is skipped. Any difference in
        // the string, even in formatting, forces the full rebuild below.
        String allColumns = KeyValueMgr.getValue("allTab");
        if (!TextUtils.isEmpty(allColumns)) {
            if (allColumns.equals(columbStrs)) {
                String choosedStr = KeyValueMgr.getValue("chooseChannelTab");
                if (!TextUtils.isEmpty(choosedStr)) {
                    return JsonUtils.toBeanList(choosedStr);
                }
            }
        }
        // Saved before the rebuild, so the next call with the same input takes the cache-hit path
        // above.
        KeyValueMgr.saveValue("allTab", columbStrs);
        //转type
        Bean tabsBean = getTabsWithType(columbStrs);
        List<Bean> shouldChooseColumbList = new ArrayList<>();  //主要栏目
        List<Bean> unShouldChooseColumbList = new ArrayList<>(); //次要栏目
        shouldChooseColumbList = tabsBean.getList("choosed");//主要栏目
        unShouldChooseColumbList = tabsBean.getList("unchoosed"); //次要栏目
        List<Bean> unMoveAbleColumb = tabsBean.getList("unmoveable");
        // Raw cast: getTabsWithType stores a HashMap under "all", keyed by each column's uuId.
        Map<String,Bean> allColumbMap = (Map)tabsBean.get("all");
        String choosedString = KeyValueMgr.getValue("chooseChannelTab");
        String unchoosedString = KeyValueMgr.getValue("unChooseChannelTab");
        // Only the presence of the stored unchosen value is checked; its contents are never read,
        // and the unchosen list is always rebuilt from the new data. Without both stored values,
        // the unmoveable columns followed by the default "choosed" list are saved and returned.
        if (TextUtils.isEmpty(choosedString)||TextUtils.isEmpty(unchoosedString)){
            // Unmoveable columns are put in front of the default chosen ones, in their parse
            // order; this changes the list taken from tabsBean in place.
            shouldChooseColumbList.addAll(0, unMoveAbleColumb);
        }else{
            // The stored choices keep the user's previous order; each one is replaced below by the
            // fresh Bean from allColumbMap, so updated names and id lists are used.
            List<Bean> userChooseChannelList = JsonUtils.toBeanList(choosedString);
            List<Bean> tmpList = new ArrayList<>();
            List<String> uuidList = new ArrayList<>();

            // Unmoveable columns always lead, whatever the stored order; their uuIds are recorded
            // so that a stored copy of one is not added a second time.
            tmpList.addAll(unMoveAbleColumb);
            for (Bean bean : tmpList) {
                uuidList.add(bean.getStr("uuId"));
            }

            // Worked example: unmoveable [A], default chosen [B, C], unchosen [D, E], stored
            // choice [A, D, X] where X is no longer in the data. A is skipped, D is looked up and
            // added, and X has no map entry and is dropped, giving [A, D]. The next loop appends B
            // and C to make [A, D, B, C], and the removal loop turns the unchosen list into [E].
            for (int i = 0; i < userChooseChannelList.size(); i++) {
                Bean bean = userChooseChannelList.get(i);
                if (uuidList.contains(bean.getStr("uuId"))) {
                    continue;
                }
                // The lookup uses the stored uuId as the key; a stored column whose uuId is
                // missing from the new data yields null and is left out.
                Bean bean1 = allColumbMap.get(bean.get("uuId"));
                if (bean1 != null) {
                    tmpList.add(bean1);
                    uuidList.add(bean.getStr("uuId"));
                }
            }

            // Default chosen columns that the user never had are appended after the stored order,
            // so new columns for the "00000000" org or the login COMPANY_ID still show up.
            for (int i = 0; i < shouldChooseColumbList.size(); i++) {
                Bean bean = shouldChooseColumbList.get(i);
                if (!tmpList.contains(bean)) {
                    tmpList.add(bean);
                }
            }

            // Any column now in the chosen list is taken out of the unchosen list, so a
            // user-chosen column from another organization is not offered in both.
            for (int i = tmpList.size()-1; i>=0; i--){
                Bean bean = tmpList.get(i);
                if (unShouldChooseColumbList.contains(bean)){
                    unShouldChooseColumbList.remove(bean);
                }
            }
            shouldChooseColumbList = tmpList;
        }
        // Both lists are saved with Bean.toString and read back at the top through
        // JsonUtils.toBeanList, so that round trip depends on toString producing JSON.
        KeyValueMgr.saveValue("chooseChannelTab",shouldChooseColumbList.toString());

        KeyValueMgr.saveValue("unChooseChannelTab",unShouldChooseColumbList.toString());
        // The returned list is the same one just saved under "chooseChannelTab".
        return shouldChooseColumbList;
    }

    /**
     *
     * @param allColumanJson 所有栏目的Json
     * @return  所有栏目bean包括类型
     */
    public static Bean getTabsWithType(String allColumanJson){
        // Builds four groups from the column JSON: "unmoveable", "choosed", "unchoosed" and "all"
        // (uuId to Bean). Each part with a non-empty uuId lands in exactly one of the three lists
        // and also in the map.
        Bean bean = new Bean();
        List<Bean> shouldChooseColumbList = new ArrayList<>();  //主要栏目
        List<Bean> unShouldChooseColumbList = new ArrayList<>(); //次要栏目
        Map<String,Bean>  allColumbMap = new HashMap<>();//总栏目
        List<Bean> unMoveAbleColumnList = new ArrayList<>();//不可移动的

        try {
            // Expected input is an array of organization objects with "OrgNoName", "OrgNo" and a
            // "parts" array, where each part holds "partName", "partType", "uuId" and a "partID"
            // string array. A missing key or a wrong type throws JSONException, which ends parsing
            // at that point; the groups filled so far are still returned.
            JSONArray jsonArray = new JSONArray(allColumanJson);
            for (int i = 0;i<jsonArray.length();i++){

                JSONObject tmpObj = jsonArray.getJSONObject(i);
                String orgName =tmpObj.getString("OrgNoName");
                String orgNumb =tmpObj.getString("OrgNo");
                JSONArray partsJsonArray = tmpObj.getJSONArray("parts");
                for (int j = 0;j<partsJsonArray.length();j++){


                    JSONObject partsobje = partsJsonArray.getJSONObject(j);
                    String partName = partsobje.getString("partName");
                    int partType = partsobje.getInt("partType");
                    String uuId = partsobje.getString("uuId");
                    JSONArray partID = partsobje.getJSONArray("partID");
                    // Parts with an empty uuId are skipped entirely, since uuId is the key that
                    // links stored choices back to columns.
                    if (!TextUtils.isEmpty(uuId)){
                        Bean itemBean = new Bean();
                        // "index" is the position within this organization's parts array, not
                        // across all organizations, so two organizations can both have index 0.
                        itemBean.put("index",j);
                        itemBean.put("partName",partName);
                        List<String> partIdList = new ArrayList<>();
                        for (int k = 0;k<partID.length();k++){
                            String tmpStr = partID.getString(k);
                            partIdList.add(tmpStr);
                        }
                        itemBean.put("idList",partIdList);
                        itemBean.put("orgName",orgName);
                        itemBean.put("partType",partType);
                        itemBean.put("orgNumber",orgNumb);
                        itemBean.put("uuId",uuId);
                        //传递上次刷新的时间
                        itemBean.put("preRefreshTime", DateUtils.StringToDate(DEFAULT_DATE, "yyyy-MM-dd HH:mm:ss"));

                        // The order of checks matters. A "00000000" part with partType 0 becomes
                        // unmoveable; any other "00000000" part, or a part whose org number equals
                        // the login "COMPANY_ID", becomes default chosen; everything else is
                        // unchosen. Because of short-circuiting, the login info is read only for
                        // parts of other organizations.
                        if ("00000000".equals(orgNumb)&&partType==0){
                            unMoveAbleColumnList.add(itemBean);
                        }else if (orgNumb.equals("00000000")||orgNumb.equals(EMSessionManager.getLoginInfo().get("COMPANY_ID"))){
                            shouldChooseColumbList.add(itemBean);
                        }else{
                            unShouldChooseColumbList.add(itemBean);
                        }
                        // A repeated uuId overwrites the earlier map entry but leaves both Beans
                        // in their lists, so getColmnlist's lookup can only match the later one.
                        allColumbMap.put(uuId,itemBean);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // set stores the raw List and Map objects; getColmnlist reads them back with getList and a
        // cast of get("all").
        bean.set("unmoveable",unMoveAbleColumnList);
        bean.set("choosed",shouldChooseColumbList);
        bean.set("unchoosed",unShouldChooseColumbList);
        bean.set("all",allColumbMap);
        return bean;
    }



}

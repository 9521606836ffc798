/*
 * Persists chat messages in user_message and converts between stored rows and EMMessage objects.
 * Writes go through valueOf(EMMessage) and then the base save. Reads go through valueOf(Bean),
 * which also sets the message status from whether a server id is stored. Paged history is loaded
 * newest-first and reversed, so callers get ascending time order. Other methods rewrite chatter
 * ids, set read flags and unread counts with raw UPDATE statements, and search message bodies by
 * LIKE or full-text MATCH.
 */
package com.melmeza.function.dao;

import android.content.Context;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.FullSearchInter;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.utils.MatchUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.RhMessageHelper;
import com.melmeza.function.em.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDao extends BaseDao implements FullSearchInter {
    /**
     * The context is not kept; nothing in this class uses it.
     */
    public MessageDao(Context context) {
    }

    @Override
    public String getTableName() {
        return "user_message";
    }
    
    //将聊天表中的旧聊天人id替换成新聊天人id
  	public void updateA_app(String oriChatter,String newChatter){
  		SqlBean update = new SqlBean();
  		// Rows are picked by a LIKE on newChatter without its first five characters, so newChatter
  		// must be at least five characters long.
  		update.andLike("CHATTER",newChatter.substring(5));
        List<Bean> datas = super.finds(update);
        for(Bean data:datas){
        	String CHATTER_OLD = data.getStr("CHATTER");
        	// CHATTER_CHANGE is the part of the stored chatter after its first oriChatter.length()
        	// characters; e.g. with oriChatter "abc" and stored "abcXY" it is "XY", and each "XY"
        	// in chatter and body becomes newChatter. A stored chatter shorter than oriChatter
        	// makes substring throw.
        	String CHATTER_CHANGE = CHATTER_OLD.substring(oriChatter.length());
            data.set("CHATTER", CHATTER_OLD.replace(CHATTER_CHANGE, newChatter));
            // FROM_ID takes the rewritten chatter, and each row is saved on its own.
            data.set("FROM_ID", data.getStr("CHATTER"));
            data.set("BODY", data.getStr("BODY").replace(CHATTER_CHANGE, newChatter));
            save(data);
        }
  	}

    //将消息体中的a__APP^转化为a__
    public void updateA_app_px(String chatter) {
        SqlBean update = new SqlBean();
        update.and("CHATTER", chatter);
        List<Bean> datas = super.finds(update);
        for (Bean data : datas) {
            // Every a__APP^ marker in CHATTER, FROM_ID, TO_ID and BODY is shortened to a__, e.g.
            // a__APP^x becomes a__x.
            String CHATTER_NEW = data.getStr("CHATTER").replace("a__APP^", "a__");
            String FORM_ID_NEW = data.getStr("FROM_ID").replace("a__APP^", "a__");
            data.set("CHATTER", CHATTER_NEW);
            data.set("FROM_ID", FORM_ID_NEW);
            data.set("TO_ID", data.getStr("TO_ID").replace("a__APP^", "a__"));
            data.set("BODY", data.getStr("BODY").replace("a__APP^", "a__"));
            save(data);
        }
    }

    /**
     * Recovery message to the database

     * @param datas
     */
    public void saveMessage(EMMessage datas){
    	// A null message is ignored; otherwise it is converted field by field and written through
    	// the base save.
    	if(datas == null){
    		return;
    	}
    	super.save(valueOf(datas));
    }

    /**
     * 删除当前会话的聊天记录

     */
    public void clearAll(String chatter) {
        SqlBean delete = new SqlBean();
        delete.and("CHATTER",chatter);
        super.delete(delete);
    }

    /**
     * Get the specified database messages information

     * @param mid The message Id
     * @return
     */
    public EMMessage getMessage(String mid){
    	// If find yields null, valueOf returns null, so a missing id gives null.
    	Bean data = super.find(mid);
    	EMMessage message = valueOf(data);
    	return message;
    }

    public List<Bean> Match(String match,int num,String friendCode){
        SqlBean sqlBean = new SqlBean();
            // The body term is tokenized, escaped and given a trailing * for prefix matching,
            // while the chatter is matched as a substring, e.g. friendCode u1 gives CHATTER like
            // '%u1%'; both conditions are appended to the where text and run through match.
            sqlBean.getWhere().append(" and ").append("BODY").append(" MATCH '"+escapeQuote(MatchUtils.tokenizeBySmart(match), '\'') + "*'");
            sqlBean.getWhere().append(" and ").append(" CHATTER like ").append("'%"+escapeQuote(friendCode, '\'')+"%'");

        // A num of zero or less leaves the result uncapped.
        if (num>0){
            sqlBean.limit(num);
        }
        List<Bean> list = match(sqlBean);
        return list;
    }
    
    /**
     * 获取数据库最新的消息
     * @return 消息集合

     */
    public List<EMMessage> getMessageList(String chatter){
    	// Start time 0 disables the time bound, so this returns the 20 newest messages in
    	// ascending order.
    	return getMessageList(chatter, 0L, 20);
    }

    public void setMessageIsRead(String chatter,boolean isread) {
        SqlBean sqlBena = new SqlBean();
        sqlBena.and("CHATTER",chatter);
        StringBuilder sql = new StringBuilder();
        // isread is written as 1 or 0 for every message of the chatter, the same form
        // valueOf(EMMessage) stores.
        sql.append("UPDATE ").append(getTableName()).append(" set ").append(" isread = ").append(isread?"1":"0").append(" WHERE ").append(" CHATTER = '").append(escapeQuote(chatter, '\'')+"'");
        super.execSQL(sql);

    }

    /**
     * 获取数据库最新的消息
     * @return 消息集合

     */
    public List<EMMessage> getLastMessage(String chatter){
        // With limit 1 the list holds only the newest message, or is empty.
        return getMessageList(chatter, 0L, 1);
    }
    /**
     * 获取数据库中的更多消息
     * @param startTime 开始消息的时间
     * @param limit 获取消息的条数
     * @return 消息集合

     */
    public List<EMMessage> getMessageList(String chatter, long startTime, int limit){
        //Acquisition database information the latest news
    	SqlBean sqlBean = new SqlBean();
    	sqlBean.and("CHATTER", chatter);
        // Only a positive startTime adds TIME_MILLIS < startTime, which pages back to older
        // messages.
        if(0 < startTime){
        sqlBean.andLT("TIME_MILLIS", startTime);
        }

        sqlBean.set("SHOWNUM", limit);
        // Descending order makes SHOWNUM keep the newest rows; e.g. times 10, 20, 30, 40 with
        // startTime 35 and limit 2 select 30, 20, which are returned as 20, 30 after the reverse.
        sqlBean.orders(" TIME_MILLIS DESC ");
        List<Bean> datas = super.finds(sqlBean);
        List<EMMessage> messages = new ArrayList<EMMessage>();
        for(Bean data:datas){
        	EMMessage message = null;
        	try {
            	// A row that fails to convert is logged and left out, so the list can be shorter
            	// than limit.
            	message = valueOf(data);
          		messages.add(message);
        	}catch (Exception e) {
				WriteErrorLogUtil.writeErrorLog(e);
			}
        }
        //The results now forward sequence of reverse order
        Collections.reverse(messages);
        
        return messages;
    }
    /**
     * 根据服务器ID查询
     * @param serverMessageId

     * @return
     */
    public EMMessage getMessageFromServerId(String serverMessageId){
    	EMMessage mEMMessage = null;
    	SqlBean sqlBean = new SqlBean();
    	// A null or empty id returns null without querying; otherwise the first matching row is
    	// converted, or null is returned when there is none.
    	if(TextUtils.isEmpty(serverMessageId)){
    		return mEMMessage;
    	}
    	sqlBean.and("SERVER_MESSAGE_ID", serverMessageId);
    	List<Bean> datas = super.finds(sqlBean);
    	if(datas == null || datas.size() <= 0){
    		return mEMMessage;
    	}
    	mEMMessage = valueOf(datas.get(0));
    	return mEMMessage;
    }
    
    /**
     * 将消息对象转化为数据库存储的javabean

     * @param em
     * @return
     */
    private Bean valueOf(EMMessage em) {
		Bean data = new Bean();
		// Null or empty string fields are not set, so the bean carries only the values the message
		// has.
		if(em.getMsgId() != null && em.getMsgId().length() > 0){
			data.set("LOCAL_MESSAGE_ID", em.getMsgId());
		}
		if(em.getFrom() != null && em.getFrom().length() > 0){
		    data.set("FROM_ID", em.getFrom());
		}
        // String.valueOf of a boolean is always "true" or "false", so LISTENED is always written.
        String listened = String.valueOf(em.isListened());
                if(listened != null && listened.length() > 0){
                    data.set("LISTENED", listened);
                }

		if(em.getTo() != null && em.getTo().length() > 0){
			data.set("TO_ID", em.getTo());		    
		}
		if(em.getConversationChatter() != null && em.getConversationChatter().length() > 0){ 
			data.set("CHATTER", em.getConversationChatter());		    
		}
		// TIME_MILLIS is set only for a positive time.
		if(0 < em.getMsgTime()){
		    data.set("TIME_MILLIS",em.getMsgTime());
		}
		if(em.getServerMessageId() != null && em.getServerMessageId().length() > 0){
			data.set("SERVER_MESSAGE_ID", em.getServerMessageId());  
		}
		// Send Chat name
        if(StringUtils.isNotEmpty(em.getFromName())){
            data.set("FROM_NICK_NAME", em.getFromName());
    	}
        // Receiving Chat name
        if(StringUtils.isNotEmpty(em.getToName())){
        	data.set("TO_NICK_NAME", em.getToName());
    	}
        if (true == em.isRead()){
            data.set("isread", "1");
        } else {
            data.set("isread", "0");
        }
        data.set("unread_count", em.getUnread_count());
        data.set("read_status", em.getRead_status());
        data.set("read_switch", em.getRead_switch());
		// The body is stored as serialized text; valueOf(Bean) rebuilds it with RhMessageHelper.
		data.set("BODY", em.getBody().toSerialized(false));
		return data;
	}

    /**
     * 将数据库Javabean转化为消息对象

     * @param o
     * @return
     */
    public static EMMessage valueOf(Bean o){
        // A null row converts to null.
        if(o == null)
        {
            return null;
        }
        
      String localMsgId = o.getStr("LOCAL_MESSAGE_ID");
      String fromUserId = o.getStr("FROM_ID");
      String toUserId =  o.getStr("TO_ID");
      String conversationId = o.getStr("CHATTER");
      long msgTime = o.getLong("TIME_MILLIS");
      String serverMsgId = o.getStr("SERVER_MESSAGE_ID");
      String body = o.getStr("BODY");
      boolean isListened = o.getBoolean("LISTENED");
      
      EMMessage message = new EMMessage();
	  message.setMsgId(localMsgId);
	  message.setFrom(fromUserId);
	  message.setFromNickName(o.getStr("FROM_NICK_NAME"));
      message.setListened(isListened);

      message.setTo(toUserId);
      message.setToNickName(o.getStr("TO_NICK_NAME"));
      message.setConversationChatter(conversationId);
      message.setMsgTime(msgTime);
      message.setServerMessageId(serverMsgId);
      // isread, read_status, read_switch and LISTENED are all read back as booleans.
      message.setRead(o.getBoolean("isread"));
      message.setUnread_count(o.getInt("unread_count"));
      message.setRead_status(o.getBoolean("read_status"));
      message.setRead_switch(o.getBoolean("read_switch"));

      MessageBody bodyObj = RhMessageHelper.strToMessageBody(body);
	  message.addBody(bodyObj);
	  if(message.getServerMessageId()!=null && message.getServerMessageId().length() > 0){
	  	//有服务器ID，说明相应的服务端返回了相应的结果
	  	message.status = EMMessage.Status.SUCCESS;
	  }else{
	  	//没有和服务器ID 说明该消息还没有成功发送到服务器
	  	message.status = EMMessage.Status.FAIL;
	  }
	  return message;
  }


    public void setMessageReadStatus(String serverMsgId, boolean status) {
        SqlBean sqlBena = new SqlBean();
        sqlBena.and("SERVER_MESSAGE_ID",serverMsgId);
        StringBuilder sql = new StringBuilder();
        // read_status is written as the text 'true' or 'false' for the message with this server
        // id.
        sql.append("UPDATE ").append(getTableName()).append(" set ").append(" read_status = ")
                .append(status?" 'true' ":" 'false' ")
                .append(" WHERE ").append(" SERVER_MESSAGE_ID = '").append(escapeQuote(serverMsgId, '\'')+"'");
        super.execSQL(sql);
    }

    public void updateUnreadCount(String serverMsgId, int unreadCount) {

        SqlBean sqlBena = new SqlBean();
        sqlBena.and("SERVER_MESSAGE_ID",serverMsgId);
        StringBuilder sql = new StringBuilder();
        // unread_count is written as a bare number for the message with this server id.
        sql.append("UPDATE ").append(getTableName()).append(" set ").append(" unread_count = ")
                .append(unreadCount)
                .append(" WHERE ").append(" SERVER_MESSAGE_ID = '").append(escapeQuote(serverMsgId, '\'')+"'");
        super.execSQL(sql);
    }

   @Override
   public List<Bean> fullSearch(String s) {
        // Delegates to the two-argument form with count 0.
        return fullSearch(s,0);
   }

    @Override
    public List<Bean> searchByMatch(String key, int count) {


        return null;
    }

    @Override
    public List<Bean> searchByLike(String key,int count) {
        if(count > 0){
            // Matching bodies are grouped per chatter, with the number of hits in count, and
            // bodies containing { are excluded. The key is escaped for the double-quoted literal.
            // A positive count appends LIMIT 0,count, e.g. count 5 keeps the first five chatter
            // groups.
            StringBuilder sb = new StringBuilder("select distinct  chatter,count(chatter) as count ,body from user_message where\n"+
                    " body like \"%"+escapeQuote(key, '"')+"%\"  and ( body not like \"%{%\" ) "+" group by chatter LIMIT 0,"+count);
            return rawQueryForResult(sb);
        }else{
            StringBuilder sb = new StringBuilder("select distinct  chatter,count(chatter) as count ,body from user_message where\n"+
                    " body like \"%"+escapeQuote(key, '"')+"%\"  and ( body not like \"%{%\" ) "+" group by chatter");
            return rawQueryForResult(sb);
        }
    }

    /**
     * Returns all messages of the chatter whose body matches bodyLikeStr through andLike, with no
     * cap.
     */
    public List<Bean> findAllLikeMsgFromDb(String chatter, String bodyLikeStr) {
        SqlBean sb = new SqlBean();
        sb.and("CHATTER",chatter);
        sb.andLike("BODY",bodyLikeStr);
        List<Bean> list = finds(sb);
        return list;
    }

    public List<Bean> findAllLikeMsgFromDb(String chatter, String bodyLikeStr, int count) {
        SqlBean sb = new SqlBean();
        sb.and("CHATTER",chatter);
        sb.andLike("BODY",bodyLikeStr);
        // Same query as the two-argument form, capped at count rows.
        sb.limit(count)
                ;
        List<Bean> list = finds(sb);
        return list;
    }

    // doubles the given quote character so the text stays inside its SQL literal
    private static String escapeQuote(String text, char quote) {
        if (text == null) {
            return null;
        }
        // With quote '"' the text a"b becomes a""b; null passes through.
        String q = String.valueOf(quote);
        return text.replace(q, q + q);
    }
}

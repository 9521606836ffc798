/*
 * A chat message model that holds sender and receiver addresses, a body, a timestamp, status and
 * read flags, a map of extra attributes and read-receipt counters. Direction, chat type and the
 * conversation partner are not stored but derived by comparing the stored full ids with the
 * logged-in user's full id from HxHelper. setTo looks up the local user, group or app record to
 * fill the receiver nickname and to seed unread_count and read_switch. The parcel constructor
 * rebuilds only the id, time, attributes, addresses and body, and the CREATOR field exposes it.
 */
package com.melmeza.function.em;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMMessage implements Cloneable {
    private static final String TAG					= "msg";
    /**
     * Cache for getConversationChatter; an empty or null value means it has not been worked out
     * yet.
     */
    private String								conversationChatter	= "";

    public static enum Type {
        text, img, video, map, audio, file, cmd, system, app_richtext, hybirdtext, richtext, news_richtextlist, news_richtext, calendar_richtext, card, recommend_card, richtext_note, flow_richtext, conference_call, photos, videos
    }

    public static enum Direct {
        SEND, RECEIVE
    }

    public static enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public static enum ChatType {
        Chat, AppChat, GroupChat
    }

    protected long										msgTime;															// 发送/接收时间


    public Status										status			= Status.CREATE;									// 状态
    public boolean										isAcked			= false;
    public boolean										isDelivered		= false;
    
    public transient int									progress		= 0;											// 消息传送状态

    /** 发送者 */
    EMOrgAddress										from;

    /** 接收者 */
    EMOrgAddress										to;
    
    private MessageBodyAbs								body;
    private String										serverMessageId;

    private String										atInfo;
    

    /**
     * A ConcurrentHashMap, so putting a null key or value throws; setAttribute only ever stores
     * boxed Booleans here.
     */
    Map<String, Object>									attributes		= new ConcurrentHashMap<String, Object>();

    transient boolean									unread			= true;

    // 是否是接收到的离线消息
    transient boolean									offline			= false;
    // 是否已经阅读
    private boolean										isRead			= false;
    private boolean										isListened;

    protected String									msgId;
    private String										notification	= "";

    /**
     * Stamps the message with the current wall-clock millis; setMsgTime can overwrite it, for
     * example with the time of a received message.
     */
    public EMMessage() {
        this.msgTime = System.currentTimeMillis();
    }

    public EMMessage(int unread_count) {
        this.msgTime = System.currentTimeMillis();
        // Writes the field directly, so unlike setUnread_count a negative value is stored as
        // given.
        this.unread_count = unread_count;
    }

    /**
     * Fields are read in a fixed order: id, time, attributes, sender, receiver, body. The writer
     * must use the same order or values land in the wrong fields. Everything else keeps its field
     * default, for example status CREATE and unread true.
     */
    private EMMessage(Parcel in) {
        msgId = in.readString();
        msgTime = in.readLong();
        // A fresh map is created because readMap adds entries into an existing map.
        attributes = new ConcurrentHashMap<String, Object>();
        in.readMap(attributes, null);
        from = (EMOrgAddress) in.readParcelable(EMMessage.class.getClassLoader());
        to = (EMOrgAddress) in.readParcelable(EMMessage.class.getClassLoader());
        
        body = in.readParcelable(EMMessage.class.getClassLoader());
    }

    /**
     * 获取消息的发送/接收方向
     */
    public Direct getDirect() {
        // Builds the logged-in user's full id and compares it with the sender's full id. Equal
        // gives SEND and any other sender gives RECEIVE.
        String userCode = HxHelper.getInstance().getModel().getUserCode();
        String full = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
        String from = getFrom();
        if (from.equals(full)) {
            return Direct.SEND;
        } else {
            return Direct.RECEIVE;
        }
    }

    /**
     * 获取消息类型
     */
    public Type getType() {
        // Delegates to the body, so a body must have been added first.
        return getBody().getType();
    }

    /**
     * 获取消息内容,详见{@link MessageBodyAbs}<br/>
     */
    public MessageBodyAbs getBody() {
        if(body != null) {
            // The back-reference is set on every read, so a body added through addBody or read
            // from a parcel points at this message before callers use it.
            body.setEMMessage(this);
        }
        return body;
    }
    
  /**
  * 设置消息发送/接收的时间
  * 
  * @param msgTime
  */
    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /**
     * 创建发送消息
     * 
     * @return msg 消息对象
     */
    public static EMMessage createSendMessage() {

        // The sender becomes the current user, and setFrom also fills in the login nickname. A new
        // UUID becomes the message id, and the receiver is left for the caller to set.
        EMMessage msg = new EMMessage();
        String currentUser = HxHelper.getInstance().getModel().getUserCode();
        String from = IDUtils.getFullId(currentUser, IDUtils.IDType.TYPE_USER);
        msg.setFrom(from);
        msg.setMsgId(Lang.getUUID());

        return msg;
    }

    /**
     * 创建接收消息
     * 
     * @return msg 消息对象
     */
    public static EMMessage createReceiveMessage() {

        EMMessage msg = new EMMessage();
        String currentUser = HxHelper.getInstance().getModel().getUserCode();
        // Because this is a user id, setTo also sets unread_count to 1 and read_switch to true. No
        // message id is assigned here.
        String to = IDUtils.getFullId(currentUser, IDUtils.IDType.TYPE_USER);
        msg.setTo(to);

        return msg;
    }

    /**
     * 设置消息内容
     * 
     * @param body
     */
    public void addBody(MessageBodyAbs body) {
        this.body = body;
    }

    /**
     * 获取消息发送方
     */
    public String getFrom() {
        if (from == null) {
            return null;
        }
        return from.getOrgAddId();
    }

    public String getFromName() {
        // getNick falls back to NAME when NICK_NAME is empty. If the result is still empty or
        // equals the bare id, the name is looked up through EMMessageUtils. A name found there is
        // cached in NAME; when none is found, the full id is returned instead.
        String name = from.getNick();
        if (name == null || name.length() == 0 || IDUtils.getId(from.getOrgAddId()).equals(name)) {
            name = EMMessageUtils.getNickname(getFrom());
            if (name != null) {
                from.setName(name);
            } else {
                name = from.getOrgAddId();
            }
        }
        return name;
    }

    public String getToName() {
        // Reads NAME rather than the nickname, so the NICK_NAME that setTo fills does not count
        // here and a lookup may still run.
        String name = to.getName();
        if (name == null || name.length() == 0 || IDUtils.getId(to.getOrgAddId()).equals(name)) {
            name = EMMessageUtils.getNickname(getTo());
            if (name != null) {
                to.setName(name);
            } else {
                name = to.getOrgAddId();
            }
        }
        return name;
    }

    /**
     * 设置消息发送方
     * 
     * @param userCode
     */
    public void setFrom(String userCode) {
    		// A new address replaces any earlier one, so a nickname set before is dropped. Only
    		// the logged-in user's own id gets NICK_NAME from the login info. userCode must not be
    		// null.
    		EMOrgAddress oa = new EMOrgAddress();
    		oa.setOrgAddId(userCode);
        if (userCode.equals(IDUtils.getFullId(HxHelper.getInstance().getModel().getUserCode(), IDUtils.IDType.TYPE_USER))) {
        		oa.set(EMOrgAddress.NICK_NAME, EMSessionManager.getLoginInfo().getName());
    		}
    		from = oa;
    }

    public void setFromNickName(String fromNickName) {
        // An empty nickname is ignored and the current one is kept. The call has no effect before
        // setFrom has run.
        if (StringUtils.isEmpty(fromNickName)) {
            return;
        }
        if (from != null) {
        		from.set(EMOrgAddress.NICK_NAME, fromNickName);
        }
    }

    /**
     * 设置接受方.
     * 
     * @param accountId
     */
    public void setTo(String accountId) {
    		EMOrgAddress oa = new EMOrgAddress();
    		oa.setOrgAddId(accountId);
        // 根据用户code检查本地数据获取群组名称或联系人名称
        if (IDUtils.getType(accountId).equals(IDUtils.IDType.TYPE_USER)) {
            EMOrgAddress local = EMorgManager.instance().getEmOrgAddress(IDUtils.getId(accountId));
            if (local != null) {
        			oa.set(EMOrgAddress.NICK_NAME, local.getNick());
            }

            // A one-to-one chat has exactly one other reader.
            setUnread_count(1);
            setRead_switch(true);
        } else if (IDUtils.getType(accountId).equals(IDUtils.IDType.TYPE_GROUP)) {
            EMGroup bean = EMGroupManager.getGroup(IDUtils.getId(accountId));
            if (bean != null) {
        			EMGroup group = new EMGroup(bean);
        			oa.set(EMOrgAddress.NICK_NAME, group.getName());
              // The count is the member count minus the sender, so 5 members give 4; a count of 0
              // gives -1, which the setter clamps to 0. If the group is not found locally,
              // unread_count keeps its previous value.
              setUnread_count(bean.getInt("MEMBER_COUNT") - 1);
            }
            setRead_switch(true);
        } else if (IDUtils.getType(accountId).equals(IDUtils.IDType.TYPE_APP)) {
            EMAppDef bean = AppDefMgr.instance().getApp(IDUtils.getId(accountId));
            if (bean != null) {
            	oa.set(EMOrgAddress.NICK_NAME, bean.getName());
            }
            // Read receipts are turned off for app chats.
            setRead_switch(false);
        }else {
            // An unknown id type only shows a toast; the address is still stored below.
            ToastUtils.shortMsg("找不到聊天类型");
        }
        to = oa;
    }

    public void setToNickName(String nickName) {
        if (StringUtils.isEmpty(nickName)) {
            return;
        }
        if (to != null) {
        		to.set(EMOrgAddress.NICK_NAME, nickName);
        }
    }

    /**
     * This and the two methods below compare against getChatType, so both addresses must be set.
     */
    public boolean isAppChat() {
        return getChatType() == ChatType.AppChat;
    }

    public boolean isGroupChat() {
        return getChatType() == ChatType.GroupChat;
    }

    public boolean idUserChat() {
        return getChatType() == ChatType.Chat;
    }

    public String getTo() {
        if (to == null) {
            return null;
        }
        return to.getOrgAddId();
    }

    public void setNotification(String ntf) {
        this.notification = ntf;
    }

    public String getNotification() {
        return this.notification;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    

    @Override
    public String toString() {
        StringBuffer msgStr = new StringBuffer();
        if (from != null) {
            msgStr.append("msg{from:" + from.getOrgAddId());
        }
        if (to != null) {
            msgStr.append(", to:" + to.getOrgAddId());
        }
        if (type != null) {
            msgStr.append(" type:" + type);
        }
        if (body != null) {
            msgStr.append(" body:" + body.toString());
        }
        
        if (body != null) {
            msgStr.append(" body:" + body.toString());
        }

        return msgStr.toString();
    }

    public void setAttribute(String key, boolean value) {
        // Stored boxed so that getBooleanAttribute can read it back with a cast.
        attributes.put(key, new Boolean(value));
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        if (attributes == null)
            return defaultValue;
        // A value under this key that is not a Boolean would throw ClassCastException.
        Boolean val = (Boolean) attributes.get(key);
        if (val == null)
            return defaultValue;
        else
            return val;
    }

    public String getAtInfo() {
        return this.atInfo;
    }
    
    public void setAtInfo(String info) {
        this.atInfo = info;
    }

    private String type;

    /**
     * The receiver prefix is checked before the sender prefix. For example, to "g__42" gives
     * GroupChat whatever the sender is; otherwise a sender starting "a__" gives AppChat, and
     * anything else gives Chat. getTo and getFrom must both be non-null.
     */
    public ChatType getChatType(){
        if(getTo().startsWith("g__")){
            return ChatType.GroupChat;
        }else if(getFrom().startsWith("a__")){
            return ChatType.AppChat;
        }else{
            return ChatType.Chat;
        }
    }
    
    public String getServerMessageId() {
        return serverMessageId;
    }

    public String getConversationChatter() {
        // Computed once and cached, so a later setTo or setFrom does not change it unless
        // setConversationChatter resets it. A group chat uses the group id; otherwise the
        // conversation partner is the side that is not the current user.
        if(conversationChatter == null || conversationChatter.length() == 0){
            if(getChatType() == ChatType.GroupChat){
                conversationChatter = getTo();
            }else{
                String userCode = HxHelper.getInstance().getModel().getUserCode();
                // The full sender id is compared with the current user's full id.
                if(getFrom().equals(IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER))){
                    conversationChatter = getTo();
                }else{
                    conversationChatter = getFrom();
                }
            }
        }
        return conversationChatter;
    }
    
    public void setConversationChatter(String conversationChatter) {
        this.conversationChatter = conversationChatter;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    /**
     * 0 declares that the parcel form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a clone shares its body, addresses and attributes map with
        // the original. getBody on either one rebinds the shared body to that message.
        return super.clone();
    }

    /**
     * Creates messages through the private parcel constructor and arrays of the requested size.
     */
    public static final Parcelable.Creator<EMMessage>	CREATOR	= new Parcelable.Creator<EMMessage>() {

                                                                    @Override
                                                                    public EMMessage createFromParcel(Parcel in) {
                                                                        return new EMMessage(in);
                                                                    }

                                                                    @Override
                                                                    public EMMessage[] newArray(int size) {
                                                                        return new EMMessage[size];
                                                                    }

                                                                };

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isListened() {
        return isListened;
    }

    public void setListened(boolean isListened) {
        this.isListened = isListened;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }
    
    /**
     * Seeded by setTo from the chat type. The setter clamps negative values to 0.
     */
    private int unread_count = 0;
    public int getUnread_count() {
		return unread_count;
	}

	public void setUnread_count(int unread_count) {
		// For example, -1 is stored as 0.
		this.unread_count = unread_count<0?0:unread_count;
	}

    private boolean read_status = false;
    public boolean getRead_status() {
		return read_status;
    }
	public void setRead_status(boolean read_status) {
		this.read_status = read_status;
	}
	
	/**
	 * Starts as true; in the shown code, setTo sets it to false only for app ids.
	 */
	private boolean read_switch = true;
	public boolean getRead_switch() {
		return read_switch;
    }
	public void setRead_switch(boolean read_switch) {
		this.read_switch = read_switch;
	}
}

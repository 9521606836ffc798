/*
 * A single shared entry point over MessageDao for loading, paging, updating and deleting stored
 * messages. The instance and its DAO are created when the class loads, using the application
 * context. Most methods pass straight through, but deleteMessage also removes the files stored
 * under the message id, and saveMessage is synchronized on the manager.
 */
package com.melmeza.function.em;

import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.file.FileMgr;

import java.util.List;

public class EMMessageManager {
    private static EMMessageManager instance = new EMMessageManager();
    MessageDao messageDao = new MessageDao(EchatAppUtil.getAppContext());
    
    private EMMessageManager() {
    }
    
    public static EMMessageManager getInstance(){
        return instance;
    }
    
    public List<EMMessage> loadMoreMsgFromDB(String username,String startMsgId, int pagesize) {
        
        // startMsgId must name a stored message, because its conversation and time are used to
        // select the next page.
        EMMessage startMsg = messageDao.getMessage(startMsgId);
        
        List<EMMessage> list = messageDao.getMessageList(startMsg.getConversationChatter(), startMsg.getMsgTime(), pagesize);
        
        return list;
    }
    
    public List<EMMessage> getMessageList(String conversation) {
        return messageDao.getMessageList(conversation);
    }
    
    public EMMessage getLastMesage(String conversation) {
        // Returns the first entry of the list, or null when the conversation has no messages.
        List<EMMessage> list = messageDao.getLastMessage(conversation);
        if(list.size() > 0){
            return list.get(0);
        }else{
            return null;
        }
    }
    
    public void setMessageIsRead(String messageId, boolean isRead){
        messageDao.setMessageIsRead(messageId,isRead);
    }
    
    public void updateMessage(EMMessage message){
        messageDao.saveMessage(message);
    }
    
    public EMMessage getMessage(String msgid){
        return messageDao.getMessage(msgid);
    }
    
    public void deleteMessage(String messageId) {
        messageDao.delete(messageId);
        // Removes the message's files in the "MESSAGE" category after the database row is deleted.
        FileMgr.delete("MESSAGE", messageId);
    }
    
    public EMMessage getMessageFromserverId(String serverMessageId) {
        return messageDao.getMessageFromServerId(serverMessageId);
    }
    
    public void deleteAllMessage(String conversationId){
        messageDao.clearAll(conversationId);
    }
    
    /**
     * Concurrent calls through this method run one at a time on the manager's lock.
     */
    public synchronized void saveMessage(EMMessage msg) {
        messageDao.saveMessage(msg);
    }
}

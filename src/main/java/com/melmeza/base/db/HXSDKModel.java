package com.melmeza.base.db;

/**
 * Persisted SDK settings. Subclasses store and read values; the non-abstract getters return fixed
 * defaults that a subclass may override.
 */
public abstract class HXSDKModel {

    /**
     * save login name
     * @param username
     */
    public abstract boolean saveLoginName(String username);

    /**
     * get login name
     */
    public abstract String getLoginName();

    /**
     * save server address
     * @param serverStr
     */
    public abstract boolean saveServer(String serverStr);

    /**
     * get Server address
     */
    public abstract String getServer();
    /**
     * save CC Token
     * @param token
     */
    public abstract boolean saveToken(String token);
    /**
     * get CC token
     */
    public abstract String getToken();
    /**
     * save user bean
     * @param userBean
     */
    public abstract boolean saveUserBean(String userBean);

    /**
     * get user bean
     */
    public abstract String getUserBean();
    /**
     * save user Code
     * @param userCode
     */
    public abstract boolean saveUserCode(String userCode);

    /**
     * get user Code
     */
    public abstract String getUserCode();
    /**
     * set whether vibrate
     * @param paramBoolean
     */
    public abstract void setSettingMsgVibrate(boolean paramBoolean);

    /**
     * get if allow Vibrate
     */
    public abstract boolean getSettingMsgVibrate();

    /**
     * set if allow voice
     * @param paramBoolean
     */
    public abstract void setSettingMsgSound(boolean paramBoolean);

    /**
     * get if allow voice
     */
    public abstract boolean getSettingMsgSound();

    /**
     * set if allow voice chat
     * @param paramBoolean
     */
    public abstract void setSettingMsgSpeaker(boolean paramBoolean);

    /**
     * get if allow voice chat
     */
    public abstract boolean getSettingMsgSpeaker();

    /**
     * save login whether open login by gesture
     * @param uid
     *
     * @param gesture
     */
    public abstract boolean saveLoginByGesture(String uid, boolean gesture);

    /**
     * get login whether open login by gesture
     */
    public abstract String getLoginByGesture();
    
    /**
     * set whether open or off the notify for kicked when different place app login
     * @param paramBoolean
     */
    public abstract void setSettingMsgNotification(boolean paramBoolean);

    /**
     * get whether open or off the notify for kicked when different place app login
     * @return return false if off
     */
    public abstract boolean getSettingMsgNotification();

    /**
     * whether the roster is used, default is false
     */
    public boolean getUseHXRoster(){
        // DemoHXSDKModel overrides this to return true.
        return false;
    }

    /**
     * whether all contact invitations are accepted automatically, default is false
     */
    public boolean getAcceptInvitationAlways(){
        return false;
    };

    /**
     * default is false
     */
    public boolean isSandboxMode(){
        return false;
    }

    /**
     * default is true
     */
    public boolean getRequireReadAck(){
        // Read acks are required by default while delivery acks are not, so a subclass must flip
        // each on its own.
        return true;
    }
    
    /**
     * default is false
     */
    public boolean getRequireDeliveryAck(){
        return false;
    }

    /**
     * Off unless overridden; DemoHXSDKModel returns true.
     */
    public boolean isDebugMode() {
        return false;
    }

    /**
     * No default is given, so every concrete model must supply the name of the process the SDK
     * runs in.
     */
    abstract public String getAppProcessName();
}

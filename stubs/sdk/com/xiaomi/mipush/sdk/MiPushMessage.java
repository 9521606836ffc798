// Stand-in for Xiaomi MiPush MiPushMessage: a push message as the receiver gets it (alias, topic, title, text, extras).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {

    private String alias;
    private String topic;
    private String title;
    private String description;
    private String content;
    private boolean notified;
    private HashMap<String, String> extra = new HashMap<String, String>();

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public String getAlias() {
        return alias;
    }

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public boolean isNotified() {
        return notified;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{alias=" + alias + ", topic=" + topic + ", title=" + title
                + ", description=" + description + ", content=" + content + ", notified=" + notified
                + ", extra=" + extra + "}";
    }
}

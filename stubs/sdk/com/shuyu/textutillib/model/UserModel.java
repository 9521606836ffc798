// Stand-in for GSYRickText (com.shuyu.textutillib.model.UserModel): a user that can be mentioned as @name.
package com.shuyu.textutillib.model;

/**
 * The user's name (shown after @) and id.
 */
public class UserModel {

    private String user_name;
    private String user_id;

    public UserModel() {
    }

    public UserModel(String user_name, String user_id) {
        this.user_name = user_name;
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}

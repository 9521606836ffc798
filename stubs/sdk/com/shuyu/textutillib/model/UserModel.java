// Stand-in for GSYRickText (com.shuyu.textutillib.model.UserModel): a user that can be mentioned as @name.
package com.shuyu.textutillib.model;

/**
 * The app only names this type in its SpanAtUserCallBack; it makes no users.
 */
public class UserModel {
}

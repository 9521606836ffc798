// Stand-in for GSYRickText (com.shuyu.textutillib.listener.SpanAtUserCallBack): taps on an @user mention.
package com.shuyu.textutillib.listener;

import com.shuyu.textutillib.model.UserModel;

/**
 * Called with the mentioned user.
 */
public interface SpanAtUserCallBack {

    void onClick(UserModel userModel);
}

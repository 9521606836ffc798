// Stand-in for GSYRickText (com.shuyu.textutillib.listener.SpanUrlCallBack): taps on a linked address or phone number.
package com.shuyu.textutillib.listener;

/**
 * Called with the tapped web address or phone number.
 */
public interface SpanUrlCallBack {

    void phone(String phone);

    void url(String url);
}

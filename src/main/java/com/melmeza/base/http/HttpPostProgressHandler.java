/*
 * Callback contract for upload requests that adds progress reports to the success and error
 * callbacks of ShortConnHandler.
 */
package com.melmeza.base.http;

/**
 * 处理上传请求，带进度
 */
public interface HttpPostProgressHandler extends ShortConnHandler {
    public void onProgress(long progress);
}

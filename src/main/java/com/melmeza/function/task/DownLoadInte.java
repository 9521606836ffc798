package com.melmeza.function.task;

import com.melmeza.base.http.HttpPostProgressHandler;

import java.io.File;

/**
 * Declares one download entry point: fetch a remote URL into a local file and report through a
 * progress handler.
 */
interface DownLoadInte {
    /**
     * 思考。
     * 1,是下载的入口。
     * 2,有没开启下载服务？
     * 3,下载服务下载什么？
     * 4，下载地址和位置
     * 5，下载成功和下载失败的监听
     */
    void downLoad(String serUrl, File localUrl, HttpPostProgressHandler progressHandler);
}

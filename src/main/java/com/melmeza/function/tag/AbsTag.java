/*
 * Tag types implement this single method to return a server id string.
 */
package com.melmeza.function.tag;

/**
 *  标签父类
 * */
public interface AbsTag {

    String getServerId();


}

// Stand-in for xUtils 2 (com.lidroid.xutils.HttpUtils): the app only constructs it (no method is called).
package com.lidroid.xutils;

public class HttpUtils {
}

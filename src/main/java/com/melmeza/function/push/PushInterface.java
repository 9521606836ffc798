/*
 * Common contract for push providers: register, bind arguments, clear, and report a type and
 * token.
 */
package com.melmeza.function.push;

public interface PushInterface {
    void registerPush();

    void initPushArgument();
    void clear();

    PushInfo getInfo();

    class PushInfo {
        public String type;
        public String token;
    }
}

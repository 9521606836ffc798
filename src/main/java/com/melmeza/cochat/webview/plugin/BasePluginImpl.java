/*
 * Base for the web plugins, with a required-key check that throws RuntimeException.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.base.bean.Bean;

public class BasePluginImpl {
    
    protected void assertNotEmpty(Bean param , String idCode) {
        if (param.isEmpty(idCode)) {
            throw new RuntimeException(idCode + " can't be empty.");
        }
    }
}

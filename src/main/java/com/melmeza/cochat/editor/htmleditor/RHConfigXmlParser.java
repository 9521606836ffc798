package com.melmeza.cochat.editor.htmleditor;

import org.apache.cordova.ConfigXmlParser;

/**
 * The app's Cordova config.xml parser: launch url, plugin entries and preferences for its web screens.
 */
public class RHConfigXmlParser extends ConfigXmlParser {
}

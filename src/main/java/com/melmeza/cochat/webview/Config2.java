/*
 * One static slot shared by the whole process: each assignment replaces the previous parser, and
 * it reads null before the first.
 */
package com.melmeza.cochat.webview;

import com.melmeza.cochat.editor.htmleditor.RHConfigXmlParser;

/**
 * The config.xml parser of the last web view activity that loaded its config.
 */
public class Config2 {
    public static RHConfigXmlParser parser;
}

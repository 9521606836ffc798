/*
 * Subclass of ChatActivity that adds nothing and inherits all behaviour.
 */
package com.melmeza.cochat.ui.activity;

public class ChatActivity2 extends ChatActivity {}

/*
 * Empty class with no fields, so only its type carries meaning.
 */
package com.melmeza.base.bean;

public class ConferenceListenerEvent {
}

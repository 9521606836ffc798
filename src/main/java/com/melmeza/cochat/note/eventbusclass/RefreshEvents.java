/*
 * Declares no fields or methods, so an instance carries nothing but its type.
 */
package com.melmeza.cochat.note.eventbusclass;

public class RefreshEvents {
}

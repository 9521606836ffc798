/*
 * A single mutable static host string that any code may reassign.
 */
package com.melmeza.cochat.hikplayer;

/**
 * The address of the camera platform that the surveillance video plays from; empty when none is set up.
 */
public class ArtemisConfig {
    public static String host = "";
}

/*
 * Lists the playback states that the camera player moves through.
 */
package com.melmeza.cochat.hikplayer;

/**
 * The state of the camera stream in PlayActivity.
 */
public enum PlayerStatus {
    IDLE, LOADING, SUCCESS, STOPPING, FAILED, EXCEPTION
}

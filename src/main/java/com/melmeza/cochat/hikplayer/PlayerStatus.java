package com.melmeza.cochat.hikplayer;

/** The surveillance player's state. */
public enum PlayerStatus {
    IDLE, LOADING, SUCCESS, STOPPING, FAILED, EXCEPTION
}

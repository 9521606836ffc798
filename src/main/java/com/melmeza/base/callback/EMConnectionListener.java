package com.melmeza.base.callback;

/**
 * connect listener
 * 
 */
public interface EMConnectionListener {
	/**
	 * connected to server or p2p
	 */
	public void onConnected();
	
	/**
	 * connect fail
	 */
	public void onDisconnected(int error);
	
	/**
	 * connecting to server
	 */
	public void onConnecting(String progress);
	
}

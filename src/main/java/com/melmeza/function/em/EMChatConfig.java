package com.melmeza.function.em;

import android.content.Context;

/**
 * Lazily created singleton holding the debug flag, the server domain and the application context
 * that loadConfig stores.
 */
public class EMChatConfig {
	public static boolean debugMode = false;
	static String DOMAIN = "im-server.example";
	private static EMChatConfig instance = null;
	// app key
	public String APPKEY = null;
	Context applicationContext = null;

	public enum EMEnvMode {
		EMDevMode, EMProductMode, EMSandboxMode
	}

	public static EMChatConfig getInstance() {
		if (instance == null) {
			instance = new EMChatConfig();
		}
		return instance;

	}

	/**
	 * Keeps the context passed by EMChat.init and always returns true, so init's
	 * configuration-error branch is not reached.
	 */
	boolean loadConfig(Context context) {
		applicationContext = context;
		return true;
	}

	void setEnv(EMEnvMode envMode) {
	}

	public String getDomain() {
		return DOMAIN;

	}

	public Context getApplicationContext() {
		return applicationContext;
	}

    public String getStorageUrl() {
        return "";
    }
}

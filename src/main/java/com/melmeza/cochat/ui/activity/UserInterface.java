/*
 * Declares the string getters a user record exposes, from id to icon URL.
 */
package com.melmeza.cochat.ui.activity;

interface UserInterface {
	public String getId();

	public String getName();

	public String getDept();

	public String getPost();

	public String getHeader();

	public String getIconUrl();
}

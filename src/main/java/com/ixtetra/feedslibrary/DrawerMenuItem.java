/*
 * Holds one navigation drawer entry: its title, icon resource, the Runnable to run when the entry
 * is chosen, and its DrawerLayout. All four are set once in the constructor and only read
 * afterwards.
 */
package com.ixtetra.feedslibrary;

import android.support.v4.widget.DrawerLayout;

public class DrawerMenuItem {
	private String title;
	private int iconRes;
	private Runnable action;
	private DrawerLayout drawerLayout;

	public DrawerMenuItem(DrawerLayout drawerLayout, String title, int iconRes, Runnable action) {
		this.title = title;
		this.iconRes = iconRes;
		this.action = action;
		this.drawerLayout = drawerLayout;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public Runnable getAction() {
		return action;
	}	
	
	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}		
}

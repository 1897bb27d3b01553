package com.brarovan.racer01;

// Resource ids hardcoded here instead of using the R class.
public abstract class AppResourceIds {
	
	/**
	 * These values must equal the resource ids generated for the packaged app.
	 */
	public static int app_icon = 0x7f040001;
	public static int notification_icon = 0x7f04001f;
	public static int notify_panel_notification_icon_bg = 0x7f040024;

}

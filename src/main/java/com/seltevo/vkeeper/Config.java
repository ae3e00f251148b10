/*
 * Holds process-wide settings as mutable static fields read by other classes, including the
 * switches that decide whether HeartBeatService starts the heartbeat and the tethering listener.
 */
package com.seltevo.vkeeper;

public class Config {

	public static boolean vpn_portal_flag = false;
	public static boolean homeNet = false;
	public static String myStyle = "VKeeper";
	public static boolean copyIsSeltevo = true;// version control
	public static String version = "1.1.10";

	public static String MYSELF_URL = "";// personal center page
	public static String F_PASSWORD_URL = "";// Access Edit_password

	/**
	 * HeartBeatService reads GUARDPRIVATE_SWITCH and HEART_SWITCH both at startup and in
	 * onDestroy, so changing them while it runs makes the teardown differ from the setup.
	 */
	public static boolean GUARDPRIVATE_SWITCH = false;
	public static boolean HEART_SWITCH = false;
	public static boolean BOOT_SWITCH = false;
	public static boolean QR_SWITCH = false; // QR Code

	public static String HU_BEI_URL = "http://portal-region.example:8080/sessions";// hu bei access control

	public static String id = "jportal";
	public static String os = "android";
	static String sharedSecret = "YOUR_SHARED_SECRET";

	public static boolean LOGSAVE_SWITCH = true;
	public static boolean LOGSDISPLAY_SWITCH = false;
	public static boolean PGY_SHOW = false;

}

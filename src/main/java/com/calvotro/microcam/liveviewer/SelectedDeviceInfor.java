/*
 * Process-wide static state for the chosen device, including the fullscreen flag MySurfaceView
 * reads and 16 per-channel flags.
 */
package com.calvotro.microcam.liveviewer;

public class SelectedDeviceInfor {
	public static String ip = "";
	public static String id = "";
	public static String pass = "";
	public static int port = 0;
	public static boolean fullscreenMode = false;
	public static final int OPTIMUS_ONE_WIDTH = 320;
	public static final int GELAXY_TAB_WIDTH = 600;
	public static String device = "";
	public static boolean ch[] = new boolean[16];
}

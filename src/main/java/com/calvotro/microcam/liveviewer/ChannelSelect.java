package com.calvotro.microcam.liveviewer;

/**
 * Playback state. This app has no playback screen, so plabackMode stays false.
 */
public class ChannelSelect {
	public static boolean plabackMode = false;
}

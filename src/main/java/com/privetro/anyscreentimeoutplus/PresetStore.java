/*
 * Holds the four preset durations in seconds as static fields, which the preset editor reads on
 * start and overwrites on OK.
 */
package com.privetro.anyscreentimeoutplus;

public class PresetStore {
	public static int preset1Seconds = 0;
	public static int preset2Seconds = 0;
	public static int preset3Seconds = 0;
	public static int preset4Seconds = 0;
}

/*
 * Converts seconds to an HH:MM:SS:FF string with frames at 29.97 per second, e.g. 3725.5 gives
 * 01:02:05:14.
 */
package com.cyvilor.AutoTimestamp;

public class Timecode {
	static double FRAMES_PER_SECOND = 29.97;
	static String doubleToTimecode (double d) {
		int hours=0, mins=0, secs=0, frames=0;
		int sixties = 60;
		hours = (int) (d / (sixties * sixties));
		d -= (hours * sixties * sixties);
		mins = (int) (d / sixties);
		d -= mins * sixties;
		secs = (int) d;
		d -= secs;
		frames = (int) (d * FRAMES_PER_SECOND);
		return String.format("%02d:%02d:%02d:%02d", hours, mins, secs, frames);
	}
}

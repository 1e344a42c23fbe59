/*
 * Holds one caption's start and end in seconds, confidence and text, and formats them as
 * tab-separated fields in milliseconds or timecodes.
 */
package com.cyvilor.AutoTimestamp;

public class CaptionLine {
	public float startTime;
	public float endTime;
	public float confidence;
	public String text;
	
	public CaptionLine(float startTime, float endTime, float confidence, String text) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.confidence = confidence;
		this.text = text;
	}
	
	/**
	 * Truncates and omits the text: start 1.2345 gives 1234, confidence 0.876 gives 87.
	 */
	public String toStringInMillis() {
		String line = (int)(startTime*1000) + "\t" + 
				(int)(endTime*1000) + "\t" +
				(int)(confidence*100);
		return line;
	}
	
	public String toStringInTimecode() {
		return Timecode.doubleToTimecode(startTime) + "\t" + 
			Timecode.doubleToTimecode(endTime) + "\t" +
			(int)(confidence*100) + "\t" + text;
	}
}

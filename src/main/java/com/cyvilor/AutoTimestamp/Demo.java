package com.cyvilor.AutoTimestamp;

/**
 * Only holds the demo line limit.
 */
public class Demo {
 
	 // Maximum number of lines that may be decoded by demo.
	 //
	 public static final int DEMO_MAX_LINES = 25;
}

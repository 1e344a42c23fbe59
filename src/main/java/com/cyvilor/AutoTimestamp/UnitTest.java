/*
 * Runs the full alignment pipeline over a fixed list of text and media pairs and checks each
 * result against per-item minimum speed and confidence. For each item, run() builds a fresh Config
 * and Body, configures them, sets the files, runs the body, and then reads back its success flag,
 * final speed and average confidence. A setup exception ends the process. A run exception or a
 * false success() stops the loop, while a missed threshold only records a failure and moves on.
 * Totals and averages are printed at the end, and the return value is true only if every item ran
 * and passed.
 */
package com.cyvilor.AutoTimestamp;

import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnitTest {

	/**
	 * File names are relative to the base path given to run(); minSpeed and minConfidence are
	 * inclusive lower bounds.
	 */
	public static class TestItem {
		public String textFile;
		public String wavFile;
		public double minSpeed;
		public double minConfidence;
		public TestItem (String textFile, String wavFile, double minSpeed, double minConfidence) {
			this.textFile = textFile;
			this.wavFile = wavFile;
			this.minSpeed = minSpeed;
			this.minConfidence = minConfidence;
		}
	}
	
	static TestItem testItems[] = new TestItem [] {
		new TestItem ("newdemo_textonly.txt", "newdemo.wav", 10, 0.94),
		
		new TestItem ("michaelshermer.txt", "michaelshermer.wav", 25, 0.85),
		new TestItem ("kaku.txt", "kaku.wav", 25, 0.97),
		new TestItem ("obama.txt", "obama.mp4", 30, 0.93),
		new TestItem ("2011_SOTU.txt", "The 2011 State of the Union Address.mp4", 35, 0.92),
		new TestItem ("cuny.txt", "CUNY_A_60_h264_trimmed.mov", 25, 0.85),
		new TestItem ("USDA_1.txt", "USDA_1.wav", 25, 0.91),
		new TestItem ("ita2013.txt", "ita2013.mov", 32, 0.96),
		new TestItem ("649.txt", "649cpc.wav", 15, 0.88),
		new TestItem ("module1-lines.txt", "module1.wav", 15, 0.93),
		new TestItem ("accuweather.txt", "accuweather.wav", 30, 0.95),
		new TestItem ("accuweather2.txt", "accuweather2.wav", 5, 0.85),
		new TestItem ("accuweather3.txt", "accuweather3.wav", 5, 0.80),
		new TestItem ("accuweather4.txt", "accuweather4.wav", 25, 0.99),
		new TestItem ("accuweather5.txt", "accuweather5.wav", 5, 0.85),
		new TestItem ("accuweather6.txt", "accuweather6.wav", 20, 0.99),
		new TestItem ("accuweather7.txt", "accuweather7.wav", 25, 0.99),
		new TestItem ("accuweather8.txt", "accuweather8.wav", 20, 0.99),
		new TestItem ("accuweather9.txt", "accuweather9.wav", 30, 0.98),
		new TestItem ("20150724090000MANCUM-RSNC.txt", "20150724090000MANCUM-RSNC.mov", 5, 0.91),
		new TestItem ("20150826090000MANCUM-RSNE.txt", "20150826090000MANCUM-RSNE.mov", 10, 0.95),
		new TestItem ("20150823150000DAVISS-RSNC.txt", "20150823150000DAVISS-RSNC.mov", 20, 0.99),
		new TestItem ("20150722180000DAVISS-QUICKBOS.txt", "20150722180000DAVISS-QUICKBOS.mov", 30, 0.93),
		new TestItem ("20150826180000POVICJ-EVENTPHL.txt", "20150826180000POVICJ-EVENTPHL.mov", 25, 0.93),
		// Last slot is left empty; the run loop stops before it
		null,
	};
	
	/**
	 * basePath is prepended by plain string concatenation, so if it names a directory it must end
	 * with a path separator.
	 */
	public static boolean run (String basePath) {
		// Passed to each Body; debug and silentMode are on and demoMode is off, so the reference
		// text is not cut short.
		boolean debug = true, silentMode = true, demoMode = false, fixDC = false;
		GUI gui = null;
		String acousticModel = "Jason-16k";
		String outputFile = null;
		Long inTime = null, outTime = null;
		int audioTrack = -1;
		int i;
		boolean retval = true;
		int successCount = 0, failCount = 0;
		double avgSpeed = 0, avgConfidence = 0;
		int finishedCount = 0;
		
		// Raises the root java.util.logging level so that only warnings and above reach the
		// console during the runs.
		Logger.getLogger("").setLevel(Level.WARNING);
		
		for (i = 0; i < testItems.length - 1; i++) {
			Config config = new Config(debug);
			Body body = new Body(debug, silentMode, demoMode, fixDC);
			try {
				body.setGUI(gui);
				body.setConfig(config);
				body.setAM(acousticModel);
				body.setAudioSegment(inTime, outTime);
				body.setAudioTrack(audioTrack);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(2);
			}
			
			body.setFiles(basePath+testItems[i].textFile, basePath+testItems[i].wavFile, outputFile);
			
			try {
				body.run();
			} catch (Exception e) {
				System.err.println ("Failed Test #"+i+": stack trace:");
				e.printStackTrace();
				failCount++;
				retval = false;
				// A crash or an unsuccessful run skips every remaining item, and it is left out of
				// the averages.
				break;
			}
			if (!body.success()) {
				System.err.println ("Failed Test #"+i+"("+testItems[i].textFile +"): success = false");
				failCount++;
				retval = false;
				break;
			}
			// Averages are over the runs that finished.
			avgSpeed += body.getFinalSpeed();
			avgConfidence += body.getFinalAvgConfidence();
			finishedCount++;
			
			// Both thresholds must hold; a run that misses either one still counts toward the
			// averages above.
			if (!(body.getFinalSpeed() >= testItems[i].minSpeed && body.getFinalAvgConfidence() >= testItems[i].minConfidence)) {
				System.err.println ("Failed Test #"+i+"("+testItems[i].textFile +"): failed required speed & confidence check.");
				if (body.getFinalSpeed() < testItems[i].minSpeed)
					System.err.println("Needed Speed: "+new DecimalFormat("0.0").format(testItems[i].minSpeed) + ", Actual Speed: "+new DecimalFormat("0.0").format(body.getFinalSpeed()));
				if (body.getFinalAvgConfidence() < testItems[i].minConfidence)
					System.err.println("Needed Confidence: "+new DecimalFormat("0.00").format(testItems[i].minConfidence) + ", Actual Confidence: "+new DecimalFormat("0.00").format(body.getFinalAvgConfidence()));
				
				failCount++;
				retval = false;
				continue;
			}
			successCount++;
			System.out.println("Passed Test #"+i+"("+testItems[i].textFile+") speed="+new DecimalFormat("0.0").format(body.getFinalSpeed())
					+" confidence="+new DecimalFormat("0.00").format(body.getFinalAvgConfidence()));
			
		}
		// Guards against dividing by zero when the first item failed, in which case both averages
		// print as 0.
		if (finishedCount > 0) {
			avgSpeed /= finishedCount;
			avgConfidence /= finishedCount;
		}
		System.out.println("\nSuccess: " + successCount + ", Fail: " + failCount);
		System.out.println("Avg. Speed: " + new DecimalFormat("0.0").format(avgSpeed) +
				", Avg. Confidence: " + new DecimalFormat("0.00").format(avgConfidence));
		
		return retval;
	}
}

/*
 * Turns word-level alignment results into timed caption lines. process() first places every
 * aligned word at its reference-text position, then reads the reference file line by line and
 * gives each non-blank line the time span of its run of consecutive words. It then clamps those
 * spans to the minimum and maximum durations and the audio length, closes short gaps, and evenly
 * re-times a trailing run of too-short lines. Output builds up in result as one millisecond-format
 * line per CaptionLine, blank reference lines included, and getResult() returns it after
 * process(). setMinMaxTimes only takes effect if called before process().
 */
package com.cyvilor.AutoTimestamp;

import edu.cmu.sphinx.linguist.language.grammar.AutocueTextAlignerGrammar;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTimedPhrase;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTimedWord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Segmenter {

	/**
	 * MIN_DURATION and MAX_DURATION are only defaults copied into minDuration and maxDuration;
	 * MIN_GAP_TIME serves in step 3 both as the join threshold and as the shortest allowed line.
	 */
	public static final float MIN_DURATION = 0.67f;			// 0.67 seconds per line
	public static final float MAX_DURATION = 5.0f;			// 5 seconds per line
	public static final float IDEAL_DURATION = 2.0f;		// 2 seconds per line
	public static final float MIN_GAP_TIME = 2.0f;			// 2 seconds between lines
	
	/**
	 * May hold null phrases; each word inside carries its index in the reference text, which
	 * process() uses to rebuild reference order.
	 */
	private ArrayList<AutocueTimedPhrase> allPhrases;
	private int referenceWordCount;
	private File refFile;
	private boolean debug;
	private boolean demoMode;
	/**
	 * Indexed by reference word position, like allWords in process(); it is used only to skip
	 * leading silent words when choosing a line's start time.
	 */
	private boolean[] silentWords;
	/**
	 * Added to every caption time as it is stored; the duration and audio-length clamps in step 2
	 * work on times without it.
	 */
	private float offset;
	private float audioFileDuration;
	private String result;
	private float minDuration;
	private float maxDuration;
	
	public Segmenter(AutocueTextAlignerGrammar grammar, File refFile, float audioFileDuration, float offset,
			boolean debug, boolean demoMode) {
		this.allPhrases = grammar.getTimedLists();
		this.referenceWordCount = grammar.getReferenceWordCount();
		this.silentWords = grammar.getSilentWords();
		this.refFile = refFile;
		this.audioFileDuration = audioFileDuration;
		this.offset = offset;
		this.debug = debug;
		this.demoMode = demoMode;
		this.result = "";
		this.minDuration = MIN_DURATION;
		this.maxDuration = MAX_DURATION;
	}
	
	
	/**
	 * A null argument keeps the current value, so either bound can be overridden alone.
	 */
	public void setMinMaxTimes (Double min, Double max) {
		if (min != null) minDuration = min.floatValue();
		if (max != null) maxDuration = max.floatValue();
	}
	
	
	public void dumpPhrases () {
		if (debug) {
			System.out.println("\nallPhrases:");
			for (int i = 0; i < allPhrases.size(); i++) {
				System.out.print(i+": ");
				if (allPhrases.get(i) != null) 	System.out.println(allPhrases.get(i).toStringStartAndEnd());
				else System.out.println("null");
			}
		}
	}

	/**
	 * Throws if a word's location is at or past referenceWordCount, if any reference position has
	 * no word, or if a line needs more words than remain. A missing reference file prints a trace
	 * and returns with result unchanged. result is appended to, so a second call adds a second
	 * segmentation unless the backtrack in step 4 resets it.
	 */
	public void process() throws ArrayIndexOutOfBoundsException {
		AutocueTimedWord allWords[] = new AutocueTimedWord [referenceWordCount];
		
		// Step 0: Copy results in to array indexed by reference location
		for (AutocueTimedPhrase tp: allPhrases) {
			if (tp != null && tp.getCount() != 0) {
				for (AutocueTimedWord w: tp.getWords ()) {
					// Negative locations are skipped; if two words share a location, the later one
					// wins.
					if (w != null && w.getLocation() >= 0) {
						if (w.getLocation() < referenceWordCount) 		allWords[w.getLocation()] = w;
						else {
							dumpPhrases();
							throw new ArrayIndexOutOfBoundsException ("w.getLocation(): "+w.getLocation());
						}
					}
				}
			}
		}
		
		// Every position must be filled, so later steps index allWords without null checks.
		for (int i = 0; i < referenceWordCount; i++) {
			if (allWords[i] == null) {
				dumpPhrases();
				throw new ArrayIndexOutOfBoundsException ("Word "+i+" is NULL");
			}
		}
		
		// Step 1: Retrieve all lines & count of words in each line

		ArrayList<String> refTextLines = null;
		try {
			refTextLines = readLines (refFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int firstWord = 0, lastWord = 0, wordCount, lineCount, silentWordCount;
		ArrayList<CaptionLine> allLines = new ArrayList<CaptionLine> ();
		float lastEndTime = 0f;
		float lastConfidence = 0.5f;
		
		for (int k = 0; k < refTextLines.size(); k++) {
			// A blank line becomes an empty caption from the previous end up to the next word's
			// start, reusing the last confidence; firstWord is not advanced because the line
			// consumes no words.
			if (refTextLines.get(k).trim().length() == 0) {
				float nextStartTime;
				if (firstWord < allWords.length)  	nextStartTime = allWords[firstWord].getStart();
				else nextStartTime = lastEndTime;
				if (nextStartTime < lastEndTime) nextStartTime = lastEndTime;
				allLines.add(new CaptionLine (lastEndTime + offset, nextStartTime + offset, lastConfidence, ""));
				continue;
			}
			// readLines collapsed runs of whitespace, so each piece of a single-space split counts
			// as one reference word, and firstWord advances by this count.
			wordCount = refTextLines.get(k).split(" ").length;
			// One more per 32 characters, e.g. a 40-character line gives 40/32+1 = 2; this scales
			// the minimum duration at the end of step 2.
			lineCount = (refTextLines.get(k).length() / 32) + 1;
			lastWord = firstWord + wordCount -1;
			
			// A line that runs past the last reference word cannot be timed.
			if (lastWord >= referenceWordCount) {
				throw new ArrayIndexOutOfBoundsException("Shouldn't be here: lastWord="+lastWord+" referenceWordCount="+referenceWordCount);
			}
			
			// Step 2: Compute timings of line, and confidence level
			float lineStartTime = allWords[firstWord].getStart();
			// Counts leading silent words; the start moves to the first non-silent word only when
			// the line has at least one.
			silentWordCount = 0;
			while (firstWord + silentWordCount < allWords.length &&
					silentWords[firstWord + silentWordCount]) {
				silentWordCount++;
			}
			if (silentWordCount > 0 && silentWordCount < wordCount) {
				lineStartTime = allWords[firstWord + silentWordCount].getStart();
			}
			float confidence = 0.0f;
			for (int m = firstWord; m <= lastWord; m++) {
				confidence += allWords[m].getConfidence();
			}
			// Average of the per-word confidences over the line's words.
			confidence /= wordCount;
			float lineEndTime = 0.0f;
			
			// Keeps lines from overlapping the previous one.
			if (lineStartTime < lastEndTime)  lineStartTime = lastEndTime;
			
			lineEndTime = allWords[lastWord].getEnd();
			if (lineEndTime < lineStartTime) {
				lineEndTime = lineStartTime;
			}
			// A short, low-confidence line is stretched toward the next reliable word. Example:
			// start 10.0 s, 3 words, two unreliable words after it, then a good word at 15.0 s:
			// count becomes 5, time per word (15.0-10.0)/5 = 1.0, new end 10.0+1.0*3 = 13.0.
			if (lineEndTime - lineStartTime < minDuration && confidence < 0.25f) {
				System.err.print("For words: ");
				for (int i = firstWord; i <= lastWord; i++) {
					System.err.print(allWords[i] + " ");
				}
				System.err.println();
				System.err.println("New adjustment: original line time is " + Timecode.doubleToTimecode(lineStartTime) + " " + Timecode.doubleToTimecode(lineEndTime));
				
				// Spread the time up to the next reliable word evenly over the words in between
				int count = wordCount;
				// If no later word has positive duration and confidence above 0.25, the end of the
				// audio is the target.
				float nextKnownGoodTime = audioFileDuration;
				System.err.println("starting nextKnownGoodTime is " + Timecode.doubleToTimecode(nextKnownGoodTime));
				for (int i = lastWord + 1; i < allWords.length; i++) {
					if (allWords[i].getEnd() - allWords[i].getStart() > 0 &&
							allWords[i].getConfidence() > 0.25f) {
						nextKnownGoodTime = allWords[i].getStart();
						System.err.println("Setting nextKnownGoodTime to word: " + allWords[i]);
						break;
					}
					count++;
				}
				
				float timePerWord = (nextKnownGoodTime - lineStartTime) / count;
				System.err.println("time per word: " + timePerWord);
				float newLineEndTime = lineStartTime + timePerWord * wordCount;
				
				lineEndTime = Math.max(lineEndTime, newLineEndTime);
				// Stays 0.03 s before the end of the audio.
				lineEndTime = Math.min(lineEndTime, audioFileDuration - 0.03f);
				System.err.println("New adjustment: changed line time to " + Timecode.doubleToTimecode(lineStartTime) + " " + Timecode.doubleToTimecode(lineEndTime));
			}
			
			// Longer text gets more time, up to IDEAL_DURATION: with minDuration 0.67, 2 display
			// lines need 1.34 s, while 4 would need 2.68 s and are capped at 2.0 s.
			float dur = Math.min(minDuration * lineCount, IDEAL_DURATION);
			if (lineEndTime - lineStartTime < dur)   lineEndTime = lineStartTime + dur;
			if (lineEndTime - lineStartTime > maxDuration)   lineEndTime = lineStartTime + maxDuration;
			if (lineEndTime > audioFileDuration) lineEndTime = audioFileDuration;
			// Used to clamp the next line's start and as the start of any blank line that follows.
			lastEndTime = lineEndTime;
			allLines.add(new CaptionLine (lineStartTime + offset, lineEndTime + offset, confidence, refTextLines.get(k))); 
			firstWord = lastWord + 1;
			lastConfidence = confidence; 
		}
			
		// Step 3: Find short gaps between lines & join them together
		for (int i = 0; i < allLines.size() - 1; i++) {
			// Join lines with less than 2 sec. gap between them
			//calculate interval between current line and next line
			float interval = allLines.get(i+1).startTime - allLines.get(i).endTime;
			//if the calculated interval is less than 2 seconds then join the lines
			if (interval < MIN_GAP_TIME) {
				allLines.get(i).endTime = allLines.get(i+1).startTime;
				interval = 0f;
			}
			//calculate duration of current line
			float duration = allLines.get(i).endTime - allLines.get(i).startTime;
			if( duration < MIN_GAP_TIME && interval > 0) {
				allLines.get(i).endTime = allLines.get(i).startTime + MIN_GAP_TIME;
				
				//if line end time is greater than next lines start time set the end time to the start time of the next
				if(allLines.get(i).endTime > allLines.get(i+1).startTime) {
					allLines.get(i).endTime = allLines.get(i+1).startTime;
				}
			}
			
			
			// A single high-confidence line between two low-confidence lines gets their average confidence
			if (i > 0 && allLines.get(i).confidence > 0.5f &&
					allLines.get(i-1).confidence < 0.5f &&
					allLines.get(i+1).confidence < 0.5f) {
				allLines.get(i).confidence = (allLines.get(i-1).confidence + allLines.get(i+1).confidence) / 2;
			}
		}
		// Assumes at least one caption; an empty reference file leaves allLines empty and this get
		// throws IndexOutOfBoundsException.
		float duration = allLines.get(allLines.size() - 1).endTime - allLines.get(allLines.size() - 1).startTime;
		
		//if last line duration is less than 2 sec. then extend it to 2 sec., but not past the end of the audio
		if (duration < MIN_GAP_TIME) {
			float newEndTime = allLines.get(allLines.size()-1).startTime + MIN_GAP_TIME;
			newEndTime = Math.min(newEndTime,audioFileDuration - 0.03f);
			allLines.get(allLines.size()-1).endTime = newEndTime;
		}
		
		// Step 4: Pull last group of short lines together
		log ("\nSegmentation results...");
		// result holds exactly what the debug log shows, with Windows line endings.
		int lineNum = 0;
		for (CaptionLine line: allLines) {
			// result gets the first segmentation. If a backtrack happens, the adjusted lines
			// replace it.
			result += line.toStringInMillis() + "\r\n";
			log (lineNum++ +" "+line.toStringInTimecode());
		}
		
		// Counts the run of too-short lines at the end, stopping at the first one that is long
		// enough.
		int linesThatNeedMoreTime = 0;
		for (int i = allLines.size() - 1; i >= 0; i--) {
			CaptionLine line = allLines.get(i);
			if (line.endTime - line.startTime < minDuration) {
				linesThatNeedMoreTime++;
			}
			else break; 
		}
		log ("lines that need more time: "+linesThatNeedMoreTime);
		if (linesThatNeedMoreTime > 0) {
			// The window starts at the line before the short run and moves earlier until the time
			// per line reaches minDuration. Example: 3 lines over 1.8 s give 0.6 s each, below
			// 0.67, so it steps back; 4 lines over 3.2 s give 0.8 s and it stops.
			int extraTimeStartLine = allLines.size() - linesThatNeedMoreTime - 1;
			int extraTimeEndLine = extraTimeStartLine;
			float totalTime, timeEach;
			int numLines;
			for (; extraTimeStartLine >= 0; extraTimeStartLine--) {
				numLines = allLines.size() - extraTimeStartLine;
				totalTime = allLines.get(allLines.size()-1).endTime - allLines.get(extraTimeStartLine).startTime;
				timeEach = totalTime / numLines;
				log ("numLines="+numLines+", timeEach="+timeEach); 
				if (timeEach >= minDuration) break;
			}
			log ("extraTimeStartLine="+extraTimeStartLine+", extraTimeEndLine="+extraTimeEndLine);
			// If no window qualifies, the loop ends at -1 and the lines are left as they are.
			if (extraTimeStartLine >= 0 && extraTimeStartLine < allLines.size() - linesThatNeedMoreTime) {
				float startTime = allLines.get(extraTimeStartLine).startTime;
				timeEach = (allLines.get(allLines.size() - 1).endTime - startTime) / (allLines.size() - extraTimeStartLine);
				for (int i = extraTimeStartLine; i < allLines.size(); i++) {
					CaptionLine line = allLines.get(i);
					// The window is cut into equal back-to-back slots, and each line's confidence
					// drops to 60% to mark it as estimated.
					line.startTime = startTime;
					line.endTime = startTime + timeEach;
					line.confidence = line.confidence * 0.6f;
					startTime += timeEach;
				}
				log ("\nSegmentation results after backtrack...");
				lineNum = 0;
				// The backtracked timings replace the first segmentation in result.
				result = "";
				for (CaptionLine line: allLines) {
					result += line.toStringInMillis() + "\r\n";
					log (lineNum++ +" "+line.toStringInTimecode());
				}
			}
		}
	}
	
	public String getResult () {
		return this.result;
	}
	
	/**
	 * Returns every line, blank ones included, with whitespace runs collapsed and trimmed. In demo
	 * mode it stops after Demo.DEMO_MAX_LINES lines. An IOException partway through returns the
	 * lines read so far.
	 */
	private ArrayList<String> readLines (File file) throws FileNotFoundException {
		ArrayList<String> refTextLines = new ArrayList<String> ();
		InputStreamReader in = new InputStreamReader (new FileInputStream (file));
		BufferedReader reader = new BufferedReader (in);
		try {
			String line = null;
			int linecount = 0;
			while ((line = reader.readLine()) != null) {
				linecount++;
				if (demoMode && linecount > Demo.DEMO_MAX_LINES) break;
				line = line.replaceAll("[\r\n\t]", " ");
				line = line.replaceAll("[ ]+", " ");
				line = line.trim();
				refTextLines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return refTextLines;
	}
	
	/**
	 * Prints only when debug is set.
	 */
	private void log (String s) {
		if (debug) System.out.println(s);
	}
}

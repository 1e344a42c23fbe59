/*
 * Aligns a text script with an audio file and writes timed segments. run() calls process() for a
 * first recognition pass and may run a second pass with changed grammar or audio settings; it then
 * writes the higher-confidence pass's segmenter output to the output file. process() reads and
 * normalizes the script and configures the recognizer through Config. It streams converted audio
 * from AudioStreamer over a loopback TCP socket, collects timed phrases in a recognition loop,
 * fills in unmatched words, and hands the grammar to Segmenter. Config, acoustic model and files
 * must be set before run(); the underread, highSpeedMode and fixDCbias fields carry decisions from
 * the first pass into the second.
 */
package com.cyvilor.AutoTimestamp;

import edu.cmu.sphinx.frontend.util.StreamDataSource;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTextAlignerGrammar;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTimedPhrase;
import edu.cmu.sphinx.recognizer.Recognizer;

import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class Body {
	private GUI gui;
	private Config config;
	private File txt;
	private File wav;
	private File outputFile;
	private String acousticModel;
	private boolean success;
	private boolean debug;
	private boolean silentMode;
	private boolean demoMode;
	
	/**
	 * Zero-based pass index: logs print pass+1, and the high-speed step-down rate divides by
	 * pass+1.
	 */
	private int pass;
	/**
	 * Start and end of the audio range, passed unchanged to AudioStreamer.convert; null values are
	 * passed through as they are.
	 */
	private Long audioInTime;
	private Long audioOutTime;
	private int audioTrack;
	private double finalSpeed;
	private double finalAvgConfidence;
	
	/**
	 * One entry per pass that reached the segmenter, pairing its output text with that pass's
	 * average confidence so run() can choose between passes.
	 */
	private class SegmenterResult {
		public String resultString;
		public float confidence;
		public SegmenterResult(String resultString, float confidence) {
			this.resultString = resultString;
			this.confidence = confidence;
		}
	}
	private ArrayList<SegmenterResult> results;

	/**
	 * Set by process() when the grammar reports an under-read on pass 0; that pass then stops
	 * early and stores no result, and the retry sets the grammar to its maximum step size.
	 */
	private boolean underread;
	private long startTime;
	/**
	 * Seconds of audio, first taken from AudioStreamer, then cut to the last phrase's end when all
	 * text matched, or raised to the last utterance end.
	 */
	private float audioFileDuration;
	private boolean highSpeedMode;
	private boolean fixDCbias;
	/**
	 * Optional bounds forwarded to Segmenter; they stay null unless setMinMaxTime supplies them.
	 */
	private Double minTime;
	private Double maxTime;
	private boolean fatalError;

	public Body(boolean debug, boolean silentMode, boolean demoMode, boolean fixDC) {
		this.debug = debug;
		this.silentMode = silentMode;
		this.demoMode = demoMode;
		pass = 0;
		results = new ArrayList<SegmenterResult>();
		underread = false;
		highSpeedMode = false;
		fixDCbias = fixDC;
	}

	public double getFinalSpeed() {
		return finalSpeed;
	}

	public double getFinalAvgConfidence() {
		return finalAvgConfidence;
	}
	
	/**
	 * A null argument keeps the bound already stored instead of clearing it.
	 */
	public void setMinMaxTime(Double minTime, Double maxTime) {
		if(minTime!=null) this.minTime = minTime;
		if(maxTime!=null) this.maxTime = maxTime;
	}
	
	private void log(String message) {
		if(debug) System.out.println(message);
	}
	
	public boolean success() {
		return success;
	}
	
	public void setAudioSegment(Long start, Long end) {
		audioInTime = start;
		audioOutTime = end;
	}
	
	public void setAudioTrack(int track) {
		audioTrack = track;
	}

	public void run() {
		startTime = System.currentTimeMillis();
		pass = 0;
		finalSpeed = 0;
		finalAvgConfidence = 0;
		results.clear(); // only this job's passes compete for the output
		
		fatalError = false;
		float avgConf = process();
		if(fatalError) {
			success = false;
			return;
		}
		
		// On low confidence, retry with adjusted settings:
		if(avgConf < 0.85 && audioFileDuration < 3*60) {
			// For files shorter than 3 minutes, try pass 2 on high speed mode:
			highSpeedMode = true;
		}
		// highSpeedMode may have just been set, so the DC-bias retry only applies to audio of 3
		// minutes or more. For example, confidence 0.4 on a 300 s file enables fixDCbias, while
		// the same score on a 120 s file uses high speed instead.
		if(avgConf < 0.5 && !underread && !highSpeedMode) {
			// Try pass 2 with fixed DC bias:
			fixDCbias = true;
		}
		// At most one extra pass runs; if fixDCbias was already true from the constructor, this
		// second pass always happens.
		if(underread || highSpeedMode || fixDCbias) {
			pass += 1;
			avgConf = process(); // Reprocess
			if(fatalError) {
				success = false;
				return;
			}
		}
		
		// Pick the best pass and write the result file
		float bestConf = 0;
		// Stays -1 when no pass scored above 0; then no output file is written and the job fails.
		int index = -1;
		// Strict comparison keeps the earlier pass on a tie, and a pass scoring 0 (such as an
		// aborted under-read pass) can never be chosen.
		for(int i=0; i<results.size(); i++) {
			if(results.get(i).confidence > bestConf) {
				bestConf = results.get(i).confidence;
				index = i;
			}
		}
		finalAvgConfidence = bestConf;

		if(outputFile!=null && index >= 0) {

			try {
				// Deleting first means the writer starts a fresh file; a failed delete is ignored.
				outputFile.delete();
			} catch (Exception e) {
			}
			BufferedWriter output = null;
			try {
				output = new BufferedWriter(new FileWriter(outputFile));
			} catch (IOException e) {
				System.err.println(e);
				success = false;
				return;
			}
			try {
				output.write(results.get(index).resultString);
				output.close();
			} catch (IOException e) {
				System.err.println(e);
				try {
					output.close();
				} catch (IOException e1) {
				}
				success = false;
				return;
			}
		}
		else if(outputFile!=null) success = false;
		long endTime = System.currentTimeMillis();
		// Audio seconds per wall-clock second across all passes, e.g. 120 s of audio processed in
		// 40 s gives 3.0.
		finalSpeed = audioFileDuration / ((endTime-startTime)/1000.0);
		
		if (gui!=null) {
			gui.setCursor(null);
			gui.hideGUI();
		}
		System.out.println("Job finished: # of passes: " + (pass+1) + 
				", final speed: " + new DecimalFormat("0.0").format(finalSpeed));
		// Tests the confidence of the pass that was written out.
		if(finalAvgConfidence < 0.7f) {
			System.err.println("\nLOW AVERAGE CONFIDENCE... PLEASE CHECK THE RESULT"); 
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, "Low Average Confidence: " + (int)(finalAvgConfidence*100) + "%\nPlease check the result.", 
						"Auto Time Stamp Complete", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Run one recognition and segmentation pass over the audio and script.
	 */
	private float process() {
		// Reset so that success is true only if this pass reaches its end.
		this.success = false;
		
		if(config==null) {
			System.err.println("Config not allocated.");
			fatalError = true;
			return 0;
		}
		
		String txtContentRaw = "";
		log("Pass "+(pass+1)+", Loading script: " + txt);
		try {
			txtContentRaw = readFile(txt);
		} catch (FileNotFoundException e) {
			System.err.println(e);
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, e, "Script Error",
					      JOptionPane.ERROR_MESSAGE);
			}
			fatalError = true;
			return 0;
		}
		// Keeps letters, digits, spaces and apostrophes in lower case; this copy is only logged,
		// while Config receives the raw text.
		String txtContent = txtContentRaw.replaceAll("[^a-zA-Z0-9 \']", "").toLowerCase();
		
		log("Loading config...");
		try {
			boolean success = config.configure(txtContentRaw, acousticModel, false);
			if(!success) {
				fatalError = true;
				return 0;
			}
		} catch (Exception e) {
			System.err.println(e);
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, e + "\r\nWorking path: "+config.getWorkingPath(), "Config Error",
					      JOptionPane.ERROR_MESSAGE);
			}
			fatalError = true;
			return 0;
		}

		AutocueTextAlignerGrammar grammar = (AutocueTextAlignerGrammar) config.getGrammar();
		grammar.setDebug(debug);
		// Step-down rate is 0.7/(pass+1), so on the second pass (index 1) it is 0.35.
		if(underread) grammar.setMaxStepSize();
		if(highSpeedMode) grammar.setStepDownRate(0.7f/(pass+1));
	
		log("Audio file: " + wav.getName());

		if (gui!=null) {
			gui.showGUI();
			gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		
		// Sample rate is 8000 Hz only for acoustic models whose name ends in "-8k"; all others use
		// 16000 Hz.
		int requestSampleRate = 16000;
		if(acousticModel.endsWith("-8k")) {
			requestSampleRate = 8000;
		}
		AudioStreamer audioStream = new AudioStreamer(debug);
		
		try {
			audioFileDuration = audioStream.getAudioDurationAndAudioTrackMap(wav);
			log("Audio file duration: " + audioFileDuration + " s");
			// A zero duration is rejected because progress, speed and time estimates all divide by
			// it.
			if(audioFileDuration==0) {
				throw new Exception("Unable to determine audio duration.");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, ex, "Audio Error",
					      JOptionPane.ERROR_MESSAGE);
			}
			fatalError = true;
			return 0;
		}
		
		StreamDataSource audio = config.getStreamDataSource();
		ServerSocket socket = null;
		Socket clientSocket = null;
		try {
			// Port 0 lets the system choose a free port on the loopback address; convert() is
			// given that port so it can send the converted audio to it.
			socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
			int port = socket.getLocalPort();
			log("Starting audio stream " + "Using TCP port: " + port);
			
			audioStream.convert(wav, port, audioInTime, audioOutTime, requestSampleRate, audioTrack, fixDCbias);
			// The timeout must be in place before accept(); if nothing connects within 60 s,
			// accept() throws and the catch below ends the pass as fatal.
			socket.setSoTimeout(60000);
			clientSocket = socket.accept();
			log("socket.accept()");
			
			// A finished conversion that failed is treated like a missing connection, and the
			// streamer's stored exception is rethrown when there is one.
			if(clientSocket == null || !clientSocket.isConnected() ||
					(audioStream.done && !audioStream.success)) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(audioStream.result!=null) throw audioStream.result;
				throw new Exception("Couldn't read the audio file: Unknown error.");
			}
			BufferedInputStream inputStream = new BufferedInputStream(
				clientSocket.getInputStream());

			audio.setInputStream(inputStream); // The stream starts at time 0
		} catch (Exception e) {
			e.printStackTrace();
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, e, "Audio Error",
					      JOptionPane.ERROR_MESSAGE);
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			fatalError = true;
			return 0;
		}
		
		Recognizer recognizer = config.getRecognizer();
		log("Allocating recognizer...");
		try {
			recognizer.allocate();
		} catch (Exception e) {
			System.err.println(e);
			if(!silentMode) {
				JOptionPane.showMessageDialog(null, e + "\r\nWorking path: "+config.getWorkingPath(), "Recognizer Error",
						JOptionPane.ERROR_MESSAGE);
			}
			if (socket != null) {
				try {
					clientSocket.close();
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			fatalError = true;
			return 0;
		}
		
		log("Input text: \"" + txtContent + "\"");

		log("Beginning recognition loop...");

		StringBuffer resultText = new StringBuffer();
		// These locals shadow the minTime and maxTime fields and hold per-loop times in
		// milliseconds.
		int minTime = Integer.MAX_VALUE;
		int maxTime = 0;
		int totalTime = 0;
		int loopCount = 0;
		float lastUtteranceEnd = 0;
		float lastGoodEnd = 0;
		ArrayList<AutocueTimedPhrase> allPhrases = new ArrayList<AutocueTimedPhrase>();
		int totalReferenceWords = grammar.getReferenceWordCount();
		underread = false;
		long loopStartTime = System.currentTimeMillis();
		// Each call decodes the next utterance from the socket stream; null means the stream has
		// no more data.
		while (recognizer.recognize() != null) {
			loopCount++;
			AutocueTimedPhrase tp = grammar.getMostRecentTimedPhrase();
			// The latest phrase can repeat across iterations, so it is added only once; a null
			// phrase can also be stored and is skipped when averaging.
			if(!allPhrases.contains(tp)) {
				allPhrases.add(tp);
			}
			
			// Under-read aborts only the first pass, because a retry already uses the maximum step
			// size.
			if(grammar.isUnderRead() && pass == 0) {
				underread = true;
				break;
			}

			// Collect updated phrases to the left of the latest one
			if(allPhrases.size()>0 && allPhrases.get(allPhrases.size()-1)!=null) {
				AutocueTimedPhrase leftPhrase = allPhrases.get(allPhrases.size()-1).getLeft();
				while (leftPhrase!=null && leftPhrase.isUpdated()) {
					leftPhrase.setUpdated(false);
					if(!allPhrases.contains(leftPhrase)) {
						allPhrases.add(leftPhrase);
					}
					leftPhrase = leftPhrase.getLeft();
				}
			}			
			// End of the latest phrase that matched at least one word; it becomes the start time
			// for any words left unmatched after the loop.
			if (tp != null && tp.getCount() > 0) {
				lastGoodEnd = tp.getEnd();
			}
			
			float utteranceEndTime = grammar.getLastResultEndTime();
			if(utteranceEndTime > lastUtteranceEnd) {
				lastUtteranceEnd = utteranceEndTime;
			}
			
			// Show progress
			int percentDone = (int)(lastUtteranceEnd / audioFileDuration * 100f);
			// For example, a last utterance ending at 45 s in 90 s of audio shows 50%.
			if(gui != null) {
				gui.setProgress(percentDone);
				gui.setAvgConfidence(averageConfidence(allPhrases));
			}
			
			// Show time elapsed & time remaining
			long endTime = System.currentTimeMillis(); 
			int loopTime = (int)(endTime - loopStartTime);
			totalTime += loopTime;
			log("Loop #" + loopCount + " time: " + loopTime + "ms (total time: " + totalTime + "ms)" +
					", This Confidence: " + (tp!=null ? new DecimalFormat("0.00").format(tp.getAverageConfidence()) : "--") + 
					", Avg. Confidence: " + new DecimalFormat("0.00").format(averageConfidence(allPhrases)));
			log("Memory heap size: " + (Runtime.getRuntime().totalMemory() / 1024) + 
				"k, Used: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024) + "k, Free: "
					+ (Runtime.getRuntime().freeMemory() / 1024) + "k");

			if(loopTime < minTime) minTime = loopTime;
			if(loopTime > maxTime) maxTime = loopTime;
			// Extrapolates from the fraction of audio covered: 20000 ms spent at 25% gives an
			// estimated 80 s total and 60 s remaining.
			double estTotalTime = ((double)totalTime/1000) / (lastUtteranceEnd / audioFileDuration);
			double timeRemaining = estTotalTime - (double)totalTime/1000;
			if(gui != null) gui.setTimeRemaining(timeRemaining);
			log("");

			// Check for end
			if(tp!=null && !tp.isUnlikelyMatch() && grammar.getLocation() >= totalReferenceWords) {
				audioFileDuration = tp.getEnd();
				log("Finished matching all the text at time " + new DecimalFormat("0.00").format(audioFileDuration) + ".\n");
				break;
			}

			loopStartTime = System.currentTimeMillis();
		}
		log("Closing socket.");
		try {
			clientSocket.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns before adding a result, so run() retries with underread set.
		if(underread) {
			return 0; 
		}
		
		// Check if all the text was accounted for
		if(lastUtteranceEnd > audioFileDuration) audioFileDuration = lastUtteranceEnd;
		// Words from the grammar position onward were never matched: unlikely results from there
		// are dropped, and the remaining words are placed in one phrase between lastGoodEnd and
		// the audio duration.
		if(grammar.getLocation() < totalReferenceWords) {
			log("PROCESSING REMAINING WORDS: " + grammar.getLocation() + " to " + 
					(totalReferenceWords-1));
			grammar.deleteOldUnlikelyResults(grammar.getLocation());
			grammar.createPhraseForMissingWords(lastGoodEnd, audioFileDuration, 
					grammar.getLocation(), totalReferenceWords);
			AutocueTimedPhrase tp = grammar.getMostRecentTimedPhrase();
			if(tp != null) {
				allPhrases.add(tp);
				String acceptedResultString = grammar.getMostRecentTimedListAsPlainText(true);
				resultText.append(acceptedResultString + " ");
			}
		}
		if(gui != null) gui.setProgress(100);
		
		// Show final results
		float avgConf = averageConfidence(allPhrases);
		// This per-pass speed counts only time spent in the recognition loop.
		float speed = audioFileDuration / (totalTime / 1000f); // speed
		if(loopCount != 0) {
			log("\nTotal recognizer time: " + totalTime + "ms" +
				", Recognizer Loops: " + loopCount + ", Min: " + minTime + "ms, Max: " + maxTime + 
				"ms, Avg: " + (totalTime/loopCount) + "ms");
		}
		
		System.out.println("Speed: " + new DecimalFormat("0.0").format(speed) + "x real time" +
				", Avg. Confidence: " + new DecimalFormat("0.00").format(avgConf));
		
		// The segmenter is given where the streamed audio starts in the file, in seconds.
		Segmenter seg = new Segmenter(grammar, txt, 
				audioFileDuration, (float)audioStream.getAudioStartOffset(), debug, demoMode);
		// Uses the fields set through setMinMaxTime, not the loop-time locals of the same names.
		seg.setMinMaxTimes(this.minTime, this.maxTime);
		seg.process();
		results.add(new SegmenterResult(seg.getResult(), avgConf));

		if(debug && !silentMode) {
			JOptionPane.showMessageDialog(null, "Speed: " + new DecimalFormat("0.0").format(speed) +
					"X real time" +
					"\nAvg. Confidence: " + (int)(avgConf*100) + "%", 
					"Auto Time Stamp Complete", JOptionPane.INFORMATION_MESSAGE);
		}

		this.success = true;
		System.out.println("\nDone pass "+(pass+1)+".");
		return avgConf;
	}
	
	/**
	 * Weighted by word count, skipping null, empty and unknown phrases: phrases with confidence
	 * 0.9 over 10 words and 0.6 over 5 words give (9+3)/15 = 0.8.
	 */
	private float averageConfidence(ArrayList<AutocueTimedPhrase> allPhrases) {
		if(allPhrases==null || allPhrases.size()==0) return 0;
		float total = 0;
		int totalCount = 0;
		for(AutocueTimedPhrase tp : allPhrases) {
			if(tp != null && tp.getCount() != 0 && !tp.isUnknown()) {
				total += tp.getAverageConfidence() * tp.getCount();
				totalCount += tp.getCount();
			}
		}
		if(totalCount != 0) return total / totalCount;
		else return 0;
	}
	
	/**
	 * Convert a given text file into a String
	 * 
	 * @param file
	 * @return String
	 * @throws FileNotFoundException
	 */
	private String readFile(File file) throws FileNotFoundException {
		// The reader uses the platform default charset; in demo mode only the first
		// Demo.DEMO_MAX_LINES lines are read.
		InputStreamReader in = new InputStreamReader(new FileInputStream(file));
		BufferedReader reader = new BufferedReader(in);
		StringBuilder buff = new StringBuilder();
		String line = null;
		int linecount = 0;
		try {
			while ((line = reader.readLine()) != null) {
				linecount++;
				if(demoMode && linecount>Demo.DEMO_MAX_LINES) break; // ignore text past 25 lines (for demo)
				line = line.replaceAll("[\r\n\t]", " "); // Keep whitespace since we need it for word separation
				// Curly single and double quotes become straight ones.
				line = line.replaceAll("[\\u2018\\u2019]", "'");
				line = line.replaceAll("[\\u201C\\u201D]", "\"");
				buff.append(line + " ");
			}
		} catch (IOException e) {
			// A read error is printed, and the text read so far is still returned.
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String r = buff.toString();
		// Runs of spaces collapse to one and the ends are trimmed, so an empty file yields an
		// empty string.
		r = r.replaceAll("[ ]+", " ");   // Strip duplicate spaces
		return r.trim();
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public void setGUI(GUI gui) {
		this.gui = gui;
	}

	public void setAM(String acousticModel) {
		this.acousticModel = acousticModel;
	}

	public void setFiles(String txt, String wav, String output) {
		this.txt = new File(txt);
		this.wav = new File(wav);
		// A null output keeps any earlier output file; if none was set, run() writes nothing.
		if(output!=null) this.outputFile = new File(output);
	}
}

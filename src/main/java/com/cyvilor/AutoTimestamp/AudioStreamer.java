/*
 * Drives ffmpeg as an external process in two ways: a probe of the source that reads its duration
 * and numbers its audio streams, and a conversion that streams trimmed mono 16-bit audio to a
 * local TCP port on a background thread. The probe fills audioMap and audioTrackCount, which
 * convert reads when a track is selected, so getAudioDurationAndAudioTrackMap must run first or
 * any track above 0 is rejected. The conversion thread reports through the package-visible
 * success, done and result fields, and getAudioStartOffset gives the amount cut from the start.
 * The ffmpeg binary is looked up in the class path root.
 */
package com.cyvilor.AutoTimestamp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class AudioStreamer implements Runnable {

	private static final double PREROLL = 0.5; // in seconds
	private static final double POSTROLL = 0.5; // in seconds
	private boolean debug;
    private double audioStartOffset;
	private ArrayList<String> command;
	/**
	 * Set by run(): done becomes true when the conversion thread ends either way, success only on
	 * exit code 0, and result holds the failure cause otherwise.
	 */
	boolean success;
	boolean done;
	Exception result;
	/**
	 * Index n holds the ffmpeg stream number of audio track n, counting from 1; slot 0 and any
	 * unfilled slots stay -1.
	 */
	int[] audioMap;
	int audioTrackCount;
	
	public AudioStreamer(boolean debug) {
		this.debug = debug;
        this.audioStartOffset = 0;
		this.success = false;
		this.done = false;
		this.audioTrackCount = 0;
		this.audioMap = new int[33]; // allow up to 32 audio tracks
		Arrays.fill(this.audioMap, -1); // allow for audio track index offset
	}
	
	private void log(String s) {
		if (debug) {
			System.out.println(s);
		}
	}
	
	/**
	 * Validates the input, builds the ffmpeg command and starts run() on a new thread, returning
	 * before the conversion finishes; a bad input, a missing ffmpeg or a track beyond the probed
	 * count throws here rather than through result.
	 */
	public void convert(File input, int port, Long audioInTime, Long audioOutTime, int sampleRate, int audioTrack, boolean fixDCbias) throws Exception {
		if (input == null) throw new Exception("Audio source null.");
		if (input.toString().isEmpty()) throw new Exception("Audio source not provided.");
		if (!input.exists()) throw new Exception("Audio file not found: " + input.getAbsolutePath());
		
		File ffmpeg = getFfmpeg();
		command = new ArrayList<String>();
		command.add(ffmpeg.toString());
		command.add("-i");
		command.add(input.toString());
		if (audioInTime != null) {
			// Starts half a second early: an in time of 12000 ms gives -ss 11.5 and an offset of
			// 11.5 s, while in times of 500 ms or less add no -ss and leave the offset as it was.
			double in = (audioInTime.longValue() / 1000.0) - PREROLL;
			if (in > 0) {
				audioStartOffset = in;
				// Placed after -i, -ss applies to the output, so ffmpeg decodes from the beginning
				// and discards audio up to that point.
				command.add("-ss");
				command.add(in + "");
				log("Trim audio start time: " + in);
			}
		}
		if (audioOutTime != null) {
			// The duration is measured from the trimmed start (0 without one) and padded by the
			// postroll. For example, in 11.5 s and out=20000 ms gives 20 - 11.5 + 0.5 = 9.0 s.
			double dur = audioOutTime.longValue() / 1000.0 - this.audioStartOffset + POSTROLL;
			command.add("-t");
			command.add(dur + "");
			log("Trim audio duration: " + dur);
		}
		
		command.add("-vn");
		
		if (audioTrack != -1) {
			// Map selected audio track
			int map = getMapForAudioTrack(audioTrack);
			
			if (map != -1) {
				command.add("-map");
				command.add("0:" + map); // Inlut stream index is always 0
			}
		}
		command.add("-acodec");
		command.add("pcm_s16le");
		command.add("-ar");
		command.add(sampleRate + "");
		command.add("-ac");
		command.add("1");
        if (fixDCbias) {
            command.add("-af");
            command.add("dynaudnorm=c=1:g=301"); // Attempt to compensate for possible intermittant DC bias.
        }
		command.add("-f");
		command.add("u16le");
		// ffmpeg connects to this address as a TCP client and writes raw samples with no header,
		// so a listener must already be accepting on the port.
		command.add("tcp://127.0.0.1:" + port);
		log("Exec: " + command.toString());
		Thread t = new Thread(this);
		t.start();
	}
	
	@Override
	public void run() {
		try {
			// The status is reset first, so a reused instance does not report an earlier run's
			// outcome while this one is still running.
			success = false;
			done = false;
			result = null;

			final ProcessBuilder pb = new ProcessBuilder(command);
			log("Starting process");

			final Process process = pb.start();
			final InputStream outStream = process.getInputStream();
			final InputStreamReader outStreamReader = new InputStreamReader(outStream);
			final BufferedReader br = new BufferedReader(outStreamReader);
			final InputStream errStream = process.getErrorStream();
			final InputStreamReader errStreamReader = new InputStreamReader(errStream);
			final BufferedReader errBuffered = new BufferedReader(errStreamReader);
			final ProcessOutReader outReader = new ProcessOutReader(br, "stdout", debug);
			final ProcessOutReader errReader = new ProcessOutReader(errBuffered, "stderr", debug);
			// Both pipes are drained on their own threads; otherwise ffmpeg could block once a
			// pipe buffer fills, and waitFor would never return.
			new Thread(outReader).start();
			new Thread(errReader).start();

			try {
				process.waitFor();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				this.result = e;
			}

			final int exitVal = process.exitValue();
			if (exitVal == 0) {
				this.success = true;
			}
			else {
				this.result = new Exception("Audio converter returned error code: " + exitVal);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			this.result = e;
		}
		this.done = true;
	}
	
	private int getMapForAudioTrack(int audioTrack) throws Exception {
		int retval = -1;
		
		if (audioTrack == -1) return -1;
		
		// Valid tracks run from 1 to audioTrackCount; with two probed tracks, track 2 maps through
		// audioMap[2] and track 3 throws.
		if (this.audioTrackCount >= audioTrack) {
			retval = this.audioMap[audioTrack];
			log("Selected audio track " + audioTrack + " mapped to ffmpeg stream 0:" + retval);
		}
		else {
			throw new Exception("User selected audio track " + audioTrack +
									", but source file contains " + this.audioTrackCount + " audio track" +
									(this.audioTrackCount != 1 ? "s" : "") + ".");
		}
		return retval;
	}
	
	public Float getAudioDurationAndAudioTrackMap(File input) throws Exception {
		// Returned when no usable Duration line is found or the probe fails.
		float retval = 600; // assumed duration in seconds

		if (input == null) throw new Exception("Audio source null.");
		if (input.toString().isEmpty()) throw new Exception("Audio source not provided.");
		if (!input.exists()) throw new Exception("Audio file not found: " + input.getAbsolutePath());
		
		// The input checks and the ffmpeg lookup sit outside the try, so they throw to the caller;
		// failures during the probe itself are only printed.
		File ffmpeg = getFfmpeg();
		ArrayList<String> command = new ArrayList<String>();
		command.add(ffmpeg.toString());
		command.add("-i");
		// With an input and no output, ffmpeg prints its stream report to stderr and exits with an
		// error, so the exit code is ignored here.
		command.add(input.toString());
				
		try {
			final ProcessBuilder pb = new ProcessBuilder(command);
			final Process process = pb.start();

			final InputStream outStream = process.getInputStream();
			final InputStreamReader outStreamReader = new InputStreamReader(outStream);
			final BufferedReader br = new BufferedReader(outStreamReader);

			final InputStream errStream = process.getErrorStream();
			final InputStreamReader errStreamReader = new InputStreamReader(errStream);
			final BufferedReader errBuffered = new BufferedReader(errStreamReader);

			final ProcessOutReader outReader = new ProcessOutReader(br, "stdout", debug);
			final ProcessOutReader errReader = new ProcessOutReader(errBuffered, "stderr", debug);

			new Thread(outReader).start();
			Thread errThread = new Thread(errReader);
			errThread.start();

			try {
				process.waitFor();
				errThread.join(); // the probe output is read only once all of it is in
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
			
			String err = errReader.getResults();
			// Each line comes back tab-prefixed and CRLF-terminated; splitting on \n leaves a
			// trailing \r, which trim removes.
			String[] lines = err.split("\n");
			for (String line : lines) {
				String l = line.trim();
				if (l.startsWith("Duration:")) {
					// Extract duration
					String durationString = l.substring(l.indexOf(' ') + 1, l.indexOf(','));
					log("audio duration string: " + durationString);
					
					String[] strParts = durationString.split(":");
					int hours = Integer.parseInt(strParts[0]);
					int minutes = Integer.parseInt(strParts[1]);
					float seconds = Float.parseFloat(strParts[2]);
					
					float result = hours*3600 + minutes*60 + seconds;
					if (result > 0 && result < 24*3600) {
						retval = result;
					}
				}
				if (l.startsWith("Stream #0:") && l.indexOf(": Audio: ") != -1) {
					// format line: "Stream #0:1(eng): Audio: aac..." or "Stream #0:1[0x2](und): Audio: aac..."
					if (this.audioTrackCount >= 32) break; // don't map absurd numbers of audio tracks.
					// Skipping "Stream #0:" leaves "1(eng): Audio...", so the first number before
					// ":", "(" or "[" is the stream index.
					Scanner s = new Scanner(l.substring(10));
					s.useDelimiter("[\\:\\(\\[]"); // set delimiters to ":", "(" and "["
					
					int stream = -1;
					try {
						stream = s.nextInt();
					}
					catch (Exception e) {
						// Ignore failure, just don't use this line
					}
					finally {
						s.close();
					}
					
					// Only lines with a parsable index are counted, in stream order; a file with
					// video at 0:0 and audio at 0:1 and 0:2 gets audioMap[1] = 1 and audioMap[2] =
					// 2.
					if (stream > -1) {
						this.audioTrackCount++;
						this.audioMap[this.audioTrackCount] = stream;
						log("Map audio track " + this.audioTrackCount + " to ffmpeg stream 0:" + stream);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * The class path root arrives as a URL path, with forward slashes and %20 for spaces. It is
	 * converted to the platform separator and spaces are restored before the executable name is
	 * appended. A missing executable throws with the path that was tried.
	 */
	private File getFfmpeg() throws Exception {
		File ffmpeg = null;
		String curDir = getWorkingPath();
		if (File.separator.equals("\\")) {
			curDir = curDir.replaceAll("/", "\\\\");
		}
		curDir = curDir.replaceAll("%20", " "); // Decode URL-encoded spaces
		
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			// We're running on Windows
			ffmpeg = new File(curDir + "ffmpeg.exe");
		}
		else {
			// Assume Mac OS or OS X
			ffmpeg = new File(File.separator + curDir + "ffmpeg");
		}
		log("Using FFmpeg at: " + ffmpeg.toString());
		if (!ffmpeg.exists()) {
			System.err.println("FFmpeg not found at: " + ffmpeg.toString());
			throw new Exception("FFmpeg executable not found at: " + ffmpeg.toString() + "\r\nloc(): " + getWorkingPath());
		}
		return ffmpeg;
	}
	
	private class ProcessOutReader implements Runnable {
		String streamName;
		/**
		 * StringBuffer is synchronized, so text appended by the reader thread can be read through
		 * getResults from another thread.
		 */
		StringBuffer allLines;
		BufferedReader br;
		boolean debug;
		
		public ProcessOutReader(BufferedReader br, String name, boolean debug) {
			this.br = br;
			this.streamName = name;
			this.allLines = new StringBuffer("");
			this.debug = debug;
		}
		
		public void run() {
			try {
				String line;
				// Reads until ffmpeg closes the pipe; an IOException stops reading and keeps what
				// was already collected.
				while ((line = br.readLine()) != null) {
					this.allLines.append("\t" + line + "\r\n");
					if (debug) System.out.println(streamName + ": " + line);
				}
			}
			catch (IOException e) {
				System.err.println(e);
			}
		}
		
		public String getResults() {
			return allLines.toString();
		}
	}
	
	private String getWorkingPath() {
		// Resolves "." against the system class loader, which gives the class path directory as a
		// URL path.
		return ClassLoader.getSystemClassLoader().getResource(".").getPath();
	}
	
	/**
	 * Seconds cut from the start by -ss, or 0 if none was applied; add it to a time in the
	 * streamed audio to get the matching time in the source.
	 */
	public double getAudioStartOffset() {
		return this.audioStartOffset;
	}

}

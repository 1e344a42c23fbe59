package com.cyvilor.AutoTimestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program as users do, through the launcher in a child JVM, and makes the media the
 * tests run it on with espeak-ng and ffmpeg.
 */
public class ProgramRun {

	/**
	 * This path is resolved against the working directory, so the tests run from the project root.
	 */
	static final File LAUNCHER = new File("autotimestamp").getAbsoluteFile();

	final int exitCode;
	final String output;

	private ProgramRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static ProgramRun start(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(LAUNCHER.getPath());
		command.addAll(Arrays.asList(args));
		return exec(command);
	}

	/** Runs a command with standard error joined to its output. */
	static ProgramRun exec(List<String> command) throws Exception {
		// Output goes to a file rather than a pipe, so a child that writes a lot cannot block.
		File log = File.createTempFile("run", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(log).start();
		// A hung child is killed after 180 s, and its log becomes the failure message.
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(command + " did not end in 180 s:\n" + Files.readString(log.toPath()));
		}
		return new ProgramRun(process.exitValue(), Files.readString(log.toPath()));
	}

	static void tool(String... command) throws Exception {
		ProgramRun run = exec(Arrays.asList(command));
		assertEquals(0, run.exitCode, run.output);
	}

	/**
	 * espeak-ng reads the lines of the transcript into a WAV file, after a second of the faint
	 * noise a recording starts with.
	 */
	static void speak(File wav, String... lines) throws Exception {
		File voice = new File(wav.getPath() + ".voice.wav");
		tool("espeak-ng", "-w", voice.getPath(), String.join("\n", lines));
		// The voice is delayed 1000 ms and padded 0.5 s. duration=first keeps that length,
		// normalize=0 keeps the voice level, and seed 7 makes the noise repeat between runs.
		tool("ffmpeg", "-v", "error", "-y", "-i", voice.getPath(), "-f", "lavfi", "-i",
				"anoisesrc=a=0.002:c=pink:r=22050:seed=7", "-filter_complex",
				"[0]adelay=1000,apad=pad_dur=0.5[a];[a][1]amix=inputs=2:duration=first:normalize=0", wav.getPath());
	}

	static void write(File file, String... lines) throws Exception {
		// Ends with a newline, so the last line is complete.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes());
	}

	static double duration(File media) throws Exception {
		ProgramRun run = exec(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "csv=p=0", media.getPath()));
		return Double.parseDouble(run.output.trim());
	}

	/** The caption lines: start ms, end ms and confidence % each. */
	static int[][] captions(File out) throws Exception {
		List<String> lines = Files.readAllLines(out.toPath());
		int[][] captions = new int[lines.size()][];
		for (int i = 0; i < captions.length; i++) {
			// Each line holds three tab-separated integers.
			captions[i] = Arrays.stream(lines.get(i).trim().split("\t")).mapToInt(Integer::parseInt).toArray();
		}
		return captions;
	}

	/** One line a transcript line, each starting no earlier than the one before, confidence over 50. */
	static void assertSensible(int[][] captions, int lineCount, double audioSeconds) {
		assertEquals(lineCount, captions.length);
		for (int i = 0; i < captions.length; i++) {
			assertTrue(captions[i][0] <= captions[i][1], "line " + i);
			// The extra 1 ms allows for rounding to whole milliseconds.
			assertTrue(captions[i][1] <= audioSeconds * 1000 + 1, "line " + i);
			assertTrue(i == 0 || captions[i][0] >= captions[i - 1][0], "line " + i);
			assertTrue(captions[i][2] > 50, "line " + i + " confidence " + captions[i][2]);
		}
	}
}

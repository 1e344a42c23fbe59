/*
 * Runs the program end to end, through the launcher in a child process, on synthesized speech and
 * on the joined sample clips, then checks the caption rows it writes (start ms, end ms, confidence
 * %). media() builds every input once into the class's temporary directory before any test runs.
 * silentRun and align always write to the same out.txt and delete it first, so each result comes
 * from the run just made. libriCaptions() caches the plain alignment of the joined clips, so the
 * tests that compare with it align it only once.
 */
package com.cyvilor.AutoTimestamp;

import static com.cyvilor.AutoTimestamp.ProgramRun.assertSensible;
import static com.cyvilor.AutoTimestamp.ProgramRun.captions;
import static com.cyvilor.AutoTimestamp.ProgramRun.duration;
import static com.cyvilor.AutoTimestamp.ProgramRun.speak;
import static com.cyvilor.AutoTimestamp.ProgramRun.start;
import static com.cyvilor.AutoTimestamp.ProgramRun.tool;
import static com.cyvilor.AutoTimestamp.ProgramRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs, each run as users run it: the launcher in a child JVM.
 */
public class AutoTimestampTest {

	/**
	 * Spoken by speak() and written as the short transcript, so that media and text match line for
	 * line.
	 */
	static final String[] LINES = {"The quick brown fox jumps over the lazy dog.",
			"A journey of a thousand miles begins with a single step."};
	/**
	 * media() reads the .wav clips and the "transcription" file from this absolute path, so the
	 * tests need it present.
	 */
	static final File LIBRIVOX = new File("/usr/share/pocketsphinx/test/data/librivox");

	@TempDir
	static File dir;
	static File transcript, speech;
	static File libriTranscript, libriSpeech;
	/**
	 * clipStarts[i] is the second at which clip i begins in the joined file, and the last entry is
	 * the total length; with five clips clipStarts[5] is the whole duration.
	 */
	static double[] clipStarts;
	/**
	 * Null until libriCaptions() first aligns the joined clips.
	 */
	static int[][] libriCaptions;

	@BeforeAll
	static void media() throws Exception {
		transcript = new File(dir, "transcript.txt");
		write(transcript, LINES);
		speech = new File(dir, "speech.wav");
		speak(speech, LINES);

		// The five librivox clips joined, read as caption lines with one blank line
		File[] clips = LIBRIVOX.listFiles((d, name) -> name.endsWith(".wav"));
		// listFiles gives no defined order; sorting by name fixes the join order, which the tests'
		// line-to-clip mapping relies on.
		Arrays.sort(clips);
		StringBuilder list = new StringBuilder();
		clipStarts = new double[clips.length + 1];
		for (int i = 0; i < clips.length; i++) {
			list.append("file '").append(clips[i].getPath()).append("'\n");
			// A running sum: clips of 3.0 s and 4.5 s give clipStarts 0, 3.0 and 7.5.
			clipStarts[i + 1] = clipStarts[i] + duration(clips[i]);
		}
		File listFile = new File(dir, "clips.txt");
		write(listFile, list.toString());
		libriSpeech = new File(dir, "librivox.wav");
		// The concat input reads the list of absolute paths, which needs -safe 0, and -c copy
		// joins the clips without re-encoding them.
		tool("ffmpeg", "-v", "error", "-f", "concat", "-safe", "0", "-i", listFile.getPath(), "-c", "copy", libriSpeech.getPath());
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(LIBRIVOX, "transcription").toPath())) {
			// Removes the sentence markers and the bracketed tail, so "<s> hello world </s> (x)"
			// becomes "hello world".
			lines.add(line.replaceAll("</?s>|\\(.*\\)", "").trim());
		}
		// A blank line between the second and third clip lines makes six transcript lines for five
		// clips.
		lines.add(2, "");
		libriTranscript = new File(dir, "librivox.txt");
		write(libriTranscript, lines.toArray(new String[0]));
	}

	/** The transcript aligned to the media in silent mode, with the given options, into out.txt. */
	static ProgramRun silentRun(File text, File media, String... options) throws Exception {
		File out = new File(dir, "out.txt");
		// Deleting first keeps a leftover file from an earlier run from passing for this one's
		// output.
		out.delete();
		// The program takes the transcript, media and output paths in that order, then "-s" for
		// silent mode and any extra options.
		List<String> args = new ArrayList<String>(Arrays.asList(text.getPath(), media.getPath(), out.getPath(), "-s"));
		args.addAll(Arrays.asList(options));
		ProgramRun run = start(args.toArray(new String[0]));
		// Any non-zero exit fails the test, with the program's output as the message.
		assertEquals(0, run.exitCode, run.output);
		return run;
	}

	/** The captions of a silent run. */
	static int[][] align(File text, File media, String... options) throws Exception {
		silentRun(text, media, options);
		return captions(new File(dir, "out.txt"));
	}

	/** The plain librivox alignment, run once for the tests that compare with it. */
	static int[][] libriCaptions() throws Exception {
		if (libriCaptions == null) {
			libriCaptions = align(libriTranscript, libriSpeech);
		}
		return libriCaptions;
	}

	@Test
	public void eachTranscriptLineIsTimedToTheClipThatSpeaksIt() throws Exception {
		int[][] captions = libriCaptions();
		// Six caption lines, each within the joined audio, whose length is clipStarts[5].
		assertSensible(captions, 6, clipStarts[5]);
		int[] clipOfLine = {0, 1, -1, 2, 3, 4};
		for (int i = 0; i < 6; i++) {
			if (clipOfLine[i] >= 0) {
				// Each start, in ms, must lie at or after its clip's start and before the next
				// clip's start.
				assertTrue(captions[i][0] >= clipStarts[clipOfLine[i]] * 1000, "line " + i);
				assertTrue(captions[i][0] < clipStarts[clipOfLine[i] + 1] * 1000, "line " + i);
			}
		}
	}

	@Test
	public void timesWithAnInPointAreTimesOfTheFile() throws Exception {
		File partTranscript = new File(dir, "part.txt");
		List<String> lines = Files.readAllLines(libriTranscript.toPath());
		write(partTranscript, lines.subList(3, 6).toArray(new String[0]));
		// The in point, in ms, falls 400 ms into the third clip, before the first of these lines
		// is spoken.
		int[][] part = align(partTranscript, libriSpeech, "-in", "" + (int) (clipStarts[2] * 1000 + 400));
		assertEquals(3, part.length);
		for (int i = 0; i < 3; i++) {
			// Part line i is full line i + 3; matching starts within 250 ms show that times are
			// counted from the start of the file, not from the in point.
			assertEquals(libriCaptions()[i + 3][0], part[i][0], 250, "line " + i);
		}
	}

	@Test
	public void anOutPointAloneEndsTheAudioThere() throws Exception {
		// The out point is where the third clip begins, so only the first two clips are heard.
		int[][] captions = align(libriTranscript, libriSpeech, "-out", "" + (int) (clipStarts[2] * 1000));

		// The lines spoken after the out point are not heard, only spread over the rest
		assertTrue(captions[0][2] > 50 && captions[1][2] > 50);
		for (int i = 3; i < 6; i++) {
			assertTrue(captions[i][2] < 50, "line " + i + " confidence " + captions[i][2]);
		}
	}

	@Test
	public void theChosenAudioTrackOfAnMp4IsAligned() throws Exception {
		// Track 1 is silence, track 2 the speech
		File mp4 = new File(dir, "tracks.mp4");
		tool("ffmpeg", "-v", "error", "-f", "lavfi", "-t", "" + duration(speech), "-i", "anullsrc=r=22050:cl=mono",
				"-i", speech.getPath(), "-map", "0:a", "-map", "1:a", "-c:a", "aac", mp4.getPath());
		// Track 2 holds the speech, and the two transcript lines must both be timed with
		// confidence over 50.
		assertSensible(align(transcript, mp4, "-at", "2"), 2, duration(mp4));

		// The last of 32 tracks is found while debug output slows the reading of the probe
		File many = new File(dir, "tracks32.mp4");
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-t",
				"" + duration(speech), "-i", "anullsrc=r=22050:cl=mono", "-i", speech.getPath()));
		// 31 copies of the silent input, then the speech, put the speech on track 32.
		for (int i = 1; i < 32; i++) {
			command.addAll(Arrays.asList("-map", "0:a"));
		}
		command.addAll(Arrays.asList("-map", "1:a", "-c:a", "aac", many.getPath()));
		tool(command.toArray(new String[0]));
		assertSensible(align(transcript, many, "-d", "-at", "32"), 2, duration(many));
	}

	@Test
	public void debugPrintsTheArgumentsEachPassAndTheWholeDuration() throws Exception {
		File padded = new File(dir, "padded.wav");
		// apad pads with silence and -t cuts at exactly 7.37 s, a length the reported duration can
		// be checked against.
		tool("ffmpeg", "-v", "error", "-i", speech.getPath(), "-af", "apad", "-t", "7.37", padded.getPath());
		ProgramRun run = silentRun(transcript, padded, "-d");

		// The three paths are arguments 0 to 2, so "-s" and "-d" are printed as arguments 3 and 4.
		assertTrue(run.output.contains("Arg 3: \"-s\"\nArg 4: \"-d\""), run.output);
		assertTrue(run.output.contains("Pass 1, Loading script"), run.output);
		assertTrue(run.output.contains("Done pass 1."), run.output);
		Matcher duration = Pattern.compile("Audio file duration: ([0-9.]+) s").matcher(run.output);
		assertTrue(duration.find(), run.output);
		assertEquals(7.37, Double.parseDouble(duration.group(1)), 0.001);
	}

	@Test
	public void theProgressWindowRunsToTheEnd() throws Exception {
		File out = new File(dir, "gui-out.txt");
		// Without "-s" the program shows its progress window, and the -a option of xvfb-run gives
		// it a virtual display to run on.
		ProgramRun run = ProgramRun.exec(Arrays.asList("xvfb-run", "-a", ProgramRun.LAUNCHER.getPath(),
				transcript.getPath(), speech.getPath(), out.getPath()));
		assertEquals(0, run.exitCode, run.output);
		assertSensible(captions(out), 2, duration(speech));
	}

	@Test
	public void theEightKilohertzModelAlignsResampledAudio() throws Exception {
		assertSensible(align(libriTranscript, libriSpeech, "-8k"), 6, clipStarts[5]);
	}

	@Test
	public void normalisedAudioAligns() throws Exception {
		assertSensible(align(transcript, speech, "-fixdcbias"), 2, duration(speech));
	}

	@Test
	public void noCaptionIsLongerThanTheMaximumTime() throws Exception {
		int longest = 0;
		// "-maxtime" is given in seconds and captions are in ms, so the longest caption should be
		// 3000 ms, within 10.
		for (int[] caption : align(libriTranscript, libriSpeech, "-maxtime", "3")) {
			longest = Math.max(longest, caption[1] - caption[0]);
		}
		assertEquals(3000, longest, 10);
	}

	@Test
	public void demoModeTimesTheFirst25Lines() throws Exception {
		// Only the first two lines are spoken; the other 28 are not, so the count checks the line
		// limit of "-demo" rather than what was heard.
		String[] lines = new String[30];
		lines[0] = LINES[0];
		lines[1] = LINES[1];
		for (int i = 2; i < lines.length; i++) {
			lines[i] = "Caption line number " + (i + 1) + ".";
		}
		File longTranscript = new File(dir, "long.txt");
		write(longTranscript, lines);
		assertEquals(25, align(longTranscript, speech, "-demo").length);
	}

	@Test
	public void aPoorFirstPassIsFollowedByASecond() throws Exception {
		File partly = new File(dir, "partly.txt");
		// The last two lines are not spoken, so the first pass aligns poorly, yet all four lines
		// still get captions.
		write(partly, LINES[0], LINES[1], "Colorless green ideas sleep furiously.", "Purple elephants dance at midnight.");
		ProgramRun run = silentRun(partly, speech);
		assertTrue(run.output.contains("# of passes: 2"), run.output);
		assertEquals(4, captions(new File(dir, "out.txt")).length);
	}

	@Test
	public void theTestSetRunsUntilAnItemIsMissing() throws Exception {
		File set = new File(dir, "testset");
		set.mkdir();
		Files.copy(transcript.toPath(), new File(set, "newdemo_textonly.txt").toPath());
		Files.copy(speech.toPath(), new File(set, "newdemo.wav").toPath());
		// The set directory is given with a trailing separator; only item #0 is copied into it.
		ProgramRun run = start("-test", set.getPath() + File.separator);
		assertEquals(0, run.exitCode, run.output);

		assertTrue(run.output.contains("Test #0(newdemo_textonly.txt)"), run.output);
		// The second item's files are absent, so its test fails and the run goes no further.
		assertTrue(run.output.contains("Failed Test #1(michaelshermer.txt): success = false"), run.output);
		assertTrue(run.output.contains("Success: "), run.output);
		// The averages are those of the one run that finished
		Matcher average = Pattern.compile("Avg. Speed: [0-9.]+, Avg. Confidence: ([0-9.]+)").matcher(run.output);
		assertTrue(average.find(), run.output);
		// The average confidence, of the one finished run, must be over 0.5.
		assertTrue(Double.parseDouble(average.group(1)) > 0.5, run.output);
	}

	@Test
	public void wrongUseEndsWithAnErrorCode() throws Exception {
		// With no arguments the program prints its usage and exits with 255.
		ProgramRun run = start();
		assertEquals(255, run.exitCode);
		assertTrue(run.output.contains("Usage: autotimestamp"), run.output);

		run = start("a.txt", "b.wav", "c.txt", "-bogus");
		assertEquals(255, run.exitCode);
		assertTrue(run.output.contains("Invalid argument: -bogus"), run.output);
		assertTrue(run.output.contains("Usage: autotimestamp"), run.output);

		// "-license" alone exits with 255 as well.
		assertEquals(255, start("-license").exitCode);

		File out = new File(dir, "never.txt");
		run = start(new File(dir, "missing.txt").getPath(), speech.getPath(), out.getPath(), "-s");
		// A missing transcript ends with 100 and the output names the file.
		assertEquals(100, run.exitCode);
		assertTrue(run.output.contains("missing.txt"), run.output);

		run = start(transcript.getPath(), new File(dir, "missing.wav").getPath(), out.getPath(), "-s");
		assertEquals(100, run.exitCode);
		assertTrue(run.output.contains("Audio file not found"), run.output);
		// A missing audio file writes no output file.
		assertTrue(!out.exists());

		// A transcript that the media does not speak gives no captions, and says so
		File unspoken = new File(dir, "unspoken.txt");
		write(unspoken, "Colorless green ideas sleep furiously.");
		// An unspoken transcript also exits with 100 and writes nothing.
		assertEquals(100, start(unspoken.getPath(), speech.getPath(), out.getPath(), "-s").exitCode);
		assertTrue(!out.exists());
	}
}

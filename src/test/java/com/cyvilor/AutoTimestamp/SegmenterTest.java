/*
 * Drives Segmenter directly on an aligner grammar whose timed phrases are set by hand rather than
 * decoded from audio, and compares the caption text it returns. transcript() writes the lines to a
 * file and loads the same words into a fresh grammar, so a word index in a phrase is the word's
 * position in the joined transcript. recognised() or createPhraseForMissingWords then add the
 * phrases, and segment() runs Segmenter over them. Each result line is start ms, end ms and
 * confidence %, ending in CRLF.
 */
package com.cyvilor.AutoTimestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.cmu.sphinx.linguist.acoustic.UnitManager;
import edu.cmu.sphinx.linguist.dictionary.TextDictionary;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTextAlignerGrammar;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTimedPhrase;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTimedWord;
import edu.cmu.sphinx.util.LogMath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Segmenter's line rules, with the word timings it reads from the aligner grammar.
 */
public class SegmenterTest {

	@TempDir
	Path dir;

	private AutocueTextAlignerGrammar grammar;
	private File transcript;

	private void transcript(String... lines) throws Exception {
		transcript = dir.resolve("transcript.txt").toFile();
		Files.write(transcript.toPath(), String.join("\n", lines).getBytes());
		grammar = new AutocueTextAlignerGrammar(LogMath.getLogMath(), false, true, false, false,
				new TextDictionary(), 2);
		// Lines are joined with single spaces, so a blank line adds no word: "one two", "", "three
		// four" become words 0 to 3.
		grammar.setReferenceText(String.join(" ", lines).replaceAll(" +", " ").trim(), false, true);
	}

	/** Words from to (not including) to, recognised with the given confidence. */
	private void recognised(int from, int to, float start, float end, float confidence) {
		ArrayList<AutocueTimedWord> words = new ArrayList<AutocueTimedWord>();
		// Each word gets an equal share; words 0 to 3 over 0 to 6 s get 2 s each.
		float each = (end - start) / (to - from);
		for (int i = from; i < to; i++) {
			words.add(new AutocueTimedWord("w", start + (i - from) * each, start + (i - from + 1) * each,
					confidence, i, grammar.getWordFromReferenceText(i)));
		}
		// Added straight to the list Segmenter reads, so the grammar's location is not moved.
		grammar.getTimedLists().add(new AutocueTimedPhrase(words, null, null, grammar));
	}

	private String segment(float duration, Double minTime, Double maxTime) {
		Segmenter segmenter = new Segmenter(grammar, transcript, duration, 0f, false, false);
		segmenter.setMinMaxTimes(minTime, maxTime);
		segmenter.process();
		return segmenter.getResult();
	}

	@Test
	public void blankLinesFillTheGapAndShortGapsAreJoined() throws Exception {
		transcript("one two", "", "three four", "five six");
		// Words 0 and 1 spread over 0 to 1 s; each call moves the grammar's location to its "to".
		grammar.createPhraseForMissingWords(0f, 1f, 0, 2);
		grammar.createPhraseForMissingWords(5f, 6f, 2, 4);
		grammar.createPhraseForMissingWords(7f, 7.5f, 4, 6);

		// The last line is made 2 s long, but ends 0.03 s before the audio does
		assertEquals("0\t1000\t0\r\n1000\t5000\t0\r\n5000\t7000\t0\r\n7000\t8970\t0\r\n", segment(9f, null, null));
	}

	@Test
	public void linesAreCutToTheMaximumAndShortLinesFollowedByAGapLastTwoSeconds() throws Exception {
		transcript("one two three", "four", "five six");
		recognised(0, 3, 0f, 6f, 0.5f);
		recognised(3, 4, 10f, 10.8f, 0.5f);
		recognised(4, 6, 14f, 15f, 0.5f);

		// The first line, 0 to 6 s, is cut to 3000 ms; "four" (10 to 10.8 s) is followed by a gap,
		// so it lasts 2 s, as does the last line.
		assertEquals("0\t3000\t50\r\n10000\t12000\t50\r\n14000\t16000\t50\r\n", segment(20f, null, 3.0));
	}

	@Test
	public void linesAtTheEndUnderTheMinimumTimeAreSpreadOverMoreLines() throws Exception {
		transcript("one two three", "four", "five");
		recognised(0, 3, 0f, 5f, 0.5f);
		recognised(3, 4, 5.2f, 6.0f, 0.5f);
		recognised(4, 5, 6.0f, 6.5f, 0.5f);

		assertEquals("0\t5200\t50\r\n5200\t6000\t50\r\n6000\t6970\t50\r\n", segment(7f, null, null));
		for (String line : segment(7f, 1.0, null).split("\r\n")) {
			String[] fields = line.split("\t");
			// With a 1 s minimum, the three lines share the 6.97 s evenly: 6970 / 3 is about 2323
			// ms each.
			assertEquals(2323, Integer.parseInt(fields[1]) - Integer.parseInt(fields[0]), 2);
		}
	}

	@Test
	public void shortUnreliableLineSharesTheTimeUpToTheNextReliableWord() throws Exception {
		// 4 words here and 6 more before the reliable word: 10 s for 10 words, 1 s a word
		transcript("a b c d", "e f g h i j", "k");
		recognised(0, 4, 0f, 0.4f, 0f);
		recognised(4, 10, 0.4f, 0.8f, 0f);
		// The one reliable word, at 10 s, fixes where the unreliable lines before it end.
		recognised(10, 11, 10f, 10.5f, 0.5f);

		assertEquals("0\t4000\t0\r\n4000\t10000\t0\r\n10000\t12000\t50\r\n", segment(20f, null, null));
	}

	@Test
	public void shortLinesAtTheEndAreSpreadAndListedOnce() throws Exception {
		transcript("one two three", "four", "five");
		recognised(0, 3, 0f, 5f, 1f);
		recognised(3, 4, 5.6f, 5.8f, 1f);
		recognised(4, 5, 5.8f, 5.95f, 1f);

		// The three lines share the time from the first start to the last end (5.97 s) evenly
		String[] lines = segment(6f, null, null).split("\r\n");
		assertEquals(3, lines.length);
		for (int i = 0; i < 3; i++) {
			String[] fields = lines[i].split("\t");
			assertEquals(1990 * i, Integer.parseInt(fields[0]), 2);
			assertEquals(1990 * (i + 1), Integer.parseInt(fields[1]), 2);
		}
	}
}

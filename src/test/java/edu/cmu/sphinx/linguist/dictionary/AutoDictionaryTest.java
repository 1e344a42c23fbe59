/*
 * Loads one AutoDictionary from the US English dictionary and noise dictionary on the classpath,
 * then checks the pronunciations it makes for words not listed there: numbers, money, decades,
 * clock times, hyphenated and joined words, possessives, letter runs, web and mail addresses, and
 * an unknown word. An expected reading is turned into phones by joining the most likely
 * pronunciation of each of its words, so every word of a reading must itself resolve through
 * getWord. A made word passes when any one of its pronunciations equals those phones.
 */
package edu.cmu.sphinx.linguist.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.sphinx.linguist.acoustic.Unit;
import edu.cmu.sphinx.linguist.acoustic.UnitManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Words missing from the dictionary are made from the words they are read as.
 */
public class AutoDictionaryTest {

	/**
	 * Shared by all tests and only read by them, so it is built once.
	 */
	static AutoDictionary dictionary;

	@BeforeAll
	static void load() throws Exception {
		dictionary = new AutoDictionary(
				AutoDictionaryTest.class.getResource("/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict"),
				AutoDictionaryTest.class.getResource("/edu/cmu/sphinx/models/en-us/en-us/noisedict"),
				new ArrayList<URL>(), false, "<sil>", true, true, new UnitManager());
		// Allocated here, before any test looks up a word.
		dictionary.allocate();
	}

	/** The phones of the reading, joined from the most likely pronunciation of each word. */
	static String phones(String reading) {
		StringBuilder s = new StringBuilder();
		// Readings are split on single spaces, e.g. "sun hat" gives the phones of "sun", a space,
		// then the phones of "hat". A part such as "example.com" is itself a made word.
		for (String w : reading.split(" ")) {
			s.append(phones(dictionary.getWord(w).getMostLikelyPronunciation())).append(' ');
		}
		// Drops the trailing space left by the loop.
		return s.toString().trim();
	}

	/**
	 * Unit names of one pronunciation, joined by single spaces.
	 */
	static String phones(Pronunciation p) {
		StringBuilder s = new StringBuilder();
		for (Unit u : p.getUnits()) {
			s.append(u.getName()).append(' ');
		}
		return s.toString().trim();
	}

	static void assertReadAs(String text, String... readings) {
		Word word = dictionary.getWord(text);
		List<String> made = new ArrayList<String>();
		// Collects every pronunciation of the word, not only the most likely, so extra readings
		// never fail the check.
		for (Pronunciation p : word.getPronunciations()) {
			made.add(phones(p));
		}
		for (String reading : readings) {
			// Each expected reading must be present, and the message lists all the made ones.
			assertTrue(made.contains(phones(reading)), text + " not read as " + reading + ": " + made);
		}
	}

	@Test
	public void numbersAreReadInEachWayTheyAreSaid() {
		assertReadAs("42", "fourty two", "four two");
		assertReadAs("1984", "one thousand nine hundred eighty four", "nineteen eighty four");
		assertReadAs("1905", "nineteen zero five");
		assertReadAs("21st", "twenty first");
		assertReadAs("3.14", "three point one four");
		assertReadAs("25%", "twenty five percent");
		// A sum with "$" is accepted both with and without the currency word.
		assertReadAs("$1,000", "one thousand dollars", "one thousand");
		assertReadAs("$25", "twenty five dollars");
		assertReadAs("$1", "one dollar");
		assertReadAs("$2.50", "two point five zero");
		assertReadAs("1980s", "nineteen eighties");
	}

	@Test
	public void onlyTheLastWordOfADecadeIsPlural() {
		// getNumberPronunciations gives readings as words, not phones, so they are checked as
		// strings.
		List<String> readings = Arrays.asList(dictionary.getNumberPronunciations("2020s"));
		assertTrue(readings.contains("twenty twenties"), readings.toString());
		// For "2020s" only the second half may take the plural form.
		assertFalse(readings.toString().contains("twenties twenties"), readings.toString());
	}

	@Test
	public void clockTimes() {
		assertReadAs("10:45", "ten fourty five");
		assertReadAs("10:05", "ten oh five");
		assertReadAs("7:00", "seven o'clock");
		// A time with three colon-separated parts gives null.
		assertNull(dictionary.processTimeWord("1:2:3"));
	}

	@Test
	public void wordsAreMadeFromTheirParts() {
		assertReadAs("blue-green", "blue green");
		// Equality on the whole string proves the made form is exactly the base phones plus the
		// ending, for both "'s" and "s".
		assertEquals(phones("dashwood") + " Z", phones("dashwood's"));
		assertEquals(phones("dashwood") + " Z", phones("dashwoods"));
		assertEquals(phones("dashwood") + " IH NG", phones("dashwooding"));
		assertReadAs("kfq", "k f q");
		assertReadAs("sunhat", "sun hat");
		assertReadAs("www.example.com", "www dot example dot com");
		assertReadAs("bob@example.com", "bob at example.com");
		// Upper case and trailing full stops are not part of the word
		assertEquals(dictionary.getWord("sunhat"), dictionary.getWord("SunHat."));
	}

	@Test
	public void aMadeUpWordIsPronouncedByFreeTTS() {
		// An unknown word gets exactly one pronunciation, long enough (more than five units) to
		// show it was spelled out rather than left empty.
		Word word = dictionary.getWord("blorptastic");
		assertEquals(1, word.getPronunciations().length);
		assertTrue(word.getMostLikelyPronunciation().getUnits().length > 5);
	}
}

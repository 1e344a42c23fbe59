/*
 * Checks AutocueTextAlignerGrammar over a reference text, using a fresh AutoDictionary for each
 * grammar. The text is split on spaces into words, and bracketed, parenthesized or
 * punctuation-only tokens are marked silent. After allocate, the search graph is walked by
 * spelling to check which words may start an utterance and which may follow, with their arc
 * probabilities. Words filled in for missing stretches are spread over the given time, recorded as
 * linked timed phrases, and move the grammar's location.
 */
package edu.cmu.sphinx.linguist.language.grammar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.sphinx.linguist.acoustic.UnitManager;
import edu.cmu.sphinx.linguist.dictionary.AutoDictionary;
import edu.cmu.sphinx.util.LogMath;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class AutocueTextAlignerGrammarTest {

	static AutocueTextAlignerGrammar grammar(String text) throws Exception {
		// A new dictionary per call keeps the tests from sharing state.
		AutoDictionary dictionary = new AutoDictionary(
				AutocueTextAlignerGrammarTest.class.getResource("/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict"),
				AutocueTextAlignerGrammarTest.class.getResource("/edu/cmu/sphinx/models/en-us/en-us/noisedict"),
				new ArrayList<URL>(), false, "<sil>", true, true, new UnitManager());
		AutocueTextAlignerGrammar grammar = new AutocueTextAlignerGrammar(LogMath.getLogMath(),
				false, true, false, false, dictionary, 2);
		grammar.setReferenceText(text, false, true);
		return grammar;
	}

	@Test
	public void textIsSplitAsSegmenterSplitsItAndUnspokenWordsAreSilent() throws Exception {
		String text = "[MUSIC] >> Hello, \"world\"! (laughs) Mr. Smith's 10:45 -- [crowd cheering] end.";
		AutocueTextAlignerGrammar g = grammar(text);

		// Twelve space-separated tokens, so twelve reference words. "[crowd" and "cheering]" are
		// counted separately and both marked silent, while "Mr.", "Smith's" and "10:45" are
		// spoken.
		assertEquals(text.split(" ").length, g.getReferenceWordCount());
		assertArrayEquals(new boolean[] {true, true, false, false, true, false, false, false, true, true, true, false},
				g.getSilentWords());
		// Reference words keep their quotes and punctuation.
		assertEquals("\"world\"!", g.getWordFromReferenceText(3));
		assertEquals("end.", g.getWordFromReferenceText(11));
		// An index below zero or equal to the word count gives an empty string, not an exception.
		assertEquals("", g.getWordFromReferenceText(-100));
		assertEquals("", g.getWordFromReferenceText(12));
	}

	@Test
	public void searchGraphHoldsTheSpokenWordsOfTheWindowInOrder() throws Exception {
		AutocueTextAlignerGrammar g = grammar("[MUSIC] Hello, world! (laughs) Goodbye.");
		// allocate builds the graph that getInitialNode returns.
		g.allocate();

		// The expected word is the likeliest start; later words may start an utterance too
		GrammarNode initial = g.getInitialNode();
		// Keys are spellings in lower case. The silent "[MUSIC]" and "(laughs)" have no arcs,
		// which leaves hello, world and goodbye.
		Map<String, Float> starts = successors(initial);
		assertEquals(3, starts.size());
		assertTrue(starts.get("hello") > starts.get("world"));
		assertTrue(starts.containsKey("goodbye"));

		// Each word may go on to its next two words or end the utterance
		GrammarNode hello = arcTo(initial, "hello");
		Map<String, Float> next = successors(hello);
		assertEquals(3, next.size());
		assertTrue(next.get("world") > next.get("goodbye"));
		// The "<sil>" arc leads to a node whose first successor is the final node, which ends the
		// utterance.
		assertTrue(arcTo(hello, "<sil>").getSuccessors()[0].getGrammarNode().isFinalNode());
		// Only "goodbye" lies ahead of "world", so it has that arc plus the end.
		assertEquals(2, successors(arcTo(hello, "world")).size());
	}

	@Test
	public void missingWordsAreSpreadEvenlyAndMoveTheLocation() throws Exception {
		AutocueTextAlignerGrammar g = grammar("one two three four");
		// Words 0 and 1 are spread over 2.0 to 4.0 s, one second each, so word 1 runs 3.0 to 4.0.
		// The second call spans no time, yet still records a phrase and moves the location to 4.
		g.createPhraseForMissingWords(2.0f, 4.0f, 0, 2);
		g.createPhraseForMissingWords(4.0f, 4.0f, 2, 4);

		assertEquals(4, g.getLocation());
		assertEquals(2, g.getTimedLists().size());
		AutocueTimedPhrase first = g.getTimedLists().get(0);
		assertEquals(3.0f, first.getWord(1).getStart());
		assertEquals(4.0f, first.getWord(1).getEnd());
		// Filled-in words carry zero confidence.
		assertEquals(0.0f, first.getAverageConfidence());
		// Consecutive phrases are linked both ways through left and right.
		assertEquals(first, g.getMostRecentTimedPhrase().getLeft());
		assertEquals(g.getMostRecentTimedPhrase(), first.getRight());
		assertEquals("three four", g.getMostRecentTimedListAsPlainText(false));
	}

	private static Map<String, Float> successors(GrammarNode node) {
		Map<String, Float> words = new HashMap<String, Float>();
		for (GrammarArc arc : node.getSuccessors()) {
			// Arcs are keyed by spelling, so a later arc with the same spelling replaces an
			// earlier one in the map.
			words.put(arc.getGrammarNode().getWord().getSpelling(), arc.getProbability());
		}
		return words;
	}

	private static GrammarNode arcTo(GrammarNode node, String word) {
		for (GrammarArc arc : node.getSuccessors()) {
			if (arc.getGrammarNode().getWord().getSpelling().equals(word)) {
				return arc.getGrammarNode();
			}
		}
		// Fails the test when the node has no arc to the word.
		throw new AssertionError("no arc to " + word);
	}
}

package edu.cmu.sphinx.linguist.language.grammar;

import edu.cmu.sphinx.decoder.ResultListener;
import edu.cmu.sphinx.linguist.dictionary.Dictionary;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.result.WordResult;
import edu.cmu.sphinx.util.LogMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Aligns a reference text to the speech: the search graph holds a window of the text that
 * starts at the current location, and each final result is aligned to that window and kept as
 * an AutocueTimedPhrase.
 */
public class AutocueTextAlignerGrammar extends Grammar implements ResultListener {

    private static final int DEFAULT_STEP_SIZE = 50;     // spoken words in the window
    private static final int MAX_STEP_SIZE = 500;        // enough to find a skipped paragraph
    private static final int MIN_STEP_SIZE = 10;
    private static final int UNDERREAD_LIMIT = 3;        // unlikely matches in a row

    // Linear arc probabilities of the window graph
    private static final float START_AT_EXPECTED = 0.9f;
    private static final float NEXT_WORD = 0.6f;
    private static final float SKIP_WORD = 0.1f;
    private static final float END_UTTERANCE = 0.3f;

    // Confidence of an aligned word by its links to its neighbours in the reference text
    private static final float BOTH_LINKED = 1.0f;
    private static final float ONE_LINKED = 0.9f;
    private static final float NOT_LINKED = 0.5f;

    private LogMath logMath;
    private int nodePattern;
    private String[] referenceWords = new String[0];
    private String[] cleanWords = new String[0];
    private boolean[] silentWords = new boolean[0];
    private int location = 0;
    private int defaultStepSize = DEFAULT_STEP_SIZE;
    private int stepSize = DEFAULT_STEP_SIZE;
    private float stepDownRate = 1.0f;
    private int unlikelyCount = 0;
    private float lastResultEndTime = 0.0f;
    private float lastAlignedEnd = 0.0f;
    private AutocueTimedPhrase mostRecentTimedPhrase = null;
    private ArrayList<AutocueTimedPhrase> timedLists = new ArrayList<AutocueTimedPhrase>();
    private boolean debug = false;

    public AutocueTextAlignerGrammar(LogMath logMath, boolean showGrammar,
                                     boolean optimizeGrammar, boolean addSilenceWords,
                                     boolean addFillerWords, Dictionary dictionary,
                                     int nodePattern) {
        super(showGrammar, optimizeGrammar, addSilenceWords, addFillerWords, dictionary);
        this.logMath = logMath;
        this.nodePattern = nodePattern;
    }

    /**
     * Splits the text on single spaces, as Segmenter splits each line, and marks the words that
     * are never spoken.
     */
    public void setReferenceText(String text, boolean caseSensitive, boolean stripPunctuation) {
        // Blank text gives no words. A run of spaces gives empty words, which the letter test
        // marks silent.
        referenceWords = text.trim().length() == 0 ? new String[0] : text.trim().split(" ");
        cleanWords = new String[referenceWords.length];
        silentWords = new boolean[referenceWords.length];
        int bracketDepth = 0;
        for (int i = 0; i < referenceWords.length; i++) {
            String w = referenceWords[i];
            // [MUSIC], (laughs) and [crowd cheering] are not spoken, nor is ">>" or "--"
            silentWords[i] = bracketDepth > 0 || w.startsWith("[") || w.startsWith("(") ||
                    !w.matches(".*[\\p{L}\\p{N}].*");
            // The count of opening minus closing brackets carries across words, so the words
            // inside a bracket are silent. For example, "cheering]" in "[crowd cheering]" is
            // silent because "[crowd" left the depth at 1.
            bracketDepth += w.replaceAll("[^\\[(]", "").length() - w.replaceAll("[^\\])]", "").length();
            if (bracketDepth < 0) {
                bracketDepth = 0;
            }
            if (stripPunctuation) {
                // Only the ends are stripped, so inner apostrophes stay. For example, "Hello,"
                // becomes Hello.
                w = w.replaceAll("^[\"'(\\[{]+", "").replaceAll("[\"'.,;:?!)\\]}]+$", "");
            }
            // Grammar nodes are spelled with cleanWords, and recognised words are compared with
            // them.
            cleanWords[i] = caseSensitive ? w : w.toLowerCase();
        }
        location = 0;
    }

    public int getReferenceWordCount() {
        return referenceWords.length;
    }

    public String getWordFromReferenceText(int i) {
        if (i < 0 || i >= referenceWords.length) {
            return "";
        }
        return referenceWords[i];
    }

    public boolean[] getSilentWords() {
        // Returns the array itself, not a copy.
        return silentWords;
    }

    public void setMaxStepSize() {
        defaultStepSize = MAX_STEP_SIZE;
        stepSize = MAX_STEP_SIZE;
    }

    public void setStepDownRate(float rate) {
        stepDownRate = rate;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Spoken words of the window, starting at the current location.
     */
    private List<Integer> getWindow() {
        List<Integer> window = new ArrayList<Integer>();
        // Only spoken words count towards the step size, so silent words never shorten the window.
        for (int i = location; i < referenceWords.length && window.size() < stepSize; i++) {
            if (!silentWords[i]) {
                window.add(i);
            }
        }
        return window;
    }

    @Override
    protected GrammarNode createGrammar() {
        GrammarNode initialNode = createGrammarNode(Dictionary.SILENCE_SPELLING);
        // FlatLinguist does not expand a final node, so the closing silence leads to it
        GrammarNode finalNode = createGrammarNode(Dictionary.SILENCE_SPELLING);
        finalNode.add(createGrammarNode(true), logMath.linearToLog(1.0));

        List<Integer> window = getWindow();
        // Past the end of the text, the graph allows only silence.
        if (window.isEmpty()) {
            initialNode.add(finalNode, logMath.linearToLog(1.0));
            return initialNode;
        }
        GrammarNode[] wordNodes = new GrammarNode[window.size()];
        for (int j = 0; j < wordNodes.length; j++) {
            wordNodes[j] = createGrammarNode(cleanWords[window.get(j)]);
        }
        // The utterance most likely starts at the expected word, less likely further on
        initialNode.add(wordNodes[0], logMath.linearToLog(
                wordNodes.length > 1 ? START_AT_EXPECTED : 1.0));
        // With 50 words, each later start gets 0.1 / 49, about 0.002.
        for (int j = 1; j < wordNodes.length; j++) {
            initialNode.add(wordNodes[j], logMath.linearToLog(
                    (1.0 - START_AT_EXPECTED) / (wordNodes.length - 1)));
        }
        for (int j = 0; j < wordNodes.length; j++) {
            // Arc k skips k - 1 words. With nodePattern 2, a middle word's arcs total 0.6 + 0.1 +
            // 0.3 = 1.0.
            for (int k = 1; k <= nodePattern && j + k < wordNodes.length; k++) {
                wordNodes[j].add(wordNodes[j + k], logMath.linearToLog(k == 1 ? NEXT_WORD : SKIP_WORD));
            }
            wordNodes[j].add(finalNode, logMath.linearToLog(END_UTTERANCE));
        }
        return initialNode;
    }

    /**
     * Aligns each final result to the window, keeps it as a phrase and moves the window on.
     */
    @Override
    public void newResult(Result result) {
        if (!result.isFinal()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Times go in seconds, as word(start,end) items separated by spaces.
        for (WordResult wr : result.getTimedBestResult(false)) {
            line.append(wr.getWord().getSpelling()).append('(')
                    .append(wr.getTimeFrame().getStart() / 1000f).append(',')
                    .append(wr.getTimeFrame().getEnd() / 1000f).append(") ");
        }
        AutocueTimedPhrase recognized = new AutocueTimedPhrase(line.toString().trim(), 0.0f);
        // A result with no words changes nothing, and the graph is not rebuilt.
        if (recognized.getCount() == 0) {
            return;
        }
        lastResultEndTime = recognized.getEnd();

        // Each recognised word takes the first matching reference word at or after the position
        int[] aligned = new int[referenceWords.length];
        Arrays.fill(aligned, -1);
        List<AutocueTimedWord> alignedWords = new ArrayList<AutocueTimedWord>();
        List<Integer> window = getWindow();
        int pos = 0;
        for (AutocueTimedWord w : recognized.getWords()) {
            // Matching is greedy and keeps the text order, and a word with no match after pos is
            // dropped. For example, window "a b c" with "b a" recognised aligns only b.
            for (int j = pos; j < window.size(); j++) {
                if (cleanWords[window.get(j)].equals(w.getWord())) {
                    w.setLocation(window.get(j));
                    w.setRefText(referenceWords[window.get(j)]);
                    // Maps a reference index to its place in alignedWords, or -1 when the word is
                    // not aligned. fillGaps relies on this.
                    aligned[window.get(j)] = alignedWords.size();
                    alignedWords.add(w);
                    pos = j + 1;
                    break;
                }
            }
        }

        // A word is linked to a neighbour recognised next to it in the text; the first word is
        // linked to the text before it when it is the expected word.
        int lastLinked = -1;
        for (int i = 0; i < alignedWords.size(); i++) {
            int loc = alignedWords.get(i).getLocation();
            boolean left = i == 0 ? (!window.isEmpty() && loc == window.get(0))
                    : nextSpoken(alignedWords.get(i - 1).getLocation()) == loc;
            boolean right = i < alignedWords.size() - 1 &&
                    nextSpoken(loc) == alignedWords.get(i + 1).getLocation();
            alignedWords.get(i).setConfidence(left && right ? BOTH_LINKED
                    : (left || right ? ONE_LINKED : NOT_LINKED));
            if (left || right) {
                lastLinked = i;
            }
        }
        boolean likely = lastLinked >= 0;

        AutocueTimedPhrase phrase;
        if (!likely) {
            ArrayList<AutocueTimedWord> words = new ArrayList<AutocueTimedWord>(alignedWords);
            if (words.isEmpty()) {
                // Only speech outside the grammar
                words.add(new AutocueTimedWord("<unk>", recognized.getStart(), recognized.getEnd(), 0.0f));
            }
            phrase = new AutocueTimedPhrase(words, mostRecentTimedPhrase, null, this);
            phrase.setUnlikelyMatch(true);
            unlikelyCount++;
            // After an unlikely match the location stays put and the window goes back to the full
            // default size.
            stepSize = defaultStepSize;
        } else {
            // A lone word after the last linked one is left for the next utterance
            alignedWords = alignedWords.subList(0, lastLinked + 1);
            int to = alignedWords.get(lastLinked).getLocation() + 1;
            // When only silent words are left after the last aligned word, they are taken too, so
            // the location reaches the end.
            if (nextSpoken(to - 1) >= referenceWords.length) {
                to = referenceWords.length;
            }
            phrase = new AutocueTimedPhrase(fillGaps(aligned, alignedWords, to),
                    mostRecentTimedPhrase, null, this);
            // Skipped words before this point are filled with confidence 0, so they are not
            // searched again.
            location = to;
            lastAlignedEnd = phrase.getEnd();
            unlikelyCount = 0;
            // Steps only shrink here, never below 10. For example, rate 0.8 gives 50, 40, 32 and
            // so on, while a rate above 1 leaves the step as it is.
            stepSize = Math.max(MIN_STEP_SIZE, Math.min(stepSize, Math.round(stepSize * stepDownRate)));
        }
        mostRecentTimedPhrase = phrase;
        timedLists.add(phrase);
        if (debug) {
            System.out.println("Aligned" + (likely ? "" : " (unlikely match)") + ": " + phrase.dump());
        }

        // Rebuilds the graph, so the next utterance is searched in the window at the new location.
        newGrammar();
        initialNode = createGrammar();
        postProcessGrammar();
    }

    /**
     * Index of the first spoken word after i, or the word count when none is left.
     */
    private int nextSpoken(int i) {
        int j = i + 1;
        while (j < referenceWords.length && silentWords[j]) {
            j++;
        }
        return j;
    }

    /**
     * All the words from the location up to (not including) to: the aligned ones, the skipped
     * ones spread over the gap between their aligned neighbours with confidence 0, and the silent
     * ones at the start of the next spoken word.
     */
    private ArrayList<AutocueTimedWord> fillGaps(int[] aligned, List<AutocueTimedWord> alignedWords, int to) {
        AutocueTimedWord[] words = new AutocueTimedWord[to - location];
        // Words before the first aligned word are spread from the earlier of the last aligned end
        // and this result's first start.
        float prevEnd = Math.min(lastAlignedEnd, alignedWords.get(0).getStart());
        for (int i = location; i < to; i++) {
            if (aligned[i] >= 0) {
                words[i - location] = alignedWords.get(aligned[i]);
                prevEnd = words[i - location].getEnd();
            } else if (!silentWords[i]) {
                // A run of skipped words ends at the next aligned word
                int end = i;
                int spoken = 0;
                // The run always stops at an aligned word before to. The last spoken word in the
                // range is aligned, and the run starts at a spoken word.
                while (aligned[end] < 0) {
                    spoken += silentWords[end] ? 0 : 1;
                    end++;
                }
                // The max keeps the span from going negative when the next aligned word starts
                // before prevEnd.
                float nextStart = Math.max(prevEnd, alignedWords.get(aligned[end]).getStart());
                // The spoken count is at least 1 because word i is spoken. For example, prevEnd
                // 2.0 s, nextStart 3.0 s and 4 skipped words give 0.25 s each.
                float each = (nextStart - prevEnd) / spoken;
                int k = 0;
                for (int j = i; j < end; j++) {
                    if (!silentWords[j]) {
                        words[j - location] = new AutocueTimedWord(cleanWords[j], prevEnd + k * each,
                                prevEnd + (k + 1) * each, 0.0f, j, referenceWords[j]);
                        k++;
                    }
                }
                // Skips past the run, so the loop's i++ lands on the aligned word that ends it.
                i = end - 1;
            }
        }
        // Silent words take the start and confidence of the next spoken word
        AutocueTimedWord next = alignedWords.get(alignedWords.size() - 1);
        float nextTime = next.getEnd();
        // Walking backwards, each silent word takes the start of the following word. Trailing
        // silent words take the end and confidence of the last aligned word.
        for (int i = to - 1; i >= location; i--) {
            if (words[i - location] == null) {
                words[i - location] = new AutocueTimedWord(cleanWords[i], nextTime, nextTime,
                        next.getConfidence(), i, referenceWords[i]);
            } else {
                next = words[i - location];
                nextTime = next.getStart();
            }
        }
        return new ArrayList<AutocueTimedWord>(Arrays.asList(words));
    }

    /**
     * Unlikely phrases holding words at or after location are cleared and dropped.
     */
    public void deleteOldUnlikelyResults(int location) {
        // Walks backwards so that remove(i) does not skip the next phrase.
        for (int i = timedLists.size() - 1; i >= 0; i--) {
            AutocueTimedPhrase tp = timedLists.get(i);
            if (tp.isUnlikelyMatch() && tp.getCount() > 0) {
                for (AutocueTimedWord w : tp.getWords()) {
                    if (w.getLocation() >= location) {
                        tp.clearAllWords();
                        timedLists.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A phrase for the words from up to (not including) to, spread evenly from start to end.
     */
    public void createPhraseForMissingWords(float start, float end, int from, int to) {
        ArrayList<String> wordList = new ArrayList<String>();
        for (int i = from; i < to; i++) {
            wordList.add(referenceWords[i]);
        }
        AutocueTimedPhrase phrase = new AutocueTimedPhrase(wordList, from, mostRecentTimedPhrase, null, this);
        // An empty range adds a phrase with no words. For example, 0 to 1 s over 2 words gives 0.5
        // s each.
        float each = (end - start) / Math.max(1, to - from);
        for (int i = 0; i < phrase.getCount(); i++) {
            phrase.getWord(i).setStart(start + i * each);
            phrase.getWord(i).setEnd(start + (i + 1) * each);
        }
        if (mostRecentTimedPhrase != null) {
            mostRecentTimedPhrase.setRight(phrase);
        }
        mostRecentTimedPhrase = phrase;
        timedLists.add(phrase);
        // The location moves on as for an aligned phrase, so the next window starts after these
        // words.
        location = to;
    }

    public String getMostRecentTimedListAsPlainText(boolean withTimes) {
        if (mostRecentTimedPhrase == null) {
            return "";
        }
        return withTimes ? mostRecentTimedPhrase.toStringWithTimes() : mostRecentTimedPhrase.toPlainString();
    }

    public boolean isUnderRead() {
        // True after 3 unlikely results in a row while spoken text is still left.
        return unlikelyCount >= UNDERREAD_LIMIT && nextSpoken(location - 1) < referenceWords.length;
    }

    public AutocueTimedPhrase getMostRecentTimedPhrase() {
        return mostRecentTimedPhrase;
    }

    public ArrayList<AutocueTimedPhrase> getTimedLists() {
        return timedLists;
    }

    public int getLocation() {
        return location;
    }

    public float getLastResultEndTime() {
        return lastResultEndTime;
    }
}

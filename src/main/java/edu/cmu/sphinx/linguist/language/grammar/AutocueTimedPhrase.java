/*
 * Holds an ordered run of time-aligned words, with left and right links to neighbouring phrases
 * and the aligner grammar that supplies reference text. Its constructors build it in one of three
 * ways: adopting a word list, making placeholder words from strings at consecutive locations, or
 * parsing a line of word(start,end) tokens; add appends later. The count field tracks the number
 * of words beside the list and is what contains loops over. The string methods render the same
 * words for display, logging or reference text. isEndOfSentence, and dump for words without
 * reference text, look words up in the grammar by location, so they need a non-null grammar.
 */
package edu.cmu.sphinx.linguist.language.grammar;

import java.io.File;
import java.util.ArrayList;

/**
 * Encapsulates a collection of time aligned words and confidence scores.
 */
public class AutocueTimedPhrase {

    private ArrayList<AutocueTimedWord> words = new ArrayList<AutocueTimedWord>(); // words in the phrase
    /**
     * Kept in step by add and reset by clearAllWords; contains loops up to this value rather than
     * the list size.
     */
    private int count = 0;
    /**
     * Links to the neighbouring phrases; the list-adopting constructor also sets the back links on
     * both neighbours.
     */
    private AutocueTimedPhrase left;
    private AutocueTimedPhrase right;
    public AutocueTextAlignerGrammar grammar = null;
    /**
     * Set true by clearAllWords; otherwise changed only through setUpdated.
     */
    private boolean updated = false;

    private boolean unlikelyMatch = false;

    /**
     * Constructs an AutocueTimedPhrase
     */
    public AutocueTimedPhrase() {
        words = new ArrayList<AutocueTimedWord>();
        count = 0;
        updated = false;
        unlikelyMatch = false;
    }

    public AutocueTimedPhrase(ArrayList<AutocueTimedWord> timedWords,
                              AutocueTimedPhrase l, AutocueTimedPhrase r,
                              AutocueTextAlignerGrammar g) {
        // Runs the default constructor first, so the flags start false and words is non-null even
        // when timedWords is null.
        this();  // call the constructor to initialize values
        if (timedWords != null) {
            this.words = timedWords;
            count = timedWords.size();
        }
        grammar = g;

        left = l;
        if (left != null) {
            // Links both ways, so the neighbour points back to this phrase.
            left.setRight(this);
        }
        right = r;
        if (right != null) {
            right.setLeft(this);
        }
    }


    /**
     * Builds placeholder words with start and end -1 and confidence 0, numbering locations upward
     * from loc: for loc 5 and three strings, the locations are 5, 6 and 7. Here setLeft and
     * setRight are not called on the neighbours.
     */
    public AutocueTimedPhrase(ArrayList<String> wordList, int loc,
                              AutocueTimedPhrase l, AutocueTimedPhrase r,
                              AutocueTextAlignerGrammar g) {
        count = wordList.size();
        left = l;
        right = r;
        grammar = g;
        words = new ArrayList<AutocueTimedWord>();

        for (int i = 0; i < count; i++) {
            AutocueTimedWord tw = new AutocueTimedWord(wordList.get(i),
                    -1, -1, 0.0f, loc++);
            words.add(tw);
        }
    }

    /**
     * Parses a space-separated line of tokens shaped like word(start,end); tokens of 9 characters
     * or fewer are skipped, and each kept word gets the given confidence.
     */
    public AutocueTimedPhrase(String line, float confidence) {
        this();
        String[] words = line.split(" ");
        StringBuffer lineText = new StringBuffer();
        float lineEndTime = 0.0f;
        float eps = 0.1f;

        for (String word : words) {

            if (word.length() > 9) {
                // The text before '(' is the word, the number between '(' and ',' is the start,
                // and the number between ',' and ')' is the end; for example 'hello(1.20,1.55)'
                // yields hello, 1.2 and 1.55.
                String w = word.substring(0, word.indexOf("("));

                float start = Float.parseFloat(word.substring(
                        word.indexOf("(") + 1, word.indexOf(",")));

                // A start of 0 or below is moved just past the latest end seen so far, or set to 0
                // for the first word: after a word ending at 2.0, 'yes(0.0,0.0)' gets start 2.1
                // and, since its end is not above that, end 2.2.
                if ((start <= 0) && (lineEndTime > 0)) {
                    start = lineEndTime + eps;
                } else if (start <= 0) {
                    start = 0;
                }

                float end = Float.parseFloat(word.substring(
                        word.indexOf(",") + 1, word.indexOf(")")));

                if (end <= start) {
                    end = start + eps;
                }

                lineText.append(w + " ");

                // This AutocueTimedWord constructor copies the word into refText and leaves
                // location at -100.
                this.add(new AutocueTimedWord(start, end, w, confidence));

                // lineEndTime keeps the largest end seen, not the last one, so an out-of-order
                // token cannot pull later filled-in starts backwards.
                if (end > lineEndTime) {
                    lineEndTime = end;
                }
            } // if word has valid length
        } // for each word
    }

    /**
     * Adds the given word to this phrase.
     */
    public void add(AutocueTimedWord word) {
        // Null words are ignored; otherwise the list is recreated if clearAllWords left it null,
        // and count grows with it.
        if (word != null) {
            if (this.words == null) {
                this.words = new ArrayList<AutocueTimedWord>();
            }
            this.words.add(word);
            count++;
        }
    }

    /**
     * Returns the AutocueTimedWord at the ith position in this phrase.
     */
    public AutocueTimedWord getWord(int i) {
        // Indexes out of range give null rather than throwing.
        if ((i >= 0) && (i < words.size())) {
            return words.get(i);
        }
        return null;
    }

    /**
     * Gets a readable text representation of this phrase.
     */
    @Override
    public String toString() {
        if (words == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < words.size(); i++) {

            AutocueTimedWord tw = words.get(i);

            // Words with a confidence below 0.25 are shown as <text?>, but a confidence of exactly
            // -1 skips this filter; reference text is preferred over the recognized word.
            if ((tw.getConfidence() != -1)
                    && !(tw.getConfidence() >= 0.25f)) {  // arbitrary filter for low confidence words
                if (tw.getRefText() != null) {
                    s.append("<" + tw.getRefText() + "?> ");
                } else {
                    s.append("<" + tw.getWord() + "?> ");
                }
            } else if (tw.getRefText() != null) {
                // send the refText if it exists.
                s.append(tw.getRefText() + " ");
            } else {
                s.append(tw.getWord() + " ");
            }
        }
        // A first-word location of -100 means the words carry no reference position, so no range
        // is added. Otherwise several words give '[first - last]', e.g. '[3 - 7]', and a single
        // word gives '[n]' unless it is <unk>.
        if ((words.size() > 0) && (words.get(0).getLocation() == -100)) {
            // no locations to append
        } else if (words.size() > 1) {
            s.append("[" + words.get(0).getLocation() + " - " + words.get(words
                    .size() -
                    1).getLocation() + "]");
        } else if ((words.size() == 1) && !words.get(0).getWord().equals(
                "<unk>")) {
            s.append("[" + words.get(0).getLocation() + "]");
        }
        return s.toString().trim();
    }

    /**
     * Returns a readable text representation of this phrase including word level times
     */
    public String toStringWithTimes() {
        if (words == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < words.size(); i++) {
            // Uses AutocueTimedWord.toString, so each word shows its times and, when not negative,
            // its confidence.
            s.append(words.get(i) + " ");
        }
        return s.toString().trim();
    }

    /**
     * Returns a string of the words in the phrase without confidence or other markup.
     */
    public String toPlainString() {
        if (words == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < words.size(); i++) {
            // Blank words are dropped so the output has no double spaces.
            if (words.get(i).getWord().trim().length() > 0) {
                s.append(words.get(i).getWord() + " ");
            }
        }
        return s.toString().trim();
    }

    /**
     * Get the reference words for the phrase, skipping <unk> and * words.
     */
    public String getRefWords() {
        if (words == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i).getWord();
            String ref = words.get(i).getRefText();
            // Only words with both recognized text and reference text contribute, and <unk> or *
            // words are skipped even when they carry reference text.
            if ((w != null) && (ref != null)) {
                if (!w.equals("<unk>") && !w.equals("*")){
                    s.append(ref + " ");
                }
            }
        }

        return s.toString().trim();
    }

    /**
     * Gets the text representation of the start and end of this phrase
     * including timestamps.
     */
    public String toStringStartAndEnd() {
        if (words == null) {
            return "";
        }
        if (words.size() == 0) {
            return "";
        }
        String s = "";
        // Locations are printed unless both the first and last word have none (-100); e.g. '1.2
        // [3] => 4.5 [7]'.
        if (words.get(0).getLocation() == -100 && words.get(words.size()
                - 1).getLocation() == -100) {
            s = "" + words.get(0).getStart() + " => " + words.get(words.size() -
                    1).getEnd();
        } else {
            s = "" + words.get(0).getStart() + " [" +
                    words.get(0).getLocation() + "]" + " => " + words.get(words.size()
                    - 1).getEnd() + " [" + words.get(words.size() -
                    1).getLocation() + "]";
        }
        return s;
    }

    /**
     * Gets a readable representation of this phrase including word level
     * locations, times and confidences.
     */
    public String dump() {
        String s = "";
        if (words == null) {
            return "TP words == null";
        }

        s += "\tWords= ";

        for (int i = 0; i < words.size(); i++) {
            AutocueTimedWord word = words.get(i);

            // A word without reference text shows the grammar's word at its location between
            // exclamation marks, which needs grammar to be set.
            if (word.getRefText() != null) {
                s += " " + word.getLocation() + ": " + word.getWord() + "(" +
                        word.getRefText() + ")" + "[" + word.getStart() + "-"
                        + word.getEnd() +
                        ", Con:" + word.getConfidence() + "]";
            } else {
                s += " " + word.getLocation() + ": " + word.getWord() + "(!" +
                        grammar.getWordFromReferenceText(word.getLocation
                                ()) + "!)" + "[" + word.getStart() + "-" + word
                        .getEnd() + ", Con:" + word.getConfidence() + "]";
            }
        }
        return s;
    }

    public void play(File wav) {
    }

    /**
     * Gets an arraylist of this phrases words.
     */
    public ArrayList<AutocueTimedWord> getWords() {
        return words;
    }

    /**
     * Gets the average confidence for the phrase.
     */
    public float getAverageConfidence() {
        if (words == null) {
            return 0.0f;
        }
        if (words.size() == 0) {
            return 0.0f;
        }
        int numWords = words.size();
        float totalConfidence = 0.0f;
        // Confidences are summed as stored, so negative values are included as they are.
        for (int i = 0; i < numWords; i++) {
            AutocueTimedWord tw = words.get(i);
            totalConfidence += tw.getConfidence();
        }
        return totalConfidence / numWords;
    }

    /**
     * Times and locations come from the first or last word; -1 signals a null or empty list.
     */
    public float getStart() {
        if (words == null) {
            return -1;
        }
        if (words.size() == 0) {
            return -1;
        }
        return words.get(0).getStart();
    }

    /**
     * Returns the tracked count, which does not follow changes made directly to the list returned
     * by getWords.
     */
    public int getCount() {
        return count;
    }

    public float getEnd() {
        if (words == null) {
            return -1;
        }
        if (words.size() == 0) {
            return -1;
        }
        return words.get(words.size() - 1).getEnd();
    }

    public int getLocation() {
        if (words == null) {
            return -1;
        }
        if (words.size() == 0) {
            return -1;
        }
        return words.get(0).getLocation();
    }

    public int getEndLocation() {
        if (words == null) {
            return -1;
        }
        if (words.size() == 0) {
            return -1;
        }
        return words.get(words.size() - 1).getLocation();
    }

    public void setRight(AutocueTimedPhrase r) {
        this.right = r;
    }

    public void setLeft(AutocueTimedPhrase l) {
        this.left = l;
    }

    public AutocueTimedPhrase getRight() {
        return this.right;
    }

    public AutocueTimedPhrase getLeft() {
        return this.left;
    }

    /**
     * Matches a word at the same location with equal text; if the new word's text contains <unk>,
     * any text at that location matches. The new word and its text must be non-null.
     */
    public boolean contains(AutocueTimedWord newTimedWord) {
        String newWord = newTimedWord.getWord();
        boolean bUnk = false;
        if (newWord.contains("<unk>")) {
            bUnk = true;
        }
        int newLoc = newTimedWord.getLocation();

        AutocueTimedWord tw;
        String word;
        int loc;

        for (int i = 0; i < this.count; i++) {
            tw = this.words.get(i);
            word = tw.getWord();
            loc = tw.getLocation();
            if (((word.equals(newWord) || bUnk)) && (loc == newLoc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if this is the end of sentence
     */
    public boolean isEndOfSentence() {
        // Takes the reference word at the last word's location and strips at most one closing
        // quote, apostrophe, parenthesis and bracket, in that order, then checks for . ! or ?. For
        // 'end.)"' the quote and parenthesis go and 'end.' counts; for 'end")' only the
        // parenthesis goes, and 'end"' does not count.
        int lastIndex = this.getEndLocation();
        String lastRefWord = grammar.getWordFromReferenceText(lastIndex);
        String t = lastRefWord.trim(); // trim surrounding spaces
        if (t.endsWith("\"")) {
            t = t.substring(0, t.length() - 1);  // get rid of closing double quote
        }
        if (t.endsWith("'")) {
            t = t.substring(0, t.length() - 1);  // get rid of closing single quote
        }
        if (t.endsWith(")")) {
            t = t.substring(0, t.length() - 1);  // get rid of closing parenthesis
        }
        if (t.endsWith("]")) {
            t = t.substring(0, t.length() - 1);  // get rid of closing bracket
        }
        if (t.endsWith(".")) {
            return true; // sentence-ending dot
        }
        if (t.endsWith("!")) {
            return true; // sentence-ending !
        }
        if (t.endsWith("?")) {
            return true; // sentence-ending ?
        }
        return false;
    }

    /**
     * Empties the phrase, resets count and marks the phrase updated.
     */
    public void clearAllWords() {
        if (words != null) {
            words.clear();
        }
        // After this words is null; the getters and isUnknown guard against that, and contains
        // reads no further than count.
        this.words = null;
        this.count = 0;
        this.setUpdated(true);
    }

    public boolean isUnknown() {
        // True only for a phrase made of a single <unk> word.
        return (words != null) && (words.size() == 1) && (words.get(0).getWord().equals("<unk>"));
    }

    public boolean isUnlikelyMatch() {
        return unlikelyMatch;
    }

    public void setUnlikelyMatch(boolean unlikelyMatch) {
        this.unlikelyMatch = unlikelyMatch;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}

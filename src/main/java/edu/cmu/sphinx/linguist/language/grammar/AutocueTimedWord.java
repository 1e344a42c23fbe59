/*
 * Holds one word: its recognized text, optional reference text, start and end time, confidence and
 * position in the reference text. Location defaults to -100, which AutocueTimedPhrase treats as
 * having no reference position. The time-first constructor also copies the text into refText and
 * forces the end past the start.
 */
package edu.cmu.sphinx.linguist.language.grammar;

/**
 * Encapsulates information about a recognized AutocueTimedWord
 */
public class AutocueTimedWord {

    String word;
    String refText;
    float start;
    float end;
    float confidence;
    /**
     * -100 marks no reference position; only the five- and six-argument constructors and
     * setLocation set another value.
     */
    int location = -100;

    public AutocueTimedWord(String w, float s, float e, float c) {
        this.word = w;
        this.start = s;
        this.end = e;
        this.confidence = c;
        this.refText = null;
    }

    public AutocueTimedWord(String w, float s, float e, float c, int l) {
        this.word = w;
        this.start = s;
        this.end = e;
        this.confidence = c;
        this.location = l;
        this.refText = null;
    }

    public AutocueTimedWord(String w, float s, float e, float c, int l,
                            String ref) {
        this(w, s, e, c, l);
        this.refText = ref;
    }

    /**
     * Keeps the end after the start: for start 2.0 and end 2.0 the end becomes 2.1. This
     * constructor also sets refText to the text.
     */
    public AutocueTimedWord(float start, float end, String text,
                            float confidence) {
        this.start = start;
        if (end > start) {
            this.end = end;
        } else {
            this.end = start + 0.100f;
        }
        this.word = text;
        this.refText = text;
        this.location = -100;
        this.confidence = confidence;
    }

    /**
     * Sets this words location in the ref text
     *
     * @param l
     */
    public void setLocation(int l) {
        this.location = l;
    }

    public int getLocation() {
        return this.location;
    }

    public String getWord() {
        return this.word;
    }

    public float getStart() {
        return this.start;
    }

    public float getEnd() {
        return this.end;
    }

    public void setStart(float s) {
        this.start = s;
    }

    public void setEnd(float e) {
        this.end = e;
    }

    @Override
    public String toString() {
        // Prints the reference text when present, else the word; a negative confidence is left
        // out, e.g. 'hello (1.2;1.5 {0.8})' versus 'hello (1.2;1.5)'.
        String text = "";
        if (this.refText != null) {
            text = this.refText;
        } else {
            text = this.word;
        }
        if (this.confidence >= 0) {
            return text + " (" + this.start + ";" + this.end + " {" +
                    this.confidence + "})";
        } else {
            return text + " (" + this.start + ";" + this.end + ")";
        }
    }

    /**
     * Clamps to [0,1]: -0.3 stores 0.0 and 1.7 stores 1.0. The constructors store confidence
     * without clamping, so values outside that range can still occur.
     */
    void setConfidence(float f) {
        if (f <= 0) {
            this.confidence = 0.0f;
        } else if (f >= 1) {
            this.confidence = 1.0f;
        } else {
            this.confidence = f;
        }
    }

    void setWord(String s) {
        this.word = s;
    }

    public float getConfidence() {
        return this.confidence;
    }

    public String getRefText() {
        return this.refText;
    }

    public void setRefText(String s) {
        this.refText = s;
    }


}

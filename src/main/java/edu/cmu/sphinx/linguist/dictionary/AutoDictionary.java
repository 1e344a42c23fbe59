/*
 * Resolves spellings to Word objects with pronunciations for the recogniser, building new words
 * when they are missing from the loaded text. getWord first checks the wordDictionary cache, then
 * parses raw dictionary lines through processEntry, and otherwise tries the generators for time,
 * number, URL, e-mail, hyphenated, suffixed, acronym and compound spellings in turn, ending with
 * FreeTTS letter-to-sound. Generators split text into smaller words, look each one up through
 * getWord again, and join the units of their most likely pronunciations. Every created Word is
 * stored in both dictionary and wordDictionary, so a spelling is built once and later found in the
 * cache. The FreeTTS lexicon is loaded on first use and kept in a field.
 */
package edu.cmu.sphinx.linguist.dictionary;

import com.sun.speech.freetts.en.us.CMULexicon;

import edu.cmu.sphinx.linguist.acoustic.Unit;
import edu.cmu.sphinx.linguist.acoustic.UnitManager;
import edu.cmu.sphinx.util.props.ConfigurationManagerUtils;
import edu.cmu.sphinx.util.props.S4String;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Extends TextDictionary with pronunciation generation for unknown spellings. The three flags
 * below decide in getWord whether a missing spelling yields null, a replacement word or a
 * generated entry.
 */
public class AutoDictionary extends TextDictionary {

    /**
     * SphinxProperty for the path to the word dictionary file of the addenda.
     */
    @S4String(mandatory = false)
    public final static String PROP_ADDENDA = "addenda";

    /**
     * When true, processEntry appends UnitManager.SILENCE to every non-filler pronunciation it
     * parses from the text. Pronunciations built by the generators never get this extra unit.
     */
    private boolean addSilEndingPronunciation;
    /**
     * Spelling looked up in place of a missing word when missing words are not allowed, or when
     * the text is "<unk>". When null, such lookups return null.
     */
    private String wordReplacement;
    /**
     * Enables the missing-word path in getWord for any spelling other than "<unk>". Whether
     * anything is then built depends on createMissingWords.
     */
    private boolean allowMissingWords;

    /**
     * Only consulted when allowMissingWords is true. False makes getWord return null for an
     * unknown spelling instead of running the generators.
     */
    private boolean createMissingWords;

    /**
     * Turns both resource names into URLs with ConfigurationManagerUtils.resourceToURL and hands
     * all the settings on to the URL constructor.
     */
    public AutoDictionary(String wordDictionaryFile,
                          String fillerDictionaryFile,
                          List<URL> addendaUrlList,
                          boolean addSilEndingPronunciation,
                          String wordReplacement,
                          boolean allowMissingWords,
                          boolean createMissingWords,
                          UnitManager unitManager)
            throws MalformedURLException, ClassNotFoundException {
        this(ConfigurationManagerUtils.resourceToURL(wordDictionaryFile),
                ConfigurationManagerUtils.resourceToURL(fillerDictionaryFile),
                addendaUrlList, addSilEndingPronunciation, wordReplacement,
                allowMissingWords, createMissingWords, unitManager);
    }

    /**
     * Only records the settings and creates the logger. Nothing is read from the URLs here.
     */
    public AutoDictionary(URL wordDictionaryFile,
                          URL fillerDictionaryFile,
                          List<URL> addendaUrlList,
                          boolean addSilEndingPronunciation,
                          String wordReplacement,
                          boolean allowMissingWords,
                          boolean createMissingWords,
                          UnitManager unitManager) {
        this.logger = Logger.getLogger(getClass().getName());
        this.wordDictionaryFile = wordDictionaryFile;
        this.fillerDictionaryFile = fillerDictionaryFile;
        this.addendaUrlList = addendaUrlList;
        this.addSilEndingPronunciation = addSilEndingPronunciation;
        this.wordReplacement = wordReplacement;
        this.allowMissingWords = allowMissingWords;
        this.createMissingWords = createMissingWords;
        this.unitManager = unitManager;
    }

    /**
     * Leaves every flag false and wordReplacement null, so getWord returns null for a missing
     * spelling unless the fields are set some other way.
     */
    public AutoDictionary() {
        //nop
    }

    /**
     * True when the last character is a digit, for example "AH0" but not "AH". An empty phone
     * string throws StringIndexOutOfBoundsException.
     */
    protected boolean isStressed(String phone) {
        return Character.isDigit(phone.charAt(phone.length() - 1));
    }

    /**
     * Drops one trailing stress digit and upper-cases the rest, so "ah1" becomes "AH" and "ng"
     * becomes "NG".
     */
    protected String deStress(String phone) {
        String retPhone = phone;

        if (isStressed(phone)) {
            retPhone = phone.substring(0, phone.length() - 1);
        }
        return retPhone.toUpperCase();
    }

    /**
     * Holds the lexicon once a load has succeeded. A failed load leaves it null, so the next call
     * to freeTTS_G2P tries loading again.
     */
    CMULexicon freeTTS;

    /** Uses FreeTTS as a fall-back option; to generate a pronunciation for a
     * word that is not in the dictionary. Of course this results in a
     * relatively poor quality pronunciation. But at least it's something.
     */
    protected Pronunciation freeTTS_G2P(String text, float probability) {
        Pronunciation p = null;

        try {
            CMULexicon cl;
            // The lexicon is loaded lazily on the first call, then reused through the field on
            // every later call.
            if (freeTTS == null) {
                try {
                    // Builds the FreeTTS lexicon named "cmudict04". load() must complete before
                    // getPhones is called.
                    cl = new CMULexicon("cmudict04");
                    cl.load();

                    freeTTS = cl;
                } catch (Exception ex) {
                    logger.warning("Error loading FreeTTS: " + ex.toString());
                    // A failed load returns null, and the callers read null as "no pronunciation".
                    return p;
                }
            } else {
                cl = freeTTS;
            }

            logger.info("Trying gtp approch for: " + text);
            try {
                // Asks the lexicon for phones with a null part of speech. The lexicon either finds
                // the spelling or derives phones for it.
                String[] phones = cl.getPhones(text, null);

                // Each phone loses its stress digit and is upper-cased, and AX is rewritten as AH.
                // The resulting names are what getCIUnit receives.
                for (int j = 0; j < phones.length; j++) {
                    phones[j] = deStress(phones[j]);
                    if (phones[j].equals("AX")) {
                        phones[j] = "AH";
                    }
                }
                Unit units[] = new Unit[phones.length];
                for (int i = 0; i < phones.length; i++) {
                    // Every phone becomes a context-independent, non-filler unit. An unknown phone
                    // name makes the whole call fall into the catch below and return null.
                    units[i] = getCIUnit(phones[i], false);
                }
                // The pronunciation carries the caller's probability: 1.0 for a pure TTS word, 0.5
                // when it is paired with a composed reading.
                p = new Pronunciation(units, text, probability);
            } catch (Exception ex) {
                logger.warning("freeTTS_G2P: " + ex.toString());
            }
        } catch (Exception ex) {
            logger.warning("Couldn't load FreeTTS: " + ex.toString());
        }
        return p;
    }

    /**
     * Joins the units' string forms with single spaces. trim() removes the trailing space, and a
     * pronunciation with no units gives "".
     */
    protected String pronunciationToPhones(Pronunciation p) {
        StringBuffer allPhones = new StringBuffer();
        Unit[] u = p.getUnits();
        for (int i = 0; i < u.length; i++) {
            allPhones.append(u[i].toString() + " ");
        }
        return allPhones.toString().trim();
    }

    /**
     * Last resort of getWord. It returns the cached word when one exists. Otherwise it builds a
     * single FreeTTS pronunciation at probability 1.0, or returns null when FreeTTS gives nothing.
     */
    protected Word createTTSPronunciation(String text) {
        Word wordObject = wordDictionary.get(text);

        if (wordObject != null) {
            return wordObject;
        }

        Pronunciation[] p = new Pronunciation[1];

        p[0] = freeTTS_G2P(text, 1.0f);
        if (p[0] == null) {
            return null;
        }

        wordObject = createWord(text, p, false);
        // The pronunciation is linked back to its word only after the Word exists, because the
        // Word is built from the array.
        p[0].setWord(wordObject);
        dictionary.put(text, wordObject.toString());
        wordDictionary.put(text, wordObject);
        logger.warning("Generated TTS pronunciation: " + wordObject.getMostLikelyPronunciation());

        return wordObject;
    }

    /**
     * Builds one pronunciation per reading from getNumberPronunciations, each at probability 1/n.
     * For example, "42" gives the readings "fourty two" and "four two", so the word gets two
     * pronunciations at 0.5 each. Every word of a reading is resolved with getWord, and the units
     * of its most likely pronunciation are appended in order.
     */
    protected Word processNumberWord(String text) {
        Word wordObject = null;
        try {
            // "," and "-" are stripped before parsing, so "$1,000" is read as "$1000". A leading "$"
            // is kept on whole amounts to take the dollar reading; amounts with cents drop it.
            String number = text.replaceAll("[$,-]", "");
            if (text.startsWith("$") && number.indexOf('.') < 0) {
                number = "$" + number;
            }
            // Any text that is not a number reaches Long.parseLong inside this call and throws
            // NumberFormatException. The catch below turns that into a null result, which lets
            // getWord move on to the next generator.
            String[] numberStrings = getNumberPronunciations(number);
            Pronunciation[] p = new Pronunciation[numberStrings.length];
            for (int i = 0; i < numberStrings.length; i++) {
                ArrayList<Unit> allUnits = new ArrayList<Unit>();

                boolean ok = true;
                // Readings are split on single spaces, and empty pieces are skipped. A reading
                // such as " fifteen", from a zero part read without a zero word, still works.
                String[] oneNumberString = numberStrings[i].split(" ");
                for (int j = 0; j < oneNumberString.length; j++) {
                    if (oneNumberString[j].trim().length() == 0) {
                        continue;
                    }
                    // This recursion can itself generate the sub-word when it is missing and
                    // creation is enabled.
                    Word oneNumberWord = getWord(oneNumberString[j].trim());
                    if (oneNumberWord != null) {

                        Unit[] units = oneNumberWord.getMostLikelyPronunciation().getUnits();
                        for (Unit u : units) {
                            allUnits.add(u);
                        }
                    } else {
                        // One unknown word spoils only its own reading, whose slot is left null.
                        ok = false;
                        break;
                    }
                }
                if (ok && allUnits.size() > 0) {
                    // Every reading gets the same share of probability: three readings give 0.333
                    // each.
                    p[i] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 1.0f / p.length);
                } else {
                    p[i] = null;
                }
            }
            wordObject = createWord(text, p, false);
            for (int j = 0; j < p.length; j++) {
                p[j].setWord(wordObject);
            }
            wordDictionary.put(text, wordObject);
            dictionary.put(text, wordObject.toString());
            logger.warning("New number word: " + wordObject.getMostLikelyPronunciation() + " created");
        } catch (NumberFormatException nfe) {
            // ignore because this is illegal number
        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Reads "h:mm" text with exactly one colon. For example, "7:00" gives "seven o'clock", "0:00"
     * gives "zero o'clock", "10:30" gives "ten thirty" and "7:05" gives "seven oh five". The hour
     * is read with addZero false, so "0:15" becomes " fifteen" and the empty piece is skipped
     * later.
     */
    protected Word processTimeWord(String text) {
        Word wordObject = null;

        try {
            String[] timeStrings = text.split(":");
            // "12:30:15" splits into three parts and "1230" into one, so both are rejected here
            // and return null.
            if (timeStrings.length != 2) {
                return wordObject;
            }

            // Parts that are not integers, such as "a:b", throw NumberFormatException, and the
            // catch below returns null.
            int hours = Integer.parseInt(timeStrings[0]);
            int minutes = Integer.parseInt(timeStrings[1]);

            String[] numberStrings = null;

            if (minutes == 0) {
                numberStrings = new String[1];
                if (hours != 0) {
                    numberStrings[0] = fullNumberReading(hours, false) + " o'clock";
                } else {
                    numberStrings[0] = "zero o'clock";
                }
            } else {
                numberStrings = new String[1];
                // Minutes of 10 to 59 are read as a plain number. Minutes of 1 to 9 get "oh" in
                // front, as in "seven oh five".
                if (minutes > 9) {
                    numberStrings[0] = fullNumberReading(hours, false) + " " + fullNumberReading(minutes, false);
                } else {
                    numberStrings[0] = fullNumberReading(hours, false) + " oh " + fullNumberReading(minutes, false);
                }
            }

            // Hard code "reasonable" time entries that are pieced
            // together from other word pronunciations
            Pronunciation[] p = new Pronunciation[numberStrings.length];
            for (int i = 0; i < numberStrings.length; i++) {
                ArrayList<Unit> allUnits = new ArrayList<Unit>();

                boolean ok = true;
                String[] oneNumberString = numberStrings[i].split(" ");
                for (int j = 0; j < oneNumberString.length; j++) {
                    if (oneNumberString[j].trim().length() == 0) {
                        continue;
                    }
                    // Each word, including "o'clock" and "oh", must resolve through getWord.
                    // Otherwise this reading's slot stays null.
                    Word oneNumberWord = getWord(oneNumberString[j].trim());
                    if (oneNumberWord != null) {

                        Unit[] units = oneNumberWord.getMostLikelyPronunciation().getUnits();
                        for (Unit u : units) {
                            allUnits.add(u);
                        }
                    } else {
                        ok = false;
                        break;
                    }
                }
                if (ok && allUnits.size() > 0) {
                    p[i] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 1.0f / p.length);
                } else {
                    p[i] = null;
                }
            }
            wordObject = createWord(text, p, false);
            for (int j = 0; j < p.length; j++) {
                p[j].setWord(wordObject);
            }
            wordDictionary.put(text, wordObject);
            dictionary.put(text, wordObject.toString());
            logger.warning("New time word: " + wordObject.getMostLikelyPronunciation() + " created");

        } catch (NumberFormatException nfe) {
            // ignore because this is illegal number
        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Joins the most likely pronunciations of the hyphen-separated parts, so "well-known" becomes
     * the units of "well" followed by those of "known". Runs of hyphens are first collapsed, so
     * "a--b" reads like "a-b". Any part that does not resolve throws, is logged, and makes the
     * method return null.
     */
    protected Word processHyphenatedWord(String text) {
        Word wordObject = null;
        try {
            // Text without a hyphen returns null without logging, so getWord moves on quietly.
            if (text.indexOf("-") > -1) {
                String[] words = text.replaceAll("[-]+", "-").split("-");
                Word[] subWords = new Word[words.length];
                for (int i = 0; i < words.length; i++) {
                    subWords[i] = getWord(words[i]);
                    if (subWords[i] == null) {
                        throw new Exception("sub-word: " + words[i] + " not found");
                    }
                }
                // A first pass adds up the unit counts to size the output array, and a second pass
                // copies the units in part order.
                int[] uSize = new int[words.length];
                int totalUnitLength = 0;
                for (int i = 0; i < words.length; i++) {
                    uSize[i] = subWords[i].getMostLikelyPronunciation().getUnits().length;
                    totalUnitLength += uSize[i];
                }
                if (totalUnitLength == 0) {
                    throw new Exception("totalUnitLength == 0");
                }
                Unit[] newUnits = new Unit[totalUnitLength];

                int k = 0;
                for (int i = 0; i < words.length; i++) {
                    Pronunciation p = subWords[i].getMostLikelyPronunciation();
                    if (p == null) {
                        throw new Exception("Pronunciation for sub-word " + words[i] + " not found");
                    }
                    Unit[] wordUnits = p.getUnits();
                    if (wordUnits == null) {
                        throw new Exception("Units for sub-word " + words[i] + " not found");
                    }
                    for (int j = 0; j < wordUnits.length; j++) {
                        newUnits[k++] = wordUnits[j];
                    }
                }

                Pronunciation[] p = new Pronunciation[1];
                // There is a single composed reading, so it takes the whole probability of 1.0.
                p[0] = new Pronunciation(newUnits, text, 1.0f);

                wordObject = createWord(text, p, false);
                p[0].setWord(wordObject);
                wordDictionary.put(text, wordObject);
                dictionary.put(text, wordObject.toString());
                StringBuffer result = new StringBuffer("New word: " + wordObject.getMostLikelyPronunciation() + " created from: ");
                for (int i = 0; i < subWords.length; i++) {
                    result.append(subWords[i]);
                    if (i < subWords.length - 1) {
                        result.append(", ");
                    }
                }
                logger.warning(result.toString());
            }
        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Splits text into two known words at the first split point that works and joins their units.
     * A FreeTTS reading is added as a second pronunciation, at 0.5 each.
     */
    protected Word processCompoundWord(String text) {
        Word wordObject = null;
        boolean found = false;

        Word wordSegment1 = null;
        Word wordSegment2 = null;

        // Look for a split point where both halves are known words
        for (int divider = 2; divider < text.length() - 2; divider++) {
            // A part must already have an entry in dictionary before getWord is called on it. That
            // stops getWord from generating pronunciations for arbitrary fragments.
            if (dictionary.get(text.substring(0, divider)) != null) {
                if ((wordSegment1 = getWord(text.substring(0, divider))) != null) {
                    if (dictionary.get(text.substring(divider, text.length())) != null) {
                        if ((wordSegment2 = getWord(text.substring(divider, text.length()))) != null) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!found || wordSegment1 == null || wordSegment2 == null) {
            return wordObject;
        }
        try {
            int uSize1 = wordSegment1.getMostLikelyPronunciation().getUnits().length;
            int uSize2 = wordSegment2.getMostLikelyPronunciation().getUnits().length;
            Unit[] newUnits = new Unit[uSize1 + uSize2];

            int k = 0;
            for (int i = 0; i < uSize1; i++) {
                newUnits[k++] = wordSegment1.getMostLikelyPronunciation().getUnits()[i];
            }
            for (int i = 0; i < uSize2; i++) {
                newUnits[k++] = wordSegment2.getMostLikelyPronunciation().getUnits()[i];
            }

            Pronunciation[] p = new Pronunciation[2];
            // The joined units are one reading at probability 0.5. The FreeTTS reading on the next
            // line takes the other half.
            p[0] = new Pronunciation(newUnits, text, 0.5f);
            p[1] = freeTTS_G2P(text, 0.5f);

            wordObject = createWord(text, p, false);
            p[0].setWord(wordObject);
            p[1].setWord(wordObject);
            wordDictionary.put(text, wordObject);
            dictionary.put(text, wordObject.toString());
            logger.warning("New word: " + wordObject.getMostLikelyPronunciation() + " created from " + wordSegment1 + "+" + wordSegment2);

        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Spells out text of 2 to 4 characters letter by letter. For example, "ibm" joins the most
     * likely pronunciations of "i", "b" and "m". A FreeTTS reading is added as a second
     * pronunciation, each at 0.5.
     */
    protected Word processAcronym(String text) {
        Word wordObject = null;

        // Single characters and spellings longer than 4 characters are not treated as acronyms.
        if ((text.length() < 2) || (text.length() > 4)) {
            return wordObject;
        }
        try {
            ArrayList<Unit> allUnits = new ArrayList<Unit>();

            boolean ok = true;
            Pronunciation[] p = new Pronunciation[2];
            for (int j = 0; j < text.length(); j++) {
                // Each character is looked up as a one-letter word. Any letter that does not
                // resolve abandons the spelled reading, and null is returned.
                Word oneLetterWord = getWord(Character.toString(text.charAt(j)));
                if (oneLetterWord != null) {
                    Unit[] units = oneLetterWord.getMostLikelyPronunciation().getUnits();
                    for (Unit u : units) {
                        allUnits.add(u);
                    }
                } else {
                    ok = false;
                    break;
                }
            }
            if (ok && allUnits.size() > 0) {
                p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                p[1] = freeTTS_G2P(text, 0.5f);

                wordObject = createWord(text, p, false);
                p[0].setWord(wordObject);
                p[1].setWord(wordObject);

                wordDictionary.put(text, wordObject);
                dictionary.put(text, wordObject.toString());
                logger.warning("New acronym: " + wordObject.getMostLikelyPronunciation());
            }
        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Reads "local@domain" as local part, the word "at", then domain, each looked up as a single
     * word. A domain such as "example.com" goes through getWord and can be built by processURL as
     * "example dot com".
     */
    protected Word processEmail(String text) {
        Word wordObject = null;
        ArrayList<String> components = new ArrayList<String>();
        if (text.indexOf("@") > -1) {
            String[] s = text.split("@");
            // Only exactly two parts are accepted. "a@b@c" gives three, and "bob@" gives one
            // because split drops a trailing empty string.
            if (s.length != 2) {
                return wordObject;
            }
            components.add(s[0]);
            components.add("at");
            components.add(s[1]);
            try {
                ArrayList<Unit> allUnits = new ArrayList<Unit>();

                Pronunciation[] p = new Pronunciation[2];
                for (int j = 0; j < components.size(); j++) {
                    // An empty local part is skipped, so "@host" reads as "at host".
                    if (components.get(j).trim().length() == 0) {
                        continue;
                    }
                    Word oneWord = getWord(components.get(j).trim());
                    if (oneWord != null) {

                        Unit[] units = oneWord.getMostLikelyPronunciation().getUnits();
                        for (Unit u : units) {
                            allUnits.add(u);
                        }
                    } else {
                        throw new Exception("Pronunciation for sub-word " + oneWord + " not found");
                    }
                }
                if (allUnits.size() > 0) {
                    p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                } else {
                    p[0] = null;
                }
                wordObject = createWord(text, p, false);

                p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                // The second pronunciation is FreeTTS's reading of the whole address, sharing the
                // probability at 0.5 each.
                p[1] = freeTTS_G2P(text, 0.5f);

                wordObject = createWord(text, p, false);
                p[0].setWord(wordObject);
                p[1].setWord(wordObject);
                wordDictionary.put(text, wordObject);
                dictionary.put(text, wordObject.toString());
                logger.warning("New Email: " + wordObject.getMostLikelyPronunciation());
            } catch (Exception ex) {
                logger.warning("Text: \"" + text + "\" Exception: " + ex);
            }
        }
        return wordObject;
    }

    protected Word processURL(String text) {
        Word wordObject = null;
        ArrayList<String> components = new ArrayList<String>();

        boolean isUrl = false;

        // Text with "@" is left for processEmail, and text without any dot is never treated as a
        // URL.
        if (text != null && (!text.contains("@") && text.contains("."))) {
            if (text.startsWith("http")) {
                isUrl = true;
            } else if (text.startsWith("www.")) {
                isUrl = true;
            } else if (text.startsWith("ftp.")) {
                isUrl = true;
            } else {
                // domain keeps its leading dot, so a length of 3 to 4 means 2 or 3 letters after
                // it. ".com" passes, while ".html" is too long and ".14" has no letters, so "3.14"
                // is not taken as a URL.
                String domain = text.substring(text.lastIndexOf("."));
                if (domain.length() >= 3 && domain.length() <= 4) {
                    isUrl = true;
                    for (int i = 1; i < domain.length(); i++) {
                        if (!Character.isLetter(domain.charAt(i))) {
                            isUrl = false;
                            break;
                        }
                    }
                }
            }

            if (!isUrl) {
                return wordObject;
            }
            // Splits on literal dots and puts "dot" between the parts but not after the last one.
            String[] s = text.split("[.]");
            for (int i = 0; i < s.length; i++) {
                components.add(s[i]);
                if (i < s.length - 1) {
                    components.add("dot");
                }
            }

            try {
                ArrayList<Unit> allUnits = new ArrayList<Unit>();

                Pronunciation[] p = new Pronunciation[2];
                for (int j = 0; j < components.size(); j++) {
                    if (components.get(j).trim().length() == 0) {
                        continue;
                    }
                    // Every part, and "dot" itself, must resolve through getWord. One failure
                    // throws, is logged, and makes the method return null.
                    Word oneWord = getWord(components.get(j).trim());
                    if (oneWord != null) {
                        Unit[] units = oneWord.getMostLikelyPronunciation().getUnits();
                        for (Unit u : units) {
                            allUnits.add(u);
                        }
                    } else {
                        throw new Exception("Pronunciation not found for sub-word: " + oneWord);
                    }
                }
                if (allUnits.size() > 0) {
                    p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                } else {
                    p[0] = null;
                }
                wordObject = createWord(text, p, false);

                p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                p[1] = freeTTS_G2P(text, 0.5f);

                wordObject = createWord(text, p, false);
                p[0].setWord(wordObject);
                p[1].setWord(wordObject);
                wordDictionary.put(text, wordObject);
                dictionary.put(text, wordObject.toString());

                logger.warning("New URL: " + wordObject.getMostLikelyPronunciation());
            } catch (Exception ex) {
                logger.warning("Text: \"" + text + "\" Exception: " + ex);
            }
            return wordObject;
        } else {
            return null;
        }
    }

    /**
     * Builds suffixed forms from a known base word. "'s" or "s'" adds Z, a plain "s" adds Z, and
     * "ing" adds IH NG, so "walking" becomes walk + IH NG. The joined reading and a FreeTTS
     * reading get 0.5 each.
     */
    protected Word processPrefixOrSuffixWord(String text) {
        Word wordObject = null;
        String main;
        Word mainWord;
        ArrayList<Unit> allUnits = new ArrayList<Unit>();
        Pronunciation[] p = new Pronunciation[2];

        try {
            // The possessive endings are tested before the plain "s", so "dog's" strips two
            // characters rather than one.
            if (text.endsWith("'s") || text.endsWith("s'")) {
                main = text.substring(0, text.length() - 2);
                mainWord = getWord(main);
                if (mainWord == null) {
                    return null;
                }
                Unit[] units = mainWord.getMostLikelyPronunciation().getUnits();
                for (Unit u : units) {
                    allUnits.add(u);
                }
                allUnits.add(getCIUnit("Z", false));
            } else if (text.endsWith("s")) {
                main = text.substring(0, text.length() - 1);
                // The plain-"s" form is built only when the base already has a cached Word. A base
                // that is only present as raw text, never looked up, does not qualify.
                if (wordDictionary.get(main) == null) {
                    return null;
                }
                mainWord = getWord(main);
                if (mainWord == null) {
                    return null;
                }
                Unit[] units = mainWord.getMostLikelyPronunciation().getUnits();
                for (Unit u : units) {
                    allUnits.add(u);
                }
                allUnits.add(getCIUnit("Z", false));
            } else if (text.endsWith("ing")) {
                main = text.substring(0, text.length() - 3);
                mainWord = getWord(main);
                if (mainWord == null) {
                    return null;
                }
                Unit[] units = mainWord.getMostLikelyPronunciation().getUnits();
                for (Unit u : units) {
                    allUnits.add(u);
                }
                allUnits.add(getCIUnit("IH", false));
                allUnits.add(getCIUnit("NG", false));
            } else {
                // Text ending in none of these suffixes returns null, and getWord goes on to
                // processAcronym.
                return null;
            }
            if (allUnits.size() > 0) {
                p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);

                p[0] = new Pronunciation(allUnits.toArray(new Unit[allUnits.size()]), text, 0.5f);
                p[1] = freeTTS_G2P(text, 0.5f);

                wordObject = createWord(text, p, false);

                p[0].setWord(wordObject);
                p[1].setWord(wordObject);
                wordDictionary.put(text, wordObject);
                dictionary.put(text, wordObject.toString());
                logger.warning("New Prefix/Suffix Word: " + wordObject.getMostLikelyPronunciation());
            }
        } catch (Exception ex) {
            logger.warning("Text: \"" + text + "\" Exception: " + ex);
        }
        return wordObject;
    }

    /**
     * Produces a report with one "Word:" line, then one line per pronunciation giving its index,
     * probability and space-separated units. A null word gives "".
     */
    protected String analyzeWordObject(Word wordObject) {
        StringBuffer retVal = new StringBuffer();

        if (wordObject != null) {
            retVal.append("Word: " + wordObject.getSpelling() + "\n");
            Pronunciation[] p = wordObject.getPronunciations();
            for (int i = 0; i < p.length; i++) {
                retVal.append("Pronunciation " + i + " (" + p[i].getProbability() + "): " + pronunciationToPhones(p[i]) + "\n");
            }
        }
        return retVal.toString().trim();
    }

    /**
     * Looks in the Word cache first, then in the raw lines. A missing, non-empty spelling takes
     * one of three routes: generation, wordReplacement, or null. Text is lowercased and trailing
     * periods are stripped first, so "U.S.." is looked up as "u.s".
     */
    @Override
    public Word getWord(String text) {
        Word wordObject = null;

        text = text.toLowerCase();
        while (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }

        if ((wordObject = wordDictionary.get(text)) != null) {
            return wordObject;
        }
        String word = dictionary.get(text);

        // A spelling with a raw line is parsed by processEntry. An empty spelling, such as "..."
        // after stripping, skips the missing-word branch and goes to processEntry too.
        if (word == null && !text.equals("")) {

            if (allowMissingWords && !text.equals("<unk>")) {
                if (!createMissingWords) {
                    return null;
                }

                // try to see if we know this thing
                if ((wordObject = processTimeWord(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processNumberWord(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processURL(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processEmail(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processHyphenatedWord(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processPrefixOrSuffixWord(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processAcronym(text)) != null) {
                    return wordObject;
                }

                if ((wordObject = processCompoundWord(text)) != null) {
                    return wordObject;
                }

                // When every generator fails, the FreeTTS reading alone is used, and may still be
                // null.
                return createTTSPronunciation(text);
            } else if (wordReplacement != null) {
                logger.warning("Missing word: " + text);
                // The replacement spelling is resolved through the same getWord logic, and its
                // Word is returned under the replacement's own spelling.
                wordObject = getWord(wordReplacement);
                return wordObject;
            } else {
                return null;
            }
        } else {
            wordObject = processEntry(text);
        }
        return wordObject;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Helpers to convert a number into a list of possible strings
    //
    ///////////////////////////////////////////////////////////////////////////

    protected String getOrdinalPronunciations(String text)
            throws NumberFormatException {
        // Reads the number with addZero true and replaces only the last word with its ordinal
        // form. For example, "21" gives "twenty one" and then "twenty first", and "100" gives "one
        // hundredth". Text that is not a number throws NumberFormatException to the caller.
        long num = Long.parseLong(text);
        String w = fullNumberReading(num, true);
        String[] words = w.split(" ");
        String s = words[words.length - 1];
        // At most one of the rules below applies, because no replacement equals a later key. A
        // last word with no rule, such as "dollars", is left unchanged.
        if (s.length() > 1) {
            if (s.equals("billion")) {
                s = "billionth";
            }
            if (s.equals("million")) {
                s = "millionth";
            }
            if (s.equals("thousand")) {
                s = "thousandth";
            }
            if (s.equals("hundred")) {
                s = "hundredth";
            }
            if (s.equals("ninety")) {
                s = "ninetieth";
            }
            if (s.equals("eighty")) {
                s = "eightieth";
            }
            if (s.equals("seventy")) {
                s = "seventieth";
            }
            if (s.equals("sixty")) {
                s = "sixtieth";
            }
            if (s.equals("fifty")) {
                s = "fiftieth";
            }
            if (s.equals("fourty")) {
                s = "fourtieth";
            }
            if (s.equals("thirty")) {
                s = "thirtieth";
            }
            if (s.equals("twenty")) {
                s = "twentieth";
            }
            if (s.equals("nineteen")) {
                s = "nineteenth";
            }
            if (s.equals("eighteen")) {
                s = "eighteenth";
            }
            if (s.equals("seventeen")) {
                s = "seventeenth";
            }
            if (s.equals("sixteen")) {
                s = "sixteenth";
            }
            if (s.equals("fifteen")) {
                s = "fifteenth";
            }
            if (s.equals("fourteen")) {
                s = "fourteenth";
            }
            if (s.equals("thirteen")) {
                s = "thirteenth";
            }
            if (s.equals("twelve")) {
                s = "twelfth";
            }
            if (s.equals("eleven")) {
                s = "eleventh";
            }
            if (s.equals("ten")) {
                s = "tenth";
            }
            if (s.equals("nine")) {
                s = "ninth";
            }
            if (s.equals("eight")) {
                s = "eighth";
            }
            if (s.equals("seven")) {
                s = "seventh";
            }
            if (s.equals("six")) {
                s = "sixth";
            }
            if (s.equals("five")) {
                s = "fifth";
            }
            if (s.equals("four")) {
                s = "fourth";
            }
            if (s.equals("three")) {
                s = "third";
            }
            if (s.equals("two")) {
                s = "second";
            }
            if (s.equals("one")) {
                s = "first";
            }
            if (s.equals("zero")) {
                s = "zeroth";
            }
        }
        words[words.length - 1] = s;
        StringBuffer r = new StringBuffer();
        for (String q : words) {
            r.append(q + " ");
        }
        return r.toString().trim();
    }

    /**
     * Reads each character as a digit word, so "405" gives "four zero five". A character that is
     * not a digit throws NumberFormatException from Integer.parseInt.
     */
    protected String getDigitPronunciations(String text) {
        StringBuffer digits = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            int digit = Integer.parseInt(Character.toString(text.charAt(i)), 10);
            switch (digit) {
                case 0:
                    digits.append(" zero");
                    break;
                case 1:
                    digits.append(" one");
                    break;
                case 2:
                    digits.append(" two");
                    break;
                case 3:
                    digits.append(" three");
                    break;
                case 4:
                    digits.append(" four");
                    break;
                case 5:
                    digits.append(" five");
                    break;
                case 6:
                    digits.append(" six");
                    break;
                case 7:
                    digits.append(" seven");
                    break;
                case 8:
                    digits.append(" eight");
                    break;
                case 9:
                    digits.append(" nine");
                    break;
            }
        }
        return digits.toString().trim();
    }

    // Creates a list of possible readings for a number given as a string.

    protected String[] getNumberPronunciations(String text) throws NumberFormatException {
        // The branches below run in order, and each special form returns early. Plain integers
        // fall through to the standard, year-style and digit-by-digit readings.
        ArrayList<String> possibleReadings = new ArrayList<String>();

        // Decade forms such as "1980s" take every reading of "1980" and pluralise its final tens
        // word, giving for example "nineteen eighties". The text must be longer than 2 characters,
        // so a bare "0s" is not handled here.
        if (text.length() > 2 && text.endsWith("0s")) {
            // we have something like 1940s, 1980s, 2000s etc.
            String n = text.substring(0, text.length() - 1);
            String[] s = getNumberPronunciations(n);
            if (s != null) {
                for (String p : s) {
                    // A reading that is exactly "zero", as for "00s", becomes "naughties".
                    if (p.equals("zero")) {
                        p = p.replaceAll("zero", "naughties");
                    }
                    // Only the final word is pluralised.
                    if (p.endsWith("ten")) {
                        p = p.replaceAll("ten$", "tens");
                    }
                    if (p.endsWith("twenty")) {
                        p = p.replaceAll("twenty$", "twenties");
                    }
                    if (p.endsWith("thirty")) {
                        p = p.replaceAll("thirty$", "thirties");
                    }
                    if (p.endsWith("fourty")) {
                        p = p.replaceAll("fourty$", "fourties");
                    }
                    if (p.endsWith("fifty")) {
                        p = p.replaceAll("fifty$", "fifties");
                    }
                    if (p.endsWith("sixty")) {
                        p = p.replaceAll("sixty$", "sixties");
                    }
                    if (p.endsWith("seventy")) {
                        p = p.replaceAll("seventy$", "seventies");
                    }
                    if (p.endsWith("eighty")) {
                        p = p.replaceAll("eighty$", "eighties");
                    }
                    if (p.endsWith("ninety")) {
                        p = p.replaceAll("ninety$", "nineties");
                    }
                    if (p.endsWith("hundred")) {
                        p = p.replaceAll("hundred$", "hundreds");
                    }
                    if (p.endsWith("thousand")) {
                        p = p.replaceAll("thousand$", "thousands");
                    }
                    possibleReadings.add(p);
                }
            }
            return possibleReadings.toArray(new String[possibleReadings.size()]);
        } else if (text.length() > 1 && text.startsWith("$")) {
            // dollar reading
            String n = text.substring(1, text.length());
            long num = Long.parseLong(n);
            String f = fullNumberReading(num, false);
            if (f != null) {
                if (num == 1) {
                    possibleReadings.add(f + " dollar");
                } else {
                    possibleReadings.add(f + " dollars");
                }
                possibleReadings.add(f);
            }
            return possibleReadings.toArray(new String[possibleReadings.size()]);
        } else if (text.length() > 2) {
            String suffix = text.substring(text.length() - 2, text.length());
            if (suffix.equals("st") ||
                    suffix.equals("nd") ||
                    suffix.equals("rd") ||
                    suffix.equals("th")) {
                String s = getOrdinalPronunciations(text.substring(0, text.length() - 2));

                if (s != null && !possibleReadings.contains(s)) {
                    possibleReadings.add(s);
                }
                return possibleReadings.toArray(new String[possibleReadings.size()]);
            }
        }
        // Percentages reuse every reading of the bare number. For example, "50%" gives "fifty
        // percent" and "five zero percent".
        if (text.length() > 1 && text.endsWith("%")) {
            // % reading
            String n = text.substring(0, text.length() - 1);
            String[] s = getNumberPronunciations(n);
            if (s != null) {
                for (String r : s) {
                    if (!possibleReadings.contains(r + " percent")) {
                        possibleReadings.add(r + " percent");
                    }
                }
            }
            return possibleReadings.toArray(new String[possibleReadings.size()]);
        } else if (text.length() > 2) {
            // Decimals are read as the whole part, "point", and each digit of the fraction. "3.14"
            // gives "three point one four" and "0.5" gives "zero point five". This is the only
            // reading returned for them.
            int pointIndex = text.indexOf('.');
            if (pointIndex >= 0) {
                long whole = Long.parseLong(text.substring(0, pointIndex));
                String fraction = text.substring(pointIndex + 1, text.length());
                String s = fullNumberReading(whole, true) + " point " + getDigitPronunciations(fraction);
                if (s != null && !possibleReadings.contains(s)) {
                    possibleReadings.add(s);
                }
                return possibleReadings.toArray(new String[possibleReadings.size()]);
            }
        }

        // Any other text that is not a plain integer throws here. That is what makes
        // processNumberWord reject ordinary words.
        long num = Long.parseLong(text);

        // standard reading
        String f = fullNumberReading(num, true);
        if (f != null && !possibleReadings.contains(f)) {
            possibleReadings.add(f);
        }

        // Four-digit numbers also get pair readings from the first two digits and the last two.
        // "1984" gives "nineteen eighty four", and a last pair below 10 inserts "zero", so "1905"
        // gives "nineteen zero five".
        if (num > 999 && num < 10000) {
            String[] first = getNumberPronunciations(Integer.toString((int) (num / 100)));
            String[] second = getNumberPronunciations(Integer.toString((int) (num % 100)));

            for (String s : first) {
                for (String t : second) {
                    if (num % 100 < 10) {
                        if (!possibleReadings.contains(s + " zero " + t)) {
                            possibleReadings.add(s + " zero " + t);
                        }
                    } else if (!possibleReadings.contains(s + " " + t)) {
                        possibleReadings.add(s + " " + t);
                    }
                }
            }
        }

        // digit by digit reading
        String d = getDigitPronunciations(text);
        if (d != null && !possibleReadings.contains(d)) {
            possibleReadings.add(d);
        }
        return possibleReadings.toArray(new String[possibleReadings.size()]);
    }

    // Spells out a number in words, recursing on billions, millions and thousands

    protected String fullNumberReading(long num, boolean addZero) {
        // number keeps the original value, because num is reduced below. Only a whole input of 0
        // may produce the word "zero".
        long number = num;

        // Larger magnitudes recurse on the quotient and the remainder. 2000005 gives "two million"
        // plus " five", and the remainder 0 in 3000 gives "" and is removed by trim.
        if (num > 999999999) {
            String s = fullNumberReading(num / 1000000000, false) + " billion " + fullNumberReading(num % 1000000000, false);
            return s.trim();
        } else if (num > 999999) {
            String s = fullNumberReading(num / 1000000, false) + " million " + fullNumberReading(num % 1000000, false);
            return s.trim();
        } else if (num > 999) {
            String s = fullNumberReading(num / 1000, false) + " thousand " + fullNumberReading(num % 1000, false);
            return s.trim();
        }

        StringBuffer s = new StringBuffer();
        // Isolates the hundreds digit times 100. For 345, 345 % 1000 - 345 % 100 = 345 - 45 = 300.
        int hundreds = (int) ((num % 1000) - (num % 100));
        if (hundreds > 0) {
            switch (hundreds) {
                case 100:
                    s.append(" one");
                    break;
                case 200:
                    s.append(" two");
                    break;
                case 300:
                    s.append(" three");
                    break;
                case 400:
                    s.append(" four");
                    break;
                case 500:
                    s.append(" five");
                    break;
                case 600:
                    s.append(" six");
                    break;
                case 700:
                    s.append(" seven");
                    break;
                case 800:
                    s.append(" eight");
                    break;
                case 900:
                    s.append(" nine");
                    break;
            }
            s.append(" hundred");
            num = num % 100;
        }

        // For 45, tens = 45 - 5 = 40 and ones = 5. tens == 10 selects the teen words instead.
        int tens = (int) ((num % 100) - (num % 10));
        int ones = (int) (num % 10);
        if (tens == 10) {
            switch (ones) {
                case 0:
                    s.append(" ten");
                    break;
                case 1:
                    s.append(" eleven");
                    break;
                case 2:
                    s.append(" twelve");
                    break;
                case 3:
                    s.append(" thirteen");
                    break;
                case 4:
                    s.append(" fourteen");
                    break;
                case 5:
                    s.append(" fifteen");
                    break;
                case 6:
                    s.append(" sixteen");
                    break;
                case 7:
                    s.append(" seventeen");
                    break;
                case 8:
                    s.append(" eighteen");
                    break;
                case 9:
                    s.append(" nineteen");
                    break;
            }
        } else {
            switch (tens) {
                case 20:
                    s.append(" twenty");
                    break;
                case 30:
                    s.append(" thirty");
                    break;
                case 40:
                    s.append(" fourty");
                    break;
                case 50:
                    s.append(" fifty");
                    break;
                case 60:
                    s.append(" sixty");
                    break;
                case 70:
                    s.append(" seventy");
                    break;
                case 80:
                    s.append(" eighty");
                    break;
                case 90:
                    s.append(" ninety");
                    break;
            }

            switch (ones) {
                case 0:
                    // "zero" is added only for an input of 0 with addZero set. Numbers such as 20
                    // or 100 never get a trailing zero, and callers using false get "" for 0.
                    if (number == 0 && addZero) {
                        s.append(" zero");
                    }
                    break;
                case 1:
                    s.append(" one");
                    break;
                case 2:
                    s.append(" two");
                    break;
                case 3:
                    s.append(" three");
                    break;
                case 4:
                    s.append(" four");
                    break;
                case 5:
                    s.append(" five");
                    break;
                case 6:
                    s.append(" six");
                    break;
                case 7:
                    s.append(" seven");
                    break;
                case 8:
                    s.append(" eight");
                    break;
                case 9:
                    s.append(" nine");
                    break;
            }
        }
        return s.toString().trim();
    }

    /**
     * Helper method for creating a word.
     *
     * @param text          the spelling of the word
     * @param pronunciation the pronunciation of the word
     * @param isFiller      if true, the word is a filler word
     * @return a word with the given information
     */
    private Word createWord(String text, Pronunciation[] pronunciation, boolean isFiller) {
        Word word = new Word(text, pronunciation, isFiller);
        // The spelling's entry in dictionary is replaced by the Word's string form, so
        // dictionary.get(text) is non-null afterwards.
        dictionary.put(text, word.toString());
        return word;
    }

    /**
     * Returns the Word object associated with the given text.
     *
     * @param word the word of interest
     * @return the word object
     */
    private Word processEntry(String word) {
        List<Pronunciation> pList = new LinkedList<Pronunciation>();
        int count = 0;
        boolean isFiller = false;
        String line;
        // Reads the variants "word", "word(2)", "word(3)" and so on until the first one that is
        // missing. "read" and "read(2)" give two pronunciations, and a gap stops the scan, so
        // "read(3)" is ignored without "read(2)".
        do {
            count++;
            String lookupWord = word;
            if (count > 1) {
                lookupWord += "(" + count + ")";
            }
            line = dictionary.get(lookupWord);
            if (line != null) {
                StringTokenizer st = new StringTokenizer(line);
                // The first token of each line is a tag, and "-F-" marks a filler. The filler flag
                // of the last variant read is the one given to the Word.
                String tag = st.nextToken();
                isFiller = tag.startsWith("-F-");
                // The tokens left after the tag are the unit names, one per unit, in order.
                int unitCount = st.countTokens();
                Unit units[] = new Unit[unitCount];

                for (int i = 0; i < units.length; i++) {
                    String unitName = st.nextToken();
                    units[i] = getCIUnit(unitName, isFiller);
                }

                // Silence is appended by copying into an array one element longer, for non-filler
                // words only.
                if (!isFiller && addSilEndingPronunciation) {
                    units = Arrays.copyOf(units, unitCount + 1);
                    units[unitCount] = UnitManager.SILENCE;
                }
                // Each variant gets probability 1.0 and a null spelling until setWord links it to
                // the Word below.
                pList.add(new Pronunciation(units, null, 1.0f));
            }
        } while (line != null);

        Pronunciation[] pronunciations = new Pronunciation[pList.size()];
        pList.toArray(pronunciations);
        // A spelling with no lines still yields a Word, with an empty pronunciation array, and it
        // is cached like any other.
        Word wordObject = createWord(word, pronunciations, isFiller);
        for (Pronunciation pronunciation : pronunciations) {
            pronunciation.setWord(wordObject);
        }
        wordDictionary.put(word, wordObject);
        return wordObject;
    }

}

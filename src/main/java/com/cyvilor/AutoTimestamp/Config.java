/*
 * Builds a complete Sphinx4 recognizer whose grammar is made from a reference text, and keeps
 * every built component in a field. configure picks the audio stream format and acoustic model
 * from the model name and loads the model by reflection. It then chains the dictionary, grammar,
 * flat linguist, front-end pipeline, scorer, search manager, decoder and recognizer, each built
 * from the ones before it. The grammar is also registered as a result listener on the recognizer.
 * The getters return null until configure has finished, so callers construct, call configure, then
 * fetch the recognizer, stream source and grammar.
 */
package com.cyvilor.AutoTimestamp;

import edu.cmu.sphinx.decoder.Decoder;
import edu.cmu.sphinx.decoder.pruner.SimplePruner;
import edu.cmu.sphinx.decoder.scorer.ThreadedAcousticScorer;
import edu.cmu.sphinx.decoder.search.SearchManager;
import edu.cmu.sphinx.decoder.search.SimpleBreadthFirstSearchManager;
import edu.cmu.sphinx.decoder.search.SortingActiveListFactory;
import edu.cmu.sphinx.frontend.DataBlocker;
import edu.cmu.sphinx.frontend.DataProcessor;
import edu.cmu.sphinx.frontend.FrontEnd;
import edu.cmu.sphinx.frontend.endpoint.SpeechClassifier;
import edu.cmu.sphinx.frontend.endpoint.SpeechMarker;
import edu.cmu.sphinx.frontend.feature.BatchCMN;
import edu.cmu.sphinx.frontend.feature.DeltasFeatureExtractor;
import edu.cmu.sphinx.frontend.feature.FeatureTransform;
import edu.cmu.sphinx.frontend.filter.EnergyFilter;
import edu.cmu.sphinx.frontend.filter.Preemphasizer;
import edu.cmu.sphinx.frontend.frequencywarp.MelFrequencyFilterBank;
import edu.cmu.sphinx.frontend.transform.DiscreteCosineTransform;
import edu.cmu.sphinx.frontend.transform.DiscreteFourierTransform;
import edu.cmu.sphinx.frontend.util.StreamDataSource;
import edu.cmu.sphinx.frontend.window.RaisedCosineWindower;
import edu.cmu.sphinx.instrumentation.MemoryTracker;
import edu.cmu.sphinx.instrumentation.Monitor;
import edu.cmu.sphinx.instrumentation.SpeedTracker;
import edu.cmu.sphinx.linguist.Linguist;
import edu.cmu.sphinx.linguist.acoustic.UnitManager;
import edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader;
import edu.cmu.sphinx.linguist.acoustic.tiedstate.TiedStateAcousticModel;
import edu.cmu.sphinx.linguist.dictionary.AutoDictionary;
import edu.cmu.sphinx.linguist.dictionary.Dictionary;
import edu.cmu.sphinx.linguist.flat.FlatLinguist;
import edu.cmu.sphinx.linguist.language.grammar.AutocueTextAlignerGrammar;
import edu.cmu.sphinx.linguist.language.grammar.Grammar;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.util.LogMath;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Config {
 	/**
 	 * These scores and the language weight are passed to the FlatLinguist in configure.
 	 */
 	private double wordInsertionProbability 		= 0.1;
    private double silenceInsertionProbability		= 1f;
    private double outOfGrammarBranchProbability 	= 1E-20;
    private double phoneInsertionProbability 		= 1E-10;
    private float  languageWeight 					= 8f;
    
	/**
	 * Both beam widths go to the SortingActiveListFactory, and relativeBeamWidth is also passed to
	 * the search manager itself.
	 */
	private int absoluteBeamWidth 					= -1;
    private double relativeBeamWidth 				= 1E-90;

    private URL wordDictUrl;
    private URL fillerDictUrl;

    /**
     * This one instance is handed to the model loader, the dictionary, the acoustic model and the
     * linguist.
     */
    private UnitManager unitManager					= new UnitManager();
    private Dictionary dictionary;
    private Grammar    grammar;
    private Sphinx3Loader 		modelLoader;
    private URL modelLocation;

    /**
     * Shared by the model loader and the grammar.
     */
    private LogMath logMath							= LogMath.getLogMath();
    private TiedStateAcousticModel model;
    private Linguist linguist;
    private SearchManager searchManager;
    private SimplePruner pruner						= new SimplePruner();
    private ThreadedAcousticScorer scorer;
    private FrontEnd frontEnd;
    /**
     * Filled in configure. The order of the add calls is the order in which the front end
     * processes the audio.
     */
    private List<DataProcessor> pipeline 			= new ArrayList<DataProcessor>();
    private Decoder decoder;
    private Recognizer recognizer;
    
    /**
     * The list is handed to the Recognizer before the debug trackers are added to it.
     */
    private List<Monitor> monitors					= new ArrayList<Monitor>();
    private StreamDataSource streamDataSource;
    
    // node pattern handed to the aligner grammar
    private int nodePattern = 2; 
    
	/**
	 * Passed to the FlatLinguist together with outOfGrammarBranchProbability.
	 */
	private boolean bOutOfGrammar 					= true;
    
    /**
     * Controls both log output and whether memory and speed trackers are attached.
     */
    private boolean debug 							= false;
    
    public Config(boolean isDebug)
    {
    	debug = isDebug;
    }
    
    private void log(String msg)
    {
    	if (debug)
    		System.out.println(msg);
    }
    
    /**
     * Returns true on success and throws on any failure. acousticModel must be one of the five
     * names tested below, or it throws "Unsupported acoustic model.". The stream source is already
     * created when that happens.
     */
    public boolean configure(String baseText, String acousticModel, boolean fixDCbias) throws Exception
    {    
    	// The model and dictionary paths below are appended straight onto this string, so it must
    	// end with a path separator.
    	String classWorkingPath = getWorkingPath();
    	log("Class working path: " + classWorkingPath);
    	
    	// Acoustic models marked 8k use an 8kHz stream format,
    	// all others 16kHz
        if (acousticModel.endsWith("-8k"))
        	streamDataSource = new StreamDataSource(8000, 2, 16, false, true);
        else
        	streamDataSource = new StreamDataSource(16000, 2, 16, false, true);

        String mdefLoc;
        String dictLoc;

        // Load Dictionary locations (relative to application)
        try
        {
        	// Both dictionaries are read from inside models/dict.jar, using a jar: URL with "!/"
        	// separating the jar from the entry.
        	wordDictUrl = new URL("jar:file:" + classWorkingPath + 
			"models/dict.jar!/dict/cmudict.0.7a");
        	
        	fillerDictUrl = new URL("jar:file:" + classWorkingPath + 
			"models/dict.jar!/dict/fillerdict");
        	
        	// Given a value here so both are definitely assigned. Every supported model branch
        	// below sets mdefLoc to "mdef" and dictLoc to "".
        	mdefLoc = "";
        	dictLoc = "";
        } catch (Exception e)
        {
        	System.err.println("Error loading dictionary: " + wordDictUrl);
        	throw e;
        }

        try
        {
	        // Set AM location, based on the selected acoustic model
	        if (acousticModel.equals("Jason-16k"))
	        {
	        	modelLocation = new URL("jar:file:" + classWorkingPath + 
				"models/jason16k.jar!/jason16k");
	        	mdefLoc = "mdef";
	        	dictLoc = "";
	        } else
	        if (acousticModel.equals("Jason-8k"))
	        {
	        	modelLocation = new URL("jar:file:" + classWorkingPath + 
				"models/jason8k.jar!/jason8k");
	        	mdefLoc = "mdef";
	        	dictLoc = "";
	        } else
            if (acousticModel.equals("enus-ptm-8k"))
	        {
	            modelLocation = new URL("jar:file:" + classWorkingPath + 
	                    "models/enus-ptm-8k.jar!/cmusphinx-en-us-ptm-8khz-5.2");
	            mdefLoc = "mdef";
	            dictLoc = "";
	        } else
	        if (acousticModel.equals("wsj-8k"))
	        {
	        	// Unlike the other models, wsj-8k is read from a plain directory rather than a
	        	// jar.
	        	modelLocation = new URL("file:" + classWorkingPath + 
				"models/wsj8k");
	        	mdefLoc = "mdef";
	        	dictLoc = "";
	        } else
	        if (acousticModel.equals("cmu52cont_adapt-16k"))
	        {
	        	modelLocation = new URL("jar:file:" + classWorkingPath + 
				"models/cmu52cont_adapt-16k.jar!/cmusphinx-5prealpha-en-us-2.0_adapt");
	        	mdefLoc = "mdef";
	        	dictLoc = "";
	        }
	        else
	        {
	        	// Caught by the outer handler, which prints the message and rethrows.
	        	throw new Exception ("Unsupported acoustic model.");
	        }
	        
			Constructor<?> constructor;
			Object[] args;
			
			// The loader is found by reflection so one build runs against any Sphinx3Loader
			// constructor signature tried below. Each argument list must keep its order and types in
			// step with the parameter class lists.
			try
			{
				// First, try the dev branch version
				constructor = Class.forName("edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader").getConstructor
				(
						URL.class, String.class, String.class, LogMath.class, UnitManager.class, boolean.class, boolean.class, int.class, float.class, float.class, float.class, boolean.class
				);
				
				// The order and types must match the parameter classes listed in getConstructor
				// just above.
				args = new Object[] {
						modelLocation,
						mdefLoc, dictLoc, logMath,
						unitManager, true, true,
						39, 0.0f, 1e-7f, 0.0001f, true};
			}
			catch (NoSuchMethodException exLoc)
			{
				// Failing that (i.e.; this doesn't seem to
				// be the dev branch of sphinx4) then load 
				// the legacy version.
				try
				{
					constructor = Class.forName("edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader").getConstructor(
							URL.class, String.class, String.class, LogMath.class, UnitManager.class, 
							float.class, float.class, float.class, boolean.class
					);
					
					args = new Object[] {
							modelLocation, mdefLoc, dictLoc, logMath,
							unitManager, 0.0f, 1e-7f, 0.0001f, true};
				}
				catch (NoSuchMethodException exLegacy)
				{
					// Finally the released version, which reads every model file under
					// modelLocation and keeps the 4 top Gaussians.
					constructor = Class.forName("edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader").getConstructor(
							URL.class, UnitManager.class, float.class, float.class, float.class, int.class, boolean.class
					);
					
					args = new Object[] {
							modelLocation, unitManager, 0.0f, 1e-7f, 0.0001f, 4, true};
				}
			}
	    		
	    	// newInstance wraps constructor failures in an exception, so the wrapped cause is
	    	// passed on here with the model location.
	    	try
	    	{
	    		modelLoader = (Sphinx3Loader) constructor.newInstance(args);
			}
			catch (Exception ex)
			{
				Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
				System.err.println("Error loading AM: " + cause);
				throw new Exception("Couldn't load acoustic model from: " +
								modelLocation + "\r\n" + cause, cause);
			}
	    	    	
	    	if (modelLoader == null || modelLocation == null)
	    	{	
	    		System.err.println("Couldn't load acoustic model from: " +
	        						modelLocation);
	    		throw new Exception("Couldn't load acoustic model from: " +
								modelLocation);
	    	}
	    	else
	    	{
	    		log("Loading AM: " + acousticModel + " from " + modelLocation);
	    	}
	    	
        } catch (Exception e)
        {
        	System.err.println(e.getMessage());
        	throw e;
        }
        
        
        {
 		    try {
 		    	// No extra dictionary URLs are given (empty list). On failure, only the original
 		    	// message is carried into the new exception.
 		    	dictionary = new AutoDictionary
 				(
 					wordDictUrl, fillerDictUrl, new ArrayList<URL>(),
 					false, "<sil>", true, true, unitManager	
 				);		
 				
 			} catch (Exception possibleException) {
 				System.err.println("Error loading dictionary: " + wordDictUrl);
 				
 				throw new Exception ("Couldn't load dictionary from: " +
 									 wordDictUrl + "\r\n" + 
 									 possibleException.getMessage());
 				
 			}
         }
        
        
        // Built from the loader created above. unitManager is the same instance the loader
        // received.
        model = new TiedStateAcousticModel(modelLoader, unitManager, true);
        // The reference text is set right after construction, before the grammar is handed to the
        // linguist and registered as a result listener.
        grammar = new AutocueTextAlignerGrammar
        (
        	logMath, false, true, false, false, dictionary, nodePattern
        );
        ((AutocueTextAlignerGrammar) grammar).setReferenceText(baseText, false, true);

        linguist = new FlatLinguist
        (
        	model, grammar, unitManager,
            wordInsertionProbability, silenceInsertionProbability,
        	0.02, 1.0, languageWeight, 
        	false, false, true, bOutOfGrammar, outOfGrammarBranchProbability,
        	phoneInsertionProbability,
        	model
        );

        // The stream source comes first and is followed by the DataBlocker. The processors after
        // them apply in the order added.
        pipeline.add(streamDataSource);
        pipeline.add(new DataBlocker(10));
        
        // Exactly one Preemphasizer is added either way. With fixDCbias it runs before the speech
        // classifier and marker, otherwise right after them.
        if (fixDCbias)
        	pipeline.add ( new Preemphasizer(0.97) );

        pipeline.add ( new SpeechClassifier
            (10, 0.003, 10, 0) );
        
        pipeline.add ( new SpeechMarker
            (200, 250, 100) );
        
        if (!fixDCbias)
        	pipeline.add ( new Preemphasizer(0.97) );
        
        pipeline.add ( new RaisedCosineWindower
            (0.46, 25.625f, 10) );
        
        pipeline.add ( new DiscreteFourierTransform(-1,false) );
        pipeline.add ( new EnergyFilter
            (2.0) );
        
        // The first DiscreteCosineTransform argument matches the filter count of the filter bank
        // just before it (20 for 8 kHz, 40 for 16 kHz), and both variants keep 13 cepstra. The
        // 3500 Hz upper limit stays below the 4000 Hz Nyquist limit of 8 kHz audio.
        if (acousticModel.endsWith("-8k"))
        {
        	log("Configuring for 8kHz Acoustic Model");
        	
        	pipeline.add ( new MelFrequencyFilterBank
            	(130,3500,20) );
        	
        	pipeline.add ( new DiscreteCosineTransform
                (20,13));
        }
        else
        {
        	log("Configuring for 16kHz Acoustic Model");
        	
        	pipeline.add ( new MelFrequencyFilterBank
            	(130, 6800.0, 40) );
        	
        	pipeline.add ( new DiscreteCosineTransform
                (40,13));
        }
        
        pipeline.add ( new BatchCMN() );
        pipeline.add ( new DeltasFeatureExtractor(3) );
                
        if (acousticModel.startsWith("xxx"))
        {
        	// Load the FeatureTransform into the FrontEnd pipeline.
        	try
			{
				FeatureTransform ft = new FeatureTransform(modelLoader);
			
				if (ft != null)
					pipeline.add ( ft );
		        
			} catch (Exception e) {
				System.err.println(e);
				throw e;
			}
        }
        	
        // The scorer pulls its feature frames from this front end.
        frontEnd = new FrontEnd(pipeline);
        scorer = new ThreadedAcousticScorer
            (frontEnd, null, 10, true, 0, 5);

        // Combines the linguist's search graph, the pruner and the scorer, and keeps active paths
        // within the beam widths from the fields.
        searchManager = new SimpleBreadthFirstSearchManager
            (linguist, pruner, scorer,
             new SortingActiveListFactory
                 (absoluteBeamWidth, relativeBeamWidth),
                 false, relativeBeamWidth, 0, true);

        decoder = new Decoder
            (searchManager, false, false, new ArrayList<>(), 100000);
    
        // The grammar cast is valid because it was built as an AutocueTextAlignerGrammar above. As
        // a listener, it receives each recognition result.
        recognizer = new Recognizer(decoder, monitors);
        recognizer.addResultListener((AutocueTextAlignerGrammar) grammar);
        
        // In debug mode, monitor performance of the recognizer
        if (debug)
        {
	        // Monitor memory use
	        monitors.add(new MemoryTracker(recognizer,true,false));
	        // Monitor speed
	        monitors.add(new SpeedTracker(recognizer,frontEnd,false,false,false,true));
        }
        
        return true;
    }
    
    /**
     * Resolves the directory that the system class loader maps to ".", as a file-system path.
     */
    public String getWorkingPath()
    {
 		return ClassLoader.getSystemClassLoader().getResource(".").getPath();
    }
    
    /**
     * Null until configure has completed.
     */
    public Recognizer getRecognizer()
    {
   		return recognizer;
    }
    
    public StreamDataSource getStreamDataSource()
    {
   		return streamDataSource;
    }
        
    public Grammar getGrammar()
    {
   		return grammar;
    }
    
}

/*
 * Command-line entry point that checks the Java runtime, reads the transcript, audio and output
 * paths plus options, and passes them to a Body that does the work. Control runs one way: version
 * check, the -license and -test modes, option parsing, an optional argument dump, then icon setup
 * when not silent. After that it builds the GUI, Config and Body, gives the Body its settings and
 * calls run(). Every path ends in System.exit, with code 1 for an old runtime, 2 for a failure
 * while configuring the Body, 3 for an exception from run(), 100 for a run without success, and -1
 * for usage or license exits.
 */
import com.apple.eawt.Application;
import com.cyvilor.AutoTimestamp.Body;
import com.cyvilor.AutoTimestamp.Config;
import com.cyvilor.AutoTimestamp.GUI;
import com.cyvilor.AutoTimestamp.UnitTest;

import java.awt.Image;
import java.awt.Taskbar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class AutoTimestamp {
	
	/**
	 * Prints usage and then exits with -1, so a call here never returns; the option loop relies on
	 * this to stop at the first invalid argument.
	 */
	public static void showUsageAndExit() {
		System.out.println("Usage: autotimestamp transcript.txt audiosource.xyz outputfile.txt [-s | -silent] [-d | -debug] [-demo] [-in (in time)] [-out (out time)] [-8k] [-at (audio track #)]");
		System.exit(-1);
	}
	
	public static void showLicenseAndExit() {
		System.exit(-1);
	}
    public static void main(final String[] args) {
		System.out.println("AutoTimestamp - Copyright 2018 Example Media Co.");
		System.out.println("Version 7.0.5.0");
		System.out.println("Written by Alex Morgan");
		System.out.println("Sphinx4 Portions Copyright 1999-2008 Carnegie Mellon University.\n" +
								"Sphinx4 Portions Copyright 2002-2008 Sun Microsystems, Inc.\n" +
								"Sphinx4 Portions Copyright 2002-2008 Mitsubishi Electric Research Laboratories.\n" +
								"FreeTTS Portions Copyright 2001-2004 Sun Microsystems, Inc.\n" +
								"FreeTTS Portions Copyright 1999-2001 Language Technologies Institute, Carnegie Mellon University.\n" +
								"All Rights Reserved.  Use is subject to license terms.\n");
		
		// Check Java version
		String javaVersion = System.getProperty("java.version");
		// Parses at most the first three characters of java.version as a number: "1.8.0_292" gives
		// 1.8, "11.0.2" gives "11.", which is 11.0, and "9" gives 9.0. The same value later picks
		// the dock icon API.
		Double ver = Double.valueOf(javaVersion.substring(0, Math.min(3, javaVersion.length())));
		if (ver < 1.6) {
			System.err.println("Java JRE 1.6 or later required.");
			System.exit(1);
		}
		else if (args.length == 1 && args[0].equalsIgnoreCase("-license")) {
			showLicenseAndExit();
		}
		else if (args.length == 2 && args[0].equalsIgnoreCase("-test")) {
			UnitTest.run(args[1]);
			System.exit(0);
		}
		else if (args.length < 3) {
			showUsageAndExit();
		}
		
		String textFile = args[0];
		String wavFile = args[1];
		String outputFile = args[2];

		// Set default option values
		boolean silentMode = false;
		boolean debug = false;
		boolean demoMode = false;
        boolean fixDCbias = false;
		Double minTime = null;
		Double maxTime = null;
		String acousticModel = "Jason-16k";
		Logger.getLogger("").setLevel(Level.OFF); // Disable all Java logging
		Image image = null;
		Long inTime = null;
		Long outTime = null;
		int audioTrack = -1;
		
		// Overide defaults with argument values, if present
		for (int i = 3; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("-silent")) {
				silentMode = true;
			}
			else if (args[i].equalsIgnoreCase("-demo")) {
				demoMode = true;
			}
			else if (args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("-debug")) {
				debug = true;
				Logger.getLogger("").setLevel(Level.WARNING); // enable Java logging
			}
			else if (args[i].equalsIgnoreCase("-in") && i < args.length - 1) {
				inTime = Long.parseLong(args[i+1]);
				i++;
			}
			else if (args[i].equalsIgnoreCase("-out") && i < args.length - 1) {
				outTime = Long.parseLong(args[i+1]);
				i++;
			}
            else if (args[i].equalsIgnoreCase("-fixdcbias")) {
                fixDCbias = true;
            }
			else if (args[i].equalsIgnoreCase("-8k")) {
				acousticModel = "Jason-8k";
			}
			else if (args[i].equalsIgnoreCase("-at") && i < args.length - 1) {
				audioTrack = Integer.parseInt(args[i+1]);
				i++;
			}
			else if (args[i].equalsIgnoreCase("-mintime") && i < args.length - 1) {
				minTime = Double.parseDouble(args[i+1]);
				i++;
			}
			else if (args[i].equalsIgnoreCase("-maxtime") && i < args.length - 1) {
				maxTime = Double.parseDouble(args[i+1]);
				i++;
			}
			else {
				System.err.println("Invalid argument: " + args[i]);
				showUsageAndExit();
			}
		}
		
		if (debug) {
			String argString = "";
			
			for (int i = 0; i < args.length; i++) {
				argString += "Arg " + i + ": \"" + args[i] + "\"\n";
			}
			System.out.println(argString);
			if (!silentMode) JOptionPane.showMessageDialog(null, argString,"Args", JOptionPane.ERROR_MESSAGE);
		}
			
		
		// In silent mode no icon is loaded and no GUI is created, so the Body receives a null GUI.
		if (!silentMode) {
			try {
				ImageIcon icon = new ImageIcon(AutoTimestamp.class.getResource("/atslogo.png"), "ATS Logo");
				image = icon.getImage();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Java 1.8 and earlier use the Apple extension for the dock icon; later versions use Taskbar.
			if (System.getProperty("os.name").toLowerCase().indexOf( "mac" ) != -1) {
				try {
					if (ver <= 1.8) {
						Application application = new Application();
						application.setDockIconImage(image);
					}
					else {
						Taskbar taskbar = Taskbar.getTaskbar();
						taskbar.setIconImage(image);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		GUI gui = null;
		if (!silentMode) gui = new GUI(silentMode, image);
		Config config = new Config(debug);
		Body body = new Body(debug, silentMode, demoMode, fixDCbias);
		
		// Assign instance data
		try {
			body.setFiles(textFile, wavFile, outputFile);
			body.setGUI(gui);
			body.setConfig(config);
			body.setAM(acousticModel);
			body.setAudioSegment(inTime, outTime);
			body.setAudioTrack(audioTrack);
			body.setMinMaxTime(minTime, maxTime);
		}
		catch (Exception e) {
			e.printStackTrace();
			if (!silentMode) JOptionPane.showMessageDialog(null, e + "\r\nWorking path: " + config.getWorkingPath(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(2);
		}
		
		try {
			body.run();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (!silentMode) JOptionPane.showMessageDialog(null, e + "\r\nWorking path: " + config.getWorkingPath(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(3);
		}
		
		// run() returning normally is not enough: success() decides between exit 0 and exit 100.
		if (body.success()) System.exit(0);
		else {
			System.err.println("An error has occured.");
			System.exit(100);
		}
    }

}

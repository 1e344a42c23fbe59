/*
 * Shows a small progress window with a progress bar, an average-confidence label and a
 * remaining-time label. Callers first call showGUI, then push values through setProgress,
 * setAvgConfidence and setTimeRemaining, and finally hide the window. Every setter and hideGUI
 * checks its component for null, so calls made before showGUI, or in silent mode, do nothing.
 */
package com.cyvilor.AutoTimestamp;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

public class GUI {
	
 	private JFrame mainWindow;
 	private JProgressBar progressBar;
 	private JLabel confidenceLabel;
 	private JLabel timeRemainingLabel;
 	private JPanel infoPanel;
 	private boolean silentMode;
 	private Image icon;
 	
 	/**
 	 * In silent mode the icon is dropped and showGUI never builds a window. All setters then do
 	 * nothing, because their components stay null.
 	 */
 	public GUI(boolean silentMode, Image iconImg) 
 	{
 		this.silentMode = silentMode;
 		if (!silentMode)
 		{
 			icon = iconImg;
 		}
 	}
 	
 	public void hideGUI()
 	{
 		if (mainWindow != null)
 			mainWindow.setVisible(false);
 	}
 	
 	public void showGUI()
 	{
 		if (silentMode)
 		{
 			// run in the background without a window
 			return;
 		}
 		
 		try 
 		{
 			// If the system look and feel can't be set, the error is ignored and Swing keeps its
 			// default.
 			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
 		}
 		catch(Exception e){};
 		
 		// On a repeated call the previous frame is hidden, not disposed, and replaced by a new
 		// one.
 		hideGUI();		
 		
 		//Create the GUI window.
		mainWindow = new JFrame();
		mainWindow.setTitle("Auto Time Stamp");
		// Closing this window ends the whole JVM.
		mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainWindow.getContentPane().setLayout(new BorderLayout());
		
		mainWindow.setMinimumSize(new Dimension(250, 80));
		mainWindow.setResizable(false);
		mainWindow.setLocationRelativeTo(null);
		
		if (icon != null)
			mainWindow.setIconImage(icon);
		
	 	JPanel barPanel = new JPanel();
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Stays indeterminate until the first setProgress call switches it to a definite value.
		progressBar.setIndeterminate(true);
		barPanel.add(progressBar);
		mainWindow.add(barPanel, BorderLayout.CENTER);
		
		confidenceLabel = new JLabel("--%");
		timeRemainingLabel = new JLabel("Please wait...");
		
		infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.PAGE_AXIS));
		JPanel confidencePanel = new JPanel();
		confidencePanel.add(new JLabel("Average Confidence: "));
		confidencePanel.add(confidenceLabel);
		infoPanel.add(confidencePanel);
		JPanel timeRemainingPanel = new JPanel();
		timeRemainingPanel.add(new JLabel("Time Remaining: "));
		timeRemainingPanel.add(timeRemainingLabel);
		infoPanel.add(timeRemainingPanel);
		mainWindow.add(infoPanel, BorderLayout.PAGE_END);
		
		mainWindow.pack();
		mainWindow.setVisible(true);
 	}
 	
 	public void setProgress(int p)
 	{
 		if (progressBar != null)
 		{
 			progressBar.setIndeterminate(false);
 			// JProgressBar's default range is 0 to 100, so p is read as a percent.
 			progressBar.setValue(p);
 			progressBar.repaint();
 		}
 	}
 	
 	public void setCursor(Cursor c)
 	{
 		if (mainWindow != null)
 		{
 			mainWindow.setCursor(c);
 		}
 	}
 	
 	public void setAvgConfidence(float avg)
 	{
 		if (confidenceLabel != null)
 		{
 			// avg is a fraction that is truncated, not rounded: 0.876 shows as "87%".
 			confidenceLabel.setText((int)(avg*100) + "%");
 			confidenceLabel.repaint();
 		}
 	}
 	
 	/**
 	 * time is in seconds. Only the largest unit is shown, rounded by the next unit down. For
 	 * example, 5400 s gives 1 h 30 min, shown as "2 hours". 90 s gives 1 min 30 s, shown as "2
 	 * minutes". Values under 60 s show whole seconds, e.g. "1 second".
 	 */
 	public void setTimeRemaining(double time)
 	{		
 		if (timeRemainingLabel != null)
 		{
 			int hours = (int)(time / 3600);
			time -= hours * 3600;
			int minutes = (int)(time / 60);
			time -= minutes * 60;
			// Fractional seconds are dropped, so 0.9 s shows as "0 seconds".
			int seconds = (int)time;
			
 			String t;
			if (hours > 0)
			{
				int h = Math.round(hours + (float)minutes/60);
				t = h > 1 ? h + " hours": h + " hour";
			}
			else
			{
				if (minutes > 0)
				{
					// Rounding can reach 60: 3599 s gives 59 min 59 s, round(59.98) = 60, shown as
					// "60 minutes".
					int m = Math.round(minutes + (float)seconds/60);
					t = m > 1 ? m + " minutes" : m + " minute";
				}
				else
				{
					t = seconds == 1 ? seconds + " second" : seconds + " seconds";
				}
			}
			timeRemainingLabel.setText(t);
			timeRemainingLabel.repaint();
 		}
 	}
 	
 	public JFrame getMainWindow()
 	{
 		return mainWindow;
 	}
}

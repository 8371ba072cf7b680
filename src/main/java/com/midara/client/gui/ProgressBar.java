/*
 * Replaces the bar fill with a gradient by registering a painter under UIManager keys when this
 * class initializes; the constructor only passes the range on.
 */
package com.midara.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Extends JProgressBar to paint a gradient to the bar rather than
 * the default solid colour
 * 
 */
public class ProgressBar extends JProgressBar {
	
	public ProgressBar(int min, int max) {
		super(min, max);
	}

	static {
		UIManager.put("ProgressBar[Enabled].foregroundPainter", new ProgressBar.Painter());
		UIManager.put("ProgressBar[Enabled+Finished].foregroundPainter", new ProgressBar.Painter());
	}
	
	private static class Painter implements javax.swing.Painter<JProgressBar> {
		private Color dark = Color.GRAY;
		private Color light = Color.LIGHT_GRAY;
		
		@Override
		public void paint(Graphics2D g, JProgressBar bar, int width, int height) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The gradient is cyclic: on a 20-pixel-high bar it goes light at the top, dark at
			// y=10, and light again at the bottom.
			GradientPaint gradPaint = new GradientPaint(width / 2f, 0 , light , width / 2f, height / 2f, dark, true);
			g.setPaint(gradPaint);
			g.fillRect(2, 2, width - 5, height - 5);			
		}
	}
	
}

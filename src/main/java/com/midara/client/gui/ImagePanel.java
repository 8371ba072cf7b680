/*
 * Holds one image and paints it unscaled at the top-left corner, setting the preferred size to the
 * image's size so layouts and scroll panes fit it.
 */
package com.midara.client.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that shows an image at its own size.
 */
public class ImagePanel extends JPanel {
	private Image image;

	public void setImage(Image image) {
		this.image = image;
		setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}
}

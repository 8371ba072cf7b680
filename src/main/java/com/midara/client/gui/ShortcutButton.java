/*
 * Reserves space on the right with an empty inner border and paints the shortcut text and its
 * outline there after the normal button painting.
 */
package com.midara.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

// A button that draws its shortcut key in a rounded box at its right edge.
public class ShortcutButton extends JButton {
  private String shortcut;
  /**
   * 22 pixels of right padding keep the right-aligned label clear of the box drawn by
   * paintComponent.
   */
  private static Border innerBorder = BorderFactory.createEmptyBorder(0,0,0,22);
  
  public ShortcutButton(String text, String shortcut) {
    super(text);
    this.shortcut = shortcut;
    this.setHorizontalAlignment(SwingConstants.RIGHT);
    this.setBorder(new CompoundBorder(this.getBorder(), innerBorder));
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Font font = g.getFont();
    font = font.deriveFont(Font.BOLD, 12f);
    g.setFont(font);
    g.setColor(Color.DARK_GRAY);
    // For a 100-pixel-wide button the box spans x 75 to 90 and reaches 3 pixels below the text
    // baseline.
    int x = getWidth() - 25;
    int y = getBaseline(getWidth(), getHeight());
    g.drawString(shortcut, x + 2, y - 1);
    g.drawRoundRect(x, y - 12, 15, 15, 3, 3);
  }
  
}

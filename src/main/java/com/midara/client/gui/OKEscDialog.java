package com.midara.client.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import res.Resources;

/**
 * Base for modal, ownerless dialogs where Enter triggers OK and Escape triggers onCancel, both of
 * which just hide the dialog. The constructor builds a right-aligned button row at the bottom from
 * whatever getBaseComponents returns, so subclasses override onOK or onCancel to add behaviour and
 * read results after setVisible returns.
 */
public abstract class OKEscDialog extends JDialog {
  protected JButton bOK;
  
  public OKEscDialog() {
    super((Frame) null, true);
    bOK = new JButton("OK");
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.setIconImages(Resources.icons);
    JRootPane rootPane = this.getRootPane();
    rootPane.setDefaultButton(bOK);
    // Create and bind the escape key
    rootPane.getActionMap().put("ESC", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    bOK.addActionListener(this::onOK);
    JPanel base = new JPanel();
    FlowLayout layout = (FlowLayout) base.getLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    // Runs before the subclass constructor and its field initializers, so implementations must not
    // rely on subclass fields; bOK is already set.
    for (JComponent c : getBaseComponents())
      base.add(c);
    this.add(base, "South");
  }
  
  /**
   * The set of buttons common to all dialogue windows.
   */
  protected abstract List<JComponent> getBaseComponents();
  
  public void onOK(ActionEvent e) {
    this.setVisible(false);
  }
  
  public void onCancel(ActionEvent e) {
    this.setVisible(false);
  }
  
  /**
   * Call after pack so the size is known; e.g. a 400x300 dialog on a 1920x1080 screen gets (760,
   * 390).
   */
  protected Point getCentre() {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    return new Point((screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
  }  
  
}

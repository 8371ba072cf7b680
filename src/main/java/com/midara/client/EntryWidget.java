/*
 * Shows a small window holding a card-picker image, and turns mouse presses on that image into key
 * codes for FocusManager.keyPressed, so clicking acts like typing. Keys pressed on the image panel
 * go to FocusManager too. setLightning(true), when online, only asks table.strategy for
 * multipliers. setup later builds a lightning panel below the image, with numeric fields and round
 * multiplier labels, and setLightning(false) removes it. Field edits, Enter and label clicks all
 * reach valueChanged, which sends the three field values to table.setLightning.
 */
package com.midara.client;

import com.midara.client.gui.ImagePanel;
import com.midara.client.gui.NumericTextField;
import com.midara.connection.Connection;
import com.midara.util.Logger;
import com.midara.util.LoggerImpl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import res.Resources;

public class EntryWidget extends MouseAdapter {

    private final Table table;

    private final JFrame frame = new JFrame("Diable Entry Widget");

    private final JPanel basePanel = new ImagePanel();

    private JPanel lightningPanel;

    private final NumericTextField tfLightningCurrent = new NumericTextField(Integer.class, true, 0);
    private final NumericTextField tfLightningStake = new NumericTextField(Integer.class, true, 0);
    private final NumericTextField tfLightningNext = new NumericTextField(Integer.class, true, 0);

    /**
     * Null until the first setSuited call, so that first call always loads an image.
     */
    private Boolean suited;

    /**
     * L_WIDTH sets the width of the three fields and the oval drawn by each multiplier label.
     * EmptyIcon adds 2 to each size so an outline drawn at offset 1 fits.
     */
    private static final int L_WIDTH = 35,
            L_HEIGHT = 22;

    private static final Font font = Table.font.deriveFont(Font.BOLD, 18f);
    /**
     * A single icon that paints nothing and only gives each text-less LightningButton its size.
     */
    private static final EmptyIcon icon = new EmptyIcon();

    private static final BasicStroke stroke = new BasicStroke(1.0f);

    public EntryWidget(Table table) {

        this.table = table;

        // Only the width is fixed; each field keeps its own preferred height.
        tfLightningCurrent.setPreferredSize(new Dimension(L_WIDTH, tfLightningCurrent.getPreferredSize().height));

        tfLightningStake.setPreferredSize(new Dimension(L_WIDTH, tfLightningStake.getPreferredSize().height));

        tfLightningNext.setPreferredSize(new Dimension(L_WIDTH, tfLightningNext.getPreferredSize().height));

        // One shared focus listener is enough, because valueChanged rereads every field whatever
        // the source.
        LightningFocusListener listener = new LightningFocusListener();
        tfLightningCurrent.addFocusListener(listener);
        tfLightningCurrent.addKeyListener(new LightningKeyListener());

        tfLightningStake.addFocusListener(listener);
        tfLightningStake.addKeyListener(new LightningKeyListener());

        tfLightningNext.addFocusListener(listener);
        tfLightningNext.addKeyListener(new LightningKeyListener());

        frame.setIconImages(Resources.icons);

        // The close button does not hide or dispose the frame. Closing is handed to
        // Console.widgetHiding instead.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Console.widgetHiding();
            }
        });

        // Loads the suited or unsuited background image and packs the frame around it.
        setSuited(ParamsProvider.get().showSuits());

        // The panel must be focusable for its key listener to receive keys. Presses on it are
        // handled by mousePressed.
        basePanel.setFocusable(true);
        basePanel.addMouseListener(this);

        frame.add(basePanel);

        basePanel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The table is repainted only when FocusManager reports that it handled the key.
                if (FocusManager.keyPressed(e.getKeyCode()))
                    table.repaint();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                FocusManager.keyReleased(e.getKeyCode());
            }
        });

        frame.setResizable(false);

        // If the saved view cannot be read, the error is logged and the window is shown at its
        // default location.
        try {
            ViewProvider view = ViewProvider.get();
            frame.setLocation(view.widgetX(), view.widgetY());
            frame.setVisible(view.widgetShowing());
        } catch (Exception e) {
            Logger.get().error(e);
            frame.setVisible(true);
        }

        frame.setAlwaysOnTop(table.client.isAlwaysOnTop());

        frame.pack();
    }

    public void setSuited(boolean suited) {
        try {
            // Reloads only when the value changes. The field is set before the load, so a failed
            // load is not retried for the same value.
            if (this.suited == null || suited != this.suited) {
                this.suited = suited;
                try (InputStream stream = Resources.class.getResourceAsStream(suited ? "Widget-suited.gif" : "Widget-unsuited.gif")) {
                    ((ImagePanel) basePanel).setImage(ImageIO.read(stream));
                }
                frame.pack();
            }
        } catch (Exception e) {
            Logger.get().error(e);
        }
    }

    public synchronized void setLightning(boolean isLightning) {

        // Returns early when already in the requested state: on with a panel, or off without one.
        if (isLightning != (lightningPanel == null)) return;

        // Pulling focus to the image makes any lightning field being edited lose focus, which
        // reports its value through valueChanged.
        basePanel.requestFocus();

        // Turning on while online only requests multipliers, and the panel itself is built by
        // setup. Turning on while offline changes nothing but the pack.
        if (isLightning && Connection.online()) {
            table.strategy.getMultipliers();
        } else if (lightningPanel != null) {
            frame.remove(lightningPanel);
            // Empties the panel so the reused text fields are free to be added again by a later
            // setup.
            for (Component c : lightningPanel.getComponents()) {
                lightningPanel.remove(c);
            }
            lightningPanel = null;
        }

        frame.pack();
    }

    public boolean isLightning() {
        return lightningPanel != null;
    }

    public synchronized void setup(int[] multipliers, int[] nextMultipliers) {

        // Builds the panel at most once. setLightning(false) must clear it before another setup
        // takes effect.
        if (lightningPanel != null) return;

        int rowLen = 6;

        // Row of the separator: one row per six multipliers, but never less than 4. For example,
        // 18 multipliers give 3, raised to 4.
        int gridheight = multipliers.length / rowLen;
        if (gridheight < 4) gridheight = 4;

        lightningPanel = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        // Column 0 holds labels and column 1 holds fields, in rows 0 to 2.
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        lightningPanel.add(new JLabel("<html><b>Lightning: </b></html>"), constraints);
        constraints.gridy = 1;
        lightningPanel.add(new JLabel("Multiplier"), constraints);
        constraints.gridx = 1;
        lightningPanel.add(tfLightningCurrent, constraints);
        constraints.gridx = 0;
        constraints.gridy = 2;
        lightningPanel.add(new JLabel("Earned Stake"), constraints);
        constraints.gridx = 1;
        lightningPanel.add(tfLightningStake, constraints);

        constraints.gridheight = 1;

        // Multiplier labels fill columns 2 to 7, six per row from row 1. When x reaches 8 it wraps
        // back to 2 on the next row, so the seventh label goes to column 2, row 2.
        int count = 0,
            x = 2,
            y = 1;
        while (count < multipliers.length) {
            if (x ==  2 + rowLen) {
                x = 2;
                ++y;
            }
            constraints.gridx = x;
            constraints.gridy = y;
            // Clicking this label writes its value into the current-multiplier field.
            lightningPanel.add(new LightningButton(multipliers[count], tfLightningCurrent), constraints);
            ++count;
            ++x;
        }

        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(200, 2));
        separator.setBackground(Color.GRAY);
        constraints.gridx = 1;
        constraints.gridy = gridheight;
        // The separator spans six columns, starting at column 1.
        constraints.gridwidth = 6;
        lightningPanel.add(separator, constraints);

        constraints.gridwidth = 1;
        // This height of 2 also stays in force for the next-multiplier labels placed below.
        constraints.gridheight = 2;
        constraints.gridx = 0;
        constraints.gridy = gridheight + 1;
        lightningPanel.add(new JLabel("Next BJM"), constraints);
        constraints.gridx = 1;
        lightningPanel.add(tfLightningNext, constraints);
        count = 0;
        x = 2;
        // Next multipliers use the same six-per-row layout, starting just below the separator.
        y = gridheight + 1;
        while (count < nextMultipliers.length) {
            if (x == 2 + rowLen) {
                x = 2;
                ++y;
            }
            constraints.gridx = x;
            constraints.gridy = y;
            lightningPanel.add(new LightningButton(nextMultipliers[count], tfLightningNext), constraints );
            ++count;
            ++x;
        }

        // Goes below the image panel, which was added to the frame's centre.
        frame.add(lightningPanel, BorderLayout.SOUTH);

        frame.pack();
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        frame.setAlwaysOnTop(alwaysOnTop);
    }

    public int getX() { return frame.getX(); }
    public int getY() { return frame.getY(); }

    public void show() {
        // Showing the window clears the logger's LIGHTNING entries. This needs Logger.get() to
        // return a LoggerImpl, or the cast throws.
        frame.setVisible(true);
        ((LoggerImpl) Logger.get()).clear(LoggerImpl.LIGHTNING);
    }

    public void hide() {
        frame.setVisible(false);
    }

    public boolean showing() { return frame.isVisible(); }

    public synchronized void setLightningCurrent(int multiplier, int stake) {
        // A multiplier or stake of zero or less empties its field instead of showing the number.
        if (multiplier > 0) tfLightningCurrent.setValue(Integer.valueOf(multiplier));
        else tfLightningCurrent.setText("");
        if (stake > 0) tfLightningStake.setValue(Integer.valueOf(stake));
        else tfLightningStake.setText("");
    }

    public int getLightningCurrent() {
        Integer result = tfLightningCurrent.intValue();
        // An empty field reads as a multiplier of 1, while stake and next read as 0.
        return result == null ? 1 : result;
    }

    public int getLightningStake() {
        Integer result = tfLightningStake.intValue();
        return result == null ? 0 : result;
    }

    public int getLightningNext() {
        Integer result = tfLightningNext.intValue();
        return result == null ? 0 : result;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only a single press acts, so the later presses of a double click are ignored.
        if (e.getClickCount() > 1) return;
        int x = e.getX(),
            y = e.getY();
        // The unsuited image is laid out differently, so its coordinates are shifted onto the
        // suited layout before the same hit tests are used.
        if (!suited) {
            x += 10;
            y += 100;
        }
        // The strip below y 154 holds two buttons: the left part sends TAB and the rest sends END.
        if (y > 154) {
            if (x <  192) FocusManager.keyPressed(KeyEvent.VK_TAB);
            else FocusManager.keyPressed(KeyEvent.VK_END);
            return;
        }
        // Ranks run right to left in 27-pixel columns ending at x 388, and suits run down in
        // 36-pixel rows from y 11. For example, x 380 gives rank 0, the key 2, and x 50 gives (338
        // / 27) = 12, the key A. A y of 100 gives suit row (89 / 36) = 2.
        int rankIndex = (388 - x) / 27,
            suitIndex = (y - 11) / 36;
        if (suitIndex >= 0 && suitIndex < 4) {
            switch (rankIndex) {
                case 0: FocusManager.keyPressed(KeyEvent.VK_2);
                    break;
                case 1: FocusManager.keyPressed(KeyEvent.VK_3);
                    break;
                case 2: FocusManager.keyPressed(KeyEvent.VK_4);
                    break;
                case 3: FocusManager.keyPressed(KeyEvent.VK_5);
                    break;
                case 4: FocusManager.keyPressed(KeyEvent.VK_6);
                    break;
                case 5: FocusManager.keyPressed(KeyEvent.VK_7);
                    break;
                case 6: FocusManager.keyPressed(KeyEvent.VK_8);
                    break;
                case 7: FocusManager.keyPressed(KeyEvent.VK_9);
                    break;
                case 8: FocusManager.keyPressed(KeyEvent.VK_T);
                    break;
                case 9: FocusManager.keyPressed(KeyEvent.VK_J);
                    break;
                case 10: FocusManager.keyPressed(KeyEvent.VK_Q);
                    break;
                case 11: FocusManager.keyPressed(KeyEvent.VK_K);
                    break;
                case 12: FocusManager.keyPressed(KeyEvent.VK_A);
                    break;
                // A press outside the 13 rank columns sends no key at all, including no suit key.
                default: return;
            }
        }
        // Suit keys are sent only on the suited image, after the rank key from the same press.
        if (suited) switch (suitIndex) {
            case 0: FocusManager.keyPressed(KeyEvent.VK_S); break;
            case 1: FocusManager.keyPressed(KeyEvent.VK_H);  break;
            case 2: FocusManager.keyPressed(KeyEvent.VK_D);  break;
            case 3: FocusManager.keyPressed(KeyEvent.VK_C);  break;
            default:
        }
    }

    public void valueChanged(Object source) {
        // The source is ignored: all three fields are reread and sent on together.
        table.setLightning(getLightningCurrent(), getLightningStake(), getLightningNext());
    }

    private class LightningFocusListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            valueChanged(e.getSource());
        }
    }

    private class LightningKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter moves focus to the image, so the field loses focus and its value is
                // reported.
                basePanel.requestFocus();
            }
        }
    }

    private static class EmptyIcon implements Icon {

        @Override
        public int getIconHeight() {
            return L_HEIGHT + 2;
        }

        @Override
        public int getIconWidth() {
            return L_WIDTH + 2;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) { }
    }

    /**
     * A text-less label with a fixed icon size that paints a grey oval with its number. Clicking
     * it sets the linked field and reports the change at once, without waiting for focus loss.
     */
    private class LightningButton extends JLabel {

        private final String multiplier;
        private final int x;

        public LightningButton(int multiplier, NumericTextField tfLinked) {
            this.multiplier = "" + multiplier;
            // Numbers above 9 start further left, so the wider text stays inside the oval.
            x = multiplier > 9 ? 8 : 13;
            setIcon(icon);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    tfLinked.setValue(Integer.valueOf(multiplier));
                    EntryWidget.this.valueChanged(tfLinked);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) g).setStroke(stroke);
            g.setColor(Color.LIGHT_GRAY);
            g.fillOval(1, 1, L_WIDTH, L_HEIGHT);
            g.setColor(Color.BLACK);
            g.drawOval(1, 1, L_WIDTH, L_HEIGHT);
            g.setFont(font);
            g.drawString(multiplier, x, 18);
        }

    }
}

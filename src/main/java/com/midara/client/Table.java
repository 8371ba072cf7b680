/*
 * Lays out and paints the dealer, the player seats and the sweep area, and drives each round
 * through a Strategy that most methods delegate to. setFeed is the entry point for a new casino or
 * table: it may first run switchTable, which can prompt to sweep, then rebuilds the strategy and
 * seats from ParamsProvider and pushes settings to the widget, the client and Connection. sweep
 * ends a round: it checks with the dealer that sweeping is allowed, hands the results to the
 * strategy, then clears dealer and focus state, with hints paused and restored around the work.
 * strategy and params stay null until setFeed or setStrategy runs. paintComponent recomputes the
 * scroll offsets from seat bounds on every paint, a background thread toggles the shared caret
 * flag once a second, and mouse and key input is forwarded to FocusManager.
 */
package com.midara.client;

import com.midara.analysis.BasicStrategy;
import com.midara.connection.Connection;
import com.midara.shared.PlayerBase;
import com.midara.shared.Seat;
import com.midara.shared.Stake;
import com.midara.util.Logger;
import com.midara.util.LoggerImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Table extends JPanel {

    /**
     * Dealer and each Player receive this same list, so setSeatCount clears and refills it in
     * place rather than replacing it.
     */
    List<PlayerBase> players = new ArrayList<>();

    /**
     * Index-aligned with players; setFeed marks the stake of the last seat as burning when the
     * params ask for a burn hand.
     */
    private final List<Stake> stakes = new ArrayList<>();

    private final Dealer dealer;

    Sweep sweep = new Sweep();

    /**
     * Set once the dealer reports the deal complete and reset only after a successful sweep, so
     * onDealt resweeps at most once per round.
     */
    private boolean dealt;

    public static final Font font = Font.decode("Lucida Console-14");

    Strategy strategy;

    private ParamsProvider params;

    private final EntryWidget widget;

    private final Captor captor;

    private String casino;

    private String table;

    /**
     * Point offsets for the small arrow drawn beside the side-bet hint; paintComponent reads them
     * forwards for x and backwards for y.
     */
    private final static int[] southEastArrowXs = {2, 5, 8, 8, 0, 3, 0};

    /**
     * Pixel metrics handed to ClientCard, Sweep and Dealer; dealerGap is derived as 40 - 8 = 32.
     */
    public final static int
            charWidth = 8,
            pitch = 17,
            dealerTop = 14,
            dealerHeight = 34,
            playerGap = 16,
            playerTop = 39,
            playerWidth = 40,
            dealerGap = playerWidth - 8;

    /**
     * offsetX and offsetY start from the saved view and are zeroed by paint when the content fits;
     * width and height are refreshed from the client by the caret thread.
     */
    private int height, width, offsetX, offsetY;

    /**
     * Recomputed on each paint; setOffset only scrolls an axis whose flag is set.
     */
    private boolean outsizeX, outsizeY;

    Client client;

    private final Controls selector;

    public void split() {
        // Only a Player seat can split; any other focused seat ignores the request.
        Seat seat = FocusManager.inputSeat();
        if (seat instanceof Player) ((Player) seat).split();
    }

    public void onDealt() {
        // dealer.dealt(true) is consulted only while dealt is false.
        if (!dealt && dealer.dealt(true)) {
            dealt = true;
            sweep.resweep(strategy);
        }
    }

    /**
     * Returns false and leaves the round in place when the dealer refuses; confirm is passed
     * straight to canSweep.
     */
    public boolean sweep(boolean confirm) {
        onDealt();
        dealer.setSweeping(true);
        try {
            pauseHints();
            // If the deal never completed, resweep anyway so the strategy sees the current cards
            // before the check.
            if (!dealt) sweep.resweep(strategy);
            setHints(false, true);
            // The permission check runs while holding this table's lock.
            synchronized (this) {
                if (!dealer.canSweep(confirm)) {
                    // The sweeping flag is cleared on refusal as well; the finally block still
                    // resumes hints.
                    dealer.setSweeping(false);
                    return false;
                }
            }
            // Results go into sweep and strategy before dealer.sweep() runs and focus is reset.
            sweep.set(dealer, strategy);
            strategy.sweep();
            dealer.sweep();
            FocusManager.reset();
            client.decisionInfo.clearDecisionInfo(false);
            dealer.setSweeping(false);
        } finally {
            // Runs even when an exception escapes, resuming the hints paused above.
            setHints(true, false);
        }
        // Reached only on success, letting onDealt fire again next round.
        dealt = false;
        return true;
    }

    public void bankrollChanged(boolean restake) {
        strategy.bankrollChanged();
        // The strategy is always told about the bankroll; restaking happens only when asked.
        if (restake && strategy != null) strategy.restake(true);
    }

    public void turnsToMissChanged(int turns) {
        // Burning seats keep their limit; every other entry is cast to Player.
        for (PlayerBase player : players)
            if (!player.burning()) ((Player) player).setNilBetLimit(turns);
        if (strategy != null) strategy.restake(true);
    }

    /**
     * Returns false when the user declines or the sweep is refused, reverting the selector so the
     * current feed stays; when dealer.clear() succeeds it resweeps only if sweep holds cards.
     */
    public boolean switchTable() {
        if (dealer.clear()) {
            if (sweep.getCards().size() > 0) sweep.resweep(strategy);
            strategy.onClose();
        } else {
            try {
                // Flags a dialog as open while the prompt is up; the finally block clears it.
                client.setDialogReady(true);
                // sweep(false) runs only after a YES, because of the short-circuit &&.
                if (JOptionPane.showConfirmDialog(
                                null,"Sweep?","Sweep before switching table?",
                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && sweep(false)) {
                    sweep.resweep(strategy);
                    strategy.onClose();
                } else {
                    selector.undo();
                    dealer.clearSweepDeclined();
                    return false;
                }
            } finally {
                client.setDialogReady(false);
            }
        }
        return true;
    }

    public void setStrategy(ParamsProvider params) {
        // Builds a fresh Strategy on each call, bound to this table's dealer, the client's
        // decision info and the entry widget.
        strategy = new Strategy(dealer, client.decisionInfo, widget, params);
        this.params = params;
    }

    public void pauseHints() { strategy.pauseHints(); }

    public void resumeHints() { strategy.resumeHints(); }

    public void setHints(boolean resume, boolean force) {
        strategy.setHints(resume, force);
    }

    public void setLightning(int multiplier, int earnedStake, int nextMultiplier) {
        strategy.setLightning(multiplier, earnedStake, nextMultiplier);
        // Forces a hint refresh so the new lightning values show at once.
        strategy.setHints(false, true);
    }

    public Dealer getDealer() { return dealer; }

    public boolean sweepUpdated() { return sweep.checkForChanges(strategy); }

    /**
     * FocusManager learns of this panel and sweep before the dealer exists; the dealer needs the
     * shared players list and sweep, and the widget and captor come last.
     */
    Table(Client client) {
        
        this.client = client; 
        
        FocusManager.set(this, sweep);
        // Keeps Tab and similar keys from moving focus so they reach the KeyListener.
        setFocusTraversalKeysEnabled(false);
        DiableMouseListener mouseListener = new DiableMouseListener();
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
        addKeyListener(new KeyListener());
        setBackground(Color.WHITE);
        ClientCard.setSize(charWidth, pitch);
        sweep.setSize(charWidth, dealerHeight);
        // Initial scroll offsets come from the saved view.
        offsetX = ViewProvider.get().offsetX();
        offsetY = ViewProvider.get().offsetY();

        dealer = new Dealer(players, sweep, playerTop, playerWidth, playerGap, dealerGap, this);
        FocusManager.add(dealer);
        FocusManager.add(sweep);

        selector = new Controls(this, client.selectorControls());
        // The blink thread starts at once and loops for the life of the program.
        new CaretThread().start();

        client.add(selector, BorderLayout.WEST);
        client.add(this, BorderLayout.CENTER);

        widget = new EntryWidget(this);
        captor = new Captor();
    }

    /**
     * FocusManager drops the old seats before the lists are cleared; params must already be set,
     * since maxHands is read for each seat, and n = 0 leaves both lists empty.
     */
    public void setSeatCount(int n) {
        FocusManager.remove(players);
        players.clear();
        stakes.clear();
        Player player;
        for (int i=0; i<n; i++) {
            player = new Player(players, sweep, i, dealer, this, params.maxHands());
            players.add(player);
            stakes.add(player.getStake());
        }
    }

    public void setTable(String casino, String table) {
        this.casino = casino;
        this.table = table;
        selector.setTable(casino, table);
    }

    public String getCasino() { return casino; }

    public String getTable() { return table; }

    public boolean widgetShowing() { return widget.showing(); }

    public int getWidgetX() { return widget.getX(); }

    public int getWidgetY() { return widget.getY(); }

    public boolean captorShowing() { return captor.isVisible(); }

    public Rectangle captorBounds() { return captor.getBounds(); }

    public int getOffsetX() { return offsetX; }

    public int getOffsetY() { return offsetY; }

    public boolean outsize() { return this.outsizeX || this.outsizeY; }

    public void setKeepOnTop(boolean keep) { widget.setAlwaysOnTop(keep); }

    /*
     * Captures any exception that may occur on repaint,
     * else poorly handled exceptions may end GUI.
     */
    protected void paintComponent(Graphics g) {
        
        // Set things up.
        try {
            super.paintComponent(g);
        } catch (Exception e) {
            Logger.get().error(e);
        }
        // Beyond the background, nothing is drawn until seats exist.
        if (players == null || players.size() == 0) return;
        g.setFont(font);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

        Player player0 = (Player) players.get(0);
        // The centre is midway between the last seat's left edge and the first seat's right edge,
        // e.g. x = 100 and x = 300 with width 40 give (100 + 340) / 2 = 220.
        PlayerBase playerN = players.get(players.size() - 1);

        // Centre point = player stake centre point + offset X, if any.
        int centre = (playerN.getBounds().x + player0.getBounds().x + player0.getWidth()) / 2;

        // Flag whether offset X or Y is required.
        outsizeX = (dealer.getBounds().x - offsetX < 0 ||
                player0.getBounds().x + player0.getWidth() - offsetX > getWidth());
        // When everything fits horizontally, any saved horizontal scroll is dropped.
        if (!outsizeX) offsetX = 0;

        // The vertical flag is set if any seat's bottom, less offsetY, passes the panel height.
        outsizeY = false;
        for (PlayerBase player: players)
            if (player.getBounds().y + player.getBounds().height - offsetY > this.getHeight()) {
                outsizeY = true;
            }
        if (!outsizeY) offsetY = 0;

        centre += offsetX;

        // Add hints and message 'strings' to top of table area.
        String sideBetHint = dealer.getSideBetHint();
        String notification = null;
        boolean sideBetExtraInfo = dealer.sideBetHasExtraInfo();
        // Shoe messages apply only to shoe games, and a scheduled change takes priority over a
        // completed one.
        if (!params.continuousShuffle()) {
            if (strategy.shoeChangeScheduled()) notification = "SHOE CHANGE SCHEDULED";
            else if (strategy.shoeChanging()) notification = "SHOE CHANGED";
        }
        if (sideBetHint != null) {
            g.setColor(Color.BLUE);
            // Half the hint width rounded up, e.g. 13 characters give 8 * 13 / 2 = 52, so the text
            // starts at centre - 60.
            int deltaBaseX = (int) Math.ceil(charWidth * sideBetHint.length() / 2D);
            int deltaBaseY = Player.insuranceTextLevel + offsetY;
            g.drawString(sideBetHint, centre - deltaBaseX - charWidth, deltaBaseY);
            if (sideBetExtraInfo) {
                int[] arrowXs = new int[southEastArrowXs.length],
                        arrowYs = new int[southEastArrowXs.length];
                // Anchors the arrow at centre + half + 2, 10 pixels past the end of the text, and
                // 9 pixels above its baseline.
                deltaBaseX += centre + 2;
                deltaBaseY -= 9;
                // Pairs each x with the y at the mirrored index, giving points (2,0), (5,3),
                // (8,0), (8,8), (0,8), (3,5), (0,2).
                int i = 0, p = southEastArrowXs.length - 1;
                while (i < southEastArrowXs.length) {
                    arrowXs[i] = southEastArrowXs[i] + deltaBaseX;
                    arrowYs[i++] = southEastArrowXs[p--] + deltaBaseY;
                }
                ((Graphics2D) g).fill(new Polygon(arrowXs, arrowYs, arrowXs.length));
            }
        }

        if (notification != null) {
            g.setColor(Color.CYAN.darker());
            // Centred with integer division on the text width.
            g.drawString(notification,
                    centre - charWidth * notification.length() / 2,
                    Player.notificationTextLevel + offsetY);
        }

        // Paint player stakes and dealer sweep caret and upcard stacks.
        try {
            // The caret shows only when the blink phase is on and the client has focus; cards are
            // painted after all stakes so they sit on top, and a null or index error ends seat
            // drawing while the selection rectangle still draws.
            boolean focused = client.focused();
            sweep.paint(g, showCaret && focused, getWidth(), getHeight(), offsetX, offsetY);
            dealer.paint(g, offsetX, offsetY);
            for (PlayerBase player: players)
                ((Player) player).paint(g, offsetX, offsetY);
            dealer.paintCards(g, offsetX, offsetY, showCaret && focused);
            for (PlayerBase player: players)
                ((Player) player).paintCards(
                        g, offsetX, offsetY, showCaret && focused);
        } catch (NullPointerException | IndexOutOfBoundsException ignored) {

        }

        // If we are drawing a selection area using the mouse, draw it.
        if (FocusManager.selectionArea != null) {
            // The drag rectangle is drawn last and without the scroll offset.
            g.setColor(Color.LIGHT_GRAY);
            g.drawRect(FocusManager.selectionArea.x, FocusManager.selectionArea.y,
                    FocusManager.selectionArea.width, FocusManager.selectionArea.height);
        }

    }

    public void switchShoeChange() { strategy.switchShoeChange(); }

    public void showCaptor(boolean show) { captor.setVisible(show); }

    public void showWidget() {
        // The widget follows the client's always-on-top setting.
        widget.setAlwaysOnTop(client.isAlwaysOnTop());
        widget.show();
    }

    public void hideWidget() { widget.hide(); }

    public void setLightning(boolean lightning) {
        if (widget != null) {
            // Lightning forces the widget visible; turning it off leaves the widget as it is.
            if (lightning && !widget.showing()) showWidget();
            widget.setLightning(lightning);
        }
    }

    public void setConnected(String source) {
        // A "SELF" source leaves the widget's lightning mode untouched; restaking happens either
        // way.
        if (!"SELF".equals(source)) {
            ParamsProvider params = ParamsProvider.get();
            if (params.isLightning()) {
                if (!widget.showing())
                    ((LoggerImpl) Logger.get()).warn(
                            "Entry widget must be showing to enter lightning values", LoggerImpl.LIGHTNING);
                widget.setLightning(true);
            } else widget.setLightning(false);
        }
        strategy.restake(true);
    }

    public void sourceChanged() { strategy.restake(true); }

    public boolean setFeed(String casino, String table) {
        // The switch path runs only with an existing strategy, a changed casino or table, and a
        // table other than "< file>"; if switchTable declines, nothing below runs.
        if (strategy != null && (!table.equals(this.table) || !casino.equals(this.casino))
                && !table.equals("< file>")) {
            if (!switchTable()) return false;
            client.decisionInfo.clearDecisionInfo(true);
            FocusManager.reset();
        }
        ParamsProvider params = ParamsProvider.get();
        // Params are set before the strategy and seats are rebuilt from them; the turns and
        // bankroll updates come after the seats exist, since they walk players and the strategy.
        params.set(casino, table);
        if (params.isLightning() && !widget.showing())
            ((LoggerImpl) Logger.get()).warn(
                    "Entry widget must be showing to enter lightning values", LoggerImpl.LIGHTNING);
        BasicStrategy.set(client.decisionInfo);
        setStrategy(params);
        setSeatCount(params.seatCount());
        // The last seat's stake is the one marked burning.
        if (params.burnHand()) stakes.get(stakes.size() - 1).setBurning(true);
        FocusManager.reset();
        this.casino = casino;
        this.table = table;
        Connection.setTable(casino, table, players.size());
        setLightning(params.isLightning());
        widget.setSuited(params.showSuits());
        client.onTableChanged(params.continuousShuffle());
        turnsToMissChanged(Console.getTurnsToMiss());
        bankrollChanged(false);
        setHints(false, false);
        return true;
    }

    /**
     * Offsets accumulate, e.g. two calls with x = 10 move offsetX by 20, but only on flagged axes.
     */
    public void setOffset(int x, int y) {
        if (this.outsizeX) offsetX += x;
        if (this.outsizeY) offsetY += y;
    }

    public void onClose() {
        // The strategy is closed whether or not the sweep went through.
        sweep(false);
        strategy.onClose();
    }

    int getWidthRequired() {
        // Uses seat 0's width for every seat, e.g. 3 seats of 50 plus a dealer of 60 and a
        // selector of 120 give 330.
        return ((Player) players.get(0)).getWidthRequired() * players.size() +
                dealer.getWidthRequired() +
                selector.getWidthRequired();
    }

    int getHeightRequired() {
        return selector.getHeightRequired();
    }

    private class DiableMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            // Taking focus on press lets later key events reach the KeyListener.
            requestFocusInWindow();
            FocusManager.mousePressed(Table.this, e.getX(), e.getY());
        }

        public void mouseDragged(MouseEvent e) {
            FocusManager.mouseDragged(Table.this, e.getX(), e.getY());
            repaint();
        }

        public void mouseReleased(MouseEvent e) {
            FocusManager.mouseReleased(Table.this, e.getX(), e.getY());
            repaint();
        }

    }

    public class KeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            // Repaints only when FocusManager reports a change.
            if (FocusManager.keyPressed(e.getKeyCode())) repaint();
        }

        public void keyReleased(KeyEvent e) {
            FocusManager.keyReleased(e.getKeyCode());
        }

    }

    /**
     * A static blink phase shared by every Table, toggled by CaretThread and read during paint.
     */
    public static boolean showCaret;

    private class CaretThread extends Thread {

        private static final int blinkRateMillis = 1000;

        public void run() {
            // Focus is read once when the thread starts, and that value gates every later focus
            // request and repaint.
            boolean focused = client.focused();
            while (true) {
                try {
                    // An interrupt only cuts the sleep short; the loop carries on.
                    Thread.sleep(blinkRateMillis);
                    if (focused) requestFocusInWindow();
                } catch (InterruptedException ignored) {
                }
                showCaret = !showCaret;
                if (focused) repaint();
                if (client.getHeight() != height || client.getWidth() != width) {
                    width = client.getWidth();
                    height = client.getHeight();
                }
            }
        }

    }

}

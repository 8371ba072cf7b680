/*
 * Shows a Swing strip of cards gathered from every player hand and the dealer hand, and lets the
 * user move focus across it, edit it, and drag cards in and out. set() fills the list, and
 * deepcopy() takes a text snapshot that checkForChanges() compares against to report removed and
 * added cards to a Strategy. paint() wraps the cards into rows and stores rowBreaks, breakCards
 * and the box bounds. next(), getDropIndex() and getBounds() then read those values, so they
 * reflect the layout of the latest paint. Focus is shared through FocusManager.focused, which is
 * locked while it is scanned or changed.
 */
package com.midara.client;

import com.midara.client.FocusManager.Focusable;
import com.midara.shared.Card;
import com.midara.shared.PlayerBase;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Sweep extends Display
{
    /**
     * Static, so every Sweep shares it; setSize() sets it to seven character widths, and it is
     * reserved beside the box for the label.
     */
    private static int textWidth;
    /**
     * Box height with a single row; paint() adds one card height plus 4 for each wrapped row.
     */
    private static int baseHeight;

    /**
     * The first card of each wrapped row, filled by paint(); getDropIndex() and paint() use it to
     * spot row starts.
     */
    private final List<ClientCard> breakCards = new ArrayList<>();
    /**
     * Start index of each row after the first, as running totals; with rows of 4, 3 and 3 cards it
     * holds {4, 7}.
     */
    private int[] rowBreaks = new int[0];
    /**
     * Box geometry from the last paint(), returned by getBounds().
     */
    private int left, top, width, height;

    public List<Card> getCards()
    {
        return cards;
    }

    public void set(Dealer dealer, Strategy strategy)
    {
        // Each hand's cards are inserted one by one at the index where that hand began, so the
        // hand appears reversed.
        cards.clear();
        for(PlayerBase p : dealer.getPlayers())
        {
            for(int i = 0; i < p.handCount(); i++)
            {
                int insertAt = cards.size();
                if(p.size(i) > 0)
                {
                    List<Card> hand = p.getHand(i);
                    synchronized(hand)
                    {
                        for(Card c : hand)
                        {
                            ((ClientCard)c).setSwept();
                            cards.add(insertAt, c);
                        }
                    }
                }
            }
        }

        if(dealer.size() > 0)
        {
            int insertAt = cards.size();
            List<Card> dealerCards = dealer.getHand();
            // The dealer hand is copied before reversing so the dealer's own list is not
            // reordered; inserting each card at one fixed index reverses it again, so the dealer
            // cards keep their original order.
            dealerCards = new ArrayList<>(dealerCards);
            Collections.reverse(dealerCards);
            for(Card c : dealerCards)
            {
                ((ClientCard)c).setSwept();
                cards.add(insertAt, c);
            }
        }

        deepcopy();
    }

    /**
     * Maps a fresh card rebuilt from each card's code to the live card it was copied from, as
     * taken by deepcopy().
     */
    private Hashtable<Card, Card> orig = new Hashtable<Card, Card>();
    /**
     * A snapshot entry counts as kept when some current card has the same text and equals the
     * recorded live card. For example, if a live card's code is edited, the old copy goes into
     * removed and the live card into added. On any difference the strategy is told and the
     * snapshot is retaken, so each change is reported once.
     */
    public boolean checkForChanges(Strategy strategy)
    {
        List<Card> removed = new ArrayList<>();
        List<Card> added = new ArrayList<>();
        for(Card oCard : orig.keySet())
        {
            boolean found = false;
            for(Card cCard : cards)
            {
                if(oCard.toString().equals(cCard.toString()))
                {
                    if(orig.get(oCard).equals(cCard))
                    {
                        found = true;
                        break;
                    }
                }
            }
            if(!found)
            {
                removed.add(oCard);
            }
        }
        for(Card cCard : cards)
        {
            boolean found = false;
            for(Card oCard : orig.keySet())
            {
                if(oCard.toString().equals(cCard.toString()))
                {
                    if(orig.get(oCard).equals(cCard))
                    {
                        found = true;
                        break;
                    }
                }
            }
            if(!found)
            {
                added.add(cCard);
            }
        }

        if(removed.size() + added.size() > 0)
        {
            strategy.update(removed, added);
            deepcopy();
            return true;
        }
        return false;
    }

    public void resweep(Strategy strategy)
    {
        // Focus is dropped only when its first element is a sweep card, because those cards leave
        // the sweep below.
        synchronized(FocusManager.focused)
        {
            if(FocusManager.focused.size() > 0 && cards.contains(FocusManager.focused.get(0)))
            {
                FocusManager.focused.clear();
            }
        }
        strategy.resweep();
        cards.clear();
    }

    @Override
    public List<Focusable> getFocusables(Focusable model, boolean extend)
    {
        List<Focusable> result = new ArrayList<>();
        for(Card c: cards)
        {
            result.add((ClientCard)c);
        }
        return result;
    }

    @Override
    public Focusable firstFocused()
    {
        for(Card c : cards)
        {
            if(FocusManager.focused.contains(c))
            {
                return (ClientCard) c;
            }
        }
        return null;
    }

    @Override
    public Focusable next(Focusable source, int keyCode, boolean shift)
    {
        Focusable result = null;
        // Row and column come from rowBreaks: with {4, 7} and index 5, the loop gives row 1 and
        // column 1.
        int index = cards.indexOf(source);
        int col = index;
        int row = 0;
        for(int rowBreak : rowBreaks)
        {
            if(index >= rowBreak)
            {
                col = index - rowBreak;
                row++;
            }
        }

        switch(keyCode)
        {
            case KeyEvent.VK_LEFT:
                result = (Focusable) (col == 0 ? null : cards.get(index - 1)); break;
            case KeyEvent.VK_UP:
                // Moves to the same column of the row above: with {4, 7}, index 5 gives 5 - 4 + 0
                // = 1.
                result = (Focusable) (row == 0 ? null : cards.get(index - rowBreaks[row - 1] + (row == 1 ? 0 : rowBreaks[row - 2]))); break;
            case KeyEvent.VK_RIGHT:
                // Returns null when the next index is the start of the next row or past the last
                // card.
                result = (Focusable) (index + 1 == (row == rowBreaks.length ? cards.size() : rowBreaks[row]) ? null : cards.get(index + 1)); break;
            case KeyEvent.VK_DOWN:
                if(row == rowBreaks.length)
                {
                    result = null;
                }
                else
                {
                    // Same column of the row below: with {4, 7}, index 5 gives 5 + 7 - 4 = 8; a
                    // result at or past the following row's start is null.
                    int nextIndex = index + rowBreaks[row] - (row == 0 ? 0 : rowBreaks[row - 1]);
                    result = (Focusable) (nextIndex >= (row + 1 == rowBreaks.length ? cards.size() : rowBreaks[row + 1]) ? null : cards.get(nextIndex));
                }
                break;
        }

        if(result != null)
        {
            // Before focus moves, blur() drops any invalid cards left by editing.
            blur();
        }
        
        return result;
    }

    @Override
    public boolean contains(Focusable f)
    {
        return cards.contains(f);
    }

    @Override
    public boolean accepts(Focusable f)
    {
        return cards.contains(f);
    }

    @Override
    public Focusable insert(Focusable index)
    {
        if(index instanceof ClientCard)
        {
            // Adds a blank card just before the given one and focuses it; the method returns null
            // in every case.
            ClientCard result = new ClientCard(ParamsProvider.get().showSuits());
            cards.add(cards.indexOf(index), result);
            FocusManager.focus(this, result);
            deepcopy();
        }
        return null;
    }

    @Override
    public void insert(List<Focusable> f, int x, int y)
    {
        // The row marker carried in multiples of 256 is stripped, leaving the list position.
        int dropIndex = getDropIndex(x, y) % 256;
        for(int i = 0; i < f.size(); i++)
        {
            cards.add(dropIndex + i, (ClientCard)f.get(i));
        }
        deepcopy();
    }

    @Override
    public void remove(List<Focusable> f)
    {
        cards.removeAll(f);
        deepcopy();
    }

    @Override
    public Rectangle getBounds()
    {
        if(cards.size() == 0)
        {
            // A zero-size rectangle far off-screen, which contains no point.
            return new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
        }
        return new Rectangle(left, top, width, height);
    }

    // A drop at the end of a wrapped row carries the row number in multiples of 256.
    @Override
    public int getDropIndex(int x, int y)
    {
        int rowNo = 0;
        // Reads card 0, so the list must not be empty. rowBase is the lower edge of the first row
        // plus a 2-pixel margin.
        int rowBase = ((ClientCard)cards.get(0)).getBaseBounds().y + ClientCard.getHeight() + 2;
        for(int i = 0; i < cards.size(); i++)
        {
            // home is true when card i is one of the focused cards.
            boolean home = false;
            synchronized(FocusManager.focused)
            {
                for(Focusable f: FocusManager.focused)
                {
                    if(f == cards.get(i))
                    {
                        home = true;
                        break;
                    }
                }
            }
            int index = breakCards.indexOf(cards.get(i));
            Rectangle bounds = ((ClientCard)cards.get(i)).getBaseBounds();
            if(index >= 0)
            {
                rowNo++;
                int rowMod = rowNo * 256;

                Rectangle previousBounds = ((ClientCard)cards.get(i - 1)).getBaseBounds();
                // A point right of the previous row's last card, within that row, returns a drop
                // after that card. With rowBreaks {4}, this gives 4 + 256 = 260.
                if(!home && y <= rowBase && x > previousBounds.x + previousBounds.width)
                {
                    return i + rowMod;
                }

                // The last row has no lower edge, so any lower y falls into it.
                rowBase = index + 1 == breakCards.size() ? Integer.MAX_VALUE : bounds.y + bounds.height + 2;
            }

            if((rowNo == breakCards.size() || y <= rowBase) && x < bounds.x + bounds.width + 1)
            {
                if(home)
                {
                    synchronized(FocusManager.focused)
                    {
                        // A drop onto a focused card resolves to the first focused card's
                        // position.
                        return cards.indexOf(FocusManager.focused.get(0));
                    }
                }
                else
                {
                    return i;
                }
            }
        }

        // A point right of every card in the last row appends at the end.
        return cards.size();
    }

    @Override
    public void blur()
    {
        List<Card> toRemove = new ArrayList<Card>();
        for(Card c : cards)
        {
            if(!c.valid(false))
            {
                toRemove.add(c);
            }
        }

        synchronized(FocusManager.focused)
        {
            for(Card c : toRemove)
            {
                if(FocusManager.focused.contains(c))
                {
                    FocusManager.focused.remove(c);
                    if(FocusManager.focused.isEmpty())
                    {
                        // When the removed card held the only focus, focus goes to the card after
                        // it. For the last card, it goes to the one before it, and a lone card
                        // leaves focus empty.
                        int nextIndex = cards.indexOf(c) + 1;
                        if(nextIndex == cards.size()) nextIndex -= 2;
                        if(nextIndex >= 0) FocusManager.focus(this, (Focusable) cards.get(nextIndex));
                    }
                }
                cards.remove(c);
            }
        }

        if(toRemove.size() > 0)
        {
            // The snapshot is retaken only when the list actually changed.
            deepcopy();
        }
    }

    @Override
    public void delete(ClientCard card, boolean back)
    {
        if(card.delete(back))
        {
            blur();
        }
    }

    @Override
    public Rectangle getBounds(Focusable f)
    {
        return f.getBaseBounds();
    }

    @Override
    public Rectangle addBounds(int x)
    {
        return new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
    }

    public void paint(Graphics g, boolean showCaret, int baseWidth, int baseHeight, int offsetX, int offsetY)
    {
        if(cards.size() > 0)
        {
            int cardWidth = ClientCard.getWidth();
            int cardHeight = ClientCard.getHeight();

            int maxWidth = baseWidth - textWidth - 50;
            int fullWidth = cards.size() * (cardWidth + 2) - 2;
            // Number of extra rows: the full strip width is divided by the room available after
            // the label and a 50-pixel margin.
            int breakCount = (fullWidth - 1) / maxWidth;

            int cardsLeft = cards.size();
            int rowLen = 0;
            width = 0;

            rowBreaks = new int[breakCount];
            breakCards.clear();
            for(int i = 0; i < breakCount; i++)
            {
                // Each row gets the ceiling of the cards left over the rows left. For 10 cards and
                // 2 breaks, that is ceil(10/3) = 4, then ceil(6/2) = 3, giving rowBreaks {4, 7}.
                int denom = breakCount + 1 - i;
                int nextLen = cardsLeft / denom;
                if(nextLen * denom < cardsLeft) nextLen++;
                if(rowLen < nextLen) rowLen = nextLen;
                rowBreaks[i] = i == 0 ? nextLen : rowBreaks[i - 1] + nextLen;
                // A break that falls on the last card gets no row-start entry.
                if(rowBreaks[i] + 1 < cards.size())
                {
                    breakCards.add((ClientCard)cards.get(rowBreaks[i]));
                }
                cardsLeft -= nextLen;
            }

            // Without breaks, the single row holds every card.
            if(rowLen == 0) rowLen = cardsLeft;

            int rowWidth = rowLen * (cardWidth + 2) - 2;
            if(rowWidth > width)
            {
                width = rowWidth;
            }

            width += 3;
            // Centres the box plus the label area within baseWidth.
            left = (baseWidth - width - textWidth) / 2 + offsetX;
            height = Sweep.baseHeight + (cardHeight + 4) * breakCards.size();
            top = baseHeight - height - cardHeight + offsetY;

            g.setColor(Color.BLACK);
            g.drawString("Sweep", left, top + height / 2 + 4);
            left += textWidth;

            g.setColor(FocusManager.focusContainer == this ? Color.RED : Color.BLACK);
            ((Graphics2D) g).setStroke(ClientCard.basicStroke);
            g.drawRect(left, top, width, height);

            // Starts one step left of the first slot, so adding cardWidth + 2 puts the first card
            // at left + 7, the same x as each wrapped row start.
            int nextLeft = left - cardWidth + 5;
            int nextTop = top + Sweep.baseHeight - cardHeight / 2 - 4;
            for(int i = 0; i < cards.size(); i++)
            {
                if(breakCards.contains(cards.get(i)))
                {
                    nextLeft = left + 7;
                    nextTop += cardHeight + 4;
                }
                else
                {
                    nextLeft += cardWidth + 2;
                }
                ((ClientCard)cards.get(i)).setPosition(nextLeft + offsetX, nextTop + offsetY);
                ((ClientCard)cards.get(i)).paint(g, showCaret);
            }

            // The drop index can carry a row marker in multiples of 256, as getDropIndex()
            // returns.
            int dropIndex = FocusManager.getDropIndex(this);
            if(dropIndex == cards.size())
            {
                Rectangle bounds = ((ClientCard)cards.get(cards.size() - 1)).getBaseBounds();
                // The local left and top hide the fields, so these values do not change the stored
                // bounds.
                int left = bounds.x + 3 + ClientCard.getWidth();
                int top = bounds.y - 1;
                ((Graphics2D)g).setStroke(ClientCard.thickStroke);
                g.setColor(Color.GRAY);
                g.drawLine(left, top, left, top + ClientCard.getHeight() + 2);
             }
            else
            {
                for(int i = 0; i < cards.size(); i++)
                {
                    if(dropIndex % 256 == i)
                    {
                        int left;
                        Rectangle bounds;
                        // Without a row marker, the line goes left of card i; with one, it goes
                        // right of card i - 1, at the end of the row above.
                        if(dropIndex / 256 == 0)
                        {
                            bounds = ((ClientCard)cards.get(i)).getBaseBounds();
                            left = bounds.x - 2;
                        }
                        else
                        {
                            bounds = ((ClientCard)cards.get(i - 1)).getBaseBounds();
                            left = bounds.x + 3 + ClientCard.getWidth();
                        }
                        int top = bounds.y - 1;
                        ((Graphics2D)g).setStroke(ClientCard.thickStroke);
                        g.setColor(Color.GRAY);
                        g.drawLine(left, top, left, top + ClientCard.getHeight() + 2);
                    }
                }
            }
        }
    }

    public void select(int x, int y, int origX, int origY)
    {
        // Selection is handled here only while focus is held by something other than a card.
        // Otherwise all focus is blurred and cleared.
        if(!FocusManager.focused.isEmpty() && !(FocusManager.focused.get(0) instanceof ClientCard))
        {
            ClientCard c = null;
            ClientCard origC = null;
            for(Card card : cards)
            {
                if(getBounds((ClientCard)card).contains(x, y))
                {
                    c = (ClientCard) card;
                }
                if(getBounds((ClientCard)card).contains(origX, origY))
                {
                    origC = (ClientCard) card;
                }
            }
            // A card is selected only when the press and release points fall on the same card; it
            // then becomes the only focused item.
            if(c != null && origC != null && c == origC)
            {
                synchronized(FocusManager.focused)
                {
                    for(Focusable f: FocusManager.focused)
                    {
                        f.blur();
                    }
                    FocusManager.focused.clear();
                    c.focus();
                    FocusManager.focused.add(c);
                }
            }
        }
        else
        {
            synchronized(FocusManager.focused)
            {
                for(Focusable f: FocusManager.focused)
                {
                    f.blur();
                }
            }
            FocusManager.focused.clear();
        }
    }

    public Sweep()
    {
        cards = new ArrayList<>();
        deepcopy();
    }

    /**
     * Keys are new cards built from each card's code, so later edits to a live card leave its
     * snapshot text unchanged.
     */
    private void deepcopy()
    {
        orig = new Hashtable<Card, Card>();
        for(Card c : cards)
        {
            orig.put(new ClientCard(c.getCode(), c.showSuits()), c);
        }
    }

    public void setSize(int charWidth, int height)
    {
        textWidth = charWidth * 7;
        Sweep.baseHeight = height;
    }
}

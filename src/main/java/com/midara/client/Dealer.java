/*
 * Keeps the dealer's cards for the client table in two roles: a model fed from outside through
 * add(int, Card), and an editable column of ClientCards that keyboard and drag-and-drop edits
 * reach through FocusManager. After each change, nextHand walks the seats in order, stopping at
 * the first burning seat, to pick the next hand to prompt. Along the way it may insert a '?' hole
 * card or sweep the table when the round is over. complete, completionRequired and add apply the
 * dealer's stand rules from ParamsProvider, and dealt caches whether every active seat has a
 * starting hand. Painting, bounds and drop indexes share one layout of a 17-pixel text row per
 * card below textLevel.
 */
package com.midara.client;

import com.midara.client.FocusManager.Focusable;
import com.midara.shared.Card;
import com.midara.shared.DealerBase;
import com.midara.shared.PlayerBase;
import com.midara.shared.Seat;
import com.midara.util.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class Dealer extends DealerBase
{
	private Table table;
	private Sweep sweep;
	/**
	 * Set only by the table constructor; while false, add skips the feed checks and the
	 * decision-panel refresh, and table stays null.
	 */
	private boolean graphical;
	/**
	 * Cached result of the last dealt(true) recomputation; dealt(false), add() and nextHand read
	 * it without recomputing.
	 */
	private boolean dealt;
	private boolean sideBetExtraInfo;
	/**
	 * While true, complete reports the hand final whatever its score; delete resets it.
	 */
	private boolean sweeping;
	/**
	 * Records a refused sweep with an unrevealed hole card, so canSweep(false) stops asking until
	 * clearSweepDeclined or sweep resets it.
	 */
	private boolean sweepDeclined;
	private String sideBetHint;
	private final ParamsProvider params;
	
	public Dealer(List<PlayerBase> players, ParamsProvider params)
	{
		super(players);
		this.params = params;
	}
	
	/**
	 * Places a feed card at cardIndex, or, with a negative index, fills the '?' of a two-card hand
	 * or appends. Example with three cards held: index 1 carrying the same text as the card there
	 * is dropped as a duplicate. A different card at index 1 overwrites it after an error is
	 * logged. Index 5 is appended as the fourth card after a missing-card warning.
	 */
	public void add(int cardIndex, Card card)
	{
		if (graphical && cardIndex >= 0)
		{
			int size = size();
			if (cardIndex > size)
			{
				// A gap in the feed claims focus for the dealer when nothing holds it, so getHand
				// filters out invalid cards from then on.
				if (FocusManager.focusContainer == null)
				{
					FocusManager.focusContainer = this;
					FocusManager.focused.clear();
				}
				
				Logger.get().warn("Missing card detected for Dealer");
			}
			else if (cardIndex < size)
			{
				if (cards.get(cardIndex).toString().equals(card.toString()))
				{
					Logger.get().warn("Dealer received duplicate " + card + " from feed");
					return;
				}
				else
				{
					Logger.get().error("Dealer received unexpected extra " + card + " from feed at position " + (cardIndex + 1));
				}
			}
		}

		if (cardIndex < 0)
		{
			if (getHand().size() == 2 && cards.get(1).isHole())
	        {
				cards.set(1, card);
	        }
			else
			{
				cards.add(card);
			}
		}
		else if (cardIndex < cards.size())
		{
        	cards.set(cardIndex, card);
		}
		else
		{
	        cards.add(card);
		}
		
		// dealt(true) recomputes the cached flag; once every seat has a starting hand, the hand
		// rows of the decision panel are cleared and the shoe rows are kept.
		if (graphical && dealt(true))
		{
			table.client.decisionInfo.clearDecisionInfo(false);
		}
	}
	
	/**
	 * While the dealer holds focus, the result is a new filtered list, so changes to it don't
	 * reach the hand; otherwise the live card list itself is returned.
	 */
	@Override
	public List<Card> getHand() // override to remove invalid cards while managing focus
	{
		if (FocusManager.focusContainer == this)
		{
			List<Card> result = new ArrayList<Card>();
			for (Card card : cards)
			{
				if (card.valid(true))
				{
					result.add(card);
				}
			}
	
			return result;
		}

		return cards;
	}
	
	@Override
	public void setHand(List<Card> hand)
	{
		throw new UnsupportedOperationException();
	}
	
	public void clearSweepDeclined()
	{
		sweepDeclined = false;
	}

	/**
	 * With a '?' hole card present it asks, unless a refusal is on record and confirm is false.
	 * Without one it asks only when confirm is set, and otherwise agrees silently. Any answer but
	 * Yes records the refusal and returns false; agreeing clears focus.
	 */
	boolean canSweep(boolean confirm)
	{
		boolean found = false;
		for (Card card : cards)
		{
			if (card.isHole())
			{
				found = true;
			    break;
			}
		}
		
		if (found)
		{
			if (sweepDeclined && !confirm)
			{
				return false;
			}
			
			try
			{
				// Dialog-ready is raised around each modal prompt and lowered in finally even if
				// the dialog throws.
				table.client.setDialogReady(true);
				if (JOptionPane.showConfirmDialog(null, "Sweep with hole card not revealed?", "Diable", JOptionPane.YES_NO_OPTION) !=  JOptionPane.YES_OPTION)
				{
					sweepDeclined = true;
				    return false;
				}
			}
			finally
			{
				table.client.setDialogReady(false);
			}
		}
		else if (confirm)
		{
			try
			{
				table.client.setDialogReady(true);
				if (JOptionPane.showConfirmDialog(null, "Sweep?", "Diable Companion", JOptionPane.YES_NO_OPTION) !=  JOptionPane.YES_OPTION)
				{
					sweepDeclined = true;
				    return false;
				}
			}
			finally
			{
				table.client.setDialogReady(false);
			}
		}
		
		FocusManager.blur();
		return true;
	}

	/**
	 * Starts a new round; every seat in players is cast to Player, so all seats must be client
	 * players.
	 */
	public void sweep()
	{
		cards.clear();
	    for (PlayerBase player : players)
	    {
	    	((Player)player).clear();
	    }
		
	    sweepDeclined = false;
	    dealt = false;
	}

	/**
	 * With set false, returns the cached flag. With set true, recomputes it. It is false for an
	 * empty dealer hand, or when any seat before the first burning seat holds a one-card hand or
	 * has only empty hands; otherwise it is true. Example: seats with hand sizes [2] and [0,3]
	 * give true, while [2,1] gives false.
	 */
	public boolean dealt(boolean set)
	{
		if (set)
		{
			if (getHand().isEmpty())
			{
				return (dealt = false);
			}
			
			for (PlayerBase player : players)
			{
				// A burning seat ends the scan, so seats after it are not checked.
				if (player.burning())
				{
					break;
				}
			
				boolean noneDealt = true;
				for (int i = 0; i < player.handCount(); i++)
				{
			    	switch (player.size(i))
			    	{
			    	case 0: // empty hand
			    		break;
			    	case 1: // not a hand if missing second card
			    		return (dealt = false);
		    		default:
		    			noneDealt = false;
		    	    	break;
			    	}
				}
				
				if (noneDealt)
				{
					return (dealt = false);
				}
			}
	    
	    	return (dealt = true);
		}
    	
    	return dealt;
	}
	
	public void setSweeping(boolean sweeping)
	{
		this.sweeping = sweeping;
	}

	/**
	 * Every dealer card is focusable; model and extend do not change the result.
	 */
	@Override
	public List<Focusable> getFocusables(Focusable model, boolean extend)
	{
		List<Focusable> result = new ArrayList<Focusable>();
		for (Card card : cards)
		{
			result.add((ClientCard)card);
		}
		
		return result;
	}

	/**
	 * Only Up and Down move. Up goes to the previous card, or returns null at the first. Down
	 * advances past a valid card, and returns null on the last card when shift is held or the card
	 * is unfinished. Left and Right return null, and other keys keep the index. Example: Down on
	 * the second of two valid cards gives index 2, so after blur a new empty card is appended and
	 * returned.
	 */
	@Override
	public Focusable next(Focusable source, int keyCode, boolean shift) // select the next card; add a card if at last
	{
		int cardIndex = cards.indexOf(source);
		switch (keyCode)
		{
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
			if (keyCode == KeyEvent.VK_UP && --cardIndex >= 0)
			{
				break;
			}
			
			return null;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
			if (keyCode == KeyEvent.VK_DOWN)
			{
				boolean valid = cards.get(cardIndex).valid(true);
				if (cardIndex + 1 == cards.size() && (shift || !valid))
				{
					return null;
				}

				if (valid)
				{
					cardIndex++;
				}
			}
			else
			{ 
				return null;
			}
			
			break;
		}
		
		// Invalid cards are dropped before indexing, so an unfinished card is not left behind when
		// focus moves.
		blur();
	
		if (cardIndex >= cards.size())
		{
			cardIndex = cards.size();
			cards.add(new ClientCard(params.showSuits()));
		}
		
		return (ClientCard)cards.get(cardIndex);
	}

	/**
	 * Returns the earliest card, in hand order, that is among the focused items.
	 */
	@Override
	public Focusable firstFocused()
	{
		for (Card card : cards)
		{
			if (FocusManager.focused.contains(card))
			{
				return (ClientCard)card;
			}
		}
		
		return null;
	}

	/**
	 * The threshold is 17, or 18 when Card.soft() reports the just-scored hand as soft and
	 * hitSoft17 is on. Below it, a zero score is not final, and any other total is final only when
	 * completionRequired is false. Example: soft 17 with hitSoft17 is compared with 18, so it
	 * stays open while any seat still needs the dealer to finish.
	 */
	@Override
	public boolean complete()
	{
		if (sweeping)
		{
			return true;
		}
		
		// Under hole-card rules the hand is not final before its second card.
		if (params.holeCard() && cards.size() < 2)
		{
			return false;
		}
		
		int score = Card.score(cards);
		if (score < (Card.soft() && params.hitSoft17() ? 18 : 17))
		{
			if (score == 0)
			{
				return false;
			}
			
			return !completionRequired();
		}
		
		return true;
	}
	
	/**
	 * Moves focus to the next decision after the seat at baseSeat, where -1 means the dealer has
	 * just acted. It may sweep the table, deal the '?' hole card, prompt the dealer, or select a
	 * seat's next hand under 21. Seats from the first burning seat onward are never marked active.
	 */
	public void nextHand(int baseSeat)
	{	
		List<Card> cards = getHand();
		
		boolean allDone = true;
		// A finished dealer hand offers a sweep first; if it happens, hints are set again,
		// otherwise the paused hints resume and the walk continues.
		if (baseSeat < 0 && complete())
		{
			boolean hint = false;
			try
			{
				table.pauseHints();
				if (table.sweep(true))
				{
					hint = true;
					return;
				}
			}
			finally
			{
				if (hint)
				{
					table.strategy.setHints(true, false); 
				}
				else
				{
					table.resumeHints();
				}
			}
			
			allDone = false;
		}
		
		boolean[] active = new boolean[players.size()];
		// With no dealer cards yet, every seat before the first burning seat takes part. Otherwise
		// only seats holding cards do, and allDone survives only if every hand of those seats
		// scores 21 or more.
		boolean found = cards.isEmpty();
		if (found)
		{
		    for (int i = 0; i < players.size(); i++)
		    {
		        if (players.get(i).burning())
		        {
		            break;
		        }
		        
		        active[i] = true;
		    }

		    allDone = false;
		}
		else
		{
		    for (int i = 0; i < players.size(); i++)
		    {
		        if (players.get(i).burning())
		        {
		            break;
		        }
		        
		        if (players.get(i).size() > 0)
		        {
		            found = true;
		            active[i] = true;
		            
		            int count = players.get(i).handCount();
	                if (allDone)
	                {
				        for (int j = 0; j < count; j++)
				        {		            
				            if (ClientCard.score(players.get(i).getHand(j)) < 21)
				            {
				                allDone = false;
				                break;
				            }
				        }
	                }
		        }
		    }
		}
		
	    if (allDone && complete())
	    {
	    	table.sweep(true);
	        return;
	    }
		
	    if (found)
	    {
		    // Finds the next active seat after baseSeat, with -1 meaning the dealer is next. A
		    // burning seat reached after dealing is prompted itself, while before dealing it ends
		    // the search.
		    do // determine next player and seat (or dealer), if any        
		    {
		        if (baseSeat >= 0 && players.get(baseSeat).burning())
		        {
		            baseSeat = -1;
		            break;
		        }
		        
		        baseSeat++;
		        if (baseSeat == players.size() || players.get(baseSeat).burning() && !dealt)
		        {
		            baseSeat = -1;
		            break;
		        }
		        
		        if (players.get(baseSeat).burning())
		        {	
		        	addIf(players.get(baseSeat)); // return next seat after burn
		        	return;
		        }
		    }
		    while (baseSeat < 0 || !active[baseSeat]);
	    }
	        
	    if (baseSeat < 0) // no next seat: dealer's turn
	    {
	        // A lone up-card means the initial deal. Under hole-card rules, once every seat
	        // holding cards has only two-card hands, the '?' is added. When peek applies to an Ace
	        // or peek10 to a ten up-card, that '?' is focused for entry.
	        if (cards.size() == 1)
	        {
	            if (found && params.holeCard())
	            {
	            	boolean holeReady = cards.size() == 1;
	            	for (PlayerBase player : players)
	            	{
	                    if (player.burning())
	                    {
	                        break;
	                    }
	                    
	                    for (int i = 0; i < player.handCount(); i++)
	                    {
	                        if (player.size(i) != 2 && player.size() != 0)
	                        {
	                            holeReady = false;
	                            break;
	                        }
	                    }
	                    
                        if (!holeReady)
                        {
                            break;
                        }
	                }
	                
	                if (holeReady)
	                {
	                	this.cards.add(new ClientCard("?", params.showSuits()));
	                	if ((params.peek() && cards.get(0).score() == 1)
	                		|| (params.peek10() && cards.get(0).score() == 10))
	                	{
		                	FocusManager.focus(this, (ClientCard)this.cards.get(1));
		                    return;
	                	}
	                }
	            }
	        }
	        else
	        {
	        	if (complete())
	        	{
	        		table.setHints(false, true);
	        		if (table.sweep(true))
	        		{
	        			return;
	        		}
	        	}
	        	
	        	// The '?' of a two-card hand is removed first, since add would otherwise return it
	        	// as the dealer's next card.
	        	if (cards.size() == 2 && cards.get(1).isHole())
	        	{
	        		this.cards.remove(1);
	        	}
	        	
	        	addIf(this); // prompt for action
	        	return;
	        }
	        
	        // Still on the up-card alone: after dealing the dealer is prompted, and before dealing
	        // the walk restarts from the first seat.
	        if (dealt)
	        {
	        	addIf(this); // prompt for action
	            return;
	        }
	        
	        baseSeat = 0;
	    }
	    
	    // Prompts the first hand under 21 of the chosen seat, else moves on to the next active
	    // seat, or to the dealer past the last seat.
	    for (int i = 0; i < players.get(baseSeat).handCount(); i++)
	    {
		    if (ClientCard.score(players.get(baseSeat).getHand(i)) < 21
		    	&& active[baseSeat]) // next active hand for seat
		    {
		    	((Player)players.get(baseSeat)).setHand(i);
		        addIf(players.get(baseSeat)); // prompt for action
		        return;
		    }
	    }
	    
	    do
	    {
	        baseSeat++;
	        if (baseSeat == players.size())
	        {
	            addIf(this); // prompt for action
	            return;
	        }
	    }
	    while (!active[baseSeat]);

	    if (baseSeat < 0)
	    {
	        addIf(this); // prompt for action
	        return;
	    }
	    
	    ((Player)players.get(baseSeat)).setHand(0);
	    addIf(players.get(baseSeat)); // prompt for action
	}
	
	public void setSideBetHint(String hint, boolean extraInfo)
	{
		sideBetHint = hint;
		sideBetExtraInfo = extraInfo;
	}

	/**
	 * The hint is withheld while the dealer hand is open and any seat before the first burning
	 * seat has split, or has hit its first hand beyond two cards.
	 */
	public String getSideBetHint()
	{
	    for (PlayerBase player : players)
	    {
	        if (player.burning())
	        {
	            break;
	        }
	        
	        if (!complete() && (player.size(0) > 2 || player.handCount() > 1))
	        {
	            return null;
	        }
	    }
	    
	    return sideBetHint;
	}
	
	public boolean sideBetHasExtraInfo()
	{
		return sideBetExtraInfo;
	}
	
	/**
	 * Insurance is offered only for a valid Ace up-card, either alone or followed by the '?' hole
	 * card.
	 */
	@Override
	public boolean canInsure()
	{
    	List<Card> cards = getHand();
    	
		return !(cards.size() == 0
	    		|| !cards.get(0).valid(false)
	    		|| cards.size() > 2
	    		|| (cards.size() == 2 && !cards.get(1).isHole())
	    		|| cards.get(0).score() != 1);
	}
	
	/**
	 * Decides whether the dealer must keep drawing; with completeAlways it must. In other modes
	 * except noCompletion, any seat that has split or lacks a two-card 21 requires it. Under
	 * noCompletion, a single hand under 21 requires it, and so does 21 unless peeking covers the
	 * up-card; split hands require it when any is 21 or less. Example: noCompletion, a player on
	 * 21, and a ten up-card with peek10 on give no completion from that seat.
	 */
	public boolean completionRequired()
	{
	    int complete = params.completeDealerHand();
	    if (complete == params.completeAlways())
	    {
	        return true;
	    }
	    
	    for (PlayerBase player : players)
	    {
	        if (player.burning())
	        {
	            break;
	        }
	        
	        if (complete != params.noCompletion())
	        {
	            if (player.handCount() == 1)
	            {
	            	List<Card> hand = player.getHand(0);
	                if (hand.size() == 2 && Card.score(hand) == 21)
	                {
	                	continue;
	                }
	                
	                return true;
	            }
	            else
	            {
	                return true;
	            }
	        }
	        else
	        {
	            if (player.handCount() == 1)
	            {
	                int upCardScore = cards.get(0).score();
	                int playerScore = Card.score(player.getHand(0));
	                if (playerScore < 21)
	                {
	                    return true;
	                }
	                else if (playerScore == 21
	                    && !(upCardScore == 10 && params.peek10())
	                    && !(upCardScore == 1 && params.peek()))
	                {
	                    return true;
	                }
	            }
	            else
	            {
	                for (int i = 0; i < player.handCount(); i++)
	                {
    	                int playerScore = Card.score(player.getHand(i));
    	                if (playerScore < 22)
    	                {
    	                    return true;
    	                }
	                }
	            }
	        }
	    }
	    
	    return false;
	}

	/**
	 * Only this constructor makes the dealer graphical; placeTextLevel puts the label 17 pixels
	 * below topBase.
	 */
	public Dealer(List<PlayerBase> players, Sweep sweep, int topBase, int width, int outerGapLeft, int outerGapRight, Table table)
	{
		this(players, ParamsProvider.get());
		this.sweep = sweep;
		this.width = width;
		this.outerGapLeft = outerGapLeft;
		this.outerGapRight = outerGapRight;
		this.table = table;
		placeTextLevel = topBase + 17;
		
		graphical = true;
	}

	/**
	 * Centres the whole row of seats plus the dealer's box and gaps, then steps right by the left
	 * gap. Example: width 1000, two players of 300 each and a dealer needing 120 with a left gap
	 * of 10 give (1000 - 720) / 2 + 10 = 150.
	 */
	@Override
	protected int getLeft(int baseWidth)
	{
		int width = 0;
		for (PlayerBase player : players)
		{
			width += ((Player)player).getFullWidth();
		}
		
		width += getWidthRequired();
		
		return (baseWidth - width) / 2 + outerGapLeft;
	}
	
	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(
				getLeft(table.getWidth()) + table.getOffsetX(),
				top + table.getOffsetY(),
				getWidth(),
				getHeight());
	}
	
	/**
	 * Returns one card's 17-pixel row in base coordinates. The first row stretches up to the box
	 * top, and an unfinished last card stretches down to the box bottom.
	 */
	@Override
	public Rectangle getBounds(Focusable f)
	{
		Rectangle bounds = f.getBaseBounds();
		int height = 6 + 11;
		int top = bounds.y;
		if (f == cards.get(0))
		{
			height += (top - Dealer.top);
			top = Dealer.top;
		}

		if (f == cards.get(cards.size() - 1) && !((ClientCard)f).valid(false))
		{
			height = Dealer.top + getHeight() - top;
		}
		
		return new Rectangle(
				getLeft(table.getWidth()),
				top,
				getWidth(),
				height);
	}
	
	/**
	 * Returns the drop area below the last card row. With three cards that row starts at textLevel
	 * + 34, and the area runs from 6 pixels below it to the box bottom.
	 */
	@Override
	public Rectangle addBounds(int x)
	{
		if (cards.size() == 0)
		{
			return getBounds();
		}
		
		Card last = cards.get(cards.size() - 1);
		if (!last.valid(false))
		{
			return new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0); // no drop area while the last card is unfinished
		}
		
		int top = textLevel + (6 + 11) * (cards.size() - 1);
		
		return new Rectangle(
				getLeft(table.getWidth()) + table.getOffsetX(),
				top + 6 + table.getOffsetY(),
				getWidth(),
				Dealer.top + getHeight() - (top + 6));
	}

	public Table getTable()
	{
		return table;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		int left = getLeft(table.getWidth()) + offsetX;
		int top = Dealer.top + offsetY;

		g.setColor(Color.BLACK);
		g.drawString("Dealer", left - 4, placeTextLevel + offsetY);
		
		int width = getWidth();
		int height = getHeight();
		
		g.setColor(Color.WHITE);
		g.fillRect(left, top, width, height);
		
		// A red border marks the dealer as the focus container.
		g.setColor(FocusManager.focusContainer == this ? Color.RED : Color.BLACK);
		g.drawRect(left, top, width, height);
	}
	
	public void paintCards(Graphics g, int offsetX, int offsetY, boolean showCaret)
	{
		int left = getLeft(table.getWidth()) + offsetX;

		int textHeight = 6 + 11;
		
		// A thick gray line marks the drop point above card i, or below the last card when
		// dropping at the end.
		int dropPoint = FocusManager.getDropIndex(this);
		if (dropPoint >= 0)
		{
			if (dropPoint != cards.size())
			{
				for (int i = 0; i < cards.size(); i++)
				{
					if (dropPoint == i)
					{
						int lineLeft = left + 8 - 3; 
						int lineLevel = textLevel + textHeight * i - textHeight + 6 + offsetY;

						g.setColor(Color.GRAY);
						((Graphics2D)g).setStroke(ClientCard.thickStroke);
						g.drawLine(lineLeft, lineLevel, lineLeft + ClientCard.getWidth() - 2, lineLevel);
						((Graphics2D)g).setStroke(ClientCard.basicStroke);
						
						break;
					}
				}
			}
			else
			{
				g.setColor(Color.GRAY);
				((Graphics2D)g).setStroke(ClientCard.thickStroke);
				
				int lineLeft = left + 8 - 3; 
				int lineLevel = textLevel + textHeight * cards.size() - textHeight + 6 + offsetY;
				
				g.drawLine(lineLeft, lineLevel, lineLeft + ClientCard.getWidth() - 2, lineLevel);
				((Graphics2D)g).setStroke(ClientCard.basicStroke);
			}
		}
		
		// Card positions are recomputed on every paint: 8 pixels in from the box edge, one
		// 17-pixel row per card.
		for (int i = 0; i < cards.size(); i++)
    	{
    		((ClientCard)cards.get(i)).setPosition(
				left + 8,
				textLevel + textHeight * i + 2 + offsetY);
    		((ClientCard)cards.get(i)).paint(g, showCaret);
    	}
	}

	/**
	 * Only y matters: the first card whose base bounds end below y takes the drop, and past all
	 * cards the drop appends.
	 */
	@Override
	public int getDropIndex(int x, int y)
	{
        for (int i = 0; i < cards.size(); i++)
        {
            Rectangle r = ((ClientCard)cards.get(i)).getBaseBounds();
            if (y < r.y + r.height)
            {
                return i;
            }
        }
        
        return cards.size();
	}
	
	/**
	 * Invalid cards are collected first and removed afterwards, so the list is not changed while
	 * it is iterated. A '?' left in first place is then dropped, since the hole card belongs
	 * second.
	 */
	@Override
    public void blur()
	{
		List<Card> toRemove = new ArrayList<Card>();
		for (Card card : cards)
		{
			if (!card.valid(true))
			{
				toRemove.add(card);
			}
		}

		for (Card card : toRemove)
		{
			FocusManager.focused.remove(card);
			cards.remove(card);
		}
		
		if (cards.size() > 0 && cards.get(0).isHole())
		{
			cards.remove(0);
		}
	}

	/**
	 * When the card reports a deletion and was not the last card, blur clears invalid cards. Focus
	 * then passes to the card now at the same index, or to add()'s card if the hand emptied.
	 */
	@Override
	public void delete(ClientCard card, boolean back)
	{
		if (cards.size() > 0)
		{
			sweeping = false;
			
			int index = cards.indexOf(card);
			if (card.delete(back) && index + 1 < cards.size())
			{
				blur();
				FocusManager.focused.add(cards.isEmpty() ? add() : (ClientCard)cards.get(index));
			}
		}
	}
	
	/**
	 * Takes any ClientCard that the sweep area would not take.
	 */
	@Override
	public boolean accepts(Focusable f)
	{
		return f instanceof ClientCard && !sweep.accepts(f);
	}

	/**
	 * Dragged cards go in at the drop index in order, and then the first '?' found is removed
	 * unless it is the second of exactly two cards. Example: [A, ?] plus a 5 at the end gives [A,
	 * ?, 5], then [A, 5]. If the hand becomes final, a sweep is offered.
	 */
	@Override
	public void insert(List<Focusable> f, int x, int y)
	{
		int index = getDropIndex(x, y);
		for (int i = 0; i < f.size(); i++)
		{
			cards.add(index + i, (ClientCard)f.get(i));
		}
		
		for (int i = 0; i < cards.size(); i++)
		{
			if (i == 1 && cards.size() == 2)
			{
				continue;
			}
			
			if (cards.get(i).isHole())
			{
				cards.remove(i);
				break;
			}
		}
		
        if (complete())
        {
			table.sweep(true);
        }
	}

	@Override
	public Focusable insert(Focusable index) // if the card is hole (?), delete it, else create a new card before index
	{
    	if (((ClientCard)index).isHole())
    	{
    		index.blur();
    		((ClientCard)index).delete(true);
    		return index;
    	}
    	else
    	{
            ClientCard result = new ClientCard(params.showSuits());
            cards.add(cards.indexOf(index), result);
            return result;
    	}
	}

	/**
	 * Walks backward so removals don't shift indexes not yet visited.
	 */
	@Override
	public void remove(List<Focusable> f)
	{
		for (int i = cards.size() - 1; i >= 0; i--)
		{
			if (f.contains(cards.get(i)))
			{
				cards.remove(i);
			}
		}
	}

	/**
	 * Compares identity, so an equal card from elsewhere does not count.
	 */
	@Override
	public boolean contains(Focusable f)
	{
		for (Card c : cards)
		{
			if (c == f)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Reads the focused card's index under the focused list's lock, then blurs. The dealer's turn
	 * ends when that card was an empty last card, the up-card, or the '?' of a two-card hand, or
	 * when the hand is final. In that case nextHand(-1) moves on and false is returned.
	 */
	@Override
	public boolean next()
	{
		List<Card> cards = getHand();
		
		int cardIndex;
		synchronized (FocusManager.focused)
		{
			cardIndex = cards.indexOf(FocusManager.focused.get(0));
		}

		blur();

		if (   (cardIndex == cards.size() - 1 && cards.get(cardIndex).toString().isEmpty())
    		|| cardIndex == 0 || (cardIndex == 1 && cards.size() == 2 && cards.get(1).isHole())
    		|| complete()) // dealer's hand is final
		{
			nextHand(-1);
            return false;
		}
		
		return true;
	}

	@Override
	public void stand()
	{
    	nextHand(-1);
    	table.setHints(false, false);
	}

	@Override
	public boolean blurrable(Focusable f)
	{
		return  f != cards.get(cards.size() - 1) || !f.toString().isEmpty(); // prevent blur of an empty last card
	}
	
	/**
	 * An empty or '?' card is reused first. Otherwise the dealer stands above 16, or above 17 on a
	 * soft hand with hitSoft17: hard 17 returns the last card, while soft 17 under that rule gets
	 * a new empty card. A new card notifies the table and, if the cached dealt flag is set, clears
	 * the hand rows of the decision panel.
	 */
	@Override
	public ClientCard add() // if empty card found, return it; else return new unless over threshold, then return unchanged ('drop down');
	{
        for (Card card : cards)
        {
            if (card.toString().isEmpty() || card.isHole())
            {
                return (ClientCard)card;
            }
        }
        
        int score = Card.score(cards);
        int skipPoint = 16;
        if (params.hitSoft17() && Card.soft())
        {
            skipPoint++;
        }
        
        if (score > skipPoint)
        {
            return (ClientCard)cards.get(cards.size() - 1);
        }
        
        ClientCard result = new ClientCard(params.showSuits());
        cards.add(result);
		table.onDealt();

		if (dealt(false))
		{
			table.client.decisionInfo.clearDecisionInfo(false);
		}
		
        return result;
	}
	
    public int getWidthRequired()
    {
    	return width + outerGapLeft + outerGapRight;
    }

	/**
	 * Focuses whatever the seat offers for its next entry; a null offer leaves focus as it is.
	 */
	private void addIf(Seat seat)
	{
		Focusable f = seat.add();
		if (f != null)
		{
			FocusManager.focus(seat, f);
		}
	}
	
	/**
	 * Width of the dealer's box; the gaps around it count toward getWidthRequired and the centring
	 * in getLeft.
	 */
	private int width;
	private int outerGapLeft;
	private int outerGapRight;
	
	private int placeTextLevel;

	private int getWidth()
	{
		return width;
	}
}

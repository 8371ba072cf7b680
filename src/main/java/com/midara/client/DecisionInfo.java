/*
 * Shows the current decision figures in a two-column table of labels and values, above a wrapping
 * text area that lists side bets. Row constants index the table: HiLo, stake equity and cards seen
 * describe the shoe, while the card-score row and four equity rows describe the hand. Equities are
 * written with four decimals, and missing ones are left blank.
 */
package com.midara.client;

import com.midara.client.gui.WrappingCellRenderer;
import com.midara.shared.Card;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.MatteBorder;

public class DecisionInfo extends JPanel
{
	private final JTable decisionInfo;
	private final JTextArea sideBetInfo;
	
	/**
	 * Row indexes into the table; the four equity rows start at EQUITIES, and DI_TOP is the row
	 * count.
	 */
	private static final int HILO = 0;
	private static final int STAKE = 1;
	private static final int SEEN = 2;
	private static final int CARDS = 3;
	private static final int EQUITIES = 4;
	
	private static final int DI_TOP = 8;

	public DecisionInfo()
	{
		decisionInfo = new JTable(DI_TOP, 2);
		sideBetInfo = new JTextArea();
		
		sideBetInfo.setEditable(false);
		sideBetInfo.setLineWrap(true);
		sideBetInfo.setWrapStyleWord(true);
		sideBetInfo.setFocusable(false);

		decisionInfo.setBorder(new MatteBorder(1, 1, 0, 0, Color.BLACK));
		decisionInfo.getColumnModel().getColumn(1).setCellRenderer(new WrappingCellRenderer());
		decisionInfo.setFocusable(false);
		decisionInfo.setShowGrid(true);
		decisionInfo.setValueAt("HiLo", HILO, 0);
		decisionInfo.setValueAt("Stake Equity", STAKE, 0);
		decisionInfo.setValueAt("Seen This Shoe", SEEN, 0);
		decisionInfo.setValueAt("Card Scores", CARDS, 0);
		decisionInfo.setValueAt("Stand Equity", EQUITIES, 0);
		decisionInfo.setValueAt("Hit Equity", EQUITIES + 1, 0);
		decisionInfo.setValueAt("Double Equity", EQUITIES + 2, 0);
		decisionInfo.setValueAt("Split Equity", EQUITIES + 3, 0);

		JScrollPane sideBetPane = new JScrollPane(sideBetInfo);
		sideBetPane.setBorder(new MatteBorder(0, 1, 0, 0, Color.BLACK));
		
		setLayout(new BorderLayout());
		add(decisionInfo, BorderLayout.NORTH);
		add(sideBetPane);
		
		setPreferredSize(new Dimension(194, 10));
	}

	/**
	 * Value cells are blanked from HiLo when all is set, or from the card-score row otherwise, so
	 * shoe rows 0 to 2 survive a new hand; the card-score label is rewritten too.
	 */
	public void clearDecisionInfo(boolean all) // all include shoe data, else just hand data
	{
		for (int i = all ? HILO : CARDS; i < DI_TOP; i++)
		{
			decisionInfo.setValueAt("", i, 1);
		}
		
		decisionInfo.setValueAt("Card scores", CARDS, 0);
	}
	
	/**
	 * Builds one line per side bet, with " : stake" after a name when stakes are given and that
	 * stake is not negative; null or empty names clear the area. Example: names Pairs and Royal
	 * with stakes 5 and -1 give "Pairs : 5" then "Royal".
	 */
	public void setSideBetInfo(List<String> sideBetNames, List<Integer> sideBetStakes)
	{
		if (sideBetNames == null || sideBetNames.isEmpty())
		{
			sideBetInfo.setText("");
		}
		else
		{
			String info = setSideBetInfo(sideBetNames, sideBetStakes, 0);
			for (int i = 1; i < sideBetNames.size(); i++)
			{
				info += "\n" + setSideBetInfo(sideBetNames, sideBetStakes, i);
			}

			sideBetInfo.setText(info);
		}


	}
	
	public void setStakeInfo(double hiLo, int seenThisShoe)
	{
		setDecisionInfo(HILO, hiLo, "%1.4f");
		decisionInfo.setValueAt("" + seenThisShoe, SEEN, 1);
	}
	
	public void setStakeInfo(double stakeEquity)
	{
		setDecisionInfo(STAKE, stakeEquity);
	}

	public void setDecisionInfo(double stakeEquity, double standEquity, double hitEquity, double doubleEquity, double splitEquity)
	{
		setDecisionInfo(STAKE, stakeEquity);
		
		setDecisionInfo(EQUITIES, standEquity);
		setDecisionInfo(EQUITIES + 1, hitEquity);
		setDecisionInfo(EQUITIES + 2, doubleEquity);
		setDecisionInfo(EQUITIES + 3, splitEquity);
	}
	
	/**
	 * seat and hand are not used. Example: 23 against a ten up-card reads "0 vs 10".
	 */
	public void setDecisionInfo(int seat, int hand, List<Card> playerCards, Card dealerCard)
	{
		int score = ClientCard.score(playerCards);
		if (score > 21)
		{
			score = 0; // bust hands are shown as 0
		}
		
		decisionInfo.setValueAt(score + " vs " + dealerCard.score(), CARDS, 1);
	}
	
	private void setDecisionInfo(int row, Double equity)
	{
		setDecisionInfo(row, equity, "%1.4f");
	}
	
	private void setDecisionInfo(int row, Double equity, String format)
	{
		// Null or negative infinity means no equity, shown as a blank cell.
		if (equity == null || equity == Double.NEGATIVE_INFINITY)
		{
			decisionInfo.setValueAt("", row, 1);
		}
		else
		{
			decisionInfo.setValueAt(String.format(format, equity), row, 1);
		}
	}
	
	private String setSideBetInfo(List<String> sideBetNames, List<Integer> sideBetStakes, int index)
	{
		StringBuilder result = new StringBuilder();
		result.append(sideBetNames.get(index));
		// The stakes list, when present, must be at least as long as the names list.
		if (sideBetStakes != null && sideBetStakes.get(index) >= 0)
		{
			result.append(" : ");
			result.append(sideBetStakes.get(index));
		}
		
		return result.toString();
	}
}

package com.midara.client;

import com.midara.analysis.CardGenerator;
import com.midara.shared.Card;
import com.midara.util.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * An editable display box for a card in the client.
 */
public class ClientCard extends Card implements FocusManager.Focusable {
	private String card = "";		// text as displayed
	private boolean wasHole = false;
	private int len;
	private static CardGenerator generator;				// applied during text entry to prevent invalid cards
	private static int width, height, pitch;
	
	/**
	 * Appends the given character to the card text. Ranks the generator does not contain,
	 * if one is set, are rejected.
	 * @param c Character to insert at the end of the card String
	 */
	public void add(char c) {
		int rank = RANKS.indexOf(c);
		boolean isRank = rank >= 0;
		
		if (!showSuits && !isRank && c != '?') {        // without suits only ranks and holes are accepted
			return;
		}
		if (isRank && generator != null && !generator.containsRank(rank + 1)) {
			return;
		}
		if (editing) {
			if (card.equals("?")) {		// replacing a hole
				wasHole = true;
				card = "";
				charIndex = 0;
			}
			else {
				wasHole = false;
			}
			if (card.length() < len && (card.isEmpty() || c != '?')) {		// allow only one hole per card
				card = card + c;
				validate();		// leaves final card
				charIndex++;
			}
		}
		else {
			card = c + "";
			validate();
			charIndex = 1;
		}
		editing = !valid(true);
	}

	/**
	 * Deletes the character before or after the caret, or the whole card when not editing.
	 * @param back Are we deleting the character before the caret or the one after?
	 * @return True if the card is now empty
	 */
	public boolean delete(boolean back) {
		if (editing) {
			if (back) {
				if (charIndex > 0) {
					card = card.substring(0, charIndex - 1) + card.substring(charIndex);
					charIndex--;
				}
			}
			else {
				if (charIndex < card.length()) {
					card = card.substring(0, charIndex) + card.substring(charIndex + 1);
				}
			}
		}
		else {
			card = "";
			charIndex = 0;
		}
		validate();
		if (card.isEmpty()) {
			editing = true;
		}
		return card.isEmpty();		// true if card is now empty
	}

	/**
	 * Receive a {@link FocusManager} focus event for this card.
	 * Sets status based on whether this card already has focus. If it does,
	 * reintroduces editing mode (unless already in it).
	 */
	public void focus() {
		if (focused) {
			editing = true;
		}
		else {
			focused = true;
		}
	}

	/**
	 * Receives a {@link FocusManager} lost focus event for this card.
	 * Restores a hole card that was left empty and leaves editing mode.
	 */
	public void blur() {
		if (wasHole && card.isEmpty()) {
			card = "?";
			validate();
		}
		editing = false;
		focused = false;
	}

	/**
	 * While editing, reverts to a hole if {@link #wasHole} is set, otherwise to empty.
	 */
	public void cancel() {
		if (editing) {
			card = wasHole ? "?" : "";
			validate();
		}
	}

	public void setSwept() {
		auto = false;
	}
	
	public final static BasicStroke basicStroke = new BasicStroke();
	public final static BasicStroke borderStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {1.5f, 1.5f}, 0);
	public final static BasicStroke thickStroke = new BasicStroke(2);
	private int x, y, baseX, baseY, offsetX, offsetY; // current and base bounds on card grid, dragging offset
	private int charIndex;
	private boolean auto;
	private boolean focused;
	private boolean editing;
	private boolean dragging;
	private boolean reported;

	public ClientCard(boolean showSuits) {
		super(showSuits);
		len = showSuits ? 2 : 1;
		editing = true;
	}
	public ClientCard(int code, boolean showSuits) {
		super(showSuits);
		len = showSuits ? 2 : 1;
		this.code = code;
		card = toString(code, showSuits);
	}
	
	public ClientCard(String card, boolean showSuits) {
		super(showSuits);
		len = showSuits ? 2 : 1;
		switch (card.length()) {
		case 0:                     // prepare for blank entry
			editing = true;
			break;
		case 1:                     // handle incomplete "7"
			add(card.charAt(0));
			break;
		default:                    // add auto-swept card
			this.card = card;
			validate();
			charIndex = 2;
			auto = true;
			break;
		}
	}
	
	public ClientCard(char rank, char suit) {
		super(true);
		len = 2;
		add(rank);
		add(suit);
		auto = true;
	}

	public void setPosition(int x, int y) {
		this.baseX = x;
		this.baseY = y;
		if (!dragging) {
			this.x = x;
			this.y = y;
		}
	}

	public int centreX() {
		return getBounds().x + width / 2;
	}

	public int centreY() {
		return getBounds().y + height / 2;
	}

	public void beginDrag(int mouseX, int mouseY) {
		dragging = true;
		offsetX = x - mouseX;
		offsetY = y - mouseY;
	}

	public void drag(int mouseX, int mouseY) {
		x = mouseX + offsetX;
		y = mouseY + offsetY;
	}

	public void drop() {
		dragging = false;
	}

	public void paint(Graphics g, boolean blink) {
		boolean focused = FocusManager.focused.contains(this);
		g.setColor(focused ? Color.RED : auto ? Color.GREEN : Color.BLACK);
		if (card.isEmpty()) {
			// blank card is corrupt state
			if (!focused && !reported) {
				reported = true;
				SwingUtilities.invokeLater(() -> {
					Logger.get().error("Invalid blank card");
					String msg = "An unfocused blank card was detected."
							+ " Please click on it to revalidate it.";
					JOptionPane.showMessageDialog(null, msg, "Diable Companion", JOptionPane.WARNING_MESSAGE);
				});
			}
		}
		else {
			g.drawString(card, x, y);
		}
		Rectangle bounds = getBounds();
		if (focused || card.isEmpty()) {
			((Graphics2D) g).setStroke(borderStroke);
			g.drawRect(bounds.x, bounds.y, width, height);
			((Graphics2D) g).setStroke(basicStroke);
		}
		if (!focused) {
			editing = false;
		}
		if (editing && blink && !dragging) {
			StringBuilder caret = new StringBuilder();
			for (int i = 0; i < charIndex; i++) {
				caret.append(" ");
			}
			caret.append("_");
			g.drawString(caret.toString(), x, y);
		}
	}

	/**
	 * Calculates the current edge values based on {@link #x} and {@link #y} and card size.
	 */
	public Rectangle getBounds() {
		return new Rectangle(x - 4, y - pitch + 4, width, height);
	}

	/**
	 * Calculates the base edge values based on {@link #baseX} and {@link #baseY}
	 * and card size
	 */
	public Rectangle getBaseBounds() {
		return new Rectangle(baseX - 4, baseY - pitch + 4, width, height);
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static void setSize(int charWidth, int pitch) {
		ClientCard.pitch = pitch;
		width = charWidth * 3 + 6;
		height = pitch - 1;
	}

	public String displayString() {
		return card;
	}

	/**
	 * Set the generator used to reject ranks during text entry.
	 * @param generator generator to set; may be null
	 */
	public static void setGenerator(CardGenerator generator) {
		ClientCard.generator = generator;
	}
	
	private void validate() {
		encode(card);
		if (code >= 0) {				// normalise the text of a valid card
			card = toString(code, showSuits);
		}
		if (charIndex > card.length()) {
			charIndex = card.length();
		}
	}
}

/*
 * Routes mouse and key events among an ordered list of focus containers and tracks which items
 * hold focus. Its static state is shared by every handler: the focused list, the current
 * focusContainer, the container list, and press and drag flags that mousePressed sets and
 * mouseReleased clears. A press picks a container and item. A drag either moves the focused items
 * or pans the table. A release moves the items within their container, transfers them to another
 * container that accepts them all, or refocuses. Key presses move focus between seats and the
 * sweep, run table commands, or feed characters into a single focused ClientCard.
 */
package com.midara.client;

import com.midara.shared.Card;
import com.midara.shared.PlayerBase;
import com.midara.shared.Seat;
import com.midara.util.Logger;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

/*
 * Handles the multiple focussed items scattered across the client table,
 * in particular pooling of input cards when they are separate.
 */
public class FocusManager {

	/**
	 * An item that can take focus, be dragged through beginDrag, drag and drop, and receive typed
	 * characters through add. Its centre and bounds are used for hit testing and nearest-item
	 * matching.
	 */
	public static interface Focusable {
		void beginDrag(int xIn, int yIn);
		void drag(int xIn, int yIn);
		void drop();
		void focus();
		void blur();
		void add(char c);
		int centreX();
		int centreY();
		Rectangle getBounds();
		Rectangle getBaseBounds();
	}

	/**
	 * A group of focusables that supplies hit areas, key navigation through next, and the insert,
	 * remove and move operations used when a drop lands.
	 */
	public static interface FocusContainer {
		List<Focusable> getFocusables(Focusable model, boolean forExtend);
		Focusable firstFocused();
		public Focusable next(Focusable f, int keyCode, boolean shift);
		public void focus(int x);
		public boolean contains(Focusable f);
		public boolean accepts(Focusable f);
		public Focusable insert(Focusable f);
		public void insert(List<Focusable> l, int xIn, int yIn);
		public void remove(List<Focusable> l);
		public void move(List<Focusable> l);
		public Rectangle getBounds();
		public Rectangle getBounds(Focusable f);
		public int getDropIndex(int x, int y);
		public Rectangle addBounds(int x);
		public void blur();
		void delete(ClientCard f, boolean back);
	}

	/**
	 * Items focused in focusContainer; the list is also the lock for changes to it. Arrow
	 * navigation works from the last entry, while extend and Escape use the first.
	 */
	public static final List<Focusable> focused = new ArrayList<Focusable>();
	/**
	 * Set while Shift is held. It makes a mouse press extend the selection and makes arrows grow
	 * or shrink a multi-selection.
	 */
	public static boolean shift;
	public static FocusContainer focusContainer;
	/**
	 * Rectangle built by extend between the press origin and the pointer; cleared on the next
	 * press and at the end of a release that was not a drag.
	 */
	public static Rectangle selectionArea;
	/**
	 * Player containers come first, a single Sweep (if any) is kept last, and other containers sit
	 * between them. The list also serves as the lock for the mouse and key handlers.
	 */
	private static final List<FocusContainer> focusContainers = new ArrayList<FocusContainer>();
	/**
	 * Container that had focus before the latest click. On release, a sweep selection runs only
	 * when this matches the current sweep, meaning the press began in a sweep that was already
	 * focused.
	 */
	private static FocusContainer previousContainer;
	/**
	 * Press anchor; while panning it is moved to the latest pointer position after each drag step.
	 */
	private static int origX;
	private static int origY;
	/**
	 * Key code held back while the mouse button is down and replayed after release; -1 means none
	 * is pending.
	 */
	private static int savedCode = -1;
	/**
	 * True when the press reached a focus container, so the release performs a drop rather than a
	 * selection.
	 */
	private static boolean dragging;
	/**
	 * Set once a drag has panned the table, so the release does not also extend a selection.
	 */
	private static boolean moving;
	/**
	 * Collects the need to refresh hints during a release so that table.setHints runs once at its
	 * end.
	 */
	private static boolean hintsRequired;
	private static boolean mousePressed;
	private static Table table;
	private static Sweep sweep;

	/**
	 * Must be called before key handling that moves to the dealer or the sweep, because those
	 * paths read table and sweep directly.
	 */
	public static void set(Table tableIn, Sweep sweepIn) {
		table = tableIn;
		sweep = sweepIn;
	}

	/**
	 * Keeps the container order that hit testing depends on. The first container is always
	 * appended. Any later non-Sweep goes right after the leading run of Players. Example: adding Y
	 * to [P1, P2, X, Sweep] gives [P1, P2, Y, X, Sweep].
	 */
	public static void add(FocusContainer c) {
		if (focusContainers.size() > 0) {
			if (c instanceof Sweep) {
				// Keep a single sweep at the end, replacing any previous one
				if (focusContainers.get(focusContainers.size() - 1) instanceof Sweep) {
					focusContainers.set(focusContainers.size() - 1, c);
				} else {
					focusContainers.add(c);
				}
			} else {
				// Counts the leading Player entries; a newly added Player lands after them as
				// well.
				int p = 0;
				while (p < focusContainers.size() && focusContainers.get(p) instanceof Player) {
					p++;
				}
				focusContainers.add(p, c);
			}
		} else {
			focusContainers.add(c);
		}
	}

	public static void remove(FocusContainer c) {
		focusContainers.remove(c);
	}

	/**
	 * Removes every container in l that is in the list.
	 */
	public static void remove(List l) {
		focusContainers.removeAll(l);
	}

	/**
	 * Returns the focused container only when it is a Seat, otherwise null.
	 */
	public static Seat inputSeat() {
		if (focusContainer instanceof Seat) {
			return (Seat) focusContainer;
		}
		return null;
	}

	/**
	 * Searches from the end for the last entry that is hintSeat or the focused container, then
	 * walks forward. It returns the first player with a hand scoring below 21, or null if a
	 * burning player comes first. Example: with [A, B, C] and focus on B, where B's hands all
	 * score 21 or more and C has a hand of 18, the result is C.
	 */
	public static PlayerBase outputSeat(Seat hintSeat, List<PlayerBase> active) {
		for (int i = active.size() - 1; i >= 0; i --) {
			if (active.get(i) == hintSeat || active.get(i) == focusContainer) {
				while (i < active.size()) {
					if (active.get(i).burning()) {
						return null;
					}
					for (int j = 0, z = active.get(i).handCount(); j < z; j++) {
						if (Card.score(active.get(i).getHand(j)) < 21) {
							return active.get(i);
						}
					}
					i++;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Only acts while the dealer shows one card, or two cards with the second a hole card;
	 * otherwise it returns null.
	 */
	public static PlayerBase hintSeat(Dealer dealer, List<PlayerBase> active) {
		List<Card> dealerHand = dealer.getHand();
		int dealerSize = dealerHand.size();
		if (dealerSize == 1 || (dealerSize == 2 && dealerHand.get(1).isHole())) {
			int p;
			for (p = active.size() - 1; p >= 0; p--) {
				PlayerBase player = active.get(p);
				int cardCount = player.size(0);
				// Scanning from the end, the search stops at the last non-burning player that has
				// split or holds more than two cards in its first hand. With [A, B, C], where B
				// has three cards and C has two, p stops at B.
				if (!player.burning() && (player.handCount() > 1 || cardCount > 2)) {
					break;
				}
			}
			if (p < 0) {
				p = 0;
			}

			// From that start, returns the first player with a hand scoring below 21; a burning
			// player ends the search with null.
			for (; p < active.size(); p++) {
				PlayerBase player = active.get(p);
				if (player.burning()) {
					return null;
				}
				for (int i = 0; i < player.handCount(); i++) {
					if (Card.score(player.getHand(i)) < 21) {
						return player;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the index of the focused container among players, or 0 when it is not found or when
	 * a burning player is reached first.
	 */
	public static int stakeSeat(Dealer dealer, List<PlayerBase> players) {
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).burning()) {
				return 0;
			} else if (players.get(i) == focusContainer) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The old container is blurred only when something was focused and the container is changing.
	 * The selection is then replaced by f alone.
	 */
	public static void focus(FocusContainer c, Focusable f) {
		synchronized (focused) {
			if (focused.size() > 0 && focusContainer != c) {
				focusContainer.blur();
			}
			focusContainer = c;
			focused.clear();
			focused.add(f);
		}
	}

	/**
	 * Only a single focused item is blurred here, because multi-selections are blurred as they
	 * grow.
	 */
	public static void reset() {
		if (focusContainer != null) {
			focusContainer.blur();
		}
		synchronized (focused) {
			if (focused.size() == 1) {
				focused.get(0).blur();
			}
			focused.clear();
			if (focusContainers.size() > 0) {
				// Start with the first container that isn't burning
				int ix = 0;
				// Skips leading burning players. The container chosen must be a Seat because a
				// fresh item is taken from its add.
				while (ix < focusContainers.size()) {
					FocusContainer c = focusContainers.get(ix);
					if (c instanceof PlayerBase && ((PlayerBase) c).burning()) {
						ix++;
					} else {
						break;
					}
				}

				focusContainer = focusContainers.get(ix);
				focused.add(((Seat) focusContainer).add());
			} else {
				focusContainer = null;
			}
		}
	}

	public static void blur() {
		if (focusContainer != null) {
			focusContainer.blur();
		}
	}

	/**
	 * Handles events missed while the window lacked focus before the new press. Without Shift, the
	 * first container in list order whose bounds hold the point wins: its add area focuses a fresh
	 * item, a new item is clicked into focus, and an already focused item keeps the whole
	 * selection so it can be dragged. With Shift, the selection is extended from the first focused
	 * item's centre.
	 */
	public static void mousePressed(Table t, int x, int y) {
		synchronized (focusContainers) {
			if (mousePressed) {
				// An out of focus mouse up. Just treat as is
				mouseReleased(t, x, y);
				mousePressed = false;
			}
			if (dragging) {
				// An out of focus drag. Release and ignore
				t.setCursor(Cursor.getDefaultCursor());
				dragging = false; // avoid extension on release
			}
			moving = false;
			selectionArea = null;
			if (!shift) {
				origX = x;
				origY = y;
				// find the focus container, grabbing any empty area around it
				for (FocusContainer c : focusContainers) {
					if (c.getBounds().contains(x, y)) {
						// click on the background behind the container
						if (c.addBounds(x).contains(x, y)) {
							click(c, null, x);
						} else {
							// now check for focusables
							for (Focusable f : c.getFocusables(null, false)) {
								if (c.getBounds(f).contains(x, y)) {
									// Pressing an item that is already focused leaves the
									// selection intact so a multi-selection can be dragged; the
									// current container is recorded for the sweep check on
									// release.
									if (focused.contains(f)) {
										previousContainer = focusContainer;
									} else {
										click(c, f, x);
									}
									break;
								}
							}
						}
						synchronized (focused) {
							for (Focusable f : focused) {
								f.beginDrag(origX, origY);
							}
						}
						// If the point hit neither the add area nor an item, the existing focus is
						// left as it is and is still prepared for dragging.
						dragging = focusContainer != null;
						break;
					}
				}
			} else {
				synchronized (focused) {
					if (focused.size() > 0) {
						// extend the area from the source
						origX = focused.get(0).centreX();
						origY = focused.get(0).centreY();
						extend(x, y);
					}
				}
			}
			mousePressed = true;
		}
	}

	public static void mouseDragged(Table table, int x, int y) {
		synchronized (focusContainers) {
			if (!mousePressed) {
				// An out of focus drag. Click then drag
				mousePressed(table, x, y);
				table.setCursor(Cursor.getDefaultCursor());
			} else if (dragging) {
				synchronized (focused) {
					for (Focusable f : focused) {
						f.drag(x, y);
					}
				}
				table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else {
				// pan the table view
				if (table.outsize()) {
					// Each step pans by the change since the last event, then moves the origin.
					// Example: with the origin at (100, 50), a drag to (110, 45) offsets the table
					// by (10, -5) and the origin becomes (110, 45).
					moving = true;
					table.setOffset(x - origX, y - origY);
					origX = x;
					origY = y;
					table.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
		}
	}

	public static void mouseReleased(Table table, int x, int y) {
		synchronized (focusContainers) {
			try {
				if (!mousePressed) {
					// An out of focus click. Click the release
					mousePressed(table, x, y);
				}
				if (dragging) {
					// With no container, no drop is attempted. The handler only re-attaches focus
					// to the container holding the first focused item, or drops every item where
					// it lies, and then returns.
					if (focusContainer == null) {
						// No context. Find the container holding the focused item
						Logger.get().warn("Focus container was null when attempting to drop");
						synchronized (focused) {
							if (focused.size() > 0) {
								focuser: for (FocusContainer c : focusContainers) {
									if (c.contains(focused.get(0))) {
										focusContainer = c;
										break focuser;
									}
								}
							} else {
								// Just drop everything where it is!
								for (FocusContainer c : focusContainers) {
									if (c instanceof Sweep) {
										for (Card card : ((Sweep) c).getCards()) {
											((ClientCard) card).drop();
										}
									} else {
										for (Focusable f : c.getFocusables(null, false)) {
											f.drop();
										}
									}
								}
							}
						}
						table.setCursor(Cursor.getDefaultCursor());
						return;
					}
					// The centre of the first focused item is the drop point for every decision
					// below.
					Focusable first = focusContainer.firstFocused();
					if (first != null) {
						int centreX = first.centreX();
						int centreY = first.centreY();
						synchronized (focused) {
							for (Focusable f : focused) {
								f.drop();
							}
						}
						// Is the drop on the current container? That won't cause a move...
						Rectangle bounds = focusContainer.getBounds();
						// A drop counts as inside the current container when the drop point lies
						// in its bounds or any focused item overlaps them.
						boolean move = bounds.contains(centreX, centreY);
						if (!move) {
							synchronized (focused) {
								for (Focusable f : focused) {
									if (bounds.intersects(f.getBounds())) {
										move = true;
										break;
									}
								}
							}
						}
						// home records that the drop touched the current container. It lets a drop
						// onto a focused item's own slot be told apart from a drop elsewhere.
						boolean home = move;
						// ..unless it is on an empty placement area
						if (move) {
							// If the drop point lies on one of the focused items' own areas, the
							// drop is handled as a click rather than a reorder.
							synchronized (focused) {
								for (Focusable f : focused) {
									if (focusContainer.getBounds(f).contains(centreX, centreY)) {
										move = false;
										break;
									}
								}
							}
						}
						if (move) {
							// within the container. Just move.
							synchronized (focused) {
								focusContainer.move(focused);
							}
							if (focusContainer instanceof Dealer) {
								hintsRequired = true;
							}
						} else if (!home) {
							// check other containers
							for (int i = focusContainers.size() - 1; i >= 0; i--) {
								// Containers are tried from the end, so the Sweep (kept last) is
								// checked first. Each candidate must accept every selected item
								// before its bounds are tested.
								bounds = focusContainers.get(i).getBounds();
								// The destination container needs to be able to accept all the selected cards
								boolean accepted = true;
								synchronized (focused) {
									for (Focusable f : focused) {
										if (!focusContainers.get(i).accepts(f)) {
											accepted = false;
											break;
										}
									}
									// Check whether the drop lands on this container
									if (accepted) {
										home = bounds.contains(centreX, centreY);
										if (!home) {
											for (Focusable f : focused) {
												if (bounds.intersects(f.getBounds())) {
													home = true;
													break;
												}
											}
										}
									}
									// The first container that accepts the items and is hit takes
									// them at the drop point and becomes the focused container. If
									// none is hit, nothing moves.
									if (home) {
										// found a container. 
										focusContainer.remove(focused);
										focusContainer = focusContainers.get(i);
										focusContainer.insert(focused, centreX, centreY);
										hintsRequired = true;
										break;
									}
								}
							}
						} else {
							// A release on a focused item's own slot. In a Seat, blurrable items
							// not under the pointer are blurred and focus narrows to the item
							// under the pointer. In the sweep, an area selection runs only if the
							// sweep was already focused before the press.
							if (!(focusContainer instanceof Sweep)) {
								// remove and swap focus
								synchronized (focused) {
									for (Focusable f : focused) {
										if (((Seat) focusContainer).blurrable(f) && !focusContainer.getBounds(f).contains(x, y)) {
											table.pauseHints();
											f.blur();
											table.resumeHints();
											hintsRequired = true;
										}
									}
									focused.clear();
									for (Focusable f : focusContainer.getFocusables(null, false)) {
										if (focusContainer.getBounds(f).contains(x, y)) {
											focusContainer.focus(x);
											focused.add(f);
											f.focus();
											break;
										}
									}
								}
							} else if (previousContainer == focusContainer) {
								((Sweep) focusContainer).select(x, y, origX, origY);
							}
						}
					}
				} else {
					// A release without a drag finalises the selection rectangle unless the drag
					// panned the table.
					if (!moving) {
						// release or move selection
						extend(x, y);
					}
					// The drag is done
					selectionArea = null;
				}
				if (hintsRequired) {
					table.setHints(false, false);
					hintsRequired = false;
				}
				previousContainer = null;
				table.setCursor(Cursor.getDefaultCursor());
			} finally {
				// Runs even after the early return above, so press state is always cleared. A
				// deferred key is then replayed, and keyPressed clears savedCode because
				// mousePressed is now false.
				mousePressed = false;
				dragging = false;
				if (savedCode >= 0) {
					// Carry out a key press that has been intercepted by a mouse event
					keyPressed(savedCode);
				}
			}
		}
	}

	// get the drop candidate in the current focus container
	public static int getDropIndex(FocusContainer f) {
		// Gives the slot in f where the dragged first focused item would land. It returns -1 when
		// focus is in the sweep, nothing is focused, no drag is active, or f and the current
		// container differ in being a Sweep. It also returns -1 when the key item neither has its
		// centre in f nor overlaps it.
		if (!(focusContainer instanceof Sweep)) {
			synchronized (focused) {
				if (focused.size() > 0) {
					Focusable key = focusContainer.firstFocused();
					// The drop index is only relevant for origin and destinations that are both on the sweep,
					// or both off it
					Rectangle bounds = f.getBounds();
					if (dragging && (f instanceof Sweep == focusContainer instanceof Sweep)) {
						if (bounds.contains(key.centreX(), key.centreY()) || bounds.intersects(key.getBounds())) {
							return f.getDropIndex(key.centreX(), key.centreY());
						}
					}
				}
				return -1;
			}
		} else {
			return -1;
		}
	}

	public static boolean keyPressed(int code) {
		// While the mouse button is down, only the last key is kept; it is replayed by
		// mouseReleased.
		if (mousePressed) {
			// Defer the key handling until after the release. 
			savedCode = code;
			return false;
		}
		// Returns true when the key was consumed. Shift, stand keys, Home and End, and the arrows
		// are handled before the command letters and card characters.
		savedCode = -1;
		synchronized (focusContainers) {
			// Logs only; the key then continues through the normal handling.
			if (code == KeyEvent.VK_F) {
				Logger.get().info("Timing point");
			}
			if (code == KeyEvent.VK_SHIFT) {
				shift = true;
				return false;
			}
			switch (code) {
			default:
				break;
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_TAB:
			case KeyEvent.VK_ENTER:
				// Space, Tab and Enter make a focused Seat stand, unless Shift is held.
				if (focusContainer instanceof Seat && !shift) {
					((Seat) focusContainer).stand();
					return true;
				} else {
					return false;
				}
			// Moves focus to a fresh item on the dealer, blurring any other container first.
			case KeyEvent.VK_END:
			case KeyEvent.VK_HOME:
				Dealer dealer = table.getDealer();
				if (focusContainer != dealer) {
					if (focusContainer != null) {
						focusContainer.blur();
					}
					focusContainer = dealer;
				}
				synchronized (focused) {
					focused.clear();
					focused.add(dealer.add());
				}
				table.setHints(false, false);
				return true;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_UP:
				// Hints are paused for navigation and shown again in the finally block, whichever
				// path returns.
				try {
					table.pauseHints();
					synchronized (focused) {
						// With nothing focused, the first container is used. Here it is treated as
						// a Player and set to its first hand.
						if (focused.size() == 0) {
							if (focusContainer == null) {
								// break leaves the switch, so after the finally the arrow code
								// reaches the letter and card handling below, where no case
								// matches it, and the call returns false.
								focusContainer = focusContainers.get(0);
								((Player) focusContainer).setHand(0);
							}
							if (focusContainer instanceof Seat) {
								focused.add(((Seat) focusContainer).add());
							}
							// Continue with the general key handling below
							break;
						} else {
							// next is asked from the last focused item, so repeated arrows walk
							// onward from the newest selection.
							Focusable next = focusContainer.next(focused.get(focused.size() - 1), code, shift);
							// Shift toggles the selection. Moving back onto an already selected
							// item drops the last one, and anything else is appended.
							if (shift) {
								if (next != null) {
									if (focused.contains(next)) {
										focused.remove(focused.size() - 1);
									} else {
										focused.add(next);
									}
									// With more than one item selected, the container and all
									// items are blurred.
									if (focused.size() > 1) {
										focusContainer.blur();
										for (Focusable f : focused) {
											f.blur();
										}
									}
								}
							} else if (next == null && focused.size() > 0) {
								// No next item in this container. Move to another container
								Focusable source = focused.get(focused.size() - 1);
								// No further item in this container, so focus crosses to a
								// neighbouring container.
								Focusable target = null;
								FocusContainer targetContainer = null;
								// From a seat, Up is refused and Down goes to the sweep. Left and
								// Right step to the adjacent player, or the dealer when it sits on
								// the same row.
								if (focusContainer instanceof Seat) {
									switch(code) {
									default:
										break;
									case KeyEvent.VK_UP:
										return false;
									case KeyEvent.VK_DOWN:
										// Go down to the top row of the sweep
										int nextY = Integer.MAX_VALUE;
										List<Focusable> toCheck = new ArrayList<Focusable>();
										for (Focusable group : sweep.getFocusables(null, false)) {
											int centreY = group.centreY();
											// A smaller centre Y starts a new top row and an equal
											// one joins it, so toCheck ends as every sweep group
											// on the highest row.
											if (group.centreY() < nextY) {
												nextY = centreY;
												toCheck.clear();
											}
											if (centreY == nextY) {
												toCheck.add(group);
											}
										}

										// Pick the closest to the focused X
										if (toCheck.size() == 0) {
											return false;
										}
										targetContainer = sweep; 
										target = bestMatch(source, toCheck);
										break;

									// Left moves to the seat at index + 1. Past the last player it
									// goes to the dealer, but only when the dealer shares the
									// row's top edge.
									case KeyEvent.VK_LEFT:
										if (focusContainer instanceof Player) {
											// Find the next player up
											int index = ((Player) focusContainer).getSeatIndex();
											dealer = table.getDealer();
											List<PlayerBase> players = dealer.getPlayers();
											if (index < players.size() - 1) {
												// Use the first hand of the next player
												targetContainer = players.get(index + 1);
												((Player) targetContainer).setHand(0);
											} else {
												if (dealer.getBounds().y != focusContainer.getBounds().y) {
													return false;
												}
												targetContainer = dealer;
											}
											// Find the closest horizontal match
											target = bestMatchVertical(source, targetContainer.getFocusables(null, false));
											// If no item in the target lies on the source's row, a
											// fresh item from the target seat is used.
											if (target == null || target.centreY() != source.centreY()) {
												target = ((Seat) targetContainer).add();
											}

										} else {
											// At the start of the row
											return false;
										}
										break;
									case KeyEvent.VK_RIGHT:
										// Find the next player down
										List<PlayerBase> players = table.getDealer().getPlayers();
										// The dealer is not a Player, so it counts as index
										// players.size(); Right from the dealer therefore reaches
										// the last player.
										int index = focusContainer instanceof Player ? 
												((Player) focusContainer).getSeatIndex() :
													players.size();
												if (index > 0) {
													// Use the last hand on the next player
													targetContainer = players.get(index - 1);
													target = bestMatchVertical(source, targetContainer.getFocusables(null, false));
													if (target == null || target.centreY() != source.centreY()) {
														target = ((Seat) targetContainer).add();
													} else {
														((Player) targetContainer).setHand(((Player) targetContainer).handCount() - 1);
													}
												} else {
													// At the end of the row
													return false;
												}
									}
									// Change focus container
									focusContainer.blur();
									// Focus moves to a single item. For a Player target, Right
									// selects its last hand and Left its first.
									focusContainer = targetContainer;
									focused.clear();
									focused.add(target);
									if (targetContainer instanceof Player) {
										switch (code) {
										default:
											break;
										case KeyEvent.VK_RIGHT:
											((Player) targetContainer).setHand(((Player) targetContainer).handCount() - 1);
											break;
										case KeyEvent.VK_LEFT:
											((Player) targetContainer).setHand(0);
											break;
										}
									}
								} else {
									// From the sweep, only Up leaves. It goes to the player, or
									// the dealer when level with the first player, whose centre X
									// is closest.
									switch (code) {
									default:
										// At the edge of the sweep
										return false;
									case KeyEvent.VK_UP:
										dealer = table.getDealer();
										List<FocusContainer> toCheck = new ArrayList<FocusContainer>(dealer.getPlayers());
										if (dealer.getBounds().y == toCheck.get(0).getBounds().y) {
											toCheck.add(dealer);
										}
										targetContainer = bestMatchContainer(source, toCheck);
										target = ((Seat) targetContainer).add();
										break;
									}

									// Change focus container
									focusContainer.blur();
									focusContainer = targetContainer;
									focused.clear();
									focused.add(target);
								}
							} else {
								// Plain arrow within the container: focus becomes just the next
								// item.
								focused.clear();
								focused.add(next);
							}
						}
					}
				} finally {
					table.setHints(true, false);
				}
				return true;
			}
			// cardRequired stays true only for keys that may be card input. noHint stays true
			// until hints are shown, so the finally resumes paused hints only when they were not
			// refreshed.
			boolean cardRequired = true;
			boolean noHint = true;
			try {
				table.pauseHints();
				switch (code) {
				case KeyEvent.VK_L:
					Login.login();
					table.setLightning(ParamsProvider.get().isLightning());
					cardRequired = false;
					break;
				case KeyEvent.VK_N:
					table.client.showConsole();
					cardRequired = false;
					break;
				case KeyEvent.VK_O:
					table.switchShoeChange();
					cardRequired = false;
					break;
				// Split is allowed only on a Player below the configured hand limit. Otherwise the
				// key is refused, with hints resumed by the finally.
				case KeyEvent.VK_P:
					if (focusContainer instanceof Player && ((Player) focusContainer).handCount() < ParamsProvider.get().maxHands()) {
						table.split();
						cardRequired = false;
					} else {
						return false;
					}
					break;
				case KeyEvent.VK_W:
					table.sweep(true);
					cardRequired = false;
					break;
				}
				synchronized (focused) {
					// Card characters apply only when exactly one item is focused and it is a
					// ClientCard.
					if (cardRequired && focused.size() == 1) {
						boolean keyValid = true;
						// key input with a single focused card. Add a key input
						if (focused.get(0) instanceof ClientCard) {
							boolean move = true;
							boolean hint = true;
							ClientCard card = (ClientCard) focused.get(0);
							switch (code) {
							case KeyEvent.VK_J:
								card.add('J');
								break;
							case KeyEvent.VK_NUMPAD7:
							case KeyEvent.VK_7:
								card.add('7');
								break;
							// The slash character is only accepted on the dealer.
							case KeyEvent.VK_SLASH:
								if (focusContainer instanceof Dealer) {
									card.add('?');
								}
								break;
							case KeyEvent.VK_NUMPAD8:
							case KeyEvent.VK_8:
								card.add('8');
								break;
							case KeyEvent.VK_3:
							case KeyEvent.VK_NUMPAD3:
								card.add('3');
								break;
							case KeyEvent.VK_2:
							case KeyEvent.VK_NUMPAD2:
								card.add('2');
								break;
							case KeyEvent.VK_Q:
								card.add('Q');
								break;
							case KeyEvent.VK_K:
								card.add('K');
								break;
							case KeyEvent.VK_S:
								card.add('S');
								break;
							case KeyEvent.VK_D:
								card.add('D');
								break;
							case KeyEvent.VK_T:
								card.add('T');
								break;
							case KeyEvent.VK_6:
							case KeyEvent.VK_NUMPAD6:
								card.add('6');
								break;
							case KeyEvent.VK_4:
							case KeyEvent.VK_NUMPAD4:
								card.add('4');
								break;
							case KeyEvent.VK_5:
							case KeyEvent.VK_NUMPAD5:
								card.add('5');
								break;
							case KeyEvent.VK_C:
								card.add('C');
								break;
							case KeyEvent.VK_9:
							case KeyEvent.VK_NUMPAD9:
								card.add('9');
								break;
							case KeyEvent.VK_A:
								card.add('A');
								break;
							case KeyEvent.VK_DELETE:
							case KeyEvent.VK_BACK_SPACE:
								// The final flag is true for Backspace and false for Delete.
								focusContainer.delete(card, code == KeyEvent.VK_BACK_SPACE);
								hint = true;
								move = false;
								break;
							case KeyEvent.VK_ESCAPE:
								// Escape cancels the card's input and keeps focus on the card.
								card.cancel();
								move = false;
								break;
							case KeyEvent.VK_H:
								card.add('H');
								break;
							case KeyEvent.VK_INSERT:
								// Focus moves to the item the container inserts, if it returns
								// one.
								Focusable f = focusContainer.insert(card);
								if (f != null) {
									focused.clear();
									focused.add(f);
								}
								move = false;
								hint = false;
								break;
							default:
								// Not a card key
								keyValid = false;
								break;
							}
							// After a card key, the card is checked. On a Seat, a valid card may
							// advance focus to the seat's next fresh item. In the sweep, hints
							// refresh only if the sweep changed. A card whose display is still
							// non-empty but invalid gets neither step.
							if (keyValid) {
								// Attempt to move to the next
								boolean cardValid = card.valid(focusContainer instanceof Dealer);
								if (cardValid || card.displayString().isEmpty()) {
									if (focusContainer instanceof Seat) {
										if (move && cardValid && ((Seat) focusContainer).next()) {
											focused.clear();
											focused.add(((Seat) focusContainer).add());
										}
									} else if (focusContainer instanceof Sweep) {
										if (!table.sweepUpdated()) {
											// No hint unless the sweep changed
											hint = false;
										}
									}
									if (hint) {
										// cell was updated. Show hint
										table.setHints(true, false);
										noHint = false;
									}
								}
								// Runs for every recognised card key, whether or not the card is
								// valid.
								table.onDealt();
							}
						}
						// Returns false for keys that are not card keys, so the caller can handle
						// them.
						return keyValid;
					} else if (code == KeyEvent.VK_ESCAPE && focused.size() > 0) {
						// Multiple cards selected
						Focusable key = focused.get(0);
						// Escape with several items selected collapses the selection to the first
						// one.
						focused.clear();
						focused.add(key);
						return true;
					}
				}
			} finally {
				// Resumes only when setHints was not already called above.
				if (noHint) {
					table.resumeHints();
				}
			}
			return false;
		}
	}

	public static void keyReleased(int code) {
		synchronized (focusContainers) {
			// Releasing Shift ends selection extension and multi-select navigation.
			if (code == KeyEvent.VK_SHIFT) {
				shift = false;
			}
		}
	}

	public static void lostFocus() {
		synchronized (focusContainers) {
			// A Shift release can be lost when the window loses focus, so shift is cleared here.
			if (shift) {
				Logger.get().info("Corrected for lost focus while shifted");
				shift = false;
			}
		}
	}

	/**
	 * Returns the container whose bounds centre X is nearest the source's centre X. Ties keep the
	 * earlier entry, and an empty list gives null.
	 */
	private static FocusContainer bestMatchContainer(Focusable source, List<FocusContainer> toCheck) {
		int sourceX = source.centreX();
		int diff = Integer.MAX_VALUE;
		FocusContainer result = null;
		for (FocusContainer next : toCheck) {
			int nextDiff = Math.abs((int) next.getBounds().getCenterX() - sourceX);
			if (nextDiff < diff) {
				diff = nextDiff;
				result = next;
			}
		}
		return result;
	}

	/**
	 * Returns the item with the nearest centre X to the source. Ties keep the earlier item, and an
	 * empty list gives null.
	 */
	private static Focusable bestMatch(Focusable source, List<Focusable> toCheck) {
		int sourceX = source.centreX();
		int diff = Integer.MAX_VALUE;
		Focusable result = null;
		for (Focusable next : toCheck) {
			int nextDiff = Math.abs(next.centreX() - sourceX);
			if (nextDiff < diff) {
				diff = nextDiff;
				result = next;
			}
		}
		return result;
	}

	/**
	 * The first pass removes entries from the list it is given, keeping only those at the smallest
	 * horizontal distance. The second pass picks the one nearest vertically. Example: with
	 * distances [5, 3, 3] in list order, the pass from the end keeps both 3s and removes the 5;
	 * the closer of those two in Y is returned.
	 */
	private static Focusable bestMatchVertical(Focusable source, List<Focusable> toCheck) {
		int sourceX = source.centreX();
		int sourceY = source.centreY();
		int diff = Integer.MAX_VALUE;
		int finalDiff = Integer.MAX_VALUE;
		// A distance smaller than any seen so far removes every entry after this one, since those
		// entries are farther away.
		for (int i = toCheck.size() - 1; i >= 0; i--) {
			Focusable next = toCheck.get(i);
			int nextDiff = Math.abs(next.centreX() - sourceX);
			if (nextDiff > finalDiff) {
				toCheck.remove(i);
			} else if (nextDiff < finalDiff) {
				for (int j = toCheck.size() - 1; j > i; j--) {
					toCheck.remove(j);
				}
				finalDiff = nextDiff;
			}
		}
		Focusable result = null;
		for (Focusable next : toCheck) {
			int nextDiff = Math.abs(next.centreY() - sourceY);
			if (nextDiff < diff) {
				diff = nextDiff;
				result = next;
			}
		}
		return result;
	}

	/**
	 * Focuses f in c, or a fresh item from c's add when f is null or not held by c. In that case c
	 * must be a Seat. It then marks a drag as started.
	 */
	private static void click(FocusContainer c, Focusable f, int x) {
		// The previous container is kept when moving from one sweep click to another, so release
		// still sees whether the sweep was already focused.
		if (!(c instanceof Sweep) || !(focusContainer instanceof Sweep)) {
			previousContainer = focusContainer;
		}
		if (focusContainer != null) {
			focusContainer.blur();
		}
		// hintsRequired is set only when the container actually changes.
		if (focusContainer != c) {
			focusContainer = c;
			hintsRequired = true;
		}
		synchronized (focused) {
			c.focus(x);
			if (focused.size() == 1) {
				focused.get(0).blur();
			}
			focused.clear();
			// A focusable not held by the newly focused container is ignored in favour of a fresh
			// item.
			if (f != null && focusContainer.contains(f)) {
				focused.add(f);
			} else {
				focused.add(((Seat) focusContainer).add());
			}
		}
		dragging = true;
	}

	// Extend the selection to the rectangle between the origin and the given point
	private static void extend(int x, int y) {
		// Normalises the two corners to a top-left and a size. Example: origin (50, 80) and point
		// (20, 100) give Rectangle(20, 80, 30, 20).
		selectionArea = new Rectangle(origX > x ? x : origX,  origY > y ? y : origY, abs(origX - x), abs(origY - y));
		synchronized (focused) {
			if (focusContainer != null) {
				// While the area still overlaps the current container, focused items outside it
				// are unselected. Otherwise the whole selection and the container are released.
				if (selectionArea.intersects(focusContainer.getBounds())) {
					for (int i = focused.size() - 1; i >= 0; i--) {
						if (!selectionArea.intersects(focusContainer.getBounds(focused.get(i)))) {
							focused.get(i).blur();
							focused.remove(i);
						}
					}
				} else {
					for (Focusable f : focused) {
						f.blur();
					}
					focusContainer.blur();
					focused.clear();
					previousContainer = null;
					focusContainer = null;
				}
			}
			// With no container, the first one in list order that the area touches becomes
			// focused.
			if (focusContainer == null) {
				for (FocusContainer c : focusContainers) {
					if (selectionArea.intersects(c.getBounds())) {
						focusContainer = c;
						break;
					}
				}
			}
			if (focusContainer != null) {
				Focusable model = focused.size() == 0 ? null : focused.get(0);
				// With nothing selected, the item in the area nearest the press origin by
				// straight-line distance becomes the model.
				if (model == null) {
					// Get the key focus
					double distance = Double.MAX_VALUE;
					for (Focusable f : focusContainer.getFocusables(null, true)) {
						if (selectionArea.intersects(focusContainer.getBounds(f))) {
							int diffX = abs(origX - f.centreX());
							int diffY = abs(origY - f.centreY());
							double next = sqrt(diffX * diffX + diffY * diffY);
							if (next < distance) {
								distance = next;
								model = f;
							}
						}
					}
				}
				// Adds every item compatible with the model that the area touches, skipping items
				// that are already focused.
				if (model != null) {
					// get all the focused
					for (Focusable f : focusContainer.getFocusables(model, true)) {
						if (selectionArea.intersects(focusContainer.getBounds(f))) {
							if (!focused.contains(f)) {
								focused.add(f);
							}
						}
					}
				}
			}
		}
	}
}

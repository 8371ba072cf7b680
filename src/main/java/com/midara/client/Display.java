/*
 * Manages a list of cards shown in order and lets a group of focused cards be dragged to a new
 * position in it. move asks getDropIndex for a slot at the first focused card's centre and shifts
 * the whole group there. Cards are cast to ClientCard when re-inserted.
 */
package com.midara.client;

import com.midara.shared.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a container handle FocusManager moves for its cards.
 **/
public abstract class Display implements FocusManager.FocusContainer {

    /** Cards in display order; reordered by move */
    protected List<Card> cards = new ArrayList<>();

    public void focus(int index) { }

    @Override
    public void move(List<FocusManager.Focusable> focused) {
        int dropIndex = getDropIndex(focused.get(0).centreX(), focused.get(0).centreY()) % 256;
        FocusManager.Focusable key = focused.get(0);
        if (dropIndex >= 0 && cards.contains(key)) {
            int index = cards.indexOf(key);
            if (dropIndex < index) {
                for (int i = 0; i < focused.size(); ++i) {
                    cards.remove(index + i);
                    cards.add(dropIndex + i, (ClientCard) focused.get(i));
                }
            }
            else if (dropIndex >= index + focused.size()) {
                for (int i = 0; i < focused.size(); ++i) {
                    cards.remove(index);
                    cards.add(dropIndex - 1, (ClientCard) focused.get(i));
                }
            }
        }
    }
}

/*
 * A single row of cards plus the number of columns still free in it. LineFactory fills it through
 * addCard, which deducts each card's columns, and stops once free reaches zero or nothing fits.
 * getLineView then turns the row into a horizontal LinearLayout, reusing a recycled one when its
 * child count matches.
 */
package de.syvino.ui.widget.cardlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class Line {
    private ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Columns still unused; starts at the layout's column count.
     */
    private int free;

    public Line(int layoutColumns) {
        this.free = layoutColumns;
    }

    public void addCard(Card card, int columns) {
        cards.add(card);
        free -= columns;
    }


    public int free() {
        return free;
    }

    public int getCardCount() {
        return cards.size();
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    /**
     * Linear scan comparing card ids with equals.
     */
    public boolean includesCard(String needleId) {
        boolean found = false;
        for (Card card : cards) {
            if (card.getId().equals(needleId)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public View getLineView(LayoutInflater inflater, LinearLayout convertLineView, Context context) {
        // A recycled row is reused only when its child count matches, so children of another row
        // shape are never mixed in.
        if (convertLineView == null || convertLineView.getChildCount() != cards.size()) {
            convertLineView = new LinearLayout(context);
            convertLineView.setOrientation(LinearLayout.HORIZONTAL);
        }

        for (int i = 0; i < cards.size(); i++) {
            // For a reused row this holds on every pass and children are rebound in place; for a
            // fresh row it stays false and each card view is appended.
            if (convertLineView.getChildCount() == cards.size()) {
                cards.get(i).getCardView(inflater, convertLineView.getChildAt(i), context);
            } else {
                View cardView = cards.get(i).getCardView(inflater, null, context);
                convertLineView.addView(cardView);
            }
        }
        return convertLineView;
    }

}

/*
 * Feeds Line rows to a list: each row view is a horizontal LinearLayout with one child per card,
 * built by Line.getLineView. A click on a child reports that child's Card and view to the
 * listener. View types follow the card count, so a recycled row usually already has the right
 * number of children.
 */
package de.syvino.ui.widget.cardlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

public class CardLineAdapter extends ArrayAdapter<Line> {
    private LayoutInflater layoutInflater;
    private OnCardClickListener clickListener;

    public CardLineAdapter(Context context, List<Line> objects, OnCardClickListener clickListener) {
        super(context, 0, objects);
        this.clickListener = clickListener;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Line line = getItem(position);
        convertView = line.getLineView(layoutInflater, (LinearLayout) convertView, getContext());

        // Child index matches card order because getLineView adds and rebinds children in card
        // order.
        int index = 0;
        for (final Card card : line.getCards()) {
            setItemClickListener(card, ((LinearLayout) convertView).getChildAt(index));
            index++;
        }

        return convertView;
    }

    private void setItemClickListener(final Card card, final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(card, view);
            }
        });
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each possible card count, from one card up to the layout's column
        // count.
        return LineFactory.getColumnCount(getContext());
    }

    @Override
    public int getItemViewType(int position) {
        int cardCount = getItem(position).getCardCount();

        // A row of 3 cards gets type 2; the type stays below getViewTypeCount as long as a row
        // holds no more cards than there are columns.
        return cardCount - 1;
    }

    public interface OnCardClickListener {
        public void onClick(Card card, View view);
    }

}

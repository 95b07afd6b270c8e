/*
 * Packs a news list into rows greedily. It copies the list, then for each new row keeps asking
 * getNextCard for the first of the next five remaining news items whose width fits the free
 * columns, removing it from the copy. A row is closed when full or when nothing in the lookahead
 * fits, and rows are produced until the copy is empty. The column count comes from the listColumns
 * integer resource.
 */
package de.syvino.ui.widget.cardlist;

import android.app.Activity;
import android.content.Context;

import de.syvino.R;
import de.syvino.data.model.News;

import java.util.ArrayList;
import java.util.List;

public class LineFactory {
    private static final int MAX_LOOKAHEAD = 5;

    public static ArrayList<Line> createNewsLines(List<News> newsList, Activity activity) {
        ArrayList<Line> lines = new ArrayList<Line>();
        // Items are removed while packing, so the caller's list is left unchanged.
        ArrayList<News> newsWorkCopy = new ArrayList<News>(newsList);
        int availableColumns = getColumnCount(activity);
        while (newsWorkCopy.size() > 0) {
            Line line = new Line(availableColumns);
            // A fresh row always takes the first remaining item, since item widths are clamped to
            // the layout's columns, so every row has at least one card and the outer loop ends.
            while (line.free() > 0) {
                int maxColumns = Math.min(availableColumns, line.free());
                Card newCard = getNextCard(newsWorkCopy, maxColumns,availableColumns);
                if (newCard == null) {
                    break;
                } else {
                    // Deducts at most the free columns: on a 6-column layout with 2 free, a
                    // 4-column card from the fallback still counts as 2, leaving 0.
                    line.addCard(newCard, Math.min(maxColumns, newCard.getColumns()));
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private static Card getNextCard(ArrayList<News> newsWorkCopy, int maxColumns, int availableColumns) {
        Card card = null;

        // Scans at most MAX_LOOKAHEAD items in order, so earlier news is preferred and later items
        // can move up only slightly.
        for (int i = 0; i < Math.min(newsWorkCopy.size(), MAX_LOOKAHEAD); i++) {
            int itemMaxColumnCount = Math.min(newsWorkCopy.get(i).getMaxColumns(), availableColumns);

            if (itemMaxColumnCount <= maxColumns) {
                card = toCard(newsWorkCopy.get(i), itemMaxColumnCount);
                // Removal happens just before break, so the shifted indices are never read.
                newsWorkCopy.remove(i);
                break;
            }
        }

        // On a six-column layout, fill a remaining two-column gap with a card of up to four columns
        if(card==null && availableColumns == 6 && maxColumns ==2){
          // The retry passes maxColumns 4, so it cannot trigger this branch again.
          card = getNextCard(newsWorkCopy, 4,6);
        }

        return card;
    }

    private static Card toCard(News news, int columns){
        // Weight equals columns, so a 4-column and a 2-column card split a row's width two thirds
        // to one third.
        int layoutWeight = columns;

        return new Card(
            news.getNewsId(),
            news.getTitle(),
            news.getSubtitle(),
            news.getImage(),
            columns,
            layoutWeight,
            news.getType() != News.TYPE_FEATURED ? Card.HEIGHT_NORMAL : Card.HEIGHT_DOUBLE,
            news
        );
    }

    public static int getColumnCount(Context context) {
        return context.getResources().getInteger(R.integer.listColumns);
    }
}

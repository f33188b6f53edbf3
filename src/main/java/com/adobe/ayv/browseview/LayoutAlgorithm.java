/*
 * Places cards on a CardMatrix one by one, in list order, and records each one with matrix.place.
 * The row cursor carries over from card to card, so a card never lands above the one before it.
 * The column goes back to zero for every card.
 */
package com.adobe.ayv.browseview;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Card;
import com.adobe.ayv.model.CardMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Places cards on the browse grid. Cards keep their reading order: each goes to the first free
 * block of its size, left to right and top to bottom, that starts on or below the row of the card
 * placed before it.
 */
public class LayoutAlgorithm {

    private LayoutAlgorithm() {
    }

    /**
     * Places the cards on the matrix. A card wider than the matrix cannot be placed and is left
     * out.
     *
     * @param startRow the first row to try; null continues from the last card placed
     * @return the cards placed, in order
     */
    public static List<Card> apply(CardMatrix matrix, List<Card> cards, Integer startRow) {
        List<Card> placed = new ArrayList<>();
        // With no startRow, the scan resumes at the row of the matrix's last card, or at row 0
        // when the matrix is empty.
        int row = startRow != null ? startRow
                : matrix.getCount() > 0 ? matrix.getCard(matrix.getCount() - 1).getRow() : 0;

        for (Card card : cards) {
            if (card.getWidth() > matrix.getWidth()) {
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "A card %d cells wide does not fit %d columns", card.getWidth(), matrix.getWidth());
                continue;
            }
            int column = 0;
            // Moves right one column at a time and wraps to column 0 of the next row once the
            // block would pass the last column. For example, a card 2 cells wide on 4 columns
            // tries columns 0, 1 and 2, then the next row.
            while (!matrix.isFree(row, column, card.getWidth(), card.getHeight())) {
                column++;
                if (column + card.getWidth() > matrix.getWidth()) {
                    column = 0;
                    row++;
                }
            }
            matrix.place(card, row, column);
            placed.add(card);
        }
        return placed;
    }
}

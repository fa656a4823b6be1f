/*
 * Leanback ListRow that keeps, besides its header and item adapter, the CardRow it was built from,
 * so getCardRow can return it later.
 */
package com.evrenia.tv.utils;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.evrenia.tv.models.CardRow;

public class CardListRow extends ListRow {

    private CardRow mCardRow;

    public CardListRow(HeaderItem header, ObjectAdapter adapter, CardRow cardRow) {
        super(header, adapter);
        setCardRow(cardRow);
    }

    public CardRow getCardRow() {
        return mCardRow;
    }

    public void setCardRow(CardRow card) {
        this.mCardRow = card;
    }

}

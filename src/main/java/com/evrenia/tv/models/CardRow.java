package com.evrenia.tv.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A row of cards with its title, as the TV menu JSON gives it. */
public class CardRow {
    @SerializedName("title")
    private String mTitle = "";
    @SerializedName("cards")
    private List<Card> mCards = new ArrayList<>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<Card> getCards() {
        return mCards;
    }

    public void setCards(List<Card> cards) {
        mCards = cards;
    }
}

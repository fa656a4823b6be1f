package com.evrenia.tv.cards.presenters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.evrenia.tv.models.Card;

import java.io.File;

/**
 * Shows a card as an image card: its title, its description, and its picture, the file at its
 * image path or else the drawable it names.
 */
public class CardPresenterSelector extends Presenter {
    private static final int SIZE_DP = 160;

    protected final Context mContext;

    public CardPresenterSelector(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView view = new ImageCardView(mContext);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        int size = (int) (SIZE_DP * mContext.getResources().getDisplayMetrics().density);
        view.setMainImageDimensions(size, size);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Card card = (Card) item;
        ImageCardView view = (ImageCardView) viewHolder.view;
        view.setTitleText(card.getTitle());
        view.setContentText(card.getDescription());
        view.setMainImage(image(card));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageCardView) viewHolder.view).setMainImage(null);
    }

    /** The card's picture: the file at its image path, or else the drawable it names. */
    protected Drawable image(Card card) {
        String path = card.getImageUrl();
        if (path != null && new File(path).isFile()) {
            return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeFile(path));
        }
        String name = card.getLocalImageResource();
        int id = name == null ? 0
                : mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        return id == 0 ? null : mContext.getResources().getDrawable(id);
    }
}

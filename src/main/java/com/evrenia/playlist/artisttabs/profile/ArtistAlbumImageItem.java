/*
 * An ImageView subclass with no added behavior. Its three constructors pass straight through to
 * ImageView's, so it can be created in code or inflated from XML.
 */
package com.evrenia.playlist.artisttabs.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArtistAlbumImageItem extends ImageView {

    public ArtistAlbumImageItem(Context context) {
        super(context);
    }

    public ArtistAlbumImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtistAlbumImageItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}

package com.evrenia.player.tv;

import com.evrenia.tv.models.Card;

/** Told by the TV playback service what it plays now, as a card. */
public interface NowPlayingCallback {
    void onNowPlaying(Card card);
}

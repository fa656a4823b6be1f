/*
 * Defines integer constants 0 to 3 naming media playback states, including media-list completion.
 */
package com.evrenia.tv.models;

public class MediaUtils {
    public static final int MEDIA_STATE_PREPARING = 0;
    public static final int MEDIA_STATE_PLAYING = 1;
    public static final int MEDIA_STATE_PAUSED = 2;
    public static final int MEDIA_STATE_MEDIALIST_COMPLETED = 3;
}

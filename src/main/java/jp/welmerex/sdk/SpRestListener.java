package jp.welmerex.sdk;

/**
 * What a request to the lyrics service ended with.
 */
public interface SpRestListener {
    /** The result: an SpSongList or SpArtistList, or null for a wish. */
    void onCompleted(Object result);

    void onServerError(SpServerError error);

    void onNetworkError(SpNetworkError error);

    void onDataError(SpDataError error);

    void onCancelled();
}

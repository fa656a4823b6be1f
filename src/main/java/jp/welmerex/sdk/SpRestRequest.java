/*
 * Names the six request kinds. SpRestClientBuilder.create picks its client and Valvotia request
 * from this value.
 */
package jp.welmerex.sdk;

public enum SpRestRequest {
    /**
     * 歌詞検索リクエスト
     */
    LYRICS,

    /**
     * ランキングリクエスト
     */
    RANKING,

    /**
     * 新着リクエスト
     */
    LATESTS,

    /**
     * 初出公開リクエスト
     */
    PRERELEASES,

    /**
     * 歌CDに思いを伝えるリクエスト
     */
    WISH,

    /**
     * アーティスト検索リクエスト
     */
    ARTISTS
}

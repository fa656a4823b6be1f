/*
 * Builds SpRestClient objects, each tied to one kind of Valvotia request, that report results to
 * an SpRestListener. The setters only store the context, app code, test mode, request kind and an
 * optional lyrics view. create() then builds a Valvotia instance and picks a Client subclass for
 * the request kind. Each client's execute() turns a Bundle into a library request and runs it.
 * Success results are wrapped in SP types, and library failures become SP error objects carrying
 * numeric codes.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.os.Bundle;

import com.valvotia.android.sdk.ArtistList;
import com.valvotia.android.sdk.ArtistSearchRequest;
import com.valvotia.android.sdk.Valvotia;
import com.valvotia.android.sdk.PrereleaseRequest;
import com.valvotia.android.sdk.RankingRequest;
import com.valvotia.android.sdk.RecentRequest;
import com.valvotia.android.sdk.Request;
import com.valvotia.android.sdk.SearchRequest;
import com.valvotia.android.sdk.SongList;
import com.valvotia.android.sdk.WishRequest;

import java.io.IOException;

/**
 * Builds {@link SpRestClient} instance
 * {@link SpRestClient}のインスタンスを生成します
 */
public final class SpRestClientBuilder {

    private Context context;
    private String mAppCode;
    private boolean mTestMode;
    /**
     * Separates "never set" from "set to false", so the Valvotia builder default applies unless
     * setTestMode was called.
     */
    private boolean mOverrideTestMode;
    private SpRestRequest mRequest;
    private SpLyricsView mView;

    /**
     * Leaves both context and request null, so create() throws until setContext and setRequest
     * have both been called with non-null values.
     */
    public SpRestClientBuilder() {
        this(null, null);
    }

    public SpRestClientBuilder(Context context, SpRestRequest request) {
        setContext(context);
        setRequest(request);
    }

    /**
     * Set Context instance
     *
     * @param context {@link Context} instance
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set true or false for use test mode
     *
     * @param enable boolean
     */
    public void setTestMode(boolean enable) {
        mOverrideTestMode = true;
        mTestMode = enable;
    }

    /**
     * Set API CODER ID
     *
     * @param code String
     */
    public void setAppCode(String code) {
        // A null code leaves the license unset on the Valvotia builder in create().
        mAppCode = code;
    }

    /**
     * Set Request type
     *
     * @param request {@link SpRestRequest} instance
     */
    public void setRequest(SpRestRequest request) {
        mRequest = request;
    }

    /**
     * Set {@link SpLyricsView} instance
     * LYRICSリクエストの時、歌詞データの自動挿入などに使用できます
     *
     * @param view {@link SpLyricsView} instance
     */
    public void setLyricsView(SpLyricsView view) {
        mView = view;
    }

    /**
     * The request is checked before the context. Every call builds a new Valvotia instance and
     * a new client.
     */
    public SpRestClient create() {
        if (mRequest == null) {
            throw new IllegalStateException("Request is not specified");
        }
        if (context == null) {
            throw new IllegalStateException("Context is not specified");
        }

        // Options left unset keep whatever defaults the Valvotia builder has; only options set
        // through this builder are passed on.
        Valvotia.Builder builder = Valvotia.with(context);
        if (mAppCode != null) builder.setLicense(mAppCode);
        if (mOverrideTestMode) builder.setTest(mTestMode);
        final Valvotia valvotia = builder.build();

        // Each case returns an anonymous subclass of a local class. The subclass captures
        // valvotia and reads builder fields when it builds a request, not at create().
        switch (mRequest) {
            case LYRICS:
                abstract class SearchClient extends Client<SongList> {
                    @Override
                    Request<SongList> build(Bundle bundle) {
                        // The caller's Bundle is handed to the search builder through putAll
                        // before the optional view and build().
                        SearchRequest.Builder builder = valvotia.search().putAll(bundle);
                        // With a view set, it is given to the search builder through into(). With
                        // none, the request is built without it.
                        if (mView != null) builder.into(mView);
                        return builder.build();
                    }

                    @Override
                    Object accept(SongList songList) {
                        return new SpSongList(songList);
                    }
                }

                // SearchClient is declared abstract, so it is created through an empty anonymous
                // subclass. Every case below uses the same pattern.
                return new SearchClient() {};

            case RANKING:
                abstract class RankingClient extends Client<SongList> {
                    @Override
                    Request<SongList> build(Bundle bundle) {
                        // putAll's result is cast back to RankingRequest.Builder before build().
                        // The other non-search cases use the same cast with their own builder
                        // type.
                        return ((RankingRequest.Builder) valvotia.ranking().putAll(bundle)).build();
                    }

                    @Override
                    Object accept(SongList songList) {
                        return new SpSongList(songList);
                    }
                }

                return new RankingClient() {};

            case LATESTS:
                abstract class RecentClient extends Client<SongList> {
                    @Override
                    Request<SongList> build(Bundle bundle) {
                        return ((RecentRequest.Builder) valvotia.recent().putAll(bundle)).build();
                    }

                    @Override
                    Object accept(SongList songList) {
                        return new SpSongList(songList);
                    }
                }

                return new RecentClient() {};

            case PRERELEASES:
                abstract class PrereleaseClient extends Client<SongList> {
                    @Override
                    Request<SongList> build(Bundle bundle) {
                        return ((PrereleaseRequest.Builder) valvotia.prerelease().putAll(bundle)).build();
                    }

                    @Override
                    Object accept(SongList songList) {
                        return new SpSongList(songList);
                    }
                }

                return new PrereleaseClient() {};

            case WISH:
                abstract class WishClient extends Client<Boolean> {
                    @Override
                    Request<Boolean> build(Bundle bundle) {
                        return ((WishRequest.Builder) valvotia.wish().putAll(bundle)).build();
                    }

                    @Override
                    Object accept(Boolean isWished) {
                        // A successful WISH request always reaches onCompleted with null. The
                        // Boolean result is not passed on.
                        return null;
                    }
                }

                return new WishClient() {};

            case ARTISTS:
                abstract class ArtistClient extends Client<ArtistList> {
                    @Override
                    Request<ArtistList> build(Bundle bundle) {
                        return ((ArtistSearchRequest.Builder) valvotia.artistSearch().putAll(bundle)).build();
                    }

                    @Override
                    Object accept(ArtistList artistList) {
                        // Artist results are wrapped in SpArtistList instead of SpSongList.
                        return new SpArtistList(artistList);
                    }
                }

                return new ArtistClient() {};

            default:
                // Reached only by an enum value that has no case above. All six current
                // SpRestRequest values are handled.
                throw new IllegalArgumentException("unknown request: " + mRequest);
        }
    }

    /**
     * As a non-static inner class, each client keeps a reference to its builder and reads mView
     * from it. The request field holds the most recent request started by execute and is replaced
     * on each call.
     */
    private abstract class Client<T> implements SpRestClient {
        private Request<T> request;

        @Override
        public void execute(
                final Bundle bundle, final SpRestListener listener) {
            // Cancels the request held from an earlier execute before building the next one.
            // Starting a new request on a client therefore cancels the previous one.
            cancel();
            request = build(bundle);
            request.execute(new Request.OnSuccess<T>() {
                @Override
                public void onSuccess(T result) {
                    // A null listener is allowed: the request still runs, but its success, failure
                    // and cancel results are dropped.
                    if (listener != null) {
                        listener.onCompleted(accept(result));
                    }
                }
            }, new Request.OnFailure() {
                @Override
                public void onFailure(IOException e) {
                    if (listener != null) {
                        // analyze sorts the IOException into a failure type. For API failures it
                        // also supplies the apiStatus string used below.
                        Request.Failure fail = Request.Failure.analyze(e);
                        // Maps the failure kind and API status to SP SDK error codes
                        switch (fail.type) {
                            case UNKNOWN:
                                // UNKNOWN, NETWORK and HTTP all go to onNetworkError and differ
                                // only in the code; UNKNOWN uses -1.
                                listener.onNetworkError(
                                        new SpNetworkError(e, -1));
                                break;

                            case NETWORK:
                                listener.onNetworkError(
                                        new SpNetworkError(e, 65537));
                                break;

                            case HTTP:
                                listener.onNetworkError(
                                        new SpNetworkError(e, 65539));
                                break;

                            case CONTENT:
                                // Content failures are the only ones reported through onDataError.
                                listener.onDataError(new SpDataError(e, 196610));
                                break;

                            case API:
                                // The code stays -1 when apiStatus matches none of the strings
                                // below. This includes a null apiStatus, because equals is called
                                // on the literal.
                                int code = -1;
                                if ("00000001".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.PARAMETERS;
                                } else if ("00000003".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.LICENSE;
                                } else if ("00000fff".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.MAINTENANCE;
                                } else if ("00000110".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.DUPLICATE;
                                } else if ("00000019".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.DATABASE;
                                } else if ("00000112".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.ALREADY_EXISTS;
                                } else if ("00000016".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.LYRICS_NOT_FOUND;
                                } else if ("00000018".equals(
                                        fail.apiStatus)) {
                                    code = SpServerError.ARTIST_NOT_FOUND;
                                }
                                // Unlike the network and data errors, the server error receives
                                // only the exception's message, not the exception itself.
                                listener.onServerError(new SpServerError(e.getMessage(), code));
                                break;

                            default:
                                // Any other failure type produces no listener call.
                                break;
                        }
                    }
                }
            }, new Request.OnCancel() {
                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        }

        @Override
        public void cancel() {
            // Does nothing before the first execute. After that it cancels the most recent request
            // held in the field.
            if (request != null) request.cancel();
        }

        /**
         * build turns the Bundle into a library request for the chosen kind, and accept turns that
         * request's result into the object passed to onCompleted.
         */
        abstract Request<T> build(Bundle bundle);
        abstract Object accept(T result);
    }
}

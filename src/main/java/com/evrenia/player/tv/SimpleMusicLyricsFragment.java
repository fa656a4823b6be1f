/*
 * Fetches synchronized lyrics for the current track from a REST client and shows them in one of
 * three stacked panels: lyrics, progress or error. It sizes the lyric text to fit half the screen
 * width and lets the user shift lyric timing with a SeekBar. Each timing change is saved per file
 * id on a background HandlerThread. onCreate must run first to create the preferences and the
 * handler, and setUpLyricsView (called from onViewCreated) must wire the views before the owner
 * calls loadLyrics. The listener's callbacks then switch panels and resize text. Playback position
 * and duration reach the lyrics view through the MediaPlayerControl methods, which forward to the
 * parent playback fragment.
 */
package com.evrenia.player.tv;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.lyrics.LyricsDBManager;
import com.evrenia.lyrics.LyricsErrorMsg;
import com.evrenia.lyrics.LyricsInfoDto;
import com.valvotia.android.sdk.Lyrics;

import java.math.BigDecimal;

import jp.wellavio.cdreco.R;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSongList;

/**
 * Implements MediaPlayerControl only so SpLyricsView, given this fragment through setMediaPlayer,
 * can read the playing state, duration and position; the transport methods do nothing.
 */
public class SimpleMusicLyricsFragment extends Fragment implements MediaController.MediaPlayerControl {
    public static final String TAG = SimpleMusicLyricsFragment.class.getSimpleName();

    /**
     * Layer ids for showLyricsView; each one picks which of the three panels is made visible while
     * the other two are hidden.
     */
    private static final int LYRICS_LAYER = 0;
    private static final int PROGRESS_LAYER = 1;
    private static final int ERROR_LAYER = 2;

    private SpRestClient mLyricsLoader;
    private Bundle mLyricsParams;
    private SpLyricsView mLyricsView;
    private LyricsErrorMsg mLyricsErrMsg;

    private LinearLayout mLyricsLayout;
    private TextView mTvLyricsTiming;
    private LinearLayout mLLLyricsTiming;
    private TextView mTvLyricsTimingNoSet;
    private SeekBar mSeekBar;
    private int mnTiming;
    private MyPreferences mMyPref;



    /***
     * TimingのDB保存処理をオブジェクト生成時に作成したバックグランドスレッドにて行うためHandler処理を利用。
     */
    private static final int MSG_SAVE = 1;
    /**
     * Bound to the looper of the HandlerThread started in onCreate, so database writes queued here
     * run off the UI thread; the looper is quit in onDestroy.
     */
    private LyricsHandler mLyricsHandler;
    /**
     * Record for the file passed to the latest loadLyrics call; seek bar changes set its timing
     * and queue this same object for saving.
     */
    private LyricsInfoDto mLyricsInfoDto;
    private TextView mErrMsg;

    /**
     * Every callback that touches views first returns when getView() is null, because the view may
     * be gone by the time the request finishes; each error path shows the error panel and hides
     * both timing widgets.
     */
    private SpRestListener mLyricsListener = new SpRestListener() {

        @Override
        public void onServerError(SpServerError error) {
            if (getView() == null) return;
            setErrorMessage(mLyricsErrMsg.getSeverErrorMessage(error));
            showLyricsView(ERROR_LAYER);
            error.printStackTrace();
            //ここにTIMING非表示処理
            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onNetworkError(SpNetworkError error) {
            if (getView() == null) return;
            setErrorMessage(mLyricsErrMsg.getNetworkErrorMessage(error));
            showLyricsView(ERROR_LAYER);
            error.printStackTrace();
            //ここにTIMING非表示処理
            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onDataError(SpDataError error) {
            if (getView() == null) return;
            setErrorMessage(mLyricsErrMsg.getDataErrorMessage(error));
            showLyricsView(ERROR_LAYER);
            error.printStackTrace();
            //ここにTIMING非表示処理
            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onCompleted(Object o) {
            if (getView() == null) return;
            // The cast assumes a LYRICS request completes with an SpSongList; only entry 0 is read
            // because loadLyrics asks for a single best match.
            SpSongList list = (SpSongList)o;
            Log.i(TAG, "onCompleted size=" + list.size());
            // 必ず一番一致した情報を取得しに行くので０番目のみ参照
            if( list.size() > 0 ){
                //ここにTIMING表示処理
                if(list.get(0).getSong().lyricsType.equals("1")){
                    mLLLyricsTiming.setVisibility(View.GONE);
                    mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
                    mTvLyricsTimingNoSet.setText(R.string.text_lyrics_timing_non_related);
                } else {
                    mLLLyricsTiming.setVisibility(View.VISIBLE);
                    mTvLyricsTimingNoSet.setVisibility(View.GONE);
                }

                // The panel is shown before refreshLyricsView so the size pass can look for line
                // views inside the lyrics layout; if it finds none it falls back to the
                // 35-character default size.
                mLyricsView.start();
                showLyricsView(LYRICS_LAYER);
                refreshLyricsView();

            }else{
                setErrorMessage(R.string.err_notfound);
                showLyricsView(ERROR_LAYER);
                //ここにTIMING非表示処理
                mLLLyricsTiming.setVisibility(View.GONE);
                mTvLyricsTimingNoSet.setVisibility(View.GONE);
                mTvLyricsTimingNoSet.setText(" ");
            }
        }

        @Override
        public void onCancelled() {
            // Cancelling changes no views, so whichever panel was showing, usually progress, stays
            // up.
            Log.i(TAG, "onCancelled !!");
        }
    };

    private void setErrorMessage(int id) {
        setErrorMessage(getString(id));
    }

    private void setErrorMessage(String msg) {
        mErrMsg.setText(msg);
    }

    /**
     * Fades in the chosen panel and hides the other two; nothing happens when that panel is
     * already visible, so repeated calls never restart the animation. An unknown layer leaves
     * showView null and is a no-op. getView() must be non-null here.
     */
    private void showLyricsView(int layer) {
        View showView = null;
        View hideView1 = null;
        View hideView2 = null;

        switch (layer) {
            case LYRICS_LAYER:
                showView = getView().findViewById(R.id.lyrics);
                hideView1 = getView().findViewById(R.id.lyrics_progress);
                hideView2 = getView().findViewById(R.id.lyrics_error);
                break;
            case PROGRESS_LAYER:
                showView = getView().findViewById(R.id.lyrics_progress);
                hideView1 = getView().findViewById(R.id.lyrics);
                hideView2 = getView().findViewById(R.id.lyrics_error);
                break;
            case ERROR_LAYER:
                showView = getView().findViewById(R.id.lyrics_error);
                hideView1 = getView().findViewById(R.id.lyrics);
                hideView2 = getView().findViewById(R.id.lyrics_progress);
                break;
        }

        if (showView != null && showView.getVisibility() != View.VISIBLE) {
            Animation anime = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            showView.startAnimation(anime);
            hideView1.setVisibility(View.GONE);
            hideView2.setVisibility(View.GONE);
            showView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the class name after the last '.', so a nested class keeps its "Outer$Inner" form,
     * e.g. "SpLyricsView$LyricsLineView"; with no dot, lastIndexOf gives -1 and the whole name is
     * returned.
     */
    private String getViewType(View v) {
        // パッケージ名を除いたクラス名を取得
        String className = v.getClass().getName();
        int pos = className.lastIndexOf(".");
        return className.substring(pos + 1);
    }

    /**
     * Measures text in half-width units: ASCII and the half-width katakana block count 1, every
     * other character counts 2. Example: "ab" plus one kana gives 1+1+2 = 4. A character outside
     * the BMP spans two indexes and each adds 2.
     */
    private int getTotalHalfLength(String text) {
        int oneByte = 0;
        int twoByte = 0;
        for(int i=0; i<text.length(); i++) {
            int ch = text.codePointAt(i);
            // oneByte 半角文字
            if((0x0000 <= ch && ch <= 0x007F) || (0xFF61 <= ch && ch <= 0xFF9F)) {
                oneByte += 1;
            } else {
                // twoByte 全角文字
                twoByte += 1;
            }
        }
        return oneByte + (twoByte * 2);
    }

    /**
     * Scans the direct children, turning off click sounds on each, and takes the widest
     * first-child text of every LyricsLineView in half-width units. If at least one line view
     * exists, it applies the size getTextSize derives from that width and returns true. Each line
     * view is assumed to be a ViewGroup with its TextView at index 0.
     */
    private boolean setBackCurPosListerner(ViewGroup layout) {
        boolean ret = false;
        // LyricsLineViewを検索
        int maxsz = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setSoundEffectsEnabled(false);
            String classType = getViewType(v);
            if (classType != null && classType.contentEquals("SpLyricsView$LyricsLineView")) {
                ViewGroup lineView = (ViewGroup)v;

                TextView textView = (TextView)lineView.getChildAt(0);
                String text = textView.getText().toString();
                int sz = getTotalHalfLength(text);
                if (sz > maxsz) {
                    maxsz = sz;
                }
                ret = true;
            }
        }
        if(ret == true) {
            // maxsz: 表示幅から文字サイズを算出する
            float ts = getTextSize(maxsz);
            mLyricsView.setLineTextSizeAll(TypedValue.COMPLEX_UNIT_PX, ts);
            mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION,
                    12, (int) ts, 1, 0);
        }
        return ret;
    }

    /**
     * Depth-first search that returns the first ViewGroup with a LyricsLineView as a direct child.
     * It descends only into children named SpLyricsView or LinearLayout, which the cast assumes
     * are ViewGroups, and returns null if no line view is found.
     */
    private ViewGroup searchHaveTextView(ViewGroup layout) {
        // LyricsLineViewを検索
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            String classType = getViewType(v);
            if (classType.contentEquals("SpLyricsView$LyricsLineView")) {
                // TextView
                return layout;
            } else if (classType.contentEquals("SpLyricsView") ||
                       classType.contentEquals("LinearLayout")) {
                ViewGroup found = searchHaveTextView((ViewGroup) layout.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Re-fits the text after lyrics arrive: from the widest line when line views exist, otherwise
     * from the 35-character minimum used at setup.
     */
    private void refreshLyricsView() {
        // LyricsLineViewを検索
        ViewGroup layout = searchHaveTextView(mLyricsLayout);
        if (layout != null) {
            // 最長の行幅から文字サイズを算出する
            setBackCurPosListerner(layout);
        } else {
            // 表示幅から文字サイズを算出する
            float ts = getTextSize(0);
            mLyricsView.setLineTextSizeAll(TypedValue.COMPLEX_UNIT_PX, ts);
            mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION,
                    12, (int)ts, 1, 0);
        }
    }

    /**
     * Tries sizes from 100 down to 19 and returns the first at which maxsz widths of "a" are
     * narrower than half the screen width; if none fits, the loop ends at 18 and that is returned.
     * Example: a 1920 px wide screen gives wd 960, so with maxsz 35 a size fits once "a" measures
     * under about 27.4 px. Needs an attached activity.
     */
    private float getTextSize(int maxsz) {
        // 歌詞の最大文字数から文字サイズを算出する
        final int MAX_TXTVIEW = 2;

        // 最大文字数が 35文字 未満は35文字として計算する
        if (maxsz < 35) {
            maxsz = 35;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        float ts = 18;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // テキスト表示領域は画面の横幅の半分とする
        int wd = dm.widthPixels / MAX_TXTVIEW;

        for (ts = 100; ts > 18; ts--) {
            paint.setTextSize(ts);
            if (wd > (paint.measureText("a")) * maxsz) {
                break;
            }
        }
        return ts;
    }

    /**
     * Wires every view field used later, so it must run before loadLyrics or any listener
     * callback. An initial size is set from the 35-character default before any lyrics exist.
     */
    private void setUpLyricsView(View view) {
        // hide drive not connect panel
        FrameLayout v = (FrameLayout)view.findViewById(R.id.drive_not_connect_panel);
        v.setVisibility(View.GONE);

        mLyricsErrMsg = new LyricsErrorMsg(getActivity());

        mLyricsView = (SpLyricsView) view.findViewById(R.id.lyrics);

        mLyricsView.setMediaPlayer(this);
        mLyricsView.setGravity(1);
        // 歌詞用の文字サイズを計算してセットする
        float ts = getTextSize(0);
        mLyricsView.setLineTextSizeAll(TypedValue.COMPLEX_UNIT_PX, ts);
        mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION,
                12, (int)ts, 1, 0);

        // 歌詞用ののプロパティをセットする
        mLyricsView.setLineTextColorAll(mLyricsView.getLineTextColors(Lyrics.Script.ORIGINAL));
        mLyricsView.setLineAnimationColorAll(mLyricsView.getLineAnimationColors(Lyrics.Script.ORIGINAL));
        mLyricsView.setLineLayoutGravityAll(1);

        // The romaji preference is read here for display and again in loadLyrics to request
        // romanized text, so both should agree.
        if(mMyPref.getLyricsRomaji()){
            // set romaji view
            mLyricsView.showScripts(Lyrics.Script.ROMANIZATION, Lyrics.Script.ORIGINAL);
        }else{
            // only in japanese script; no translation , no romaji
            mLyricsView.showScripts(Lyrics.Script.ORIGINAL);
        }

        mLyricsLayout = (LinearLayout)view.findViewById(R.id.lyrics_layout);
        // Clearing the container first lets setLyricsDisplayPosition add the views back in its own
        // order; addView would fail for a view that still had another parent.
        mLyricsLayout.removeAllViews();
        setLyricsDisplayPosition(mLyricsLayout, mLyricsView, true);

        mErrMsg = (TextView) view.findViewById(R.id.errmsg);
        LinearLayout errorView = (LinearLayout)view.findViewById(R.id.lyrics_error);
        errorView.removeAllViews();
        setLyricsDisplayPosition(errorView, mErrMsg, true);

        //ここから TIMING
        mLLLyricsTiming = (LinearLayout)view.findViewById(R.id.ll_lyrics_timing);
        mTvLyricsTiming = (TextView)view.findViewById(R.id.tv_lyrics_timing);
        mTvLyricsTimingNoSet = (TextView) view.findViewById(R.id.tv_lyrics_timing_noset);
        mTvLyricsTimingNoSet.setVisibility(View.GONE);

        mSeekBar = (SeekBar)view.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミをドラッグしたときに呼ばれる

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //小数点の処理
                BigDecimal bdProgress = new BigDecimal(progress);
                BigDecimal bd10 = new BigDecimal("10.0");
                BigDecimal bd4 = new BigDecimal("4.0");
                bdProgress = bdProgress.divide(bd10, 1, BigDecimal.ROUND_CEILING);
                bdProgress = bdProgress.subtract(bd4);

                String resultString = bdProgress + getString(R.string.second);
                mTvLyricsTiming.setText(resultString);

                // Only user drags change the offset and are saved; the setProgress in
                // setLyricsTimingValue passes fromUser false, so restoring a stored value does not
                // write it back.
                if (mLyricsView != null && fromUser) {
                    // 歌詞タイミングを可変
                    mnTiming = (progress-40)*100;
                    mLyricsView.setAdditionalRefreshPosition(mnTiming);
                    // SeekBarの変更値をDBに保存
                    mLyricsHandler.saveLyricsDB(mLyricsInfoDto, progress);
                }

            }

            //ツマミがタッチされた時に呼ばれる
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            //ツマミがリリースされた時に呼ばれる
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Built lazily on the first loadLyrics call and reused afterwards; it is bound to whatever
     * mLyricsView holds at that moment.
     */
    private void buildLyricsLoader() {
        SpRestClientBuilder lyricsBuilder = new SpRestClientBuilder();
        lyricsBuilder.setContext(getActivity());
        lyricsBuilder.setRequest(SpRestRequest.LYRICS);
        lyricsBuilder.setLyricsView(mLyricsView);
        mLyricsLoader = lyricsBuilder.create();
    }

    /**
     * Adds an empty spacer and then cornerView, both with height 0 in their params and weights 0
     * and 100, so in a vertical parent cornerView takes all the space. RightSpace picks
     * MATCH_PARENT or WRAP_CONTENT for cornerView's width; every caller here passes true.
     */
    private void setLyricsDisplayPosition( LinearLayout mainLayout, View cornerView, boolean RightSpace ) {

        mMyPref.getLyricsAlpha();
        cornerView.setBackgroundResource(R.drawable.player_lyricsview_state);

        LinearLayout.LayoutParams paramWeight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0);

        int layoutRightWidth;
        if(RightSpace)
            layoutRightWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        else
            layoutRightWidth = LinearLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout.LayoutParams paramRightWeight = new LinearLayout.LayoutParams(
                layoutRightWidth,
                0);

        mMyPref.getLyricsRange();

        LinearLayout largeRangeLengthLayout =new LinearLayout(getActivity());
        paramRightWeight.weight = 100;
        paramWeight.weight = (100 - paramRightWeight.weight);

        mainLayout.addView(largeRangeLengthLayout, paramWeight);
        mainLayout.addView(cornerView, paramRightWeight);

    }

    /**
	 * 歌詞情報DBのロード
	 * @param strFileId ロード対象のファイルID
	 * @return ロードした歌詞情報DTO
	 */
	LyricsInfoDto loadLyricsDB( String strFileId ) {
		// ファイルIDが未設定の場合は処理を行わない
		if ( strFileId == null ) return( null );

		// ロード
    	LyricsDBManager lyricsDBmgr = LyricsDBManager.getInstance();
    	// Initializes the DB manager singleton, reads the record and closes it again on every
    	// call, on the caller's thread; loadLyrics expects null when the file id has no row.
    	lyricsDBmgr.initialize(getActivity());

    	LyricsInfoDto spLyricsInfo = lyricsDBmgr.getLyricsInfoDto( strFileId );
    	lyricsDBmgr.close();

    	return( spLyricsInfo );
	}

	/**
	 * Falls back to 40, the neutral position, when no record exists. Example: a stored 35 gives
	 * (35-40)*100 = -500 ms. Setting the progress afterwards refreshes the seconds label through
	 * onProgressChanged.
	 */
	private void setLyricsTimingValue(){
        // LyricsDBより歌詞のTimingを取得し、表示・Seekbarポジション・Timing＋再生位置を指示する
        if(mLyricsInfoDto != null){
            mnTiming = mLyricsInfoDto.getLyricsTiming();
        }else{
            mnTiming = 40;
        }
        mLyricsView.setAdditionalRefreshPosition(((mnTiming - 40)*100));
        mLyricsView.getAdditionalRefreshPosition();
        if(mSeekBar != null)
            mSeekBar.setProgress(mnTiming);
    }


    /**
     * Order matters. The loader is built if needed, the progress panel is shown, the previous
     * lyrics are stopped and cleared, and the request parameters are reset. The stored timing
     * record is then loaded, or a new one with timing 40 is created in memory and saved only when
     * the user moves the slider. Finally the request is sent and the timing applied.
     */
    public void loadLyrics(String fileid, String title, String artist, String album, int duration, String lyricsId) {
        //====================================
        // Note: 歌詞は、歌詞IDまたは曲名・アーティスト名・アルバム名・再生時間で取得する
        //====================================
        if (mLyricsLoader == null) {
            buildLyricsLoader();
        }

        // 歌詞表示プロセス中画面表示
        showLyricsView(PROGRESS_LAYER);

        // 歌詞用オブジェクトを初期化
        if (mLyricsView != null) {
            mLyricsView.stop();
            mLyricsView.clear();
        }

        // 歌詞取りに歌詞用オブジェクトを初期化
        if (mLyricsParams == null) {
            mLyricsParams = new Bundle();
        }
        mLyricsParams.clear();

        // fileIDを基にLyricsInfoDTOを取得(DBに該当がなければnullで返す)
        mLyricsInfoDto = loadLyricsDB(fileid);
        if(mLyricsInfoDto == null){
            mLyricsInfoDto = new LyricsInfoDto();
            mLyricsInfoDto.setFileId(fileid);
            mLyricsInfoDto.setLyricsTiming(40);
            mLyricsInfoDto.setLyricsId("");

        }

        mLyricsParams.putString("lyricsType", SpLyricsType.WSY.getValue());
        // A null, empty or "0" lyrics id means search by title, artist, album and duration, asking
        // for the single top match; any other id is looked up directly along with the duration.
        if(lyricsId == null || lyricsId.isEmpty() || lyricsId.equals("0")){
            // index =0(TOPの歌詞を取得すれば確実なので０固定）
            mLyricsParams.putString("index", "0");
            // how many matches これも同じ理由で「1」に固定
            mLyricsParams.putString("maxCount", "1");
            mLyricsParams.putString("key_title", title);
            mLyricsParams.putString("key_artist", artist);
            mLyricsParams.putString("key_album", album);
            mLyricsParams.putString("key_duration", String.valueOf(duration));
            Log.d(TAG, "Title:"+title + " Artist:"+artist +" Album:" +album + " Duration:" + duration);
        }else{
            mLyricsParams.putString("key_lyricsId", lyricsId);
            mLyricsParams.putString("key_duration", String.valueOf(duration));
            Log.d(TAG, "mLyricsID:" + lyricsId);
        }
        if(mMyPref.getLyricsRomaji()){
            // set romaji
            mLyricsParams.putString("with_romanized", "1");
        }

        // The result comes back through mLyricsListener; the stored timing is applied right after
        // sending, whether the fetch later succeeds or fails.
        mLyricsLoader.execute(this.mLyricsParams, this.mLyricsListener);
        // LyricsDBより歌詞のTimingを取得し、表示・Seekbarポジション・Timing＋再生位置を指示する
        setLyricsTimingValue();

    }

    /**
     * Lets the owner show the not-found state without sending a request; this matches the
     * empty-result path in onCompleted.
     */
    public void showMessageLyricsNotFound(){
        setErrorMessage(R.string.err_notfound);
        showLyricsView(ERROR_LAYER);
        //ここにTIMING非表示処理
        mLLLyricsTiming.setVisibility(View.GONE);
        mTvLyricsTimingNoSet.setVisibility(View.GONE);
        mTvLyricsTimingNoSet.setText(" ");
    }
    /*************************************
     *
     * ここから　スレッド・ハンドラー処理
     *
     *************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onViewCreated, setUpLyricsView and loadLyrics all read the
        // preferences.
        mMyPref = new MyPreferences(getActivity());

        //====================================
        // スレッドの起動処理（Timing保存用）
        final HandlerThread mHandlerThread = new HandlerThread("HandlerThread[" + TAG + "]");
        mHandlerThread.start();
        mLyricsHandler = new LyricsHandler(mHandlerThread.getLooper());
        //====================================
    }

    @Override
    public void onDestroy() {
        // quitSafely still delivers messages that are already due, so saves queued before
        // destruction are still written.
        mLyricsHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_music_lyrics_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a drive connection the whole lyrics panel is hidden and setUpLyricsView is
        // skipped, leaving the view fields null.
        if(mMyPref.isConnectDrive()) {
            setUpLyricsView(view);
        }else {
            LinearLayout errorView = (LinearLayout)view.findViewById(R.id.playback_lyrics_panel);
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isPlaying() {
        // Position queries are answered only when the parent is a SimpleMusicPlaybackFragment;
        // otherwise this reports not playing, and getDuration and getCurrentPosition report 0.
        Fragment fram = getParentFragment();
        if(fram instanceof SimpleMusicPlaybackFragment){
            return ((SimpleMusicPlaybackFragment)fram).isPlaying();
        }
        return false;
    }

    /**
     * Transport requests from the lyrics view are ignored; playback is driven by the parent
     * fragment.
     */
    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(int i) {

    }

    @Override
    public int getDuration() {
        Fragment fram = getParentFragment();
        if(fram instanceof SimpleMusicPlaybackFragment){
            return ((SimpleMusicPlaybackFragment)fram).getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        Fragment fram = getParentFragment();
        if(fram instanceof SimpleMusicPlaybackFragment){
            return ((SimpleMusicPlaybackFragment)fram).getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }


    //====================================
    //Timing 保存：Handler処理
    class LyricsHandler extends Handler {
        /**
         * Messages run on the looper passed in, which is the background thread's, so save never
         * blocks the UI thread.
         */
        public LyricsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_SAVE) {
                save((LyricsInfoDto)msg.obj);
            }
        }

        /**
         * 歌詞情報をDBに保存する。
         * @param lyricsInfo 保存する歌詞情報
         * @return lyricsInfoがnullの場合はfalse
         */
        private boolean save(LyricsInfoDto lyricsInfo){

            // A null record returns false. A record with an empty file id writes nothing but still
            // returns true. Otherwise the row is inserted on its first write and updated after
            // that, with the manager opened and closed on each call.
            if( lyricsInfo ==  null) return( false );
            if (!TextUtils.isEmpty( lyricsInfo.getFileId() )) {
                LyricsDBManager lyricsDBmgr = LyricsDBManager.getInstance();
                lyricsDBmgr.initialize(getActivity());

                // DBに無いものはINSERTで対応する。（２回目以降の書き込みはUPDATE処理）
                final LyricsInfoDto dbSave = lyricsDBmgr.getLyricsInfoDto(lyricsInfo.getFileId());
                if ( dbSave == null ) {
                    lyricsDBmgr.addLyricsInfo(lyricsInfo);
                } else {
                    // 既存の歌詞情報を更新する。
                    lyricsDBmgr.updateLyrics(lyricsInfo);
                }
                lyricsDBmgr.close();
            }

            return( true );
        }

        /**
         * The queued message holds the same DTO object, so the timing written is whatever that
         * object holds when the handler runs, which may be a later drag value.
         */
        public void saveLyricsDB(LyricsInfoDto lyricsInfo, int n){
            lyricsInfo.setLyricsTiming(n);
            Message msg = obtainMessage(MSG_SAVE, lyricsInfo);
            sendMessage(msg);
        }
    }
    //====================================

}

/*
 * Shows a guide overlay as a full-screen translucent dialog fragment, with an optional cleared
 * spot drawn by ClearMaskView at given coordinates. A caller builds it with newInstance and then
 * calls showIsOneTimeDescription. That method checks SharedPreferences, records the first showing
 * and stores the result under IS_ONETIME_KEY before showing the dialog. onCreateDialog reads those
 * arguments. On a first showing it inflates the layout, fades it in, swaps two guide images every
 * second, and lets a tap, the back key or the erase label fade the dialog out; otherwise it closes
 * itself after half a second. The shared handler's pending runnables are cleared in onStop and
 * onDismiss, and a host activity implementing OnDismissListener is told when the dialog closes.
 */
package com.evrenia.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenia.util.ClearMaskView;

import jp.wellavio.cdreco.R;

/**
 * ダイアログ
 */
public class DescriptionLyricsShareDialogFragment extends DialogFragment {
    /**
     * クラス名
     */
    private static final String TAG = DescriptionLyricsShareDialogFragment.class.getSimpleName();

    /**
     * 一度だけ表示するオプションのキーワード
     *
     * @see #isOneTimeDescription(String, android.content.SharedPreferences)
     * @see #newInstance(int, int, int, int, int)
     */
    public static final String IS_ONETIME_KEY = "is_onetime_bundle_key";

    /**
     * レイアウトのキーワード
     */
    public static final String LAYOUT_RESOURCE_KEY = "layout_resource_bundle_key";

    /**
     * 透過ビュー中心座標のX座標
     */
    public static final String LAYOUT_X_KEY = "layout_x_bundle_key";

    /**
     * 透過ビュー中心座標のY座標
     */
    public static final String LAYOUT_Y_KEY = "layout_y_bundle_key";

    /**
     * 透過ビューの半径
     */
    public static final String LAYOUT_RADIUS_KEY = "layout_radius_bundle_key";

    /**
     * 透過ビューの矩形サイズの1/2
     */
    public static final String LAYOUT_PADDING_KEY = "layout_padding_bundle_key";

    /**
     * SharedPreferencesのキーワード
     */
    private static final String PREFS_NAME = "DescriptionLyricsShareDialogFragment_prefs";

    /**
     * SharedPreferencesに保存される一度表示済のステータス
     */
    private static final String STATUS = "onetime";

    /**
     * マスクビューコントローラー
     */
    private FrameLayout mFrameLayout;

    /**
     * テキストビュー
     */
    private TextView mTvErase;

    /**
     * イメージビュー
     */
    private ImageView mImageView;

    /**
     * 非表示完了コールバック用のリスナ
     *
     * @see OnDismissListener
     */
    private OnDismissListener onDismissListener;

    /**
     * 設定用delayHandler
     */
    private Handler mDelayHandler = new Handler();

    /**
     * リソースID
     */
    private int mImageResourceID;

    /**
     * 指定ビューをフェードアウトさせてからダイアログを閉じる
     *
     * @param v フェードアウトさせるビュー
     **/
    private void startDismiss(View v) {
        ObjectAnimator alphaStart = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0f);
        alphaStart.setDuration(400);
        // dismiss() runs only once the fade has ended, so the dialog stays visible while the
        // animation runs. When the fragment is no longer resumed, the call is skipped and onStop
        // closes it with dismissAllowingStateLoss instead.
        alphaStart.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // 状態保存前には終了させないようにする
                if (isResumed()) {
                    dismiss();
                }
            }
        });
        alphaStart.start();
    }

    /**
     * 透過ビュー無し(指定したID)の新規インスタンス
     *
     * @param resourceId 表示させるビューID
     */
    public static DescriptionLyricsShareDialogFragment newInstance(int resourceId) {
        // Only the layout is stored and the coordinate keys are left out, so onCreateDialog falls
        // back to -1 for both and draws no mask.
        final Bundle arg = new Bundle();
        arg.putInt(LAYOUT_RESOURCE_KEY, resourceId);
        DescriptionLyricsShareDialogFragment frag = new DescriptionLyricsShareDialogFragment();
        frag.setArguments(arg);
        return frag;
    }

    /**
     * 透過ビュー有りの新規インスタンス
     *
     * @param resourceId 表示させるビューID
     * @param centerX    透過ビュー中心のX座標
     * @param centerY    透過ビュー中心のY座標
     * @param radius     透過ビューの半径
     * @param padding    透過ビュー部矩形サイズの1/2
     */
    public static DescriptionLyricsShareDialogFragment newInstance(int resourceId, int centerX, int centerY, int radius, int padding) {
        // The values are kept in the arguments Bundle, which the framework retains across fragment
        // re-creation. The mask is drawn only when centerX and centerY are both greater than zero,
        // so (0, 300) shows no mask.
        final Bundle arg = new Bundle();
        arg.putInt(LAYOUT_RESOURCE_KEY, resourceId);
        arg.putInt(LAYOUT_X_KEY, centerX);
        arg.putInt(LAYOUT_Y_KEY, centerY);
        arg.putInt(LAYOUT_RADIUS_KEY, radius);
        arg.putInt(LAYOUT_PADDING_KEY, padding);
        DescriptionLyricsShareDialogFragment frag = new DescriptionLyricsShareDialogFragment();
        frag.setArguments(arg);
        return frag;
    }

    /**
     * 一度だけ表示させるかのチェック
     *
     * @param prefsName   Shared Preferences Key
     * @param preferences Shared Preferences
     * @return 初回はTrueを返却
     * @see #newInstance(int, int, int, int, int)
     * @see #IS_ONETIME_KEY
     */
    private boolean isOneTimeDescription(String prefsName, SharedPreferences preferences) {
        // PREFS_NAME自体に保存値が無い場合のみ判定する
        String key = PREFS_NAME;
        // A non-empty value under the bare PREFS_NAME turns the guide off for every key; otherwise
        // the per-key entry decides. For prefsName "share" the key becomes PREFS_NAME + "_share".
        // With null the bare key is checked twice and then written, so every later call, whatever
        // its prefsName, returns false.
        if (TextUtils.isEmpty(preferences.getString(key, ""))) {
            // キー名が指定された場合は、キー毎に一度だけ表示する
            if (prefsName != null) {
                final String SEP = "_";
                key = key + SEP + prefsName;
            }
            if (TextUtils.isEmpty(preferences.getString(key, ""))) {
                // 保存値を持たない場合は、一度表示したことを保存しTrueを返却
                preferences.edit().putString(key, STATUS).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * 初回かどうかを判定してからダイアログを表示する
     *
     * @param activity  hosted activity
     * @param manager   FragmentManager
     * @param tag       フラグメントのタグ
     * @param prefsName 一度表示済を保存するキー名
     */
    public void showIsOneTimeDescription(Activity activity, FragmentManager manager, String tag, String prefsName) {
        // The preferences file is named after the application package; PREFS_NAME serves only as a
        // key prefix inside it.
        final SharedPreferences preferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
        // 一度だけ表示するかのチェック
        final boolean showIsOneTimeProcess = isOneTimeDescription(prefsName, preferences);
        // 判定結果を引数に保存
        final Bundle arg = getArguments();
        // Needs the arguments Bundle set by newInstance. The flag is stored before show() because
        // onCreateDialog reads it from these arguments.
        arg.putBoolean(IS_ONETIME_KEY, showIsOneTimeProcess);
        setArguments(arg);

        try {
            // show() can throw, for example after the activity has saved its state; the exception
            // is only printed, and the dialog then never appears.
            show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ダイアログのコントローラ作成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Bundle arg = getArguments();
        // 引数で受け取ったレイアウトリソース
        final int layoutResource = arg.getInt(LAYOUT_RESOURCE_KEY);
        final boolean isOneTimeProcess = arg.getBoolean(IS_ONETIME_KEY, false);
        // マスクビューの中心座標と寸法
        final int maskViewX = arg.getInt(LAYOUT_X_KEY, -1);
        final int maskViewY = arg.getInt(LAYOUT_Y_KEY, -1);
        final int radius = arg.getInt(LAYOUT_RADIUS_KEY, 0);
        final int padding = arg.getInt(LAYOUT_PADDING_KEY, 0);

        // FrameLayout (タップでフェードアウトして閉じる)
        mFrameLayout = new FrameLayout(getActivity());
        // The frame is fully transparent, so only the inflated layout and the mask show over the
        // translucent theme. It fills the dialog, so a tap anywhere fades the frame out and closes
        // the dialog.
        mFrameLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDismiss(v);
            }
        });

        // ダイアログ作成
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(mFrameLayout);
        // 戻るキーはキーリスナで処理する
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Close fragment
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    startDismiss(mFrameLayout);
                    return true;
                }
                return false;
            }
        });

        // 一度だけ表示させるかの判定
        if (isOneTimeProcess) {
            // レイアウト
            final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layoutResource, mFrameLayout, true);
            // 透過ビュー表示（座標値が揃った場合に描画させる）
            if (maskViewX > 0 && maskViewY > 0) {
                // The mask is added after the inflated layout, so it is drawn above it and covers
                // the whole frame.
                final ClearMaskView maskView = new ClearMaskView(getActivity(), maskViewX, maskViewY, radius, padding);
                maskView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mFrameLayout.addView(maskView);
            }
            // レイアウトをフェードイン
            final ObjectAnimator alphaStart = ObjectAnimator.ofFloat(viewGroup, "alpha", 0f, 1f);
            // Inflating with attachToRoot true returns the root, so viewGroup is mFrameLayout
            // itself. The 1000 ms fade-in therefore covers the layout and the mask together.
            alphaStart.setDuration(1000);
            alphaStart.start();

            // ガイド画像を1秒毎に切り替える
            mImageView = (ImageView) dialog.findViewById(R.id.gifView_guide);
            // The lookup goes through the dialog, whose content is the frame holding the inflated
            // layout. That layout must contain gifView_guide and tv_erase, or these lookups return
            // null.
            mImageView.setImageResource(R.drawable.guide_1);
            mImageResourceID = R.drawable.guide_1;
            // guide_1 shows at once. Each run swaps to the other image and posts itself again, so
            // the images change at 1 s, 2 s, 3 s and so on, until removeCallbacksAndMessages(null)
            // in onStop or onDismiss stops it.
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mImageResourceID == R.drawable.guide_1) {
                        mImageResourceID = R.drawable.guide_2;
                    } else {
                        mImageResourceID = R.drawable.guide_1;
                    }
                    mImageView.setImageResource(mImageResourceID);
                    // 繰り返し
                    mDelayHandler.postDelayed(this, 1000);
                }
            }, 1000);
            // 消去用ボタン
            mTvErase = (TextView) dialog.findViewById(R.id.tv_erase);
            mTvErase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The erase label fades the whole frame, not just itself, before dismissing.
                    startDismiss(mFrameLayout);
                }
            });
        } else {
            // 表示済みの場合は少し遅らせて閉じる
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the same isResumed check as startDismiss. The dialog is transparent and
                    // holds only the empty frame, so this case closes after 500 ms without showing
                    // anything.
                    if (isResumed()) {
                        dismiss();
                    }
                }
            }, 500);
        }

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);

        // ダイアログによる主活動側の後処理用
        if (activity instanceof OnDismissListener) {
            // The listener is kept only when the host activity implements it; otherwise it stays
            // null and onDismiss skips the callback.
            onDismissListener = (OnDismissListener) activity;
        }
    }

    /**
     * Interface definition for a callback to be invoked after dismiss.
     */
    public interface OnDismissListener {
        /**
         * Override if necessary
         */
        void onDismiss();
    }

    @Override
    public void onStop() {
        // Passing null removes every pending runnable of this handler, so neither the image swap
        // nor the delayed close can run after the fragment stops.
        mDelayHandler.removeCallbacksAndMessages(null);
        // Dismiss fragment, when activity state is in background.
        dismissAllowingStateLoss();
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.onDismissListener != null) {
            // Reached on every way of closing: a tap, the back key, the erase label, the 500 ms
            // close and onStop.
            onDismissListener.onDismiss();
        }
        mDelayHandler.removeCallbacksAndMessages(null);
    }
}

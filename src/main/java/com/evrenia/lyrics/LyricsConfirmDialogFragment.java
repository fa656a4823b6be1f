/*
 * Shows a confirmation dialog for a song's lyrics with the title, the artist, an optional jacket
 * image, an optional room number, a help button and a cancel button. newInstance packs these
 * values into the argument bundle. onCreateDialog lets the base class build the dialog, then looks
 * up its views by id and fills them. onActivityCreated starts a looping hint animation on those
 * same views, and onFlicking stops it. The host activity hears about help taps through
 * OnHelpListener, but only when it implements that interface.
 */
package com.evrenia.lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tkurimura.cylavo.CylaVoEx;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class LyricsConfirmDialogFragment extends CylaVoEx {
    private static final String TAG = LyricsConfirmDialogFragment.class.getSimpleName();

    private static final String TITLE_KEY = "title_bundle_key";

    private static final String ARTIST_KEY = "artist_bundle_key";

    private static final String JACKET_KEY = "jacket_key";

    private static final String ROOM_NUMBER_KEY = "room_number_key";

    private FrameLayout mFrameLayout;

    private ImageView mIvTap;

    private LinearLayout mRoomNumberLayout;

    private TextView mTvRoomNumber1;

    private TextView mTvRoomNumber2;

    private TextView mTvBalloon;

    private ImageView mIvJacket;

    private LinearLayout mTapLayout;

    private AnimatorSet mAnimatorSet;

    private ObjectAnimator mObjectAnimator;

    private TextView mTitle;

    private TextView mArtist;

    private ImageButton mHelp;

    private Button mCancel;

    /**
     * Stores each value in the arguments bundle so onCreateDialog can read it back. The layout
     * resource and a dismiss threshold of 150 go under literal keys that no code in this class
     * reads. jacket may be null and roomNumber may be null or empty; the dialog setup handles both
     * cases.
     */
    public static LyricsConfirmDialogFragment newInstance(final int layoutResource, String title, String artist, byte[] jacket, String roomNumber) {

        Bundle args = new Bundle();
        args.putInt("layout_resource_bundle_key", layoutResource);
        args.putString(TITLE_KEY, title);
        args.putString(ARTIST_KEY, artist);
        args.putByteArray(JACKET_KEY, jacket);
        args.putString(ROOM_NUMBER_KEY, roomNumber);
        args.putFloat("dismiss_threshold_bundle_key", 150);
        LyricsConfirmDialogFragment cylaVoFragment = new LyricsConfirmDialogFragment();
        cylaVoFragment.setArguments(args);
        return cylaVoFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The views looked up below come from this dialog, so the layout given to newInstance must
        // contain every one of these ids. The setText and listener calls that follow call methods
        // on each of them.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle bundle = getArguments();
        String title = bundle.getString(TITLE_KEY);
        String artist = bundle.getString(ARTIST_KEY);
        byte[] jacketByte = bundle.getByteArray(JACKET_KEY);
        String roomNumber = bundle.getString(ROOM_NUMBER_KEY);
        mFrameLayout = (FrameLayout)dialog.findViewById(R.id.dialog_share_lyrics_layout);
        mIvTap = (ImageView)dialog.findViewById(R.id.dialog_iv_tap);
        mRoomNumberLayout = (LinearLayout)dialog.findViewById(R.id.dialog_room_number_layout);
        mTvRoomNumber1 = (TextView)dialog.findViewById(R.id.dialog_room_number1);
        mTvRoomNumber2 = (TextView)dialog.findViewById(R.id.dialog_room_number2);
        mTvBalloon = (TextView)dialog.findViewById(R.id.dialog_tv_balloon);
        mIvJacket = (ImageView)dialog.findViewById(R.id.dialog_iv_jacket);
        mTapLayout = (LinearLayout)dialog.findViewById(R.id.dialog_tap_layout);
        mTitle = (TextView)dialog.findViewById(R.id.dialog_share_title);
        mArtist = (TextView)dialog.findViewById(R.id.dialog_share_artist);
        mHelp = (ImageButton)dialog.findViewById(R.id.dialog_help_button);
        mCancel = (Button)dialog.findViewById(R.id.dialog_negative_button);

        mTitle.setText(title);
        mArtist.setText(artist);
        // Help first dismisses with true and then calls the host. onHelpListener is assigned only
        // in onAttach, and only when the activity implements OnHelpListener.
        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCylaVoDismiss(true);
                onHelpListener.onHelp();
            }
        });
        // Tints the help icon while it is pressed and clears the tint on release or cancel.
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        mHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ImageButton btn = (ImageButton)v;
                        // クリック時の色を解除.
                        btn.setColorFilter(null);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        ImageButton btn2 = (ImageButton)v;
                        // クリック時の色変更
                        btn2.setColorFilter( Color.argb(255, 188, 158, 102));
                        break;
                }
                return false;
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCylaVoDismiss(false);
            }
        });

        // The jacket is optional. A null array, or bytes that BitmapFactory cannot decode, leave
        // the image view as the layout defines it.
        if (jacketByte != null) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(jacketByte, 0, jacketByte.length);

            if (bitmap != null) {

                int orgWidth = bitmap.getWidth();
                int orgHeight = bitmap.getHeight();
                int MaxWidth = 2000;
                int MaxHeight = 2000;

                // Scales down only when both sides exceed 2000, and divides both sides by the
                // larger ratio to keep the aspect. For 4000x3000 the ratios are 2.0 and 1.5, so
                // the result is 2000x1500. A 4000x1000 image is left as is, because its height is
                // within the limit.
                if (orgWidth > MaxWidth && orgHeight > MaxHeight) {
                    // BitmapのWidthとHeightを確認し、Maxサイズよりも大きい場合はMaxサイズ以下になるように縮小させる
                    float ratio = Math.max((float) orgWidth / MaxWidth, (float) orgHeight / MaxHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (orgWidth / ratio), (int) (orgHeight / ratio), false);
                }

                mIvJacket.setImageBitmap(bitmap);
            }
        }

        // The room number row is shown only for a non-empty value. It is split into a localized
        // label with ": " appended and the number itself.
        if (roomNumber != null && !roomNumber.isEmpty()) {

            String str = getString(R.string.lyrics_current_number) + ": ";

            mTvRoomNumber1.setText(str);
            mTvRoomNumber2.setText(roomNumber);
            mRoomNumberLayout.setVisibility(View.VISIBLE);
        } else {

            mRoomNumberLayout.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here, after onCreateDialog has assigned the view fields that the animation uses.
        startAnimation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the host activity does not implement the interface, onHelpListener stays unset.
        if(activity instanceof OnHelpListener) {
            onHelpListener = (OnHelpListener)activity;
        }
    }

    @Override
    public void onFlicking(float velX, float velY) {

        // Cancelling a started set also fires its end listener, which starts the repeating bounce.
        // The cancel that follows then stops that bounce, and the bounce's own end listener fades
        // the tap layout out. Both animators are created in startAnimation, so this relies on it
        // having run.
        if (mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }

        mObjectAnimator.cancel();
    }

    private OnHelpListener onHelpListener;

    /**
     * Implemented by the host activity to learn that help was pressed. The dialog has already been
     * asked to dismiss by the time onHelp runs.
     */
    public interface OnHelpListener {
        void onHelp();
    }

    /**
     *
     * アニメーション起動
     *
     */
    private void startAnimation() {

        // The tap icon and the balloon start invisible, and the sequence below fades them in.
        mIvTap.setAlpha(0.0f);
        mTvBalloon.setAlpha(0.0f);

        // タップアイコンアニメーション
        ObjectAnimator objectAnimatorIcon = new ObjectAnimator();
        // Repeating bounce of the tap layout: each 1000 ms cycle moves it from its current offset
        // to -40 and restarts, forever. It ends only when cancelled, and its end listener then
        // fades the layout out over 500 ms.
        mObjectAnimator = ObjectAnimator.ofFloat(mTapLayout, "translationY", -40);
        mObjectAnimator.setDuration(1000);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mTapLayout.animate().alpha(0.0f).setDuration(500).start();
            }
        });

        objectAnimatorIcon = ObjectAnimator.ofFloat(mIvTap, "alpha", 0.0f , 1.0f);
        objectAnimatorIcon.setDuration(500);

        // フリックアニメーション（上）
        ObjectAnimator objectAnimatorTop = new ObjectAnimator();
        // The frame rises by 200 over 800 ms, and the next animator drops it back to 0 in 200 ms.
        objectAnimatorTop = ObjectAnimator.ofFloat(mFrameLayout, "translationY", -200);
        objectAnimatorTop.setDuration(800);

        // フリックアニメーション（下）
        ObjectAnimator objectAnimatorLow = new ObjectAnimator();
        objectAnimatorLow = ObjectAnimator.ofFloat(mFrameLayout, "translationY", 0);
        objectAnimatorLow.setDuration(200);

        // タップの吹き出しアニメーション
        ObjectAnimator objectAnimatorBalloon = new ObjectAnimator();

        objectAnimatorBalloon = ObjectAnimator.ofFloat(mTvBalloon, "alpha", 0.0f , 1.0f);
        objectAnimatorBalloon.setDuration(500);

        // The order in this list is the play order: icon fade-in (500 ms), rise (800 ms), drop
        // (200 ms), balloon fade-in (500 ms). With the 1000 ms start delay, the sequence finishes
        // about 3000 ms after start.
        List<Animator> animators = new ArrayList<>();
        animators.add(objectAnimatorIcon);
        animators.add(objectAnimatorTop);
        animators.add(objectAnimatorLow);
        animators.add(objectAnimatorBalloon);
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setStartDelay(1000);
        mAnimatorSet.playSequentially(animators);

        // When the sequence ends, whether it finished or was cancelled, the icon and balloon are
        // pinned fully visible and the endless bounce begins.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mIvTap.setAlpha(1.0f);
                mTvBalloon.setAlpha(1.0f);

                mObjectAnimator.start();
            }
        });

        mAnimatorSet.start();
    }
}

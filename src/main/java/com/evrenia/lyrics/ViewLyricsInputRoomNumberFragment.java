/*
 * Implements a numeric keypad that builds a room number of up to five digits and hands it to the
 * host activity once at least four have been entered. Each digit button appends its own label to
 * mTvRoomNumber, the clear button empties it, and after every change toEnableReceiverButton
 * switches the receive tile on or off. A click on the receive tile sends the current text to the
 * OnNumberListener captured in onAttach, so the host must implement that interface for a number to
 * leave the fragment. On every resume a description dialog is requested through
 * DescriptionLyricsShareDialogFragment.
 */
package com.evrenia.lyrics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrenia.player.DescriptionLyricsShareDialogFragment;

import jp.wellavio.cdreco.R;


public class ViewLyricsInputRoomNumberFragment extends Fragment {
    public static final String TAG = ViewLyricsInputRoomNumberFragment.class.getSimpleName();
    /**
     * Hard cap on entered digits; a press when the text already has this many characters is
     * ignored.
     */
    private static final int MAX_LEN_ROOM_NUMBER = 5;
    /**
     * Minimum length that enables the receive tile and lets a number be sent; with the cap of 5,
     * both 4- and 5-digit numbers are accepted.
     */
    private static final int RECV_ROOM_NUMBER = 4;
    private OnNumberListener mOnNumberListener;

    private TextView mTvRoomNumber;
    /**
     * The ten digit buttons are wired identically and differ only in their view id.
     */
    private Button mBtn1;
    private Button mBtn2;
    private Button mBtn3;
    private Button mBtn4;
    private Button mBtn5;
    private Button mBtn6;
    private Button mBtn7;
    private Button mBtn8;
    private Button mBtn9;
    private Button mBtn0;
    private Button mBtnC;
    private RelativeLayout mRecv;

    public static ViewLyricsInputRoomNumberFragment newInstance() {
        return new ViewLyricsInputRoomNumberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        final View rootView = inflater.inflate(R.layout.subscribe_lyrics_passwd, container, false);

        // Views and listeners are wired on every view creation.
        {
            mTvRoomNumber = (TextView) rootView.findViewById(R.id.tv_room_number);

            // Starts each new view empty so the length checks below begin at zero.
            mTvRoomNumber.setText("");

            mBtn1 = (Button) rootView.findViewById(R.id.button1);
            mBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The text is re-read on each press rather than kept in a field, so the
                    // TextView is the only record of the digits.
                    String now_text = (String) mTvRoomNumber.getText();

                    // Example: with "1234" shown, a press appends to make "12345"; another press
                    // finds length 5, skips the append, and the tile stays enabled.
                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        // The appended digit is the clicked button's label text, not a value fixed
                        // in code.
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    // Runs even when the append was skipped, keeping the tile state in step with
                    // the current length.
                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn2 = (Button) rootView.findViewById(R.id.button2);
            mBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn3 = (Button) rootView.findViewById(R.id.button3);
            mBtn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn4 = (Button) rootView.findViewById(R.id.button4);
            mBtn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn5 = (Button) rootView.findViewById(R.id.button5);
            mBtn5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn6 = (Button) rootView.findViewById(R.id.button6);
            mBtn6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn7 = (Button) rootView.findViewById(R.id.button7);
            mBtn7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn8 = (Button) rootView.findViewById(R.id.button8);
            mBtn8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn9 = (Button) rootView.findViewById(R.id.button9);
            mBtn9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtn0 = (Button) rootView.findViewById(R.id.button0);
            mBtn0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now_text = (String) mTvRoomNumber.getText();

                    if (MAX_LEN_ROOM_NUMBER > now_text.length()) {
                        now_text += ((Button) v).getText();
                        mTvRoomNumber.setText(now_text);
                    }

                    toEnableReceiverButton(rootView, now_text.length() >= RECV_ROOM_NUMBER);
                }
            });
            mBtnC = (Button) rootView.findViewById(R.id.button_clear);
            mBtnC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing always disables the tile, since an empty text is below the minimum
                    // length.
                    mTvRoomNumber.setText("");
                    toEnableReceiverButton(rootView, false);
                }
            });
            // This is the same view that toEnableReceiverButton looks up by id to enable or
            // disable.
            mRecv = (RelativeLayout) rootView.findViewById(R.id.button_receive_layout);
            mRecv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the length and the listener at send time, so a click sends nothing
                    // when fewer than four digits are shown or no host listener was captured.
                    if ((mTvRoomNumber.getText().length() >= RECV_ROOM_NUMBER) && (mOnNumberListener != null)) {
                        mOnNumberListener.onNumber(mTvRoomNumber.getText().toString());
                    }
                }
            });
        }

        // Starts disabled because the text was just reset to empty.
        toEnableReceiverButton(rootView, false);

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        // The listener is set only when the host implements OnNumberListener; otherwise it stays
        // null and the receive click sends nothing.
        if (activity instanceof OnNumberListener) {
            mOnNumberListener = (OnNumberListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the description dialog on every resume, passing the activity, its platform
        // FragmentManager, the dialog's class name and this fragment's TAG.
        DescriptionLyricsShareDialogFragment descriptionLyricsShareDialogFragment = DescriptionLyricsShareDialogFragment.newInstance(R.layout.dialog_share_lyrics_description);
        descriptionLyricsShareDialogFragment.showIsOneTimeDescription(getActivity(), getActivity().getFragmentManager(), descriptionLyricsShareDialogFragment.getClass().getSimpleName(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Looks the tile and its image up by id from the given root each time, so it works on
     * whichever view was passed; enabled picks the on or off drawable.
     */
    private void toEnableReceiverButton(View v, boolean enabled) {
        RelativeLayout recv = (RelativeLayout) v.findViewById(R.id.button_receive_layout);
        recv.setEnabled(enabled);
        ImageView tile = (ImageView) v.findViewById(R.id.imageView);
        tile.setImageResource(enabled ? R.drawable.mimasshi_on : R.drawable.mimasshi_off);
    }

    /**
     * Package-private, so only types in com.evrenia.lyrics can implement it; onNumber receives the
     * text as shown, four or five characters long.
     */
    interface OnNumberListener {
        void onNumber(String number);
    }
}

/*
 * Binds an AlbumItem's tracks to list rows. Each row shows the number and title, the length or a
 * data-track label, the artist, a playing icon, and either a rip checkbox or an edit button. Rows
 * are recycled through a view holder, and the checkbox and edit button carry the row position as a
 * tag that the shared listeners read to find the track. Ticking a box sets the track's rip flag
 * and asks the activity to refresh its select-all button. The edit button opens a dialog for
 * title, artist and title reading, kept in the activity's mDialog so that only one opens at a
 * time.
 */
package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenia.cdcreater.data.TrackDataSorter;

import java.util.Locale;

import jp.wellavio.cdreco.R;

public class TrackListAdapter extends BaseAdapter implements OnClickListener {

    private CDRipperActivity mActivity = null;
    private LayoutInflater mInflater = null;
    private AlbumItem mAlbumInfo = null;
    private Resources mResources = null;
    /**
     * When set, rows show edit buttons instead of checkboxes.
     */
    private boolean mIsEditMode = false;

    private class TrackListItem {
        TextView	    trackName;
        TextView	    time;
        TextView        artist;
        CheckBox	    checkBox;
        ImageButton     editButton;
        ImageView       soundIcon;
    }


    public TrackListAdapter(CDRipperActivity activity) {
        super();
        this.mActivity = activity;
        this.mInflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResources = this.mActivity.getResources();
    }

    public int getCount() {
        return getTrackItemCount();
    }

    public Object getItem(int position) {
        return getTrackItem(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Listeners are attached once, when a row is inflated; on reuse only the position tags change,
     * and they must be updated before setChecked below.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TrackListItem holder;
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_track, null);

            holder = new TrackListItem();
            holder.trackName = (TextView) convertView.findViewById(R.id.list_track_name);
            holder.time = (TextView) convertView.findViewById(R.id.list_track_time);
            holder.artist = (TextView) convertView.findViewById(R.id.list_track_artist);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_track_check_box);
            holder.editButton = (ImageButton) convertView.findViewById(R.id.list_track_edit_button);
            holder.soundIcon = (ImageView) convertView.findViewById(R.id.list_track_sound_icon);
            convertView.setTag(holder);

            holder.checkBox.setOnCheckedChangeListener(this.mCheckedChangeListener);
            holder.checkBox.setTag(position);
            holder.editButton.setOnClickListener(this);
            holder.editButton.setTag(position);
        }
        else {
            holder = (TrackListItem)convertView.getTag();
            holder.checkBox.setTag(position);
            holder.editButton.setTag(position);
        }

        TrackItem trackItem = (TrackItem) getItem(position);
        if (trackItem != null) {
            String str;
            // The number is padded to width 2, so track 3 shows as a space, 3 and a dot before the
            // title; an empty title shows the unknown-title string instead.
            str = String.format("%2d.", trackItem.mTrackNo);
            if (!trackItem.mTitle.equals("")) {
                str +=trackItem.mTitle;
            }
            else {
                str +=this.mResources.getString(R.string.unknown_title);
            }
            holder.trackName.setText(str);

            if (!trackItem.mDataTrack) {
                // Japanese shows the play_time label with DurationStr and a left margin of 10,
                // other languages show DurationStr2 with 0. Both branches set the margin because a
                // recycled row keeps its old one.
                String language = Locale.getDefault().getLanguage();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.time.getLayoutParams();
                if (language.equals("ja")) {
                    holder.time.setText(String.format(this.mResources.getString(R.string.play_time) + " %s",trackItem.DurationStr()));
                    params.setMargins(10, params.topMargin, params.rightMargin, params.bottomMargin);
                } else {
                    holder.time.setText(String.format("%1$s",trackItem.DurationStr2()));
                    params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                }
                holder.time.setLayoutParams(params);
            }
            else {
                holder.time.setText(this.mResources.getString(R.string.data_track));
            }
            if (!trackItem.mDataTrack) {
                if (!trackItem.mArtist.equals("")) {
                    holder.artist.setText(trackItem.mArtist);
                }
                else {
                    holder.artist.setText(R.string.unknown_artist);
                }
            }
            else {
                holder.artist.setText("");
            }
            // mPlayingTrack is a list position; its default of -1 marks no row.
            if (this.mAlbumInfo.mPlayingTrack == position) {
                holder.soundIcon.setVisibility(android.view.View.VISIBLE);
            }
            else {
                holder.soundIcon.setVisibility(android.view.View.INVISIBLE);
            }

            if (!this.mIsEditMode) {
                holder.checkBox.setVisibility(android.view.View.VISIBLE);
                holder.editButton.setVisibility(android.view.View.GONE);
            }
            else {
                holder.checkBox.setVisibility(android.view.View.GONE);
                holder.editButton.setVisibility(android.view.View.VISIBLE);
            }

            // The tag already holds this row's position, so if setChecked fires the listener, it
            // writes this track's own value back rather than changing another track.
            holder.checkBox.setChecked(trackItem.mDownloadCheck);
            /* データトラックの場合はリッピング不可 */
            holder.checkBox.setEnabled(!trackItem.mDataTrack);
            holder.editButton.setEnabled(!trackItem.mDataTrack);
        }

        return convertView;
    }

    public void setAlbumItem(AlbumItem albumInfo) {
        this.mAlbumInfo = albumInfo;
    }

    public int getTrackItemCount() {
        // A null list counts as zero rows; mAlbumInfo itself must already have been set through
        // setAlbumItem.
        if (this.mAlbumInfo.mTrackItemList != null) {
            return this.mAlbumInfo.mTrackItemList.size();
        }
        else {
            return 0;
        }
    }

    public TrackItem getTrackItem(int index) {
        TrackItem trackItem = null;
        // Positions at or past the end give null, which getView and onClick skip.
        if (index < getTrackItemCount()) {
            trackItem = this.mAlbumInfo.mTrackItemList.get(index);
        }
        return trackItem;
    }

    public void setEditMode(boolean isEditMode) {
        this.mIsEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public void onClick(View view) {
        // getView set this tag to the row's current position.
        int position = (Integer)view.getTag();
        TrackItem item = getTrackItem(position);
        if (item == null)
            return;

        // A dialog still held by the activity blocks a new one, so only one is open at a time.
        if(mActivity.mDialog != null)
            return;

        final TrackItem trackItem = item;

        boolean is = this.mAlbumInfo.mCompilation;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_track_edit,
                (ViewGroup) mActivity.findViewById(R.id.layout_dialig_track_edit));

        final EditText titleEdit = (EditText) layout.findViewById(R.id.dialog_title_edit);
        final EditText artistEdit = (EditText) layout.findViewById(R.id.dialog_artist_edit);
        final TextView textView = (TextView) layout.findViewById(R.id.txt_dialog_track_edit_title_kana);

        textView.setVisibility(View.VISIBLE);
        EditText titleKanaEdit = (EditText) layout.findViewById(R.id.dialog_title_kana_edit);
        titleKanaEdit.setVisibility(View.VISIBLE);
        titleKanaEdit.setText(trackItem.UserTitleKana);

        titleEdit.setText(trackItem.mTitle);
        artistEdit.setText(trackItem.mArtist);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setView(layout);
        builder.setTitle(R.string.dialog_title_track_edit);
        // A null handler here, replaced in onShow, keeps the dialog open on OK so that bad input
        // can be corrected; the button exists only once the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mActivity.mDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.mDialog = null;
            }
        });
        // Not cancelable, so the dialog closes only through its buttons: cancel always clears
        // mActivity.mDialog, OK only after a valid save.
        builder.setCancelable(false);
        mActivity.mDialog = builder.create();

        mActivity.mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) mActivity.mDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText titleKanaEditText = (EditText) layout.findViewById(R.id.dialog_title_kana_edit);
                        String titleKana = titleKanaEditText.getText().toString();
                        // An empty reading is allowed. Otherwise TrackDataSorter.checkKanaInfor
                        // must accept it, or a toast appears and the dialog stays open with
                        // nothing saved.
                        if (TextUtils.isEmpty(titleKana) || TrackDataSorter.checkKanaInfor(titleKana)) {
                            trackItem.mTitle = titleEdit.getText().toString();
                            trackItem.mArtist = artistEdit.getText().toString();
                            trackItem.UserTitleKana = titleKana;
                            TrackListAdapter.this.notifyDataSetChanged();
                            // A saved edit marks the album's names as no longer placeholders.
                            mAlbumInfo.mDefaultSetting = false;
                            mActivity.mDialog.dismiss();
                            mActivity.mDialog = null;
                        } else {
                            Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.error_input_kana), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
            }
        });

        this.mActivity.mDialog.show();
    }

    /**
     * Also fires when getView calls setChecked on a recycled row; the position comes from the
     * view's tag.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            TrackItem trackItem = TrackListAdapter.this.mAlbumInfo.mTrackItemList.get(position);
            trackItem.mDownloadCheck = isChecked;
            TrackListAdapter.this.mActivity.UpdateAllSelectButton();
        }
    };
}

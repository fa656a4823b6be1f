/*
 * Shows news for a selected artist and opens a detail dialog when a row is tapped. Once the view
 * exists, it starts the base fragment's artist request with the no-data text view.
 * doRequestAfterSelectedArtist receives a chosen profile, stores its names and requests news by
 * the profile's name code. Gson parses the response into a list, which gets a new adapter;
 * otherwise an error or not-found message goes into the no-data view. On stop, the stored code,
 * names and last status code are written as an "action" log through the application's analytics
 * manager.
 */
package com.evrenia.playlist.artisttabs.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.explanation.TextViewPinchable;
import com.evrenia.playlist.artisttabs.BaseArtistFragment;
import com.evrenia.playlist.artisttabs.Entity.ArtistNews;
import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;
import com.evrenia.playlist.artisttabs.URLDetectorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

public class ArtistNewsFragment extends BaseArtistFragment implements AdapterView.OnItemClickListener {

    /**
     * List view hiển thị news của artist được chọn
     */
    public ListView mArtistListView;

    /**
     * Adapter cho list view hiển thị news của artist được chọn
     */
    public ArtistNewsAdapter mArtistNewsAdapter;

    /**
     * Lưu trữ danh sách news của artist được chọn
     */
    public List<ArtistNews> mArtistNewsList;

    /**
     * TextView hiển thị thông báo cho user
     */
    private TextView mTvNoData;

    /**
     * Dialog để hiển thị chi tiết của news được user chọn
     */
    private AlertDialog alertNewsDetail = null;

    private List<ArtistProfile> mProfileEntities;

    /**
     * Holds the last non-empty code that doRequestNews actually sent while online. It starts
     * empty, so onStop logs an empty code when no request was made.
     */
    private String nameCode = "";

    private String namenm = "";

    private String songnm = "";

    private String albumnm = "";

    @Override
    protected void onCreateBaseFragment(Bundle savedInstanceState) {
        // Created here so the list is non-null before any response replaces it.
        mArtistNewsList = new ArrayList<>();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The names come from profile getters and can be null, so each is swapped for an empty
        // string before it goes into the log map.
        HashMap<String, String> sMap = new HashMap<>();
        String nameCodeTemp = nameCode;
        if (nameCodeTemp == null) {
            nameCodeTemp = "";
        }
        String namenmTemp = namenm;
        if (namenmTemp == null) {
            namenmTemp = "";
        }
        String albumnmTemp = albumnm;
        if (albumnmTemp == null) {
            albumnmTemp = "";
        }
        sMap.put("flg", "news");
        sMap.put("code", nameCodeTemp);
        sMap.put("album", albumnmTemp);
        sMap.put("artist", namenmTemp);
        sMap.put("title", "");
        sMap.put("info", statusCode);
        sMap.put("album_req", mArtistData.Album);
        sMap.put("artist_req", mArtistData.Artist);

        // The numeric log fields are fixed at 0.0 for this screen.
        HashMap<String, Double> nMap = new HashMap<>();
        nMap.put("disk", 0.0);
        nMap.put("track", 0.0);
        nMap.put("cnt", 0.0);

        MyApplication application = (MyApplication) getActivity().getApplication();

        application.analyticsManager.recordLog("action", sMap, nMap);
    }

    @Override
    protected void onViewCreatedBaseFragment(View fragmentLayout, Bundle savedInstanceState) {
        //UI
        mArtistListView = (ListView) fragmentLayout.findViewById(R.id.lv_artist_news);
        mTvNoData = (TextView) fragmentLayout.findViewById(R.id.tv_no_data);
        // The listener is set before the request starts, so a tap on any row set up later reaches
        // onItemClick.
        mArtistListView.setOnItemClickListener(this);
        doRequestGetMultipleArtist(mTvNoData);
    }

    @Override
    protected void doRequestAfterSelectedArtist(ArtistProfile profile) {
        namenm = profile.getNamenm();
        songnm = profile.getSongnm();
        albumnm = profile.getAlbumnm();
        // Only the name code drives the news request. The names stored above are kept for the log
        // that onStop writes.
        doRequestNews(profile.getNamecd());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long ID) {
        // The row is read back through the list view, which asks the adapter. A null item opens no
        // dialog.
        ArtistNews artistNews = (ArtistNews) mArtistListView.getItemAtPosition(position);
        if (null != artistNews) {
            String title = artistNews.getTitle();
            String newsDetail = artistNews.getNewsDetail();
            newsDetailDialog(title, newsDetail);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Scales by the logical density. For example, 300 dp at a density of 2.0 gives
        // 300 * 2 = 600 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Hiển thị dialog chi tiết news, nếu dialog chưa đang hiển thị
     * 
     * @param title
     *            tiêu đề của news
     * @param newsDetail
     *            nội dung của news
     */
    private void newsDetailDialog(String title, String newsDetail) {
        // The detail view is capped at 15 lines and 300 dp in height. A null detail becomes an
        // empty string before URLs in it are turned into links.
        TextViewPinchable textView = new TextViewPinchable(mPlayListActivity);
        textView.setMaxLines(15);
        textView.setHeight(dpToPx(300));
        textView.setPadding(20, 10, 20, 10);
        textView.setText(URLDetectorUtil.makeURLLinks(newsDetail == null ? "" : newsDetail));

        // A new dialog is built only when none exists or the last one has closed, so a second tap
        // while a dialog is open shows nothing new. The close button's empty listener relies on
        // AlertDialog dismissing itself when a button is clicked.
        if (alertNewsDetail == null || (alertNewsDetail != null && !alertNewsDetail.isShowing())) {
            alertNewsDetail = new AlertDialog.Builder(mPlayListActivity).setTitle(title).setView(textView)
                    .setNegativeButton(R.string.close_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alertNewsDetail.show();
        }
    }

    /**
     * Truy vấn thông tin news để upate UI
     * 
     * @param nameCode
     *            , namecode of artist
     */
    public void doRequestNews(String nameCode) {
        // The no-data message is hidden first. When the device is offline or the code is empty, no
        // request is sent and the stored nameCode keeps its previous value.
        mTvNoData.setVisibility(View.GONE);
        if (isNetworkConnected(mTvNoData)) {
            if (!TextUtils.isEmpty(nameCode)) {
                // The code is stored only once a request is really sent, so onStop logs the code
                // actually queried.
                this.nameCode = nameCode;
                mCdJournalRequestManager.reqCDJournalGetNews(nameCode, new CDJournalRequestManager.IRequestListener() {
                    @Override
                    public void onRequest() {
                        // onRequest shows the progress bar, and each of the three completion
                        // callbacks below hides it.
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        mProgressBar.setVisibility(View.GONE);
                        mTvNoData.setVisibility(View.GONE);
                        // Each completion callback saves the manager's status code, which onStop
                        // then sends as the "info" log field.
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        String responseData = (String) object;
                        Log.d("news", responseData);
                        Gson gson = new Gson();
                        try {
                            ArtistNewsResponseEntity artistNewsResponseEntity = gson.fromJson(responseData,
                                    ArtistNewsResponseEntity.class);
                            // The parsed results replace mArtistNewsList. Each successful response
                            // builds a new adapter over that list instead of updating the old one.
                            mArtistNewsList = (ArrayList<ArtistNews>) artistNewsResponseEntity.getData().getResults();

                            if (mArtistNewsList != null && mArtistNewsList.size() > 0) {
                                // Truy vấn thành công, tiến hành hiển thị
                                mArtistNewsAdapter = new ArtistNewsAdapter(mPlayListActivity, mArtistNewsList);
                                mArtistListView.setAdapter(mArtistNewsAdapter);
                            } else {
                                // With no results, the list view keeps whatever adapter it had and
                                // the not-found message is shown.
                                showErrorMessage(mTvNoData, getMessageDataNotFound());
                            }

                        } catch (JsonSyntaxException e) {
                            // Không truy vấn được dữ liệu, log + hiển thị thông
                            // báo fail cho user
                            showErrorMessage(mTvNoData, R.string.msg_failed_to_get_data_jornal);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        mProgressBar.setVisibility(View.GONE);
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        showErrorMessage(mTvNoData, R.string.msg_failed_to_get_data_jornal);
                    }

                    @Override
                    public void onNoContent() {
                        mProgressBar.setVisibility(View.GONE);
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        // A no-content response is handled like an empty result list and shows the
                        // same not-found message.
                        showErrorMessage(mTvNoData, getMessageDataNotFound());
                    }
                });
            }
        }
    }

    /**
     * These three overrides give the base fragment the news-specific selection dialog title,
     * not-found message and layout resource ids.
     */
    @Override
    protected int getTitleDialogMultipleSelection() {
        return R.string.exp_title_multiple_news_selection;
    }

    @Override
    protected int getMessageDataNotFound() {
        return R.string.msg_news_info_not_found;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_artist_news;
    }

}

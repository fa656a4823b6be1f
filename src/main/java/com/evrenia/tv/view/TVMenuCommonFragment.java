/*
 * Base for the QR-code menu pages: it inflates a shared layout with a title, a description and a
 * QR image, sets the fixed description text, and offers createQRCode for turning a URL into a
 * bitmap. mTitle and mQRCode stay null until onCreateView has run.
 */
package com.evrenia.tv.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.wellavio.cdreco.R;

public class TVMenuCommonFragment extends Fragment {

    /**
     * Protected so subclasses can fill them; replaced each time the view is created.
     */
    protected TextView mTitle;
    protected TextView mDescription;
    protected ImageView mQRCode;

    /**
     * Encodes url as a size-by-size pixel QR code; any encoder exception is printed and yields
     * null, so callers get either a bitmap or null.
     */
    protected Bitmap createQRCode(String url, int size) {
        Bitmap bitmap = null;

        try {
            BarcodeEncoder be = new BarcodeEncoder();
            bitmap = be.encodeBitmap(url, BarcodeFormat.QR_CODE, size, size);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // container only supplies layout params.
        View layout = inflater.inflate(R.layout.tv_menu_fragment_common, container, false);

        // Views are found and filled on every creation, a re-created page's new views too.
        // Subclasses fill the title and QR code in onViewCreated.
        mTitle = layout.findViewById(R.id.tv_title);
        mDescription = layout.findViewById(R.id.tv_description);
        mQRCode = layout.findViewById(R.id.iv_qrcode);

        mDescription.setText(R.string.qrcode_description);
        return layout;
    }

}

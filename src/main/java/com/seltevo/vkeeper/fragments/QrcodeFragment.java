/*
 * Builds a URL from Config.HU_BEI_URL with the host activity's IP and Wi-Fi MAC added as source-ip
 * and source-mac. It encodes that URL with ZXing's QRCodeWriter and shows it as a bitmap in
 * iv_qrcode. An encode failure is logged, and the ImageView stays as inflated.
 */
package com.seltevo.vkeeper.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.activitys.TabActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a QR code of Config.HU_BEI_URL carrying this device's address as source-ip and
 * source-mac, for a login from another device.
 */
public class QrcodeFragment extends Fragment {

    private final Logger logger = LoggerFactory.getLogger(QrcodeFragment.class);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_qrcode, container, false);
        ImageView iv_qrcode = (ImageView) rootview.findViewById(R.id.iv_qrcode);
        // The cast requires the host to be a TabActivity; any other host throws ClassCastException
        // here.
        TabActivity tabActivity = (TabActivity) getActivity();
        String url = Uri.parse(Config.HU_BEI_URL).buildUpon()
                .appendQueryParameter("source-ip", tabActivity.getLocalIpAddress())
                .appendQueryParameter("source-mac", tabActivity.getWifiMacAddress())
                .build().toString();
        logger.error("qrcode url is " + url);
        // 240 dp converted to pixels, so the code keeps the same physical size on any screen; for
        // example, density 2.0 gives 480.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        try {
            iv_qrcode.setImageBitmap(toBitmap(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)));
        } catch (WriterException e) {
            logger.error("qrcode encode failed, " + e.toString());
        }
        return rootview;
    }

    /**
     * Maps each matrix cell to one opaque pixel, set cells black and the rest white. The row-major
     * index y*width+x is the layout that createBitmap expects.
     */
    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

/*
 * Receives the final edited bitmap from StImageFilter for a BeautyEditFragment and reports events
 * about the filter, style, beauty values and HD setting. It then writes the bitmap as a JPEG under
 * the storage root. A successful write is followed, on the UI thread, by a media scan and a call
 * to the fragment's savedListener. When the activity is gone or finishing, nothing is reported or
 * written.
 */
package com.belribex.moe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public final class SaveBitmapCallback implements StImageFilter.BitmapCallback {
    final BeautyEditFragment fragment;

    public SaveBitmapCallback(BeautyEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBitmapReady(Bitmap bitmap) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            if (fragment.filterData != null) {
                // The filter event is sent only when filterData is set, while the style and HD
                // events are always sent.
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_1", fragment.filterData.getName());
            }

            String styleName;
            // Any style name other than the two literals, including null, is reported as "风格".
            // Those two are reported as they are.
            if (!"默认".equals(fragment.styleName) && !"自定义".equals(fragment.styleName)) {
                styleName = "风格";
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_2", styleName);
            } else {
                styleName = fragment.styleName;
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_2", styleName);
            }

            // With custom values, each non-zero parameter is reported as its raw float followed by
            // "%", so 0.45 becomes "0.45%". Otherwise only the style name is reported, under event
            // 3.
            if (fragment.customized) {
                if (fragment.beautyParams.getSmooth() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_4", (fragment.beautyParams.getSmooth()) + "%");
                }
                if (fragment.beautyParams.getSkin() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_5", (fragment.beautyParams.getSkin()) + "%");
                }
                if (fragment.beautyParams.getSlimFace() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_6", (fragment.beautyParams.getSlimFace()) + "%");
                }
                if (fragment.beautyParams.getReshapeFace() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_7", (fragment.beautyParams.getReshapeFace()) + "%");
                }
                if (fragment.beautyParams.getEye() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_8", (fragment.beautyParams.getEye()) + "%");
                }
                if (fragment.beautyParams.getNose() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_9", (fragment.beautyParams.getNose()) + "%");
                }
                if (fragment.beautyParams.getJaw() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_10", (fragment.beautyParams.getJaw()) + "%");
                }
                if (fragment.beautyParams.getMouth() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_11", (fragment.beautyParams.getMouth()) + "%");
                }
                if (fragment.beautyParams.getBrow() != 0f) {
                    EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_12", (fragment.beautyParams.getBrow()) + "%");
                }
            } else {
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_3", fragment.styleName);
            }

            PrefsHelper settings = PrefsHelper.getInstance(fragment.getContext());
            if (settings.isHdEnabled()) {
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_15", "开启");
            } else {
                EventReporter.reportEvent(fragment.getActivity(), "album_pic_editor_saved_15", "关闭");
            }

            // A failed write closes the stream and ends here: nothing is scanned or reported as
            // saved. Otherwise the scan and onSaved below run with the path, and savedListener
            // must be set.
            FileOutputStream out = null;
            try {
                // The file name is the current time in milliseconds plus ".jpg". savedPath is set
                // before the stream opens.
                fragment.savedPath = (StorageUtils.getRootDir(fragment.getContext())) + "/" + (System.currentTimeMillis()) + ".jpg";
                out = new FileOutputStream(fragment.savedPath);
                // The overlay drawable is decoded on every save and passed together with the
                // watermark setting. The bitmap that WatermarkOverlay returns is the one
                // compressed.
                Bitmap overlayBitmap = BitmapFactory.decodeResource(fragment.getContext().getResources(), R.drawable.ig);
                settings = PrefsHelper.getInstance(fragment.getContext());
                // Watermark overlay depends on the setting, and the JPEG quality is 100. compress
                // answers false when the stream fails (e.g. a full disk).
                if (!WatermarkOverlay.overlayWatermark(bitmap, overlayBitmap, settings.isWaterMarkEnabled()).compress(Bitmap.CompressFormat.JPEG, 100, out)) { // 压缩到输出流
                    throw new IOException("JPEG not written");
                }
                out.close();
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }

            // The scan and the listener read savedPath and call getActivity again at the time the
            // UI thread runs them.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MediaScanner.scanFile(fragment.getActivity(), fragment.savedPath);
                    fragment.savedListener.onSaved(fragment.savedPath);
                }
            });
        }
    }
}

/*
 * Lets the user share the image file at imagePath to one of five platforms from a grid, using the
 * Umeng ShareAction API. onCreateView records the live fragment in the static instance field and
 * wires two buttons: one removes this fragment, the other finishes the host activity with result
 * 301. It also fills the icon and label lists that feed the grid. ShareAdapter maps each grid
 * position to one share platform. Every share reports its outcome through shareListener, which
 * shows a toast and logs an analytics event.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePreviewFragment extends ScreenSizeFragment {
    /**
     * Refers to the fragment while its view exists: set in onCreateView and cleared in
     * onDestroyView, so other code can reach the live fragment or see null.
     */
    public static SharePreviewFragment instance = null;
    public static String SAVE_BUTTON_CLICK = "savebottonclick";
    public SimpleDraweeView previewImage;
    /**
     * Path of the image file that every share action wraps in a UMImage; it must be set before a
     * share tile is tapped, as new File(null) throws NullPointerException.
     */
    public String imagePath;
    /**
     * Drawee controller listener; intermediate images and failures are ignored, and only a
     * non-null final image posts a delayed task on a Handler for the current thread.
     */
    public ControllerListener imageListener = new BaseControllerListener() {
        @Override
        public final void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
            if (imageInfo != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (getActivity() == null) {
                            return;
                        }
                    }
                }, 500L);
            }
        }

        @Override
        public final void onIntermediateImageSet(String id, Object imageInfo) {
        }

        @Override
        public final void onFailure(String id, Throwable throwable) {
        }
    };
    public ImageView imageView;
    /**
     * Drawable ids for the share tiles, in the order ShareAdapter maps positions to platforms: 0
     * QQ, 1 QZONE, 2 SINA, 3 WEIXIN, 4 WEIXIN_CIRCLE; its size sets the grid's item count.
     */
    private List<Integer> iconResIds;
    /**
     * Label strings added in step with iconResIds, one per tile.
     */
    private List<String> labels;
    private GridView shareGrid;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Receives the outcome of every share. onStart does nothing. Each other callback first checks
     * getActivity(), which is null once the fragment is detached, then toasts and logs event
     * album_pic_editor_saved_14 with an outcome label.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public final void onStart(SHARE_MEDIA sharePlatform) {

        }

        @Override
        public final void onResult(SHARE_MEDIA sharePlatform) {
            if (getActivity() != null) {
                // The toast text is the SHARE_MEDIA value's string form followed by string cz; the
                // error and cancel cases use cy and cx.
                Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.cz), Toast.LENGTH_SHORT).show();
                EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_14", "成功");
            }

        }

        @Override
        public final void onError(SHARE_MEDIA sharePlatform, Throwable throwable) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.cy), Toast.LENGTH_SHORT).show();
                EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_14", "失败");
            }
        }

        @Override
        public final void onCancel(SHARE_MEDIA sharePlatform) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), sharePlatform + getActivity().getResources().getString(R.string.cx), Toast.LENGTH_SHORT).show();
                EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_14", "取消");
            }
        }
    };
    private ShareAdapter adapter;
    private TextureView previewTextureView;
    private View saveGifLayout;
    private View saveView;
    private View playIcon;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Published as soon as the view is created; onDestroyView sets it back to null.
        instance = this;

        View view = inflater.inflate(R.layout.ax, group, false);
        saveView = view.findViewById(R.id.cw);

        previewImage = view.findViewById(R.id.hg);
        titleView = view.findViewById(R.id.h9);
        subtitleView = view.findViewById(R.id.h2);
        imageView = view.findViewById(R.id.h7);
        shareGrid = view.findViewById(R.id.h1);

        view.findViewById(R.id.h0).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // deleteGifCache deletes the gifImg cache folder before the fragment removes
                // itself, and again before the activity finishes.
                deleteGifCache();
                FragmentActivity host = SharePreviewFragment.this.getActivity();
                if (host != null) {
                    // Removes this fragment with its custom animations and executes the
                    // transaction at once; an IllegalStateException from executing it is ignored
                    // so the tap does not crash.
                    host.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.a3, R.anim.a4).remove(SharePreviewFragment.this).commit();
                    try {
                        host.getSupportFragmentManager().executePendingTransactions();
                    } catch (IllegalStateException ignore) {
                    }
                }
            }
        });

        view.findViewById(R.id.h3).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                deleteGifCache();
                // Ends the whole host activity rather than only this fragment, returning result
                // code 301 to a caller that started it for a result.
                getActivity().setResult(301);
                getActivity().finish();
            }
        });

        // Found by tag rather than id; findViewWithTag returns null when no view in the layout
        // carries the tag.
        saveGifLayout = view.findViewWithTag("saveGifLayoutTag");
        previewTextureView = view.findViewWithTag("sharePhotoTextureView");
        playIcon = view.findViewWithTag("sharePhotoPlayIcon");

        // Icons and labels are added in pairs, so index i of each list describes the same tile,
        // and this order must match the switch in ShareAdapter.getView.
        iconResIds = new ArrayList<>();
        labels = new ArrayList<>();
        labels.add(getActivity().getResources().getString(R.string.d2));
        iconResIds.add(R.drawable.h9);
        labels.add(getActivity().getResources().getString(R.string.d6));
        iconResIds.add(R.drawable.hj);
        labels.add(getActivity().getResources().getString(R.string.d3));
        iconResIds.add(R.drawable.hi);
        labels.add(getActivity().getResources().getString(R.string.d5));
        iconResIds.add(R.drawable.hh);
        labels.add(getActivity().getResources().getString(R.string.d1));
        iconResIds.add(R.drawable.h8);


        // Created after iconResIds is filled because getCount reads its size.
        adapter = new ShareAdapter(getActivity());
        shareGrid.setAdapter(adapter);

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    /**
     * Builds the gifImg path under the cache directory from StorageUtils and deletes it with
     * FileDeleter; any exception is swallowed so leaving the screen never fails on cleanup.
     */
    public final void deleteGifCache() {
        String cachePath = (StorageUtils.getCacheDir(getActivity())).getAbsolutePath() + "/gifImg";
        try {
            FileDeleter.deleteFile(cachePath);
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Grid adapter with one tile per entry of iconResIds; each item is that icon's resource id and
     * each item id is the position.
     */
    public final class ShareAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ShareAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return iconResIds.size();
        }

        @Override
        public final Object getItem(int position) {
            return iconResIds.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag; a new row inflates layout bh and
            // stores a fresh holder.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                // Inflating with a null parent means layout params declared on the XML root are
                // not applied to the row.
                convertView = inflater.inflate(R.layout.bh, null);
                holder.container = convertView.findViewById(R.id.a_);
                holder.icon = convertView.findViewById(R.id.h4);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The click listener is set on every bind, not only on inflation, so a recycled row
            // captures its current position instead of the one it was first built for.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Each case logs event album_pic_editor_saved_13 with the platform label and
                    // wraps the file at imagePath in a UMImage with quality compression. It then
                    // shares to one platform with shareListener as callback; only the SINA case
                    // adds text from string bt. Positions outside 0 to 4 do nothing.
                    switch (position) {
                        case 0:
                            EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_13", "QQ");
                            UMImage image = new UMImage(getActivity(), new File(imagePath));
                            image.compressStyle = UMImage.CompressStyle.QUALITY;
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.QQ)
                                    .withMedia(image)
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case 1:
                            EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_13", "QQ空间");
                            UMImage image2 = new UMImage(getActivity(), new File(imagePath));
                            image2.compressStyle = UMImage.CompressStyle.QUALITY;
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.QZONE)
                                    .withMedia(image2)
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case 2:
                            EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_13", "微博");
                            UMImage image3 = new UMImage(getActivity(), new File(imagePath));
                            image3.compressStyle = UMImage.CompressStyle.QUALITY;
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.SINA)
                                    .withMedia(image3)
                                    .withText(getActivity().getResources().getString(R.string.bt))
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case 3:
                            EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_13", "微信");
                            UMImage image4 = new UMImage(getActivity(), new File(imagePath));
                            image4.compressStyle = UMImage.CompressStyle.QUALITY;
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.WEIXIN)
                                    .withMedia(image4)
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case 4:
                            EventReporter.reportEvent(getActivity(), "album_pic_editor_saved_13", "朋友圈");
                            UMImage image5 = new UMImage(getActivity(), new File(imagePath));
                            image5.compressStyle = UMImage.CompressStyle.QUALITY;
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    .withMedia(image5)
                                    .setCallback(shareListener)
                                    .share();
                            break;
                    }
                }
            });

            // The icon is set as a background on every bind, so a recycled row shows the icon for
            // its current position.
            holder.icon.setBackgroundResource(iconResIds.get(position).intValue());

            return convertView;
        }

        /**
         * Holds the tile's container, which takes the click, and its icon view.
         */
        public final class ViewHolder {
            RelativeLayout container;
            ImageView icon;
        }
    }

}

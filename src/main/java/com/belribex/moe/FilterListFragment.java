/*
 * Shows a horizontal strip of filters whose thumbnails a GpuFilterProcessor renders from a small
 * preview of the photo. onCreateView creates the FilterAdapter and then starts InitTask on a new
 * thread. InitTask decodes the preview, swaps in a new generator and builds the list, then posts
 * setData and a delayed selection of entry 0 back through the handler. onStart, onPause and
 * onDestroyView resume, pause and release the generator held by the adapter, and viewDestroyed
 * covers a release that overlaps InitTask. Selections go from the adapter through onFilterSelected
 * to the OnFilterSelectListener.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.entity.FilterInfo;
import com.belribex.moe.util.SmoothScrollLayoutManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use the {@link FilterListFragment#newInstance} factory method
 * to create an instance of this fragment.
 */
public class FilterListFragment extends ScreenSizeFragment {

    private String photoPath;

    public RecyclerView recyclerView;

    public OnFilterSelectListener listener;

    /**
     * In camera mode photoPath names an asset rather than a file, because InitTask decodes it with
     * decodeAsset.
     */
    public static FilterListFragment newInstance(String photoPath, boolean isCameraFilter) {
        FilterListFragment fragment = new FilterListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("photoPath", photoPath);
        bundle.putBoolean("is_camera_filter", isCameraFilter);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.av, container, false);
        recyclerView = view.findViewById(R.id.g2);
        layoutManager = new SmoothScrollLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, selection changes redraw items without RecyclerView's change
        // animations.
        recyclerView.setItemAnimator(null);

        this.photoPath = getArguments().getString("photoPath");
        isCameraFilter = getArguments().getBoolean("is_camera_filter");
        // Cleared on each view creation, so a task started for a new view does not see a flag left
        // by an earlier onDestroyView.
        viewDestroyed = false;

        String path = this.photoPath;
        // Runs on a background thread. It decodes the preview bitmap, rebuilds the thumbnail
        // generator and builds the filter list. UI work is posted through handler, which is bound
        // to the looper of the thread that created the fragment. It reads through the view's
        // context, which stays set after the fragment is detached.
        final class InitTask implements Runnable {
            @Override
            public final void run() {
                // 处理默认图片和滤镜
                Bitmap bitmap;
                // 是否是相机模式
                if (isCameraFilter) {
                    // 相机模式直接用assets里的图片
                    bitmap = decodeAsset(view.getContext(), path);
                } else {
                    // Reads only the dimensions first, then picks a sample size from them and 67dp
                    // converted to pixels. inJustDecodeBounds must be reset, or decodeFile would
                    // return no pixels.
                    BitmapFactory.Options options = BitmapUtil.readBounds(path);

                    options.inSampleSize = BitmapUtil.calculateSampleSize(options,
                        DensityUtil.dpToPx(view.getContext(), 67), false);
                    options.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeFile(path, options);
                }
                FilterAdapter filterAdapter = FilterListFragment.this.filterAdapter;
                filterAdapter.defaultBitmap = bitmap;
                filterAdapter.cameraFilter = isCameraFilter;
                // The generator from an earlier view is released before being replaced, so its GL
                // thread is freed.
                if (filterAdapter.thumbnailGenerator != null) {
                    filterAdapter.thumbnailGenerator.release();
                }
                String originalName = filterAdapter.context.getString(R.string.b4);
                filterAdapter.thumbnailGenerator = new GpuFilterProcessor(filterAdapter.context, bitmap, originalName);
                filterAdapter.thumbnailGenerator.resume();
                // A view destroyed meanwhile released only the earlier generator.
                if (viewDestroyed) {
                    filterAdapter.thumbnailGenerator.release();
                }

                // Entry 0 is always the original-image entry, marked free. notifyCurrentFilter
                // treats position 0 as nothing to report.
                filterList = new ArrayList<FilterInfo>();
                FilterInfo originFilter = new FilterInfo();
                originFilter.setName(view.getResources().getString(R.string.b3));
                originFilter.setFree(true);
                filterList.add(originFilter);

                // 加载滤镜列表
                List<FilterInfo> loadedFilters = FilterLoader.loadFilters(view.getContext());
                filterList.addAll(loadedFilters);

                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        filterAdapter.setData(filterList, true);

                        // 延迟200毫秒后选中第一个
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // The fragment may have been detached during the 200 ms delay, in
                                // which case the selection is skipped.
                                if (getActivity() != null) {
                                    filterAdapter.selectPosition(0);
                                }
                            }
                        }, 200);
                    }
                });
            }
        }

        // The adapter must exist before InitTask starts, because the task writes the preview
        // bitmap, camera flag and generator into it.
        filterAdapter = new FilterAdapter(FilterListFragment.this, getActivity());
        recyclerView.setAdapter(filterAdapter);

        // Edge and item spacing are read as float dp resources and converted to pixels.
        int edgeSpace = DensityUtil.dpToPx(getActivity(), getFloatResource(getActivity(), R.dimen.co));
        int itemSpace = DensityUtil.dpToPx(getActivity(), getFloatResource(getActivity(), R.dimen.cn));
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemSpace, 0, itemSpace, 0, edgeSpace, edgeSpace, 0));

        new Thread(new InitTask()).start();

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (this.filterAdapter != null) {
            // 重新开启发生器
            if (this.filterAdapter.thumbnailGenerator != null) {
                this.filterAdapter.thumbnailGenerator.resume();
            }
        }
    }

    /**
     * Pausing stops the generator without releasing it, so onStart can resume it. Only
     * onDestroyView releases it, or InitTask when the view was destroyed before it finished.
     */
    @Override
    public final void onPause() {
        if (this.filterAdapter != null) {
            // 暂停发生器
            if (this.filterAdapter.thumbnailGenerator != null) {
                GpuFilterProcessor generator = this.filterAdapter.thumbnailGenerator;
                generator.enabled = false;
                generator.glThread.requestPause();
            }
        }

        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Set before releasing, so an InitTask that builds its generator after this point sees the
        // flag and releases that generator itself.
        viewDestroyed = true;
        if (this.filterAdapter != null) {
            // 释放内存
            if (this.filterAdapter.thumbnailGenerator != null) {
                this.filterAdapter.thumbnailGenerator.release();
            }
        }

        super.onDestroyView();
    }

    private SmoothScrollLayoutManager layoutManager;

    /**
     * true表示初始化时从asset读取图片,false表示从文件路径读取图片
     */
    boolean isCameraFilter = true;

    /**
     * Set by onDestroyView; an InitTask still running then releases the generator it built.
     */
    volatile boolean viewDestroyed;

    Handler handler = new Handler();

    /**
     * 在后台线程中从asset中读取图片
     */
    private static Bitmap decodeAsset(Context context, String fileName) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

        }
        return bitmap;
    }

    /**
     * 选中某个位置的滤镜
     */
    public final boolean smoothScrollToFilter(int pos) {
        if (pos >= 0 && pos < filterList.size()) {
            if (pos == 0 || pos == filterList.size() - 1) {
                // 第一个和最后一个Item，用最快的速度到达头部或尾部
                layoutManager.millisecondsPerInch = 10;
                recyclerView.setLayoutManager(layoutManager);
            } else {
                layoutManager.millisecondsPerInch = 300;
                recyclerView.setLayoutManager(layoutManager);
            }

            // 滑动，并通知adapter选中该位置的item
            recyclerView.smoothScrollToPosition(pos);

            filterAdapter.selectPosition(pos);

            return true;
        } else {
            return false;
        }
    }

    /**
     * 滤镜集合
     */
    List<FilterInfo> filterList;

    /**
     * 滤镜适配器
     */
    public FilterAdapter filterAdapter;

    public final int getCount() {
        // Counts the adapter's items, which setData fills on the main thread.
        return this.filterAdapter.items.size();
    }

    /**
     * 滤镜Fragment的回调接口
     */
    public interface OnFilterSelectListener {
        /**
         * 用户选中滤镜，设置滤镜
         */
        void onFilterSelected(FilterInfo filterInfo, int position);

        void onListCleared();

        void onScrollFinished();

        void onFilterRestored();
    }

    /**
     * 选中滤镜时通知监听器
     */
    public final void onFilterSelected(FilterInfo filterInfo, int pos) {
        if (this.listener != null) {
            this.listener.onFilterSelected(filterInfo, pos);
        }
    }

    /**
     * 通知当前选中的滤镜
     */
    public final void notifyCurrentFilter() {
        if (this.filterAdapter != null) {
            if (this.filterAdapter.selectedPosition != 0) {
                this.filterAdapter.listFragment.onFilterSelected((FilterInfo) this.filterAdapter.items.get(this.filterAdapter.selectedPosition), this.filterAdapter.selectedPosition);
            }
        }
    }
}

/*
 * Shows a six-column grid of dynamic stickers, either for one category fetched from the server or,
 * when the category id is "0", for the locally stored list with an add cell at position 0. Tapping
 * a cell records its use time. If the sticker's zip and json files are already on disk, the zip
 * path and the parsed beauty info go to the listener; otherwise the preview png, zip and json are
 * downloaded into the sticker's folder. The tap handler and the asynchronous download callbacks
 * share the per-sticker downloading flags and selectedPosition.
 */
package com.belribex.moe;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belribex.moe.activity.StickerManageActivity;
import com.belribex.moe.entity.DynamicStickerInfo;
import com.belribex.moe.entity.DynamicStickerInfo.Sticker;
import com.belribex.moe.entity.StBeautyInfo;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态贴纸界面, 两种情况
 * * 1. 全部, 这里要显示切换类别的图标
 * * 2. 某一个类别
 */
public class StickerFragment extends ScreenSizeFragment {

    /**
     * Only read in onCreateView, so it must be assigned before the view is created; grids given
     * the same pool share recycled cell views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * Read from the arguments in onCreateView; "0" marks the all-category page.
     */
    private String             categoryId;
    public  StickerAdapter     adapter;
    private RecyclerView       recyclerView;
    /**
     * The list last handed to the adapter, from local storage or from the server response.
     */
    public  List<Sticker>      stickers;
    /**
     * True only when the argument is "0"; then position 0 opens StickerManageActivity instead of
     * selecting a sticker.
     */
    public  boolean            isAllCategory = false;
    /**
     * Set by the owning fragment; receives the chosen sticker's id, zip path and beauty info, or
     * three nulls on deselect.
     */
    StickerSelectListener listener;
    /**
     * -1 means nothing selected; download callbacks compare their own position with it so a late
     * download does not select a cell the user has since left.
     */
    int                        selectedPosition = -1;

    /**
     * The category goes into the arguments rather than a field, so it survives the framework
     * re-creating the fragment and is read back in onCreateView.
     */
    public static StickerFragment newInstance(String category) {
        Bundle args = new Bundle();
        args.putString("sticker_category_id", category);
        StickerFragment fragment = new StickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ay, container, false);

        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getString("sticker_category_id");
            // Comparing from the literal keeps a null id from throwing; a null id leaves
            // isAllCategory false, and no list is loaded further down.
            isAllCategory = "0".equals(categoryId);
        }

        recyclerView = root.findViewById(R.id.gc);
        // Six columns, vertical orientation, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 6, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        // When no pool was set beforehand, the grid keeps its own default pool.
        if (recycledViewPool != null) recyclerView.setRecycledViewPool(recycledViewPool);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the frequent notifyItemChanged calls during downloads redraw cells
        // without change animations.
        recyclerView.setItemAnimator(null);

        adapter = new StickerAdapter(getContext());
        int offsetTop = DensityUtil.dpToPx(getContext(), 6f);
        int space = DensityUtil.dpToPx(getContext(), 3f);
        recyclerView.setPadding(0, offsetTop, 0, offsetTop);
        recyclerView.addItemDecoration(new GridSpacingDecoration(0, 0, 0, space));
        recyclerView.setAdapter(adapter);

        adapter.listener = new StickerAdapter.OnStickerSelectListener() {
            public final void onSelected(final int position) {
                // The add cell opens the manage screen and leaves both selectedPosition and the
                // adapter selection unchanged.
                if (isAllCategory && position == 0) {
                    StickerManageActivity.start(getActivity());
                } else {
                    // Recorded before any download starts, so the callbacks can tell whether this
                    // cell is still the latest tap.
                    selectedPosition = position;
                    final Sticker sticker = (Sticker) adapter.getItem(position);

                    // 记录点击了这个贴纸
                    try {
                        // The use record maps a sticker id to the milliseconds of its last tap,
                        // stored as a string; any failure while loading or saving it is swallowed
                        // so selection still goes ahead.
                        HashMap<String, String> map = StickerStorage.loadUseRecord();
                        map.put(sticker.getStickerId(), String.valueOf(System.currentTimeMillis()));
                        StickerStorage.saveUseRecord(map);
                    } catch (Exception e) {
                    }

                    if (sticker != null) {
                        // 获取贴纸 ID 和下载地址, 生成相应在本地存储的路径
                        final String stickerFolderPath = StickerStorage.getStickerFolder(sticker.getStickerId());
                        final String zipName = StickerStorage.toZipName(sticker.getUrl());
                        final String jsonName = StickerStorage.toJsonName(sticker.getJsonUrl());
                        final String pngName = StickerStorage.toPngName(sticker.getImageMd5());
                        final File zipFile = new File(stickerFolderPath, zipName);
                        final File jsonFile = new File(stickerFolderPath, jsonName);
                        final File pngFile = new File(stickerFolderPath, pngName);

                        // 如果已经下载, 就设置贴纸
                        if (zipFile.exists() && jsonFile.exists() && !sticker.isZipDownloading() && !sticker.isJsonDownloading()) {
                            selectSticker(position, sticker);
                        } else {
                            // Offline, a toast is shown and nothing starts, so the flags and the
                            // cell stay as they were.
                            if (!MoeApplication.isNetworkAvailable()) {
                                Toast.makeText(MoeApplication.instance, R.string.bm, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The preview image is fetched with no follow-up; both of its
                            // callbacks ignore the outcome.
                            if (!pngFile.exists()) {
                                // 贴纸的示意图下载下来
                                HttpManager.newGetRequest().url(sticker.getImage()).build().enqueue(new FileDownloadCallback(stickerFolderPath, pngName) {
                                    @Override
                                    public final void onSuccess(Object filePath) {
                                    }

                                    @Override
                                    public final void onFailure(Exception e) {
                                    }
                                });
                            }
                            // The flag stops a second tap from starting a duplicate download, and
                            // notifyItemChanged redraws the cell with the new flag.
                            if (!sticker.isZipDownloading() && !zipFile.exists()) {
                                // 下载 ZIP 文件
                                sticker.setZipDownloading(true);
                                adapter.notifyItemChanged(position);
                                HttpManager.newGetRequest().url(sticker.getUrl()).build().enqueue(new FileDownloadCallback(stickerFolderPath, zipName) {
                                    @Override
                                    public final void onSuccess(Object filePath) {
                                        if (MoeApplication.instance != null) {
                                            sticker.setZipDownloading(false);
                                            // Zip and json download in parallel, and the one that
                                            // finishes second selects the sticker. For example, if
                                            // the zip arrives while the json is still missing,
                                            // this only redraws the cell; the json callback later
                                            // finds both files and calls selectSticker, provided
                                            // selectedPosition is still this position.
                                            final boolean complete = adapter != null && zipFile.exists() && jsonFile.exists() && position == selectedPosition;
                                            if (complete) {
                                                selectSticker(position, sticker);
                                            } else {
                                                if (adapter != null) adapter.notifyItemChanged(position);
                                            }
                                        }
                                    }

                                    @Override
                                    public final void onFailure(Exception e) {
                                        if (MoeApplication.instance != null) {
                                            // Clearing the flag lets a later tap retry. A timeout
                                            // shows the bl message, and any other error shows bm,
                                            // the same message as the offline case.
                                            sticker.setZipDownloading(false);
                                            if (adapter != null) adapter.notifyItemChanged(position);
                                            if (e instanceof SocketTimeoutException) {
                                                Toast.makeText(MoeApplication.instance, R.string.bl, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(MoeApplication.instance, R.string.bm, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                            // Same flow as the zip download, with its own flag, so either file can
                            // be retried alone.
                            if (!sticker.isJsonDownloading() && !jsonFile.exists()) {
                                // 下载 Json 文件
                                sticker.setJsonDownloading(true);
                                adapter.notifyItemChanged(position);
                                HttpManager.newGetRequest().url(sticker.getJsonUrl()).build().enqueue(new FileDownloadCallback(stickerFolderPath, jsonName) {
                                    @Override
                                    public final void onSuccess(Object filePath) {
                                        if (MoeApplication.instance != null) {
                                            sticker.setJsonDownloading(false);
                                            final boolean complete = adapter != null && zipFile.exists() && jsonFile.exists() && position == selectedPosition;
                                            if (complete) {
                                                selectSticker(position, sticker);
                                            } else {
                                                if (adapter != null) adapter.notifyItemChanged(position);
                                            }
                                        }
                                    }

                                    @Override
                                    public final void onFailure(Exception e) {
                                        if (MoeApplication.instance != null) {
                                            // Only the json flag is cleared here; a zip download
                                            // still in progress keeps its own flag and finishes on
                                            // its own.
                                            sticker.setJsonDownloading(false);
                                            if (adapter != null) adapter.notifyItemChanged(position);
                                            if (e instanceof SocketTimeoutException) {
                                                Toast.makeText(MoeApplication.instance, R.string.bl, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(MoeApplication.instance, R.string.bm, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Clears the selection in both the fragment and the adapter, then tells the listener
            // with three nulls to mean no sticker.
            public final void onDeselected(int position) {
                selectedPosition = -1;
                adapter.selectedPosition = -1;
                adapter.notifyItemChanged(position);
                if (listener != null) listener.onStickerSelected(null, null, null);
            }
        };

        // The all-category list is read synchronously from storage; a category page asks the
        // server for up to 500 stickers starting at index 1.
        if (isAllCategory) {
            this.loadLocalStickers();
        } else if (categoryId != null) {
            // 这里获取此类下的贴纸列表
            final String url = ApiHelper.BASE_URL + "moe/getDynamicSticker.php";
            // The same ts value is sent alongside sign, which is the MD5 of signPrefix, ts and
            // signSuffix joined in that order.
            String currentTime = IdGenerator.generate();
            Map<String, String> params = new HashMap<>();
            params.put("categoryId", categoryId);
            params.put("appId", ApiHelper.signPrefix);
            params.put("sign", Md5Util.md5(ApiHelper.signPrefix + currentTime + ApiHelper.signSuffix));
            params.put("ts", currentTime);
            params.put("index", "1");
            params.put("count", "500");
            ApiHelper.addCommonParams(params);
            ApiHelper.post(url, params, new ResultCallback() {
                @Override
                public final void onSuccess(Object json) {
                    String result = (String) json;
                    DynamicStickerInfo response;
                    try {
                        response = JsonUtils.fromJson(result, DynamicStickerInfo.class);
                    } catch (Exception e) {
                        // A response that cannot be parsed leaves the list as it is.
                        return;
                    }

                    // A successful parse replaces the whole list and rebinds the adapter.
                    if (adapter != null) {
                        stickers = response.getData();
                        adapter.setData(stickers, true);
                    }
                }

                // A failed request leaves the grid empty; nothing retries here.
                @Override
                public final void onFailure(Exception e) {
                }
            });
        }

        return root;
    }

    /**
     * Sets showAddButton before setData so the add cell is present when the list is bound; it uses
     * adapter, so it can only run after onCreateView.
     */
    public final void loadLocalStickers() {
        // 所有贴纸列表
        stickers = StickerStorage.loadStickers();
        adapter.showAddButton = true;
        adapter.setData(stickers, true);
    }

    /**
     * Builds the zip path the same way the tap handler does and loads the beauty info from the
     * json file. It then marks the cell selected in the adapter and passes the id, the zip path
     * and the info to the listener.
     */
    private void selectSticker(int position, Sticker sticker) {
        String stPath = StickerStorage.getStickerFolder(sticker.getStickerId()) + "/" + StickerStorage.toZipName(sticker.getUrl());
        StBeautyInfo beautyInfo = StickerStorage.loadBeautyInfo(StickerStorage.getStickerFolder(sticker.getStickerId()) + "/" + StickerStorage.toJsonName(sticker.getJsonUrl()));

        adapter.select(position);
        if (listener != null) listener.onStickerSelected(sticker.getStickerId(), stPath, beautyInfo);
    }

    /**
     * All three arguments are null when the selection is cleared.
     */
    public interface StickerSelectListener {
        void onStickerSelected(String stickerId, String stickerPath, StBeautyInfo beautyInfo);
    }

}

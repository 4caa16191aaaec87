/*
 * Builds, caches and reads the app's filters. loadFilters returns the list of filter entries: the
 * ".wf" files bundled under the assets folder "filters", sorted by number, followed by every file
 * in the "filter" folder under StorageUtils' root dir. The list is kept as JSON in the default
 * shared preferences under "filter_data". It is reused only while it still matches the bundled
 * assets, and rebuilt and saved otherwise. loadFilterData turns one filter file into a FilterData
 * by reading its chunks through WfReader. Both methods share the preferences object that getPrefs
 * stores on its first call.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.moe.entity.FilterBean;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 0. preference 1. filter preference 2. filter related functions (saving and
 * loading)
 */
public class FilterLoader {
    private static final String tag = FilterLoader.class.getSimpleName();

    /**
     * Set on the first getPrefs call from that call's context and reused for the life of the
     * process.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * Lists the ".wf" filter files bundled in assets, sorted by the number after
     * the first underscore of their names.
     */
    private static List<FilterInfo> loadAssetFilters(Context context) {
        List<FilterInfo> filters = new ArrayList<FilterInfo>();
        try {
            AssetManager assets = context.getAssets();
            // Returns bare file names inside "filters", so the folder prefix is added back when
            // the paths are built below.
            String[] filterList = assets.list("filters");
            if (filterList != null && filterList.length > 0) {
                // Sorting happens before the ".wf" filter, so other names take part in the order
                // but are dropped afterwards.
                Arrays.sort(filterList, new Comparator<String>() {
                    private int compareNames(String o1, String o2) {
                        int result;
                        try {
                            String[] name1 = o1.replace(".wf", "").split("_");
                            String[] name2 = o2.replace(".wf", "").split("_");
                            // Compares the number after the first underscore, with ".wf" removed.
                            // For example, "f_3.wf" against "f_12.wf" gives 3 - 12 = -9, so f_3
                            // comes first, where a plain string sort would put f_12 first.
                            result = Integer.parseInt(name1[1]) - Integer.parseInt(name2[1]);
                        } catch (Exception ex) {
                            // If either name lacks a numeric second part, parseInt or the index
                            // throws; then the shorter name goes first, and names of equal length
                            // compare as strings.
                            result = (o1.length() != o2.length()) ? o1.length() - o2.length() : o1.compareTo(o2);
                        }
                        return result;
                    }
                    public int compare(String o1, String o2) {
                        return compareNames(o1, o2);
                    }
                });
                for (String filterName : filterList) {
                    // Only names ending in ".wf" become entries. Their path is relative to the
                    // assets root, for example "filters/f_3.wf".
                    if (!TextUtils.isEmpty(filterName) && filterName.endsWith(".wf")) {
                        String assetPath = "filters/" + filterName;
                        FilterInfo filterInfo = new FilterInfo();
                        filterInfo.setFilterPath(assetPath);
                        filters.add(filterInfo);
                    }
                }
            }
        } catch (IOException e) {
        }
        // An IOException while listing the assets returns an empty list.
        return filters;
    }

    /**
     * load filters; the cached list is rebuilt from the assets and the local
     * filter folder when it no longer matches the bundled assets
     */
    public static List<FilterInfo> loadFilters(Context context) {
        // Starts true so that an empty or unreadable cache leads to a rebuild.
        boolean needSave = true;
        String filterInfoJson = getPrefs(context).getString("filter_data", "");
        // Gson returns null for the empty default string, so on first use allFilters is null and
        // needSave stays true.
        List<FilterInfo> allFilters = new Gson().fromJson(filterInfoJson, new FilterInfoListType().getType());
        if (allFilters != null && !allFilters.isEmpty()) {
            List<FilterInfo> assetFilters = loadAssetFilters(context);
            int assetCount = 0;
            for (FilterInfo info : allFilters) {
                String path = info.getFilterPath();
                // Entries from the local folder hold absolute paths, while asset entries start
                // with "filters/". Only the asset entries are counted.
                boolean local = path.startsWith("file://") || path.startsWith("/");
                if (!local) {
                    assetCount++;
                }
            }

            // If the number of bundled assets has changed, for example after an update adds one,
            // the counts differ and the cache is rebuilt.
            if (assetCount == assetFilters.size()) {
                needSave = false;
                // Every cached entry, local ones too, must contain some current asset path. A
                // local entry whose path contains none of them therefore also leads to a rebuild.
                for (FilterInfo cachedFilter : allFilters) {
                    boolean alive = false;
                    String path = cachedFilter.getFilterPath();
                    for (FilterInfo asset : assetFilters) {
                        // The match uses contains rather than equals, and it keeps checking all
                        // assets without stopping at the first match.
                        alive |= path.contains(asset.getFilterPath());
                    }
                    if (!alive) {
                        needSave = true;
                        break;
                    }
                }
            }
        }

        if (needSave) {
            // The rebuild starts over from the assets, so the cached entries are discarded, not
            // merged.
            allFilters = loadAssetFilters(context);

            String filterPath = StorageUtils.getRootDir(context).getAbsolutePath();
            filterPath += "/filter";
            File file = new File(filterPath);
            // Creates the folder if it is missing, so listFiles below has a directory to read.
            file.mkdirs();
            String path = file.getPath();
            // listFiles returns null when the path is not a readable directory, and it returns
            // entries in no guaranteed order.
            File files[] = new File(path).listFiles();
            if (files != null && files.length != 0) {
                // Every file is added, with no ".wf" check, after all the asset entries.
                for (File tmp_file : files) {
                    FilterInfo info = new FilterInfo();
                    info.setFilterPath(tmp_file.getPath());
                    allFilters.add(info);
                }
            }

            String result = new Gson().toJson(allFilters);
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("filter_data", result);
            // apply writes the list asynchronously. The list is returned without waiting for the
            // write.
            editor.apply();
        }

        return allFilters;
    }

    /**
     * load filter data from given asset path
     */
    public static FilterData loadFilterData(Context context, String assetPath) {
        // Stays null only when assetPath is null. Otherwise a FilterData is returned even if
        // nothing could be read into it.
        FilterData filterData = null;
        if (assetPath != null) {
            filterData = new FilterData();
            try {
                WfReader.Chunk configChunk;
                //加载配置文件
                configChunk = WfReader.loadChunk(context, assetPath, 1, 1);
                if (configChunk != null && configChunk.payload != null) {
                    // Decodes the payload with the platform default charset before parsing it as
                    // JSON into a FilterBean.
                    String content = new String(configChunk.payload);
                    FilterBean localFilter = new Gson().fromJson(content, FilterBean.class);

                    //加载LUT灰度图
                    WfReader.Chunk lutContent;
                    if (!TextUtils.isEmpty(localFilter.getLutImage())) {
                        // The config's lutImage value is parsed as an integer and passed as the
                        // last argument with 2. A non-numeric value throws NumberFormatException,
                        // which the IOException catch below does not handle.
                        lutContent = WfReader.loadChunk(context, assetPath, 2, Integer.valueOf(localFilter.getLutImage()));
                        if (lutContent != null) {
                            filterData.setLutImage(lutContent.payload);
                        }
                    }

                    //加载blend图
                    WfReader.Chunk blendContent;
                    if (!TextUtils.isEmpty(localFilter.getBlendImage())) {
                        blendContent = WfReader.loadChunk(context, assetPath, 2, Integer.valueOf(localFilter.getBlendImage()));
                        if (blendContent != null) {
                            filterData.setBlendImage(blendContent.payload);
                        }
                    }

                    filterData.setName(localFilter.getName());
                    // Any free value other than 0 and 2 counts as free. For example, 1 gives true
                    // and 2 gives false.
                    filterData.setFree(localFilter.getFree() != 0 && localFilter.getFree() != 2);
                    if (!TextUtils.isEmpty(localFilter.getBlendIntensity())) {
                        filterData.setBlendIntensity(Float.valueOf(localFilter.getBlendIntensity()));
                    }

                    if (!TextUtils.isEmpty(localFilter.getLutIntensity())) {
                        filterData.setLutIntensity(Float.valueOf(localFilter.getLutIntensity()));
                    }

                    if (!TextUtils.isEmpty(localFilter.getBlendMode())) {
                        filterData.setBlendMode(localFilter.getBlendMode());
                    }

                    // Zero is treated as unset, so FilterData keeps its own index value.
                    if (localFilter.getIndex() != 0) {
                        filterData.setIndex(localFilter.getIndex());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filterData;
    }

}

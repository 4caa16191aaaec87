/*
 * Shows a horizontal row of beauty presets. onCreateView sets up the RecyclerView and its spacing,
 * then starts a worker thread. That thread parses advanced_beauty_style.json into
 * AdvancedBeautyParams and pairs each entry with two images and a name from array resources. It
 * then posts the list to the adapter through handler, and after a further 200 ms selects the first
 * preset. clearSelection undoes the selection from the UI side and tells loadListener.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.st.AdvancedBeautyParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BeautyStyleFragment extends ScreenSizeFragment {

    private RecyclerView recyclerView;
    /**
     * Created in onCreateView. clearSelection and the posted runnables use it, so neither may run
     * before the view exists.
     */
    BeautyPresetAdapter adapter;

    public StyleSelectedListener styleSelectedListener;
    public StyleLoadListener loadListener;

    /**
     * Recycled on the worker thread right after its ids are copied, so it must not be read again
     * afterwards.
     */
    TypedArray imageStyles;
    public String[] styleNames;

    List<AdvancedBeautyParams> beautyParams;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. Both posts in onCreateView rely on that being the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Filled on the worker thread and read only inside runnables posted through handler.
     */
    List<BeautyPresetAdapter.BeautyItem> items;

    public static BeautyStyleFragment newInstance() {
        Bundle args = new Bundle();
        BeautyStyleFragment fragment = new BeautyStyleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.b1, container, false);
        recyclerView = view.findViewById(R.id.g3);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        adapter = new BeautyPresetAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        // The dimen resource is read as a dp float and converted to pixels. It is used for both
        // edge insets of the decoration.
        int edgeSpace = DensityUtil.dpToPx(getActivity(),
                getFloatResource(getActivity(), R.dimen.dg));
        // The top spacing is a fixed 20 dp. The other spacings come from dimension
        // resources.
        int topSpace = DensityUtil.dpToPx(getContext(), 20);
        int itemSpace = DensityUtil.dpToPx(getActivity(),
                getFloatResource(getActivity(), R.dimen.df));
        GridSpacingDecoration recyclerItemDecoration = new GridSpacingDecoration(
                itemSpace, topSpace, itemSpace,
                0, edgeSpace, edgeSpace, 0);
        recyclerView.addItemDecoration(recyclerItemDecoration);
        // Reading and parsing the asset runs off the UI thread. Only setData and the first
        // selection are posted back. It reads through the view's context, which stays set after
        // the fragment is detached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String styleText = readAssetText("advanced_beauty_style.json", view.getContext());
                Gson jsonConverter = new Gson();
                Type type = new TypeToken<List<AdvancedBeautyParams>>() {
                }.getType();
                beautyParams = jsonConverter.fromJson(styleText, type);
                styleNames = view.getContext().getResources().getStringArray(R.array.c);
                imageStyles = view.getContext().getResources().obtainTypedArray(R.array.b);
                int size = imageStyles.length();
                int[] imageResIds = new int[size];
                for (int i = 0; i < size; i++) {
                    imageResIds[i] = imageStyles.getResourceId(i, 0);
                }
                imageStyles.recycle();
                items = new ArrayList<>();
                for (int i = 0; i < beautyParams.size(); i++) {
                    // Preset i takes images 2i and 2i+1 from array b and name i from array c. With
                    // 3 presets in the JSON, images 0 to 5 and names 0 to 2 are used, so array b
                    // needs twice as many entries as the JSON list.
                    items.add(new BeautyPresetAdapter.BeautyItem(imageResIds[i * 2], imageResIds[i * 2 + 1], styleNames[i], beautyParams.get(i)));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(items, true);
                        // The 200 ms delay lets setData take effect before item 0 is selected.
                        // Selecting goes through selectBeauty as a user tap would.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.selectBeauty(0, (BeautyPresetAdapter.BeautyItem) adapter.items.get(0));
                            }
                        }, 200);
                    }
                });
            }
        }).start();
        return view;
    }

    /**
     * The old selected row is redrawn while selectedIndex still points at it. Only after that is
     * the index reset to -1 and selectBeauty called with no item.
     */
    public final void clearSelection() {
        adapter.notifyItemChanged(adapter.selectedIndex);
        adapter.selectedIndex = -1;
        adapter.selectBeauty(adapter.selectedIndex, null);
        if (loadListener != null) {
            loadListener.onLoadFinished();
        }
    }

    /**
     * Concatenates the asset's lines. readLine strips line breaks, so the result has no newlines,
     * which is harmless for JSON. If opening or reading fails, the stack trace is printed and
     * whatever was read so far is returned, possibly an empty string.
     */
    public static String readAssetText(String fileName, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public interface StyleSelectedListener {
        public void onStyleSelected(AdvancedBeautyParams beautyParam, String effectName);
    }

    public interface StyleLoadListener {
        public void onLoadFinished();
    }
}

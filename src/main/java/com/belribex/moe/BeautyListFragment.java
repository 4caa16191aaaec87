/*
 * Shows a horizontal strip of beauty options and selects the first one once the strip appears.
 * onCreateView builds the RecyclerView and its spacing and fills a fixed list of eight BeautyInfo
 * entries. It then posts the list to the adapter and, 200 ms later, selects entry 0 through the
 * adapter. The adapter receives the fragment itself. A host sets listener, and the two notify
 * methods forward an editable state to it when it is set.
 */
package com.belribex.moe;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.moe.entity.BeautyInfo;

import java.util.ArrayList;
import java.util.List;

public class BeautyListFragment extends ScreenSizeFragment {

    private RecyclerView recyclerView;
    BeautyAdapter adapter;
    List<BeautyInfo> beautyList;
    Handler handler = new Handler();
    /**
     * Reported by notifyEditableState; notifyLoadStart ignores this field and always reports true.
     */
    public boolean editable = false;

    /**
     * May stay null; both notify methods check it before calling.
     */
    public BeautyListListener listener;

    public interface BeautyListListener {
        void onEditableChanged(boolean editable);
        void onBeautyClick(BeautyInfo info);
    }

    public static BeautyListFragment newInstance() {
        // The bundle is left empty, so getArguments() returns an empty bundle rather than null.
        Bundle bundle = new Bundle();
        BeautyListFragment fragment = new BeautyListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aq, container, false);
        recyclerView = view.findViewById(R.id.g1);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // With a null item animator, adapter updates such as a selection change redraw without
        // change animations.
        recyclerView.setItemAnimator(null);
        adapter = new BeautyAdapter(this, getActivity());
        recyclerView.setAdapter(adapter);

        // The two dimen resources are read as float dp values and converted to pixels. The top
        // spacing is a fixed 20 dp.
        int edgeSpace = DensityUtil.dpToPx(getActivity(), getFloatResource(getActivity(), R.dimen.bb));
        int topSpace = DensityUtil.dpToPx(getContext(), 20.0F);
        int itemSpace = DensityUtil.dpToPx(getActivity(), getFloatResource(getActivity(), R.dimen.ba));
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemSpace, topSpace, itemSpace, 0, edgeSpace, edgeSpace, 0));

        // The list is rebuilt on every onCreateView, so a recreated view starts again from these
        // same eight entries.
        beautyList = new ArrayList<>();
        beautyList.add(new BeautyInfo(R.drawable.cp, R.drawable.cq, getContext().getResources().getString(R.string.ab), 0, false));
        beautyList.add(new BeautyInfo(R.drawable.d3, R.drawable.d4, getContext().getResources().getString(R.string.ah), 1, false));
        beautyList.add(new BeautyInfo(R.drawable.ct, R.drawable.cu, getContext().getResources().getString(R.string.ad), 3, false));
        beautyList.add(new BeautyInfo(R.drawable.cn, R.drawable.co, getContext().getResources().getString(R.string.a_), 4, false));

        beautyList.add(new BeautyInfo(R.drawable.d1, R.drawable.d2, getContext().getResources().getString(R.string.ag), 7, false));

        beautyList.add(new BeautyInfo(R.drawable.cx, R.drawable.cy, getContext().getResources().getString(R.string.ae), 5, true));
        beautyList.add(new BeautyInfo(R.drawable.cz, R.drawable.d0, getContext().getResources().getString(R.string.af), 6, true));
        beautyList.add(new BeautyInfo(R.drawable.cv, R.drawable.cw, getContext().getResources().getString(R.string.aa), 8, true));
        // Posting defers setData until after onCreateView has returned and the view has been
        // handed back to the fragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setData(beautyList, true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The selection runs 200 ms after the data is set, and this check skips it
                        // if the fragment has lost its activity in the meantime. Entry 0 exists
                        // because eight entries were just set.
                        if (getActivity() != null) {
                            BeautyInfo beautyInfo = (BeautyInfo) adapter.items.get(0);
                            if (beautyInfo != null){
                                adapter.selectItem(0, beautyInfo);
                            }
                        }
                    }
                }, 200L);
            }
        });
        return view;
    }

    /**
     * Tells the listener the strip is editable, whatever the editable field currently holds.
     */
    public final void notifyLoadStart() {
        if (listener != null) {
            listener.onEditableChanged(true);
        }
    }

    public final void notifyEditableState() {
        if (listener != null) {
            listener.onEditableChanged(editable);
        }
    }
}

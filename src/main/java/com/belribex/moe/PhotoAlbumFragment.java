/*
 * Lets the user pick a photo from a title bar that expands a vertical list of photo directories
 * and a three-column grid of the chosen directory's photos. onCreateView builds the views and both
 * adapters. showDirectories must be called after it, since it uses emptyStub, titleView and the
 * adapters created there. showDirectories also installs the click listeners that switch
 * directories and pass a tapped photo's path to the public listener. The expanded flag and the
 * title's trailing arrow are shared by the title click and directory click handlers, which
 * together keep them in step with the directory list's visibility.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.commons.entity.Photo;
import com.belribex.commons.entity.PhotoDirectory;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumFragment extends ScreenSizeFragment {
    TextView titleView;
    RecyclerView directoryList;
    PhotoAdapter photoAdapter;
    /**
     * Set by the host to receive selected photo paths; while it is null, photo taps are ignored.
     */
    public OnPhotoSelectedListener listener;
    private List<PhotoDirectory> directories;
    private PhotoDirectoryAdapter directoryAdapter;
    /**
     * True while directoryList is visible; the title click flips it and choosing a directory
     * clears it.
     */
    boolean expanded = false;
    private View rootView;
    private ViewStub emptyStub;
    private ImageView backButton;
    private ImageView arrowButton;
    private RecyclerView gridView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.aw, group, false);
        emptyStub = rootView.findViewById(R.id.eq);
        titleView = rootView.findViewById(R.id.io);
        backButton = rootView.findViewById(R.id.dk);
        arrowButton = rootView.findViewById(R.id.eb);
        directoryList = rootView.findViewById(R.id.ga);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        directoryList.setLayoutManager(layoutManager);
        // The spacing is the float read from dimen resource de, treated as dp and rounded to
        // pixels by dp2px.
        int spacing = dp2px(getContext(), getFloatResource(getContext(), R.dimen.de));
        directoryList.addItemDecoration(new GridSpacingDecoration(0, spacing, 0, 0, 0, 0, spacing));
        gridView = rootView.findViewById(R.id.gb);
        // Three photos per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gridView.setLayoutManager(gridLayoutManager);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentActivity host = getActivity();
                if (host != null) {
                    // Removes this fragment with its custom animations, then runs the transaction
                    // at once so the fragment is gone before the click returns; an
                    // IllegalStateException from executing it is swallowed so the tap cannot
                    // crash.
                    host.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.a5, R.anim.ac)
                            .remove(PhotoAlbumFragment.this)
                            .commit();
                    try {
                        host.getSupportFragmentManager().executePendingTransactions();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Toggles the directory list and swaps the title's trailing arrow: drawable gx
                // when collapsed, gy when expanded.
                if (expanded) {
                    expanded = false;
                    directoryList.setVisibility(View.GONE);
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gx);
                    // setCompoundDrawables draws with the drawable's existing bounds, so they are
                    // set to its minimum size first; without them the arrow would have empty
                    // bounds and not show.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    titleView.setCompoundDrawables(null, null, drawable, null);
                } else {
                    expanded = true;
                    directoryList.setVisibility(View.VISIBLE);
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gy);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    titleView.setCompoundDrawables(null, null, drawable, null);
                }
            }
        });

        // 4.5 dp of spacing, e.g. 9 px at density 2.0 (9.0 + 0.5 truncates to 9) or 14 px at
        // density 3.0 (13.5 + 0.5 gives 14).
        int gridSpacing = dp2px(getContext(), 4.5f);
        // Padding is the spacing on left, top and right and its negative on the bottom, while the
        // decoration adds spacing around each cell.
        gridView.setPadding(gridSpacing, gridSpacing, gridSpacing, -gridSpacing);
        gridView.addItemDecoration(new GridSpacingDecoration(gridSpacing, gridSpacing, gridSpacing, gridSpacing));

        directoryAdapter = new PhotoDirectoryAdapter(getActivity());
        directoryList.setAdapter(directoryAdapter);
        // With no item animator, directory list updates appear without change animations.
        directoryList.setItemAnimator(null);
        photoAdapter = new PhotoAdapter(getActivity());
        gridView.setAdapter(photoAdapter);

        return rootView;
    }

    /**
     * Converts dp to pixels using the display density, adding 0.5 before the int cast so positive
     * values round to the nearest pixel instead of truncating.
     */
    private static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Loads the directory list. A non-null list must be non-empty with a non-null first entry,
     * because entry 0 is renamed and shown first; an empty list throws IndexOutOfBoundsException
     * at get(0). A null list only updates the empty view.
     */
    public final void showDirectories(List<PhotoDirectory> directories) {
        this.directories = directories;
        // Exactly one directory while external storage is not mounted shows the empty view, whose
        // button opens the system Settings screen.
        if (directories != null && directories.size() == 1 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Making a ViewStub visible inflates its layout, which is why the settings button can
            // only be found in rootView after this call.
            emptyStub.setVisibility(View.VISIBLE);
            Button settingsButton = rootView.findViewById(R.id.ax);
            DrawableBuilder.gradientBuilder()
                    .gradient(GradientDrawable.Orientation.LEFT_RIGHT, getContext().getResources().getColor(R.color.c9), getContext().getResources().getColor(R.color.c8))
                    .cornerRadius(getContext(), getContext().getResources().getInteger(R.integer.x))
                    .applyTo(settingsButton);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
        } else {
            emptyStub.setVisibility(View.GONE);
        }

        if (directories != null) {

            // Gives each non-null directory an empty photo list in place of null, so later reads
            // need no null check; null entries are left as they are.
            for (int i = 0; i < directories.size(); ++i) {
                PhotoDirectory directory = directories.get(i);
                if (directory != null) {
                    List<Photo> photos = directory.getPhotos();
                    if (photos == null) {
                        photos = new ArrayList<>();
                    }
                    directory.setPhotos(photos);
                    directories.set(i, directory);
                }
            }
            // The first directory always gets the display name from string bu, and its name and
            // photos are the ones shown initially.
            directories.get(0).setName(getActivity().getResources().getString(R.string.bu));
            directoryAdapter.setData(directories, true);
            PhotoDirectory photoDirectory = directories.get(0);
            String directoryName = photoDirectory.getName();
            titleView.setText(directoryName);
            List<Photo> photos = photoDirectory.getPhotos();
            // The grid is refilled only when the directory has photos; an empty directory leaves
            // the previous grid contents in place.
            if (photos != null && !photos.isEmpty()) {
                photoAdapter.setData(photos, true);
            }
            directoryAdapter.listener = new PhotoDirectoryAdapter.OnDirectoryClickListener() {
                @Override
                public final void onDirectoryClick(PhotoDirectory photoDirectory) {
                    List<Photo> photos = photoDirectory.getPhotos();
                    if (photos != null && !photos.isEmpty()) {
                        photoAdapter.setData(photos, true);
                    }
                    titleView.setText(photoDirectory.getName());
                    // Choosing a directory collapses the list the same way the collapse branch of
                    // the title click does.
                    expanded = false;
                    directoryList.setVisibility(View.GONE);
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gx);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    titleView.setCompoundDrawables(null, null, drawable, null);
                }
            };
            photoAdapter.itemClickListener = new BaseStickerAdapter.ItemClickListener() {
                @Override
                public final void onItemClick(int position) {
                    if (listener != null) {
                        String path = ((Photo) photoAdapter.getItem(position)).getPath();
                        // Only paths that FileUtils.isFileValid accepts reach the listener.
                        if (FileUtils.isFileValid(getActivity(), path)) {
                            listener.onPhotoSelected(path);
                        }
                    }
                }
            };
        }
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(String path);
    }
}

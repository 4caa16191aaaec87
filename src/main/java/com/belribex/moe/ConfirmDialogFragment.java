/*
 * A confirmation dialog with a message and two buttons, all three texts supplied by the caller.
 * newInstance stores the strings as arguments, and onCreateView reads them back and binds them to
 * text views on a white panel with 10 dp rounded corners. Each button calls the matching
 * ConfirmListener method. show and dismiss are guarded, so repeated or late calls do nothing
 * instead of failing.
 */
package com.belribex.moe;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmDialogFragment extends DialogFragment {

    public static String ARG_CONTENT = "content", ARG_AFFIRM = "affirm", ARG_CANCEL = "cancel";
    /**
     * Must be set before either button is clicked: the click handlers call it without a null
     * check, and they do not dismiss the dialog themselves.
     */
    public ConfirmListener listener;

    private String content, affirmText, cancelText;

    public interface ConfirmListener {
        void onAffirm();
        void onCancel();
    }

    public static ConfirmDialogFragment newInstance(String content, String affirmText, String cancelText) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_AFFIRM, affirmText);
        args.putString(ARG_CANCEL, cancelText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dn);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The texts are read from the argument bundle on every view creation, so they are restored
        // when the fragment is recreated.
        content = (String) getArguments().get(ARG_CONTENT);
        affirmText = (String) getArguments().get(ARG_AFFIRM);
        cancelText = (String) getArguments().get(ARG_CANCEL);

        View view = inflater.inflate(R.layout.ao, container, false);
        LinearLayout ll_content = view.findViewById(R.id.em);
        DrawableBuilder.GradientBuilder gradientBuilder = DrawableBuilder.gradientBuilder().solidColor("#ffffff");
        gradientBuilder.cornerRadius = DensityUtil.dpToPx(getContext(), 10.0F);
        gradientBuilder.applyTo(ll_content);

        TextView tv_cancel = view.findViewById(R.id.ji);
        TextView tv_affirm = view.findViewById(R.id.jh);
        TextView tv_content = view.findViewById(R.id.jj);
        tv_cancel.setText(cancelText);
        tv_affirm.setText(affirmText);
        tv_content.setText(content);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });
        tv_affirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAffirm();
            }
        });

        return view;
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Skips the call when there is no manager or the dialog is already on screen. An
        // IllegalStateException, such as one from committing after the activity has saved its
        // state, is swallowed, so the dialog is simply not shown.
        if (manager != null && (getDialog() == null || !getDialog().isShowing())) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public final void dismiss() {
        // Only dismisses a dialog that is currently showing; otherwise the call does nothing.
        if (getDialog() != null && getDialog().isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}

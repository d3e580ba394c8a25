package com.smart.android.smartcus.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.smart.android.smartcus.MainActivity;
import com.smart.android.smartcus.R;

/**
 * Content fragment of MainActivity: a title bar (layout_title_bar) with layoutId() below it.
 * init() runs once the view exists. The bar stays gone until a title or a button is set; its
 * buttons call navLeftClicked and navRightClicked.
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;
    protected Fragment self = this;
    protected FragmentManager fragmentManager;

    private View titleBar;
    private TextView titleView;
    private TextView leftButton;
    private TextView rightButton;

    protected abstract int layoutId();

    protected abstract void init();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        fragmentManager = getParentFragmentManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // MainActivity stacks its fragments with add(): each one covers the one beneath it and
        // keeps touches from reaching it.
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);

        inflater.inflate(R.layout.layout_title_bar, root, true);
        titleBar = root.findViewById(R.id.top_toolbar);
        titleView = titleBar.findViewById(R.id.nav_title);
        leftButton = titleBar.findViewById(R.id.nav_left);
        leftButton.setOnClickListener(v -> navLeftClicked());
        rightButton = titleBar.findViewById(R.id.btn_share);
        // Fragment layouts have a btn_share of their own, which getView().findViewById must find.
        rightButton.setId(View.NO_ID);
        rightButton.setOnClickListener(v -> navRightClicked());

        inflater.inflate(layoutId(), root, true);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected void setTitle(String title) {
        titleView.setText(title);
        titleBar.setVisibility(View.VISIBLE);
    }

    /** Shows the left button with this text and icon; an empty text and icon 0 hide it. */
    protected void enableLeftButton(String text, int iconRes) {
        setButton(leftButton, text, iconRes);
    }

    /** Shows the right button with this text and icon; an empty text and icon 0 hide it. */
    protected void enableRightButton(String text, int iconRes) {
        setButton(rightButton, text, iconRes);
    }

    private void setButton(TextView button, String text, int iconRes) {
        button.setText(text);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        boolean show = (text != null && !text.isEmpty()) || iconRes != 0;
        button.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) titleBar.setVisibility(View.VISIBLE);
    }

    /** Closes this fragment. */
    protected void navLeftClicked() {
        MainActivity mainActivity = getMainActivity();
        // Overrides that close with a reload flag of their own call super after that: close once.
        if (mainActivity != null && mainActivity.tabFragments.get(mainActivity.selectedTabIndex).contains(this)) {
            mainActivity.closeModalFragment(self, false);
        }
    }

    protected void navRightClicked() {
    }

    /** Reloads the fragment's data; MainActivity calls it when a screen above was closed with changes. */
    public void reload() {
    }
}

/*
 * Builds a header bar with an app icon, a back-arrow button and a background. Every constructor
 * inflates menu_view into this RelativeLayout. The child references are fetched in
 * onFinishInflate, which the framework calls after XML inflation and which the context-only
 * constructor calls itself. The back arrow stays hidden until a click listener is set. setColors
 * tints the background, the icon and the back arrow for both its normal and pressed states.
 */
package com.norletor.videoinput.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norletor.videoinput.R;

public class MenuView extends RelativeLayout {

    private ImageView mImageViewAppIcon = null;
    private Button mButtonBackArrow = null;

    private ImageView mBackground = null;

    public MenuView(Context context) {
        super(context);
        initializeViews(context);
        // Built in code, so no inflater finishes it
        onFinishInflate();
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.menu_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The fields are set only here, so setColors and setBackButtonListener need inflation to
        // have finished (the context constructor calls this itself).
        mBackground = this.findViewById(R.id.menu_background);
        mImageViewAppIcon = this.findViewById(R.id.imageViewAppIcon);
        // Draws the icon above overlapping siblings such as the background.
        mImageViewAppIcon.bringToFront();

        mButtonBackArrow = this.findViewById(R.id.buttonBackArrow);
        // The arrow stays hidden until setBackButtonListener shows it.
        mButtonBackArrow.setVisibility(GONE);
    }

    public void setColors(int backgroundColor, int iconColor, int buttonPressedColor) {
        mBackground.setBackgroundColor(backgroundColor);
        mImageViewAppIcon.getBackground().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        // Two separate drawables are loaded so that each can carry its own colour filter.
        Drawable backButtonPressed = this.getContext().getDrawable(R.drawable.ic_left_arrow);
        backButtonPressed.setColorFilter(buttonPressedColor, PorterDuff.Mode.MULTIPLY);
        Drawable backButton = this.getContext().getDrawable(R.drawable.ic_left_arrow);
        backButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        StateListDrawable res = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed entry must be
        // added before the empty state set, which matches everything.
        res.addState(new int[] {android.R.attr.state_pressed}, backButtonPressed);
        res.addState(new int[] {}, backButton);
        mButtonBackArrow.setBackground(res);
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        // Shows the button at the moment it gets a listener, so it never appears without one.
        mButtonBackArrow.setVisibility(VISIBLE);
        mButtonBackArrow.setOnClickListener(listener);
    }
}

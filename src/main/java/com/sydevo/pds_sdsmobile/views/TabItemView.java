/*
 * A tab cell that inflates the tab_item layout into itself, looks up its title, icon and indicator
 * views once, and then lets callers set the icon and title and show or hide the selection
 * indicator.
 */
package com.sydevo.pds_sdsmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydevo.pds_sdsmobile.R;

public class TabItemView extends RelativeLayout {

    private TextView tabTitleTextView;
    private ImageView tabIconImageView;
    private ImageView selectedIndicatorImageView;

    public TabItemView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * All three constructors call this, so the three view fields are set before any setter can
     * run; the layout is attached straight to this RelativeLayout, which is why findViewById finds
     * its children.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tab_item, this);

        tabTitleTextView = (TextView)findViewById(R.id.tabTitleTextView);
        tabIconImageView = (ImageView)findViewById(R.id.tabIconImageView);
        selectedIndicatorImageView = (ImageView)findViewById(R.id.tabSelectedIndicatorImageView);
    }

    public void setIconImage(int resourceID) {
        tabIconImageView.setImageResource(resourceID);
    }

    public void setTitle(String title) {
        tabTitleTextView.setText(title);
    }

    /**
     * Only the indicator's visibility changes; super is not called, so isSelected() keeps its old
     * value, and INVISIBLE keeps the indicator's space so the title and icon do not shift.
     */
    @Override
    public void setSelected(boolean value) {
        selectedIndicatorImageView.setVisibility(value ? VISIBLE : INVISIBLE);
    }

    public void deselect() {
        setSelected(false);
    }

}

/*
 * Inflates the tab_user_detail layout as this view's child and keeps its title and count text
 * views. The title comes from XML attributes, and the count is set in code through setCount.
 */
package com.telnelio.ijump.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.api.client.util.Strings;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

/**
 * A view with a title and a count, mostly used for tabs.
 */
public class TabView extends LinearLayout {
  private final TextView mTView;
  private final TextView mCountView;
  private Context mContext;

  public TabView(Context context) {
    super(context);
    mContext = context;
    View v = inflate(context);
    mTView = (TextView) Util.findView(v, R.id.tab_title);
    mCountView = (TextView) Util.findView(v, R.id.tab_count);
  }

  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    View v = inflate(context);
    mTView = (TextView) Util.findView(v, R.id.tab_title);
    mCountView = (TextView) Util.findView(v, R.id.tab_count);
    // Index 0 of the TabItemView styleable is read as the title; a missing or empty value shows an
    // empty string.
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabItemView, 0, 0);
    String titleText = ta.getString(0);
    mTView.setText(Strings.isNullOrEmpty(titleText) ? "" : titleText);
  }

  public void setCount(int count) {
    // The number is shown as decimal text, e.g. 12 shows "12". The layout's own text stays until
    // the first call.
    mCountView.setText(count + "");
  }

  private View inflate(Context context) {
    // The layout is inflated without a parent and then added, so the inflated root sits one level
    // below this view.
    View v = LayoutInflater.from(context).inflate(R.layout.tab_user_detail, null);
    addView(v);
    return v;
  }

}

package com.appyet.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ksa.news_today.R;

/**
 * Stand-in for the ad service. It fills placeholder rows of the article lists and
 * the banner with a plain placeholder view; it loads nothing.
 */
public class AdProvider {
    private final Context context;

    public AdProvider(Context context) {
        this.context = context;
    }

    /** A plain placeholder where an ad would show. */
    public View createAdView() {
        TextView view = new TextView(context);
        view.setText(R.string.advertisement);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.color.feeditem_ad_placeholder);
        view.setTextColor(context.getResources().getColor(R.color.feeditem_ad_text));
        view.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics()));
        return view;
    }

    /** Puts a fresh placeholder into the banner frame. */
    public void loadBanner(ViewGroup frame) {
        frame.removeAllViews();
        frame.addView(createAdView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.setVisibility(View.VISIBLE);
    }
}

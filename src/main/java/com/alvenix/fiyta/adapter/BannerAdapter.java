package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the home banner, one picture each; a picture given as 0 shows defaultRes instead. When
 * loop is set the pages repeat without end, so moving to the next page never runs out.
 */
public class BannerAdapter extends PagerAdapter {
    Context context;
    int[] imageRes;
    int defaultRes;
    boolean loop;

    public BannerAdapter(Context context, int[] imageRes, int defaultRes, boolean loop) {
        this.context = context;
        this.imageRes = imageRes;
        this.defaultRes = defaultRes;
        this.loop = loop;
    }

    @Override
    public int getCount() {
        return loop && imageRes.length > 0 ? Integer.MAX_VALUE : imageRes.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int res = imageRes[position % imageRes.length];
        imageView.setImageResource(res != 0 ? res : defaultRes);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

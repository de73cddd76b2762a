/*
 * Binds a list of ValueData to item_about rows. Each row's two TextViews are kept in a ViewHolder
 * stored in the row's tag, so recycled rows skip the view lookups.
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.ValueData;

import java.util.List;

/**
 * Rows of the about screen: each a label and its value.
 */
public class AboutAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<ValueData> valueDatas;

    public AboutAdapter(Context context, List<ValueData> valueDatas) {
        this.valueDatas = valueDatas;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return valueDatas == null ? 0 : valueDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return valueDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id; the rows have no ids of their own.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means nothing to recycle: inflate the row and cache its TextViews in a tag.
        // Otherwise the cached holder is reused.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_about, viewGroup, false);
            viewHolder.tvLabel = (TextView) view.findViewById(R.id.tvLabel);
            viewHolder.tvValue = (TextView) view.findViewById(R.id.tvValue);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Label and value are read fresh on each bind, so a recycled row never keeps its old text.
        viewHolder.tvLabel.setText(valueDatas.get(i).getLabel());
        viewHolder.tvValue.setText(valueDatas.get(i).getValue());
        return view;
    }

    class ViewHolder {
        TextView tvLabel;
        TextView tvValue;
    }
}

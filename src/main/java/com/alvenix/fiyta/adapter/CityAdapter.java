/*
 * Shows cities with a letter header over the first city of each sort letter. A row's header shows
 * when its position equals getPositionForSection for its own letter. updateListView swaps in a new
 * list, for example a filtered one, and redraws. Taps go to the optional SetOnitemClick with the
 * row position.
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.CityData;

import java.util.List;

/**
 * Cities of the second time zone list, sorted by their pinyin letter: the first city of each
 * letter shows the letter above it. A tap on a row is told to the SetOnitemClick with its
 * position.
 */
public class CityAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<CityData> cityDatas;
    /**
     * Optional; while it is null, row taps do nothing.
     */
    SetOnitemClick setOnitemClick;

    public interface SetOnitemClick {
        void click(int position);
    }

    public CityAdapter(Context context, List<CityData> cityDatas) {
        this.cityDatas = cityDatas;
        inflater = LayoutInflater.from(context);
    }

    public void setClick(SetOnitemClick setOnitemClick) {
        this.setOnitemClick = setOnitemClick;
    }

    /**
     * Keeps the given list reference instead of copying it, then redraws.
     */
    public void updateListView(List<CityData> cityDatas) {
        this.cityDatas = cityDatas;
        notifyDataSetChanged();
    }

    /** The position of the first city whose sort letter is section, or -1 if none has it. */
    public int getPositionForSection(int section) {
        // Linear scan from the top, so the first match wins. With sort keys "A", "A", "B", it
        // returns 0 for 'A' and 2 for 'B'.
        for (int i = 0; i < getCount(); i++) {
            // The char is compared with the int section, and upper-casing puts "b" and "B" in the
            // same section.
            if (cityDatas.get(i).getSortKey().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return cityDatas == null ? 0 : cityDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return cityDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_city, viewGroup, false);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.tvLetter);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        CityData cityData = cityDatas.get(i);
        String letter = cityData.getSortKey();
        // The header shows only on the first row of its letter. With sort keys "B", "B", "C", rows
        // 0 and 2 show a letter and row 1 does not. Each bind rescans the list from the top.
        if (i == getPositionForSection(letter.toUpperCase().charAt(0))) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(letter);
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }
        viewHolder.tvName.setText(cityData.getName());
        // A new listener is set on each bind and captures the final i, so a recycled row reports
        // its current position, not an earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setOnitemClick != null) {
                    setOnitemClick.click(i);
                }
            }
        });
        return view;
    }

    class ViewHolder {
        TextView tvLetter;
        TextView tvName;
    }
}

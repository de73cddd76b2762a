/*
 * Lists cities by name, one tappable label per CityBusCardData, and reports each tap through
 * OnClickListener with the row's position. Rows reuse a ViewHolder kept in the view's tag, and a
 * null list counts as empty.
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.CityBusCardData;

import java.util.List;

public class CityBusCardAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<CityBusCardData> cityBusCardDatas;
    OnClickListener onClickListener;

    public interface OnClickListener {
        void click(int pos);
    }

    public CityBusCardAdapter(Context context, List<CityBusCardData> cityBusCardDatas) {
        this.context = context;
        this.cityBusCardDatas = cityBusCardDatas;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return cityBusCardDatas == null ? 0 : cityBusCardDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // The position is returned as the item, and every id is 0.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_recharge, null);
            viewHolder.tvRecharge = (TextView) view.findViewById(R.id.tvRecharge);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Each entry in the list must be non-null, since its city name is read directly.
        viewHolder.tvRecharge.setText(cityBusCardDatas.get(i).getCityName());
        // The listener is rebound on every bind so it captures the current position. If no
        // OnClickListener is set at tap time, the tap is ignored.
        viewHolder.tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.click(i);
                }
            }
        });

        return view;
    }

    class ViewHolder {
        TextView tvRecharge;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}

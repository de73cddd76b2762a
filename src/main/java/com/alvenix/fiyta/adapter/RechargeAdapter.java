/*
 * Shows recharge amounts as a list of buttons. Tapping one marks that entry selected in the shared
 * MoneyData list, clears every other entry, and redraws the list. A selected amount is drawn
 * disabled, so after a tap only the tapped entry appears disabled. A null list counts as empty.
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.MoneyData;

import java.util.List;

public class RechargeAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<MoneyData> moneyDatas;

    public RechargeAdapter(Context context, List<MoneyData> moneyDatas) {
        this.context = context;
        this.moneyDatas = moneyDatas;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return moneyDatas == null ? 0 : moneyDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        // The position is returned as the item, and every id is 0.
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
        // The amount is truncated toward zero, not rounded. 50.0 shows as "50" and 49.9 as "49",
        // followed by the money_unit string.
        float money = moneyDatas.get(i).getMoney();
        int moneyInt = (int) money;
        String moneyText = moneyInt + "";
        viewHolder.tvRecharge.setText(moneyText + context.getString(R.string.money_unit));
        // the selected amount is shown disabled
        if (moneyDatas.get(i).isSelect()) {
            // Both branches set the state, because a reused row may carry the previous entry's
            // enabled state.
            viewHolder.tvRecharge.setEnabled(false);
        } else {
            viewHolder.tvRecharge.setEnabled(true);
        }
        viewHolder.tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every entry is written, so only the tapped index stays selected, whatever was
                // selected before.
                for (int index = 0; index < moneyDatas.size(); index++) {
                    if (index == i) {
                        moneyDatas.get(index).setSelect(true);
                    } else {
                        moneyDatas.get(index).setSelect(false);
                    }
                }
                // Redrawing rebinds the visible rows, so their enabled states follow the new
                // selection.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    class ViewHolder {
        TextView tvRecharge;
    }
}

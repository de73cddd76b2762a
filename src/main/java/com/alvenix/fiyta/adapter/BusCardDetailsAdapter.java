/*
 * Fills a list with one row per seData record, showing its transaction time, its amount converted
 * from hundredths, and a recharge or consumption label with a matching icon. The constructor loads
 * both icons once and sizes them. getView reuses rows through a ViewHolder kept in the view's tag,
 * then binds the record at the requested position. An exception while binding is printed, and the
 * row is returned with whatever was set before it.
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.seData;

import java.util.List;

public class BusCardDetailsAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<seData> seDatas;
    Drawable consumptionDrawabl;
    Drawable rechargeDrawabl;
    public BusCardDetailsAdapter(Context context,List<seData> seDatas) {
        inflater = LayoutInflater.from(context);
        this.seDatas = seDatas;
        this.context = context;
        // setCompoundDrawables draws a drawable with the bounds it already has, so each icon gets
        // bounds at its minimum size here, once for all rows.
        consumptionDrawabl = context.getResources().getDrawable(R.drawable.icon_consumption);
        consumptionDrawabl.setBounds(0, 0, consumptionDrawabl.getMinimumWidth(),consumptionDrawabl.getMinimumHeight());
        rechargeDrawabl = context.getResources().getDrawable(R.drawable.icon_recharge);
        rechargeDrawabl.setBounds(0, 0, rechargeDrawabl.getMinimumWidth(),rechargeDrawabl.getMinimumHeight());
    }

    @Override
    public int getCount() {
        // seDatas must not be null, since its size is read with no check.
        return seDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // The position itself is returned, not the record, and every row reports item id 0.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated and its three text views are looked up once. A reused row takes
        // them back from its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_bus_card_details,null);
            viewHolder = new ViewHolder();
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tvTime);
            viewHolder.tvMoney = (TextView) view.findViewById(R.id.tvMoney);
            viewHolder.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            seData seData = seDatas.get(i);
            // A null record or an empty time clears the text, so a reused row never keeps the
            // previous record's time.
            if(seData!=null&&!TextUtils.isEmpty(seData.getTransaction_time())) {
                viewHolder.tvTime.setText(seData.getTransaction_time());
            } else {
                viewHolder.tvTime.setText("");
            }
            if(seData!=null&&!TextUtils.isEmpty(seData.getTransaction_amount())) {
                // The amount is a whole number of hundredths: "1250" becomes 12.5 before it is
                // formatted with the money string. A non-numeric amount throws and is caught
                // below, leaving tvMoney and tvStatus as the reused row had them.
                int money = Integer.valueOf(seData.getTransaction_amount());
                float moneyFloat = money/100f;
                viewHolder.tvMoney.setText(String.format(context.getString(R.string.money),moneyFloat));
            } else {
                viewHolder.tvMoney.setText("");
            }
            if(seData!=null&&!TextUtils.isEmpty(seData.getTransaction_status())) {
                // Emptiness is tested on the status, but the label is chosen from the type: only
                // type "1" is a recharge. Any other type, or a missing status, shows consumption.
                if("1".equals(seData.getTransaction_type())) {
                    viewHolder.tvStatus.setText(R.string.recharge);
                    viewHolder.tvStatus.setCompoundDrawables(rechargeDrawabl,null,null,null);
                } else {
                    viewHolder.tvStatus.setText(R.string.consumption);
                    viewHolder.tvStatus.setCompoundDrawables(consumptionDrawabl,null,null,null);
                }
            } else {
                viewHolder.tvStatus.setText(R.string.consumption);
                viewHolder.tvStatus.setCompoundDrawables(consumptionDrawabl,null,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
    class ViewHolder{
        TextView tvTime;
        TextView tvMoney;
        TextView tvStatus;
    }
}

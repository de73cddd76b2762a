/*
 * Lists exception orders. Each row shows a serial number, order type, time, amount, status
 * description and a refund button. Each field is a label from a string resource followed by the
 * value. A missing value leaves the label alone. Refund taps go to OnRefundListener with the row's
 * position, and the button is hidden for orders whose status is "1004".
 */
package com.alvenix.fiyta.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.ExceptionOrderData;

import java.util.List;

public class ExceptionOrderAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<ExceptionOrderData> seDatas;
    OnRefundListener onRefundListener;

    public ExceptionOrderAdapter(Context context, List<ExceptionOrderData> seDatas) {
        inflater = LayoutInflater.from(context);
        this.seDatas = seDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        // seDatas must not be null, since its size is read with no check.
        return seDatas.size();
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
            view = inflater.inflate(R.layout.item_bus_card_ex_order, null);
            viewHolder = new ViewHolder();
            viewHolder.tvSerialNo = (TextView) view.findViewById(R.id.tvSerialNo);
            viewHolder.tvOrderType = (TextView) view.findViewById(R.id.tvOrderType);
            viewHolder.tvOrderTime = (TextView) view.findViewById(R.id.tvOrderTime);
            viewHolder.tvDesc = (TextView) view.findViewById(R.id.tvDesc);
            viewHolder.tvOrderAmount = (TextView) view.findViewById(R.id.tvOrderAmount);
            viewHolder.tvRefund = (TextView) view.findViewById(R.id.tvRefund);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ExceptionOrderData data = seDatas.get(i);
        if (data != null && !TextUtils.isEmpty(data.getBiz_serial_no())) {
            // The value is appended to the serial_no label. An empty serial shows the label alone,
            // so a reused row never keeps an old value.
            viewHolder.tvSerialNo.setText(context.getString(R.string.serial_no) + data.getBiz_serial_no());
        } else {
            viewHolder.tvSerialNo.setText(R.string.serial_no);
        }

        if (data != null && !TextUtils.isEmpty(data.getOrder_type())) {
            // Type "1" shows open and "2" shows recharge. Any other non-empty type shows open plus
            // recharge. A missing type shows the generic order_type label.
            if (data.getOrder_type().equals("1")) {
                viewHolder.tvOrderType.setText(R.string.order_type_open);
            } else if (data.getOrder_type().equals("2")) {
                viewHolder.tvOrderType.setText(R.string.order_type_recharge);
            } else {
                viewHolder.tvOrderType.setText(R.string.order_type_open_recharge);
            }
        } else {
            viewHolder.tvOrderType.setText(R.string.order_type);
        }
        if (data != null && !TextUtils.isEmpty(data.getOrder_time())) {
            viewHolder.tvOrderTime.setText(context.getString(R.string.order_time) + data.getOrder_time());
        } else {
            viewHolder.tvOrderTime.setText(R.string.order_time);
        }
        if (data != null && !TextUtils.isEmpty(data.getOrder_amount())) {
            // The amount must be a whole-number string of hundredths. It is printed as a plain
            // float, so "1250" shows ¥12.5 and "1200" shows ¥12.0. No try block surrounds this
            // line, so a parse failure leaves getView.
            int money = Integer.valueOf(data.getOrder_amount());
            float moneyFloat = money / 100f;
            viewHolder.tvOrderAmount.setText(context.getString(R.string.order_amount) + "¥" + moneyFloat);
        } else {
            viewHolder.tvOrderAmount.setText(R.string.order_amount);
        }
        if (data != null && !TextUtils.isEmpty(data.getOrder_status_desc())) {
            viewHolder.tvDesc.setText(data.getOrder_status_desc());
        } else {
            viewHolder.tvDesc.setText("");
        }
        // The listener is rebound on every bind so the refund callback gets this row's position.
        // It is ignored if no OnRefundListener is set.
        viewHolder.tvRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onRefundListener != null) {
                    onRefundListener.refund(i);
                }
            }
        });
        // Both branches set visibility so a reused row is reset. Only status "1004" hides the
        // button, and a null record keeps it shown.
        if (data != null && "1004".equals(data.getOrder_status())) {
            viewHolder.tvRefund.setVisibility(View.GONE);
        } else {
            viewHolder.tvRefund.setVisibility(View.VISIBLE);
        }

        return view;
    }

    class ViewHolder {
        TextView tvSerialNo;
        TextView tvOrderType;
        TextView tvOrderTime;
        TextView tvOrderAmount;
        TextView tvDesc;
        TextView tvRefund;
    }

    public void setOnRefundListener(OnRefundListener onRefundListener) {
        this.onRefundListener = onRefundListener;
    }

    public interface OnRefundListener {
        void refund(int pos);
    }
}

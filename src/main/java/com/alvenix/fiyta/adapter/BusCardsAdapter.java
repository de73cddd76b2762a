/*
 * Shows the user's bus cards as card faces with number, balance, city and default state, plus
 * buttons to set the card as default, recharge it or open its details. Recharge and details each
 * pass the same gates in order: network, Bluetooth, then device connection. A card whose install
 * status is not "2" is sent to its city's opening page instead. Cities come from
 * PersionUtis.getBusCitys and are matched to cards by instance id. Set-default taps go to the
 * listener registered through setOnSetDefaultListener.
 */
package com.alvenix.fiyta.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BusCardDetailsActivity;
import com.alvenix.fiyta.activity.BusCardOpenActivity;
import com.alvenix.fiyta.activity.BusCardRechargeActivity;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.FormatUtils;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;

import java.util.List;

public class BusCardsAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<CardData> cardDatas;
    Drawable defaultDrawabl;
    Drawable unDefaultDrawabl;
    /**
     * May be null; set-default taps are then ignored.
     */
    OnSetDefaultListener onSetDefaultListener;

    public interface OnSetDefaultListener {
        /**
         * Receives the list position of the tapped row, not the card.
         */
        void setDefault(int pos);
    }

    public BusCardsAdapter(Context context, List<CardData> cardDatas) {
        this.context = context;
        this.cardDatas = cardDatas;
        inflater = LayoutInflater.from(context);
        // Both icons are loaded and given bounds once, because setCompoundDrawables uses a
        // drawable's existing bounds.
        defaultDrawabl = context.getResources().getDrawable(R.drawable.icon_default);
        defaultDrawabl.setBounds(0, 0, defaultDrawabl.getMinimumWidth(),
                defaultDrawabl.getMinimumHeight());
        unDefaultDrawabl = context.getResources().getDrawable(R.drawable.icon_default_press);
        unDefaultDrawabl.setBounds(0, 0, unDefaultDrawabl.getMinimumWidth(),
                unDefaultDrawabl.getMinimumHeight());

    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return cardDatas == null ? 0 : cardDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // The position serves both as the item and as its id.
        return i;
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
            view = inflater.inflate(R.layout.item_cards, null);
            viewHolder.tvCity = (TextView) view.findViewById(R.id.tvCity);
            viewHolder.tvBusNO = (TextView) view.findViewById(R.id.tvBusNO);
            viewHolder.tvMoney = (TextView) view.findViewById(R.id.tvMoney);
            viewHolder.tvDefault = (TextView) view.findViewById(R.id.tvDefault);
            viewHolder.tvRecharge = (TextView) view.findViewById(R.id.tvRecharge);
            viewHolder.tvDetails = (TextView) view.findViewById(R.id.tvDetails);
            viewHolder.rlBgCard = (RelativeLayout) view.findViewById(R.id.rlBgCard);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The typeface is created from the asset each time a row is bound.
        viewHolder.tvBusNO.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/405-CAI978.TTF"));
        // The listener is replaced on every bind so it captures the current position. A reused row
        // would otherwise report the position it was first built for.
        viewHolder.tvDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSetDefaultListener != null) {
                    onSetDefaultListener.setDefault(i);
                }
            }
        });
        // Backgrounds alternate by position: rows 0, 2 and 4 get bg_bus_card, and rows 1 and 3 get
        // bg_bus_card1.
        if (i % 2 == 0) {
            viewHolder.rlBgCard.setBackgroundResource(R.drawable.bg_bus_card);
        } else {
            viewHolder.rlBgCard.setBackgroundResource(R.drawable.bg_bus_card1);
        }
        // The card is final so the click listeners below can capture it. It may be null, so they
        // check it before use.
        final CardData cardData = cardDatas.get(i);
        viewHolder.tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each failing gate returns early. Without network, a toast is shown. With
                // Bluetooth off, openBluetooth is asked to turn it on, which casts the context to
                // Activity, so the adapter needs an Activity context. With no device connected, a
                // toast is shown.
                if (!NetUtils.isConnected(context)) {
                    T.show(context.getString(R.string.not_net));
                    return;
                }
                if (!BluetoothUtils.isBluetoothOpen()) {
                    BluetoothUtils.openBluetooth((Activity) context);
                    return;
                }
                if (!DevConUtils.instance().isConnected()) {
                    T.show(context.getString(R.string.connect_device_fail));
                    return;
                }
                if (cardData == null) {
                    return;
                }
                // a card that is not installed yet goes to the opening page of its city
                if (!cardData.getInstall_status().equals("2")) {
                    // If no city has the card's instance id, the tap does nothing.
                    List<CityBusCardData> cityBusCardDatas = PersionUtis.getBusCitys();
                    for (CityBusCardData cityBusCardData : cityBusCardDatas) {
                        if (cityBusCardData.getInstance_id().equals(cardData.getInstance_id())) {
                            Intent intent = new Intent(context, BusCardOpenActivity.class);
                            intent.putExtra("data", cityBusCardData);
                            context.startActivity(intent);
                            return;
                        }
                    }
                    return;
                }
                // Installed cards open the recharge page with the instance id, the card number,
                // the balance string as stored, and isOpen set to false.
                Intent intent = new Intent(context, BusCardRechargeActivity.class);
                intent.putExtra("instance_id", cardData.getInstance_id());
                intent.putExtra("card_number", cardData.getCard_number());
                intent.putExtra("balance", cardData.getBalance());
                intent.putExtra("isOpen", false);
                context.startActivity(intent);

            }
        });
        // Details use the same gates and the same redirect for cards that are not installed.
        viewHolder.tvDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetUtils.isConnected(context)) {
                    T.show(context.getString(R.string.not_net));
                    return;
                }
                if (!BluetoothUtils.isBluetoothOpen()) {
                    BluetoothUtils.openBluetooth((Activity) context);
                    return;
                }
                if (!DevConUtils.instance().isConnected()) {
                    T.show(context.getString(R.string.connect_device_fail));
                    return;
                }
                if (cardData == null) {
                    return;
                }
                if (!cardData.getInstall_status().equals("2")) {
                    List<CityBusCardData> cityBusCardDatas = PersionUtis.getBusCitys();
                    for (CityBusCardData cityBusCardData : cityBusCardDatas) {
                        if (cityBusCardData.getInstance_id().equals(cardData.getInstance_id())) {
                            Intent intent = new Intent(context, BusCardOpenActivity.class);
                            intent.putExtra("data", cityBusCardData);
                            context.startActivity(intent);
                            return;
                        }
                    }
                    return;
                }
                // The details page receives only the instance id, under the key "param1".
                Intent intent = new Intent(context, BusCardDetailsActivity.class);
                intent.putExtra("param1", cardData.getInstance_id());
                context.startActivity(intent);

            }
        });
        // An exception in the binding below is printed, and the row is returned with only the
        // fields set before it.
        try {
            if (cardData != null && cardData.getCard_number() != null) {
                viewHolder.tvBusNO.setText(String.format(context.getString(R.string.card_number), cardData.getCard_number()));
            } else {
                // A missing number still fills the card_number template, with an empty string.
                viewHolder.tvBusNO.setText(String.format(context.getString(R.string.card_number), ""));
            }

            if (cardData != null && !TextUtils.isEmpty(cardData.getBalance())) {
                // The balance is in hundredths: "1999" becomes 19.99 before it goes to getD2.
                int money = Integer.parseInt(cardData.getBalance());
                FormatUtils formatUtils = new FormatUtils();
                // FormatUtils is created anew for each row, and its getD2 result is shown after a
                // ¥ sign.
                String userMoney = formatUtils.getD2(money / 100f);
                viewHolder.tvMoney.setText("¥" + userMoney);
            } else {
                // A missing balance shows ¥0.00 rather than an empty field.
                viewHolder.tvMoney.setText("¥0.00");
            }
            if (cardData != null && !TextUtils.isEmpty(cardData.getInstance_id())) {
                // If no city matches, tvCity stays empty.
                viewHolder.tvCity.setText("");
                List<CityBusCardData> cityBusCardDatas = PersionUtis.getBusCitys();
                // The first city with a matching instance id wins. The loop then stops.
                for (CityBusCardData cityBusCardData : cityBusCardDatas) {
                    if (cityBusCardData.getInstance_id().equals(cardData.getInstance_id())) {
                        viewHolder.tvCity.setText(String.format(context.getString(R.string.bus_card_city), cityBusCardData.getCityName()));
                        break;
                    }
                }
            } else {
                viewHolder.tvCity.setText("");
            }
            // Activation status "1" marks the default card, which shows default_card with the
            // default icon. Any other or missing status shows set_default with the other icon.
            if (cardData != null && !TextUtils.isEmpty(cardData.getActivation_status())) {
                if (cardData.getActivation_status().equals("1")) {
                    viewHolder.tvDefault.setText(R.string.default_card);
                    viewHolder.tvDefault.setCompoundDrawables(defaultDrawabl, null, null, null);
                } else {
                    viewHolder.tvDefault.setText(R.string.set_default);
                    viewHolder.tvDefault.setCompoundDrawables(unDefaultDrawabl, null, null, null);
                }
            } else {
                viewHolder.tvDefault.setText(R.string.set_default);
                viewHolder.tvDefault.setCompoundDrawables(unDefaultDrawabl, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    class ViewHolder {
        RelativeLayout rlBgCard;
        TextView tvCity;
        TextView tvBusNO;
        TextView tvMoney;
        TextView tvDefault;
        TextView tvRecharge;
        TextView tvDetails;
    }

    /**
     * The listener is read when a tap happens, so registering it after rows are bound still takes
     * effect for them.
     */
    public void setOnSetDefaultListener(OnSetDefaultListener onSetDefaultListener) {
        this.onSetDefaultListener = onSetDefaultListener;
    }
}

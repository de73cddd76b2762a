/*
 * Lists the bus cards held on a connected device, with a footer for adding a card and opening
 * pending orders. A refresh (on first entry, pull-down, the add button or a card event) checks the
 * network, Bluetooth and the device link, then shows a loading dialog and pauses the SendDataUtils
 * queue. It then sends the "01" APDU request, reads the card list on a worker thread and shows
 * cards whose install status is "2". It saves that list through PersionUtis, queries each card's
 * details, and sends the "00" request. Every path ends in dismissDialog, which closes the dialog
 * and restarts the queue. Setting a default card goes through the same open, act and close steps.
 */
package com.alvenix.fiyta.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BusCardInfoActivity;
import com.alvenix.fiyta.activity.BusCardOpenActivity;
import com.alvenix.fiyta.activity.BusCardOpenCityActivity;
import com.alvenix.fiyta.activity.ExceptionOrderActivity;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.activity.LazyFragment;
import com.alvenix.fiyta.adapter.BusCardsAdapter;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.bean.ExceptionOrderData;
import com.alvenix.fiyta.consts.Constant;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.elterix.business.common.SnowballService;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CardFragment extends LazyFragment {
    private static final String TAG = "CardFragment";

    View viewCard;
    ListView lvCards;
    View footView;
    /**
     * The adapter keeps this exact list instance. Refreshes clear and refill it rather than
     * reassigning it, so the adapter sees the new contents. It is created in initValue, so it is
     * null until then.
     */
    List<CardData> cardDatas;
    BusCardsAdapter busCardsAdapter;
    ImageView ivExOrder;
    /**
     * Set only after the views and adapter exist. lazyLoad clears it on the first visible entry,
     * so the first-entry branch there runs once.
     */
    private boolean isPrepared;
    private SwipeRefreshLayout srlCard;
    /**
     * Written from the getCards worker thread. It is read by the add button and by lazyLoad to
     * choose between proceeding and retrying a refresh.
     */
    boolean isRefreshCardsSuccess = false;
    /**
     * Holds the one loading dialog of the current refresh or default switch. dismissDialog closes
     * it and sets it back to null.
     */
    Dialog mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCard = inflater.inflate(R.layout.fragment_cards, container, false);
        return viewCard;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ordering matters here. initUI registers the listeners and initValue creates cardDatas
        // and the adapter. isPrepared is set only after both, so lazyLoad never touches views that
        // do not exist yet.
        initUI();
        initValue();
        isPrepared = true;
    }

    private void initUI() {
        // Registration lets onEventMainThread receive EventData posts. onDestroy undoes it.
        EventBus.getDefault().register(this);

        lvCards = (ListView) viewCard.findViewById(R.id.lvCards);
        lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // ListView counts the footer as a row at index cardDatas.size(), so this check
                // keeps a footer tap from indexing past the list.
                if (position < cardDatas.size()) {
                    CardData data = cardDatas.get(position);
                    // An installed card (status "2") opens its details. Any other card is matched
                    // by instance_id against the saved bus cities to open the card-opening screen.
                    // If no city matches, the tap does nothing.
                    if (!data.getInstall_status().equals("2")) {
                        List<CityBusCardData> cardDatas = PersionUtis.getBusCitys();
                        for (CityBusCardData item : cardDatas) {
                            if (item.getInstance_id().equals(data.getInstance_id())) {
                                Intent intent = new Intent(getActivity(), BusCardOpenActivity.class);
                                intent.putExtra("data", item);
                                startActivity(intent);
                                break;
                            }
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), BusCardInfoActivity.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    }
                }
            }
        });

        // The footer is inflated without a parent, so the ListView lays it out only after
        // addFooterView.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.foot_add_card, null);
        ivExOrder = (ImageView) footView.findViewById(R.id.ivExOrder);
        lvCards.addFooterView(footView);

        srlCard = (SwipeRefreshLayout) viewCard.findViewById(R.id.srlCard);

        openCardsBind();

        // Pull-to-refresh is only allowed while HomeActivity reports open-card status 1. lazyLoad
        // may enable it later.
        if (getOpenCardsStatus() == 1) {
            L.d(TAG, "可以刷新");
            srlCard.setEnabled(true);
        } else {
            L.d(TAG, "禁止刷新");
            srlCard.setEnabled(false);
        }

        srlCard.setColorSchemeColors(Color.BLACK);
        srlCard.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, because refreshCards shows its own loading
                // dialog for the whole operation.
                srlCard.setRefreshing(false);
                refreshCards();
            }
        });
    }

    /**
     * 绑定开卡状态
     */
    private void openCardsBind() {
        // The footer follows the current open-card status. Status 1 gives the orange add button
        // plus both click handlers. Any other status switches the background and removes both
        // listeners. refreshCards calls this again so the footer tracks status changes.
        L.d(TAG, "getOpenCardsStatus() = " + getOpenCardsStatus());
        if (getOpenCardsStatus() == 1) {
            footView.findViewById(R.id.llAddBusCard).setBackgroundResource(R.drawable.bg_btn_orange);
            footView.findViewById(R.id.llAddBusCard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At most two cards are allowed. With two shown, the tap only shows
                    // no_more_city, before any network or device check.
                    if (cardDatas.size() >= 2) {
                        T.show(getString(R.string.no_more_city));
                    } else if (!NetUtils.isConnected(getActivity())) {
                        T.show(getString(R.string.not_net));
                    } else if (!BluetoothUtils.isBluetoothOpen()) {
                        BluetoothUtils.openBluetooth(getActivity());
                    } else if (!DevConUtils.instance().isConnected()) {
                        T.show(getString(R.string.connect_device_fail));
                    } else {
                        // The city picker opens only after a successful card query. After a failed
                        // one, the same tap starts another refresh instead.
                        if (isRefreshCardsSuccess) {
                            //查询公交卡成功的
                            startActivity(new Intent(getActivity(), BusCardOpenCityActivity.class));
                            CKUserTrackUtils.ctrlClick("Page_Mycard", "bind_bus");
                        } else {
                            //查询公交卡失败的
                            refreshCards();
                        }
                    }
                }
            });

            footView.findViewById(R.id.tvOrder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetUtils.isConnected(getActivity())) {
                        T.show(getString(R.string.not_net));
                    } else {
                        Intent intent = new Intent(getActivity(), ExceptionOrderActivity.class);
                        // Passes the same fixed instance id that getCards uses for its cplc
                        // lookup.
                        intent.putExtra("instance_id", "535A542E57414C4C45542E454E56");
                        startActivity(intent);
                    }
                }
            });
        } else {
            footView.findViewById(R.id.llAddBusCard).setBackgroundResource(R.drawable.bg_btn_orange_fouce);
            footView.findViewById(R.id.llAddBusCard).setOnClickListener(null);
            footView.findViewById(R.id.tvOrder).setOnClickListener(null);
        }
    }

    private void initValue() {
        cardDatas = new ArrayList<>();
        busCardsAdapter = new BusCardsAdapter(getActivity(), cardDatas);
        // Binding happens after cardDatas exists. The set-default listener below indexes into the
        // same list the adapter draws.
        lvCards.setAdapter(busCardsAdapter);

        busCardsAdapter.setOnSetDefaultListener(new BusCardsAdapter.OnSetDefaultListener() {
            @Override
            public void setDefault(int position) {
                CardData data = cardDatas.get(position);
                // Activation status "1" marks the current default card, so asking again sends
                // nothing to the device.
                if (data.getActivation_status().equals("1")) {
                    L.d(TAG, "已经是默认卡了");
                } else {
                    startDefault(position);
                }
            }
        });
    }

    @Override
    protected void lazyLoad() {
        // This branch is taken whenever isPrepared is false or isVisible is false. After the first
        // entry that means every call lands here. A refresh is then retried only when status is 1
        // and the last card query did not succeed.
        if (!isPrepared || !isVisible) {
            if (getOpenCardsStatus() == 1) {
                if (isRefreshCardsSuccess) {
                    L.d(TAG, "公交卡获取成功，不做操作");
                } else {
                    L.d(TAG, "公交卡获取失败，进入后继续获取公交卡信息");

                    srlCard.setEnabled(true);
                    refreshCards();
                }
            }

            CKUserTrackUtils.pageEnter("Page_Mycard");
            return;
        }

        // Clearing the flag makes the first-entry branch below run a single time.
        isPrepared = false;

        // On first entry, status 1 enables pull-down and loads the cards. Any other status shows
        // the not-opened notice instead.
        if (getOpenCardsStatus() == 1) {
            //首次进入可以刷新才执行
            srlCard.setEnabled(true);
            // 进入首页加载数据
            refreshCards();
        } else {
            //开卡提示
            showCardNotOpenDialog();
        }

        CKUserTrackUtils.pageEnter("Page_Mycard");
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();

        CKUserTrackUtils.pageLeave("Page_Mycard");
    }

    private int getOpenCardsStatus() {
        // Assumes the host is HomeActivity. Any other host makes this cast throw.
        return ((HomeActivity) getActivity()).getOpenCardsStatus();
    }

    private void showCardNotOpenDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        // show() comes before setContentView so the custom layout replaces the content the
        // AlertDialog installs when first shown. The findViewById calls below then search that
        // layout.
        dialog.show();
        dialog.setTitle(R.string.card_not_open_title);
        dialog.setContentView(R.layout.dialog_update);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.card_not_open_title));

        TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
        tvContent.setText(getString(R.string.card_not_open_content));
        tvContent.setGravity(Gravity.LEFT);

        TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
        tvDelete.setText(getString(R.string.sure));
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        // The cancel button is hidden and the dialog is not cancelable, so the sure button is the
        // only way to close it.
        tvCancel.setVisibility(View.GONE);
    }

    /**
     * 刷新页面
     *
     * @param eventData
     */
    public void onEventMainThread(EventData eventData) {
        // EventBus delivers this on the main thread, so adapter calls here need no posting.
        // Recharge and default events only redraw the current list. Types 10 and 12 re-query the
        // device. Type 14 re-checks pending orders.
        if (eventData.getType() == Constant.EVENT_RECHARGE) {
            //充值
            L.d(TAG, "充值");
            busCardsAdapter.notifyDataSetChanged();
        } else if (eventData.getType() == 10) {
            L.d(TAG, "开卡");
            refreshCards();
        } else if (eventData.getType() == 12) {
            //退卡
            L.d(TAG, "删卡");
            refreshCards();
        } else if (eventData.getType() == Constant.EVENT_DEFAULT) {
            //设置默认卡
            L.d(TAG, "设置为默认卡");
            busCardsAdapter.notifyDataSetChanged();
        } else if (eventData.getType() == 14) {
            //异常订单标识
            L.d(TAG, "异常订单");
            getData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the register call in initUI. Without it the bus keeps delivering events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 刷新卡片数据
     */
    private void refreshCards() {
        // Rebinding first keeps the footer in step with the status, even when a check below stops
        // the refresh.
        openCardsBind();

        if (!NetUtils.isConnected(getActivity())) {
            T.show(getString(R.string.not_net));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(getActivity());
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.get_cards));
            mLoading.show();

            // The queue is told to stop before the card requests. If it is still sending, work
            // resumes in its finish callback. Otherwise it continues at once. dismissDialog calls
            // setStart, so every path started here must reach dismissDialog.
            SendDataUtils.instance().setStop();
            if (SendDataUtils.instance().isSending) {
                L.d(TAG, "等待队列停止");
                SendDataUtils.instance().setOnSendOverListener(new SendDataUtils.OnSendOverListener() {
                    @Override
                    public void finish() {
                        openGetSEWiredMode();
                    }
                });
            } else {
                L.d(TAG, "队列已停止");
                openGetSEWiredMode();
            }
        }
    }

    /**
     * 打开SE Wired模式
     */
    private void openGetSEWiredMode() {
        L.d(TAG, "打开NFC");
        // The "01" request is paired with the "00" request in closeSEWiredMode. On success the
        // card query starts. On failure the dialog is closed and the queue restarted without
        // sending "00".
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {

            @Override
            public void onSuccess(String data) {
                L.d(TAG, "APDU onSuccess:" + data);
                getCards();
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);

                dismissDialog();

                T.show(getString(R.string.get_cards_error));
            }
        });
    }

    private void dismissDialog() {
        // Callers run on device callbacks and worker threads, so the dialog work is posted to the
        // main looper. The queue restart happens even when no dialog is showing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    try {
                        // After the activity is destroyed its windows are gone, and dismiss throws.
                        mLoading.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mLoading = null;
                }

                SendDataUtils.instance().setStart();
            }
        });
    }

    private void clearShownCards() {
        // Used from the worker thread's failure paths. Clearing and notifying together on the main
        // thread keeps the adapter from seeing a changed list without a notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cardDatas.clear();
                busCardsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * One Gson instance is shared by the worker threads. Gson instances are thread-safe.
     */
    Gson gson = new Gson();

    /**
     * 获取所有的公交卡信息
     */
    private void getCards() {
        L.d(TAG, "getCards");
        // The wallet-service calls and all parsing run on a new thread. Only adapter notifications
        // are posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取是否有待处理的订单
                    String cplc = WsUtils.getCplc(getActivity(), "535A542E57414C4C45542E454E56");
                    // A non-empty cplc for the fixed id triggers the pending-order check, which
                    // runs on its own thread alongside this one.
                    if (!TextUtils.isEmpty(cplc)) {
                        getData();
                    }

                    //获取所有的公交卡信息
                    String cards = SnowballService.getInstance(getActivity()).getWalletServiceProvider().cardListQuery();

                    // If the provider returns null, Gson yields null. The toString call then
                    // throws into the outer catch, which handles it as a failed query.
                    BaseResponse responeData = gson.fromJson(cards, BaseResponse.class);
                    L.d(TAG, "getCards = " + responeData.toString());
                    // Result code "0" means success. Its data field is a JSON object whose
                    // card_list array is parsed. A parse error leaves tempDatas null, which is
                    // treated as having no cards.
                    if (responeData.getResult_code().equals("0")) {
                        List<CardData> tempDatas = null;
                        try {
                            JSONObject jsonObject = new JSONObject(responeData.getData());
                            tempDatas = gson.fromJson(jsonObject.getString("card_list"), new
                                    TypeToken<List<CardData>>() {
                                    }.getType());
                        } catch (Exception e) {
                            L.d(TAG, "解析卡片列表失败");
                            e.printStackTrace();
                        }

                        // An empty result still counts as a successful refresh. The saved and
                        // shown lists are both emptied before the "00" request closes the session.
                        if (tempDatas == null) {
                            //没有卡片数据
                            L.d(TAG, "没有卡片数据");
                            isRefreshCardsSuccess = true;

                            PersionUtis.persionData.getCardDatas().clear();
                            PersionUtis.savePersionData(getActivity());
                            cardDatas.clear();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busCardsAdapter.notifyDataSetChanged();
                                }
                            });

                            closeSEWiredMode();
                        } else {
                            //有卡片数据
                            //只显示个人化之后的卡
                            for (int i = 0; i < tempDatas.size(); i++) {
                                if (!tempDatas.get(i).getInstall_status().equals("2")) {
                                    //未个人化的不显示
                                    L.d(TAG, "未个人化的不显示");
                                    tempDatas.remove(i);
                                    i--;
                                }
                            }

                            // The list the adapter shows changes on the UI thread, with its
                            // notification, so a layout never finds it changed unannounced.
                            final List<CardData> shown = tempDatas;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardDatas.clear();
                                    cardDatas.addAll(shown);
                                    busCardsAdapter.notifyDataSetChanged();
                                }
                            });

                            //保存最新的数据
                            PersionUtis.persionData.setCardDatas(shown);

                            // Details are queried one card at a time on this worker thread, all
                            // before the "00" request is sent.
                            for (CardData cardData : shown) {
                                getBusInfo(cardData.getInstance_id());
                            }
                            PersionUtis.savePersionData(getActivity());

                            // Sending "00" only after every detail query keeps the session open
                            // for them. Its callback then closes the dialog and restarts the
                            // queue.
                            closeSEWiredMode();

                            // A later failed refresh clears this flag again, which brings back
                            // the retry-on-add and retry-on-enter behaviour.
                            isRefreshCardsSuccess = true;
                        }
                    } else {
                        //获取卡片数据失败
                        PersionUtis.persionData.getCardDatas().clear();
                        PersionUtis.savePersionData(getActivity());
                        isRefreshCardsSuccess = false;
                        clearShownCards();

                        L.d(TAG, "获取卡片数据失败,code = " + responeData.getResult_code());
                        T.show(getString(R.string.get_cards_error));

                        closeSEWiredMode();
                    }
                } catch (Exception e) {
                    //获取卡片数据失败
                    PersionUtis.persionData.getCardDatas().clear();
                    PersionUtis.savePersionData(getActivity());
                    isRefreshCardsSuccess = false;
                    clearShownCards();

                    L.d(TAG, "解析卡片列表失败");
                    T.show(getString(R.string.get_cards_error));
                    e.printStackTrace();

                    closeSEWiredMode();
                }
            }
        }).start();
    }

    /**
     * 查询公交卡信息
     *
     * @param instance_id 公交卡id
     */
    private void getBusInfo(String instance_id) {
        // Sends {"instance_id": id} to cardQuery. A matching saved card is updated only when the
        // card number, balance and validity are all non-empty. The first entry with the same
        // instance_id is updated, saved and redrawn, then the search stops.
        try {
            L.d(TAG, "getBusInfo instance_id = " + instance_id);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("instance_id", instance_id);
            String busInfo = SnowballService.getInstance(getActivity()).getWalletServiceProvider()
                    .cardQuery(jsonObject.toString());
            L.e(TAG, "getBusInfo " + busInfo);

            BaseResponse responeCarData = gson.fromJson(busInfo, BaseResponse.class);
            // A null response or an empty result code counts as a failed detail query.
            if (responeCarData != null && !TextUtils.isEmpty(responeCarData.getResult_code())) {
                if (responeCarData.getResult_code().equals("0")) {
                    //成功
                    CardData tempData = null;
                    try {
                        tempData = gson.fromJson(responeCarData.getData(), CardData.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (tempData != null) {
                        L.d("显示数据");
                        for (CardData data : PersionUtis.persionData.getCardDatas()) {
                            if (data != null && !TextUtils.isEmpty(data.getInstance_id()) &&
                                    !TextUtils.isEmpty(tempData.getInstance_id())) {
                                if (data.getInstance_id().equals(tempData.getInstance_id())) {
                                    if (!TextUtils.isEmpty(tempData.getCard_number()) &&
                                            !TextUtils.isEmpty(tempData.getBalance()) &&
                                            !TextUtils.isEmpty(tempData.getValidity())) {
                                        data.setCard_number(tempData.getCard_number());
                                        data.setBalance(tempData.getBalance());
                                        data.setValidity(tempData.getValidity());

                                        //进行保存操作
                                        PersionUtis.savePersionData(getActivity());

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                busCardsAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                    // The break applies to the first id match, even when the new
                                    // values were incomplete and nothing was copied.
                                    break;
                                }
                            }
                        }
                    } else {
                        //查询公交卡失败
                        L.e("获取公交卡详情失败");
                        T.show(getString(R.string.get_bus_cards_error));
                    }
                } else {
                    //查询公交卡失败
                    T.show(getString(R.string.get_bus_cards_error));
                }
            } else {
                //查询公交卡失败
                T.show(getString(R.string.get_bus_cards_error));
            }
        } catch (Exception e) {
            // Exceptions here are only printed, so one card's failure does not stop the details
            // query for the following cards.
            e.printStackTrace();
        }
    }

    /**
     * 关闭SE Wired模式
     */
    private void closeSEWiredMode() {
        // Every outcome here calls dismissDialog: success, failure and an exception while sending.
        // The loading dialog and the paused queue are always released after "00".
        try {
            L.d(TAG, "closeSEWiredMode");
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {

                @Override
                public void onSuccess(String data) {
                    L.d(TAG, "closeSEWiredMode onSuccess:" + data);

                    dismissDialog();
                }

                @Override
                public void onFail(int i) {
                    L.d(TAG, "closeSEWiredMode onFail:" + i);

                    dismissDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            dismissDialog();
        }
    }

    /**
     * 设置为默认
     *
     * @param position
     */
    private void startDefault(final int position) {
        // Runs the same network, Bluetooth and device checks and the same queue pause as
        // refreshCards, then opens the session for the switch.
        L.d(TAG, "startDefault");
        if (!NetUtils.isConnected(getActivity())) {
            T.show(getString(R.string.not_net));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(getActivity());
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string
                    .set_default_bus_card_ing));
            mLoading.show();

            SendDataUtils.instance().setStop();
            if (SendDataUtils.instance().isSending) {
                SendDataUtils.instance().setOnSendOverListener(new SendDataUtils.OnSendOverListener() {
                    @Override
                    public void finish() {
                        openUpdateSEWiredMode(position);
                    }
                });
            } else {
                openUpdateSEWiredMode(position);
            }
        }
    }

    private void openUpdateSEWiredMode(final int position) {
        // The same "01" request as the card refresh. On failure the dialog closes without "00"
        // being sent, and the switch is reported as failed.
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {

            @Override
            public void onSuccess(String data) {
                L.d(TAG, "APDU onSuccess:" + data);

                setOnDefault(position);
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);

                dismissDialog();
                T.show(getString(R.string.set_default_bus_card_error));
            }
        });
    }

    private void setOnDefault(final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The position captured at tap time is read here on the worker thread. If the
                    // list changed in between, the card at that index is the one switched.
                    CardData cardData = cardDatas.get(position);

                    L.d(TAG, "开始设为默认卡:" + cardData.getInstance_id());
                    String result = SnowballService.getInstance(getActivity()).getWalletServiceProvider()
                            .cardSwitch(cardData.getInstance_id());
                    L.d(TAG, "设为默认返回:" + result);

                    BaseResponse responeData = gson.fromJson(result, BaseResponse.class);
                    if (responeData != null && !TextUtils.isEmpty(responeData.getResult_code())) {
                        // On result code "0" the new default is saved. Then the chosen card is set
                        // to "1" and every other card to "0". For example, with three cards and
                        // index 2 chosen, the statuses become "0","0","1".
                        if (responeData.getResult_code().equals("0")) {
                            //成功
                            T.show(getString(R.string.set_default_bus_card_success));

                            //进行保存操作
                            PersionUtis.setDefault(getActivity(), cardData.getInstance_id());

                            //刷新界面
                            for (CardData data : cardDatas) {
                                if (data != null && !TextUtils.isEmpty(data.getInstance_id()) &&
                                        data.getInstance_id().equals(cardData.getInstance_id())) {
                                    data.setActivation_status("1");
                                } else {
                                    data.setActivation_status("0");
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busCardsAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            //设为默认失败
                            T.show(getString(R.string.set_default_bus_card_error));
                        }
                    } else {
                        //设为默认失败
                        T.show(getString(R.string.set_default_bus_card_error));
                    }
                } catch (Exception e) {
                    //设为默认卡失败
                    e.printStackTrace();
                    T.show(getString(R.string.set_default_bus_card_error));
                }

                // Reached after success, failure or an exception, so the "00" request and dialog
                // close always follow a switch attempt.
                closeSEWiredMode();
            }
        }).start();
    }

    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three fixed ids are checked in order. The scan stops at the first order
                    // found in status "1006" or "1001", which shows the pending-order icon.
                    String[] cards = new String[]{"535A542E57414C4C45542E454E56", "315041592E5359532E4444463031",
                            "5943542E55534552"};
                    for (int i = 0; i < cards.length; i++) {
                        L.d("查询" + cards[i]);
                        String cplc = WsUtils.getCacheCplc(getActivity(), cards[i]);

                        // An empty cached cplc returns from the whole scan. That skips the hide
                        // step below, so the icon keeps whatever state it had.
                        if (TextUtils.isEmpty(cplc)) {
                            return;
                        }

                        List<ExceptionOrderData> tempDatas = WsUtils
                                .getExceptionOrders(getActivity(), cplc, cards[i]);
                        if (tempDatas != null) {
                            for (ExceptionOrderData data : tempDatas) {
                                if ("1006".equals(data.getOrder_status()) || "1001".equals(data.getOrder_status())) {
                                    //有待处理
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ivExOrder.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //无待处理订单
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivExOrder.setVisibility(View.GONE);
                    }
                });

            }
        }).start();
    }
}

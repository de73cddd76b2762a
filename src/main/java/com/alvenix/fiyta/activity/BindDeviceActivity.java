/*
 * Lists nearby Bluetooth LE devices whose names contain "Fiyta" and starts a connection to the one
 * tapped. The list is first filled from devices kept on the application object. A pull-to-refresh
 * clears it and runs a scan that the handler stops after SCAN_PERIOD. Scan results arrive on a
 * Bluetooth thread and are moved to the UI thread, where the adapter drops repeated addresses and
 * sorts by signal strength. A tap stops any scan, shows a loading dialog, registers a listener on
 * DevConUtils and connects; the listener or a 12-second timeout then dismisses the dialog, and on
 * success BindResultActivity is opened with the device's MAC address and name.
 */
package com.alvenix.fiyta.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BleDevice;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 搜索设备
 */
public class BindDeviceActivity extends BaseActivity {
    /**
     * Request code for the system dialog that asks to turn Bluetooth on; onActivityResult matches
     * on it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Intent extra key for the MAC address. BindResultActivity reads the address under its own
     * constant, so both strings must stay equal.
     */
    public static final String EXTRA_DATA = "com.yunos.cloudkit.demo.mac";

    /**
     * Scan length in milliseconds: 10 * 1000 = 10000, so each refresh scans for 10 seconds before
     * runnable stops it.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    private static final String TAG = "BindDeviceActivity";
    /**
     * True between onStop and onResume; while it is set, the scan-end runnable does not show the
     * "no device" text.
     */
    boolean isStop = false;

    TextView tvNotMac;
    ListView lvDevice;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True only while startLeScan is active, so the item click and onDestroy stop a scan only when
     * one is running.
     */
    private boolean mScanning;
    /**
     * Created in onCreate on the main thread, so the scan-end and connection-timeout runnables
     * posted to it run on the UI thread.
     */
    private Handler mHandler;
    private SwipeRefreshLayout freshLayout;

    BaseApplication app;


    /**
     * Non-null only while a connection attempt is pending. The listener, the timeout and onDestroy
     * each dismiss it and set it to null. The click handler creates it only when it is null, so
     * repeated taps do not stack dialogs.
     */
    Dialog mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        app = (BaseApplication) getApplication();
        app.addActivity(this);

        tvNotMac = (TextView) findViewById(R.id.tvNotMac);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.search_device);

        freshLayout = (SwipeRefreshLayout) findViewById(R.id.freshLayout);
        freshLayout.setColorSchemeColors(Color.BLACK);
        freshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If Bluetooth is off, the refresh asks to turn it on but still clears the list
                // and starts the scan straight away.
                if (!BluetoothUtils.isBluetoothOpen()) {
                    BluetoothUtils.openBluetooth(BindDeviceActivity.this);
                }
                // The list is emptied first, so it shows only devices seen in this scan, and
                // addDevice's address check compares only against them.
                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
                scanLeDevice(true);
            }
        });


        lvDevice = (ListView) findViewById(R.id.lvDevice);

        lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Binding needs a network connection, so this is checked first; without it only a
                // toast is shown and no connection is attempted.
                if (NetUtils.isConnected(BindDeviceActivity.this)) {

                    BleDevice bleDevice = mLeDeviceListAdapter.getDevice(position);
                    if (bleDevice != null) {
                        if (!BluetoothUtils.isBluetoothOpen()) {
                            BluetoothUtils.openBluetooth(BindDeviceActivity.this);
                        } else {
                            final BluetoothDevice device = bleDevice.device;
                            // A running scan is stopped before connecting, and mScanning is
                            // cleared so onDestroy does not stop it again.
                            if (mScanning) {
                                L.d(TAG, "停止扫描");
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                mScanning = false;
                            }
                            // Connection timeout of 12 * 1000 = 12000 ms. If neither onConnected
                            // nor onDisconnected removes delayRunnable first, it dismisses the
                            // dialog and drops the connection.
                            mHandler.postDelayed(delayRunnable, 12 * 1000);
                            if(mLoading==null){
                                L.d(TAG, "显示等待框");
                                mLoading = LoadDialog.createLoadingDialog(BindDeviceActivity.this, getString(R.string.note), getString(R.string.connect_device));
                                mLoading.show();
                            }

                            // DevConUtils is one shared instance, so each tap replaces its
                            // listener. The listener is set before connect so that early callbacks
                            // reach it.
                            DevConUtils.instance().setOnConnectedListener(new DevConUtils.OnConnectedListener() {
                                @Override
                                public void onConnecting(DeviceConnection conn) {
                                }

                                @Override
                                public void onConnected(DeviceConnection conn) {
                                    if(mLoading!=null){
                                        mLoading.dismiss();
                                        mLoading=null;
                                    }
                                    L.d(TAG, "onConnected 删除等待框");
                                    mHandler.removeCallbacks(delayRunnable);
                                    // The listener is removed once connected, so later events for
                                    // this connection no longer reach this screen after
                                    // BindResultActivity takes over.
                                    DevConUtils.instance().removeConnectedListener();
                                    Intent intent = new Intent(BindDeviceActivity.this,BindResultActivity.class);
                                    intent.putExtra(BindDeviceActivity.EXTRA_DATA, device.getAddress());
                                    intent.putExtra("device_name",device.getName());
                                    startActivity(intent);

                                }

                                @Override
                                public void onDisconnected(DeviceConnection conn) {
                                    DevConUtils.instance().removeConnectedListener();
                                    T.show(getString(R.string.connect_device_fail));
                                    if(mLoading!=null){
                                        mLoading.dismiss();
                                        mLoading=null;
                                    }
                                    L.d(TAG, "onDisconnected 删除等待框");
                                    mHandler.removeCallbacks(delayRunnable);
                                }
                            });
                            DevConUtils.instance().connect(device.getAddress());
                        }
                    }
                } else {
                    T.show(getString(R.string.not_net));
                }
            }
        });
        lvDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                BleDevice bleDevice = mLeDeviceListAdapter.getDevice(position);
                // Shows the device's MAC address as a toast. Returning true consumes the long
                // press, so no item click follows.
                T.show(bleDevice.device.getAddress());
                return true;
            }
        });


        mHandler = new Handler();

        // Without BLE support the activity finishes. finish() only schedules closing, so the setup
        // below still runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            L.e(TAG, "need FEATURE_BLUETOOTH_LE");
            finish();

        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The list adapter is created only when the device has a Bluetooth adapter.
        if (mBluetoothAdapter == null) {
            L.e(TAG, "mBluetoothAdapter == null");
            finish();
        } else {
            BaseApplication app = (BaseApplication) getApplication();
            mLeDeviceListAdapter = new LeDeviceListAdapter();
            lvDevice.setAdapter(mLeDeviceListAdapter);
            // Devices kept on the application object fill the list first, so results from an
            // earlier scan show before any refresh. If there are none, the "no device" text is
            // shown.
            if (app.mLeDevices != null) {
                L.d(TAG, "bleDevices.size() = " + app.mLeDevices.size());
                mLeDeviceListAdapter.addAllDevice(app.mLeDevices);
            } else {
                L.d(TAG, "bleDevices.size() = NULL");
            }
            if (mLeDeviceListAdapter.getCount() == 0) {
                tvNotMac.setVisibility(View.VISIBLE);
            }
        }

    }



    /**
     * Connection timeout posted by the item click. It drops the connection and the listener so
     * that a late onConnected cannot open BindResultActivity after the failure toast.
     */
    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "超时，删除等待框");
            if(mLoading!=null){
                mLoading.dismiss();
                mLoading=null;
            }
            DevConUtils.instance().disconnectCon();
            DevConUtils.instance().removeConnectedListener();
            T.show(getString(R.string.connect_device_fail));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        // On each resume with Bluetooth off, the system dialog to turn it on is requested with
        // REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled() ) {
            if( !mBluetoothAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user refuses to turn Bluetooth on, the method returns without calling super. The
        // request is made again on the next onResume while Bluetooth stays off.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The Bluetooth stack calls this for each advertisement it receives, often many times per
     * device. The adapter's list and notifyDataSetChanged are touched only on the UI thread, so
     * the work is posted there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {
                    final BleDevice bleDevice = new BleDevice();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                 // Only devices whose name contains "Fiyta" are kept, and devices
                                 // with no name are dropped. An exception here is printed and the
                                 // result is skipped.
                                 if(device.getName()!=null && device.getName().indexOf("Fiyta")>=0){
                                     bleDevice.device = device;
                                     bleDevice.rssi = rssi;
                                     mLeDeviceListAdapter.addDevice(bleDevice);
                                     mLeDeviceListAdapter.notifyDataSetChanged();
                                 }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            };

    /**
     * Scan end, posted by scanLeDevice after SCAN_PERIOD. The empty-list text is shown only if the
     * screen is visible and nothing was found; the scan and the refresh spinner stop in either
     * case.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            L.d("结束扫描");
            if (!isStop)
                if (mLeDeviceListAdapter.getCount() == 0) {
                    tvNotMac.setVisibility(View.VISIBLE);
                }
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            freshLayout.setRefreshing(false);
        }
    };

    /**
     * With enable true, any pending stop is removed before a new one is posted. A second refresh
     * therefore restarts the full 10-second window instead of ending at the first one's deadline.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            tvNotMac.setVisibility(View.GONE);
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, SCAN_PERIOD);
            mScanning = true;
            L.d(TAG, "开始扫描");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            L.d(TAG, "停止扫描");
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            freshLayout.setRefreshing(false);
        }
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {

        /**
         * Backing list for the ListView; addDevice keeps it sorted by rssi, strongest first.
         */
        private ArrayList<BleDevice> mLeDevices;

        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BleDevice>();
            mInflator = BindDeviceActivity.this.getLayoutInflater();
        }

        /**
         * Adds the given devices in their given order, with no address check and no sorting, and
         * refreshes the view.
         */
        public void addAllDevice(List<BleDevice> bleDevices) {

            mLeDevices.addAll(bleDevices);
            notifyDataSetChanged();
        }

        /**
         * Compares MAC addresses ignoring case. A device already listed is ignored even if its
         * rssi has changed, so it keeps the place from its first reading. A new device is appended
         * and the whole list is re-sorted; for example, listed -40 and -70 plus a new -55 gives
         * -40, -55, -70. The caller must call notifyDataSetChanged.
         */
        public void addDevice(BleDevice device) {
            BluetoothDevice dev = device.device;
            for (int i = 0; i < mLeDevices.size(); i++) {
                // Reads through the activity's adapter field, which refers to this same adapter.
                BleDevice bleDevice = mLeDeviceListAdapter.getDevice(i);
                if (dev.getAddress().equalsIgnoreCase(bleDevice.device.getAddress()))
                    return;
            }
            mLeDevices.add(device);
            BluetoothDevice devices=device.device;
            L.d(TAG,devices.getName()+" / "+devices.getAddress());
            BleDeviceCompare mBleDeviceCompare = new BleDeviceCompare();
            Collections.sort(mLeDevices, mBleDeviceCompare);
        }

        public BleDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so an id names a different device after a re-sort.
            return i;
        }

        /**
         * Reuses row views through ViewHolder. The row shows the device name, or the MAC address
         * when the name is null or empty.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.item_device, null);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BleDevice bleDevice = mLeDevices.get(i);
            final BluetoothDevice device = bleDevice.device;
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.tvName.setText(deviceName);
            else
                viewHolder.tvName.setText(device.getAddress());


            return view;
        }
    }

    /**
     * Sorts stronger signals first. rssi values are negative dBm, so for lhs -70 and rhs -40 the
     * result is -40 - (-70) = 30 > 0, and rhs is placed first.
     */
    class BleDeviceCompare implements Comparator<BleDevice> {

        @Override
        public int compare(BleDevice lhs, BleDevice rhs) {
            return rhs.rssi - lhs.rssi;
        }
    }

    static class ViewHolder {
        TextView tvName;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    /**
     * Both runnables are removed so neither runs after the screen is destroyed. A dialog still
     * showing means a connection attempt is pending, so that connection and its listener are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(delayRunnable);
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
            DevConUtils.instance().disconnectCon();
            DevConUtils.instance().removeConnectedListener();
        }
        app.removeActivity(this);
    }
}

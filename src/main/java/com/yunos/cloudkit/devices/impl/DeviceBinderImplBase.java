/*
 * Shared front end for device binders. It refuses a second bind or unbind while one runs, requires
 * a logged-in account, and registers the user with the cloud first when no proxy id is stored. It
 * then calls the subclass's doBind or doUnBind with a wrapping listener that clears the busy flag
 * and saves the local bind state (6 after a bind, 0 after an unbind) before the caller hears the
 * result. mCurrentCallback holds the callback of the step in flight so that cancel() can stop it.
 * The bind-state queries combine the connection's state with the stored number.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

public abstract class DeviceBinderImplBase implements DeviceBinder {
    private static final String TAG = DeviceBinderImplBase.class.getSimpleName();

    protected DeviceImpl mDevice;
    /**
     * Bind and unbind use separate flags, so each flag only blocks a second call of its own kind.
     */
    private volatile boolean mIsBingding = false;
    private volatile boolean mIsUnBingding = false;

    /**
     * Subclasses replace this at each step; bindNotify and cancel() reset it to null.
     */
    CallCloudCallback mCurrentCallback = null;

    public DeviceBinderImplBase(DeviceImpl device) {
        mDevice = device;
    }

    /**
     * The stored values used here are 6 after a bind and 0 after an unbind; isBindedByOther checks
     * for 7, which this class never writes.
     */
    public void setBindInfo(int intent) {
        SharedPreferencesUtil.setDeviceBindInfo(mDevice.getAddress(), intent);
    }

    @Override
    public void bindDevice(final DeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "bindDevice...");

        if (listener == null) {
            CKLOG.Debug(TAG, "context or listener can not be null...return");
            return;
        }

        // A second bind while one is running gets FAIL_DUPLICATE_WORK and leaves the running bind
        // untouched.
        if (mIsBingding) {
            listener.onFail(ResponseCode.FAIL_DUPLICATE_WORK);
            return;
        }

        // step1: login is required; register the user to the cloud if no
        // proxy id is stored yet.
        if (AccountManager.instance() != null && AccountManager.instance().isLogin()) {
            mIsBingding = true;
        } else {
            CKLOG.Debug(TAG, "you must login before starting binding process...");
            listener.onFail(ResponseCode.FAIL_UNLOGINED);
            return;
        }

        final BindingListener localListener = new BindingListener() {

            @Override
            public void onSuccess(int response) {
                // The state is saved before the flag is cleared and the caller is notified, so
                // isBinded() already sees 6 inside the caller's onSuccess.
                setBindInfo(6);

                mIsBingding = false;
                bindNotify(listener, true, response);
            }

            @Override
            public void onFail(int response) {
                mIsBingding = false;
                bindNotify(listener, false, response);
            }

        };
        // An empty proxy id triggers registerUserToCloud("") first, and doBind starts only after
        // that call succeeds; a failure goes through localListener, so the flag is cleared.
        final String proxyRegInfo = SharedPreferencesUtil.getValue("userbind_proxyId");
        if (StringUtils.isEmpty(proxyRegInfo)) {
            mCurrentCallback = new CallCloudCallback() {
                @Override
                public void onSuccess(String responseData) {
                    if (mCanceled) {
                        return;
                    }
                    doBind(conn, localListener);
                }

                @Override
                public void onFail(int responseCode) {
                    if (mCanceled) {
                        return;
                    }
                    localListener.onFail(responseCode);
                }
            };
            CloudDataCenter.instance().registerUserToCloud("", mCurrentCallback);
        } else {
            doBind(conn, localListener);
        }
    }

    protected abstract void doBind(DeviceConnection conn, final BindingListener listener);

    protected abstract void doUnBind(DeviceConnection conn, final BindingListener listener);

    @Override
    public void unbindDevice(final DeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "starting unbindDevice process...");

        if (listener == null) {
            CKLOG.Debug(TAG, "context or listener can not be null...return");
            return;
        }

        if (mIsUnBingding) {
            listener.onFail(ResponseCode.FAIL_DUPLICATE_WORK);
            return;
        }

        if (AccountManager.instance() != null && AccountManager.instance().isLogin()) {
            mIsUnBingding = true;
        } else {
            CKLOG.Debug(TAG, "you must login before starting binding process...");
            listener.onFail(ResponseCode.FAIL_UNLOGINED);
            return;
        }

        // The wrapper clears mIsUnBingding on both outcomes, and writes 0 only on success.
        doUnBind(conn, new BindingListener() {
            @Override
            public void onSuccess(int response) {
                setBindInfo(0);

                mIsUnBingding = false;
                bindNotify(listener, true, response);
            }

            @Override
            public void onFail(int response) {
                mIsUnBingding = false;
                bindNotify(listener, false, response);
            }
        });
    }

    /**
     * mCurrentCallback is cleared before the listener runs, so a cancel() after completion finds
     * no task. A null listener is tolerated.
     */
    protected void bindNotify(BindingListener bindingListener, boolean success, int response) {
        mCurrentCallback = null;
        if (bindingListener != null) {
            if (success) {
                bindingListener.onSuccess(response);
            } else {
                bindingListener.onFail(response);
            }
        }
    }

    /**
     * The flags are reset even when no task is pending, so a new bind or unbind can start right
     * after.
     */
    @Override
    public void cancel() {
        if (mCurrentCallback != null) {
            mCurrentCallback.cancelTask();
        }

        mIsUnBingding = false;
        mIsBingding = false;
        mCurrentCallback = null;
    }

    /**
     * if already bind the device , return true, else return false
     * 
     * @return true or false
     */
    @Override
    public boolean isBinded() {
        // Both must agree: the default connection reports bound and the stored state is 6, so a
        // reset stored state alone makes this false.
        int localBindState = SharedPreferencesUtil.getDeviceBindInfo(mDevice.getAddress());
        return mDevice.getDefaultDeviceConnection().isBinded() && localBindState == 6;
    }

    /**
     * if the device is binded by other, return true, else return false
     * 
     * @return true or false
     */
    @Override
    public boolean isBindedByOther() {
        int localBindState = SharedPreferencesUtil.getDeviceBindInfo(mDevice.getAddress());
        return mDevice.getDefaultDeviceConnection().isBindedByOther() && localBindState == 7;
    }

}

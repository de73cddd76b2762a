package com.elterix.business.common;

import android.content.Context;

import com.elterix.apdu.IApdu;
import com.elterix.apdu.mcu_oma.McuApdu;
import com.elterix.apdu.mcu_oma.env.BuildEnvParam;
import com.elterix.apdu.mcu_oma.env.McuEnv;
import com.elterix.business.util.ConfigUtil;

/**
 * The wallet's entry: one per process, with the secure element reached through the watch MCU
 * (McuApdu) and the card server's device headers taken from the watch (BuildEnvParam, McuEnv).
 */
public class SnowballService {
    private static SnowballService instance;

    private final Context context;
    private final IApdu apdu = new McuApdu();
    private final WalletServiceProvider walletServiceProvider;

    private SnowballService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConfigUtil.getInstance().setEnv(new BuildEnvParam(), new McuEnv());
        walletServiceProvider = new WalletServiceProvider(this.context);
    }

    public static synchronized SnowballService getInstance(Context context) {
        if (instance == null) {
            instance = new SnowballService(context);
        }
        return instance;
    }

    public WalletServiceProvider getWalletServiceProvider() {
        return walletServiceProvider;
    }

    public IApdu getApdu() {
        return apdu;
    }
}

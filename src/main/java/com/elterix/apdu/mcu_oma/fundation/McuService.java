/*
 * Selects an applet on a given SnowballAPDU, records that APDU under the AID, and returns the
 * select answer together with a channel that forwards commands to it. Closing takes entries out of
 * the map, either by AID or all at once. Each public method is synchronized on the service, so the
 * map is touched by one thread at a time.
 */
package com.elterix.apdu.mcu_oma.fundation;

import com.elterix.apdu.bean.Content;
import com.elterix.apdu.internal.INfcChannel;
import com.elterix.apdu.service.SnowballNfcException;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.ByteHelperUtil;
import com.yunos.cloudkit.devices.device.bluetoothdevice.SnowballAPDU;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens channels to applets over the watch MCU's SnowballAPDU and keeps them by AID until closed.
 */
public class McuService {
    private static final String TAG = "McuService";
    /**
     * Keeps insertion order, so closeChannelAll closes channels in the order they were opened; a
     * second pull for the same AID replaces its entry.
     */
    private final Map<String, SnowballAPDU> channels = new LinkedHashMap<String, SnowballAPDU>();

    /**
     * Selects aid on apdu; the answer's status word is the caller's to judge. No SnowballAPDU
     * means the basic channel can't be had (400903).
     */
    public synchronized NfcObject pullChannel(final SnowballAPDU apdu, String aid, int channelType, int mediaType)
            throws SnowballNfcException {
        if (apdu == null) {
            throw new SnowballNfcException("400903");
        }
        byte[] response;
        try {
            // The AID hex text becomes bytes, so "A000000151000000" gives 8 bytes.
            response = apdu.openChannel(ByteHelperUtil.hexStringToByteArray(aid), channelType);
        } catch (Exception e) {
            // Any open failure is rethrown with its message as the code; a null message becomes
            // the text "null".
            throw new SnowballNfcException(String.valueOf(e.getMessage()));
        }
        // Recorded only after the open has succeeded.
        channels.put(aid, apdu);
        return new NfcObject(response, new INfcChannel() {
            @Override
            public byte[] transmit(byte[] command) throws Exception {
                return apdu.transmit(command);
            }
        });
    }

    public synchronized void closeChannel(Content content) {
        if (content != null && content.getInstance_id() != null) {
            // Removing first means an AID is closed only once; an unknown AID yields null, which
            // close ignores.
            close(channels.remove(content.getInstance_id()));
        }
    }

    public synchronized void closeChannelAll() {
        for (SnowballAPDU apdu : channels.values()) {
            close(apdu);
        }
        channels.clear();
    }

    private void close(SnowballAPDU apdu) {
        if (apdu == null) {
            return;
        }
        try {
            // A failing close is only logged, so closeChannelAll goes on to the remaining
            // channels.
            apdu.close();
        } catch (Exception e) {
            LogUtil.log(TAG, "close channel failed " + e.getMessage());
        }
    }
}

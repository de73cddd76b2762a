/*
 * An immutable pair built by McuService.pullChannel: the raw SELECT answer, status word included,
 * and the channel that forwards later commands.
 */
package com.elterix.apdu.mcu_oma.fundation;

import com.elterix.apdu.internal.INfcChannel;

/** The answer to SELECT, and the channel it opened. */
public class NfcObject {
    private final byte[] response;
    private final INfcChannel nfcChannel;

    public NfcObject(byte[] response, INfcChannel nfcChannel) {
        this.response = response;
        this.nfcChannel = nfcChannel;
    }

    public byte[] getResponse() {
        return response;
    }

    public INfcChannel getNfcChannel() {
        return nfcChannel;
    }
}

package com.elterix.apdu.internal;

/** An open channel to one applet. */
public interface INfcChannel {
    byte[] transmit(byte[] command) throws Exception;
}

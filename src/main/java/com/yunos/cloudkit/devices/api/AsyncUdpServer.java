/*
 * Receives UDP datagrams on a non-blocking channel polled by a selector loop and hands each
 * datagram's bytes to a registered Listener. Callers create an instance with initIPv4 or initIPv6,
 * set the listener with delegateListener, call bindToPort, optionally enableBroadcast, and then
 * execute run on its own thread. The listener must be set before bindToPort, because it is
 * attached to the selection key there and run reads it only from that attachment. stop ends the
 * loop, after which run closes the channel and selector.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.tools.CKLOG;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class AsyncUdpServer implements Runnable {

    private static final String TAG = AsyncUdpServer.class.getSimpleName();
    /**
     * Set only by bindToPort from the bound socket, so these stay null and 0 until then.
     */
    private InetAddress address;
    private int port;
    private boolean ipv6;
    private DatagramChannel channel;
    private Selector selector;
    private SelectionKey listenerKey;
    private boolean isLooping = false;
    private ByteBuffer buffer;
    private Listener delegate;

    /**
     * Instances come only from initIPv4 or initIPv6, which set the ipv6 flag.
     */
    private AsyncUdpServer() {

    }

    public InetAddress getAddress() {
        return address;
    }
    public int getPort() {
        return port;
    }
    public static AsyncUdpServer initIPv4() {
        AsyncUdpServer socket = new AsyncUdpServer();
        socket.ipv6 = false;
        return socket;
    }

    public static AsyncUdpServer initIPv6() {
        AsyncUdpServer socket = new AsyncUdpServer();
        socket.ipv6 = true;
        return socket;
    }

    public void delegateListener(final Listener listener) {
        delegate = listener;
    }

    public void bindToPort(int port) throws IOException {
        selector = Selector.open();
        channel = DatagramChannel.open();

        InetSocketAddress isa;
        // Both branches yield a wildcard local address; a port of 0 lets the system pick one,
        // which is why the bound port is read back below.
        if (ipv6) {
            isa = new InetSocketAddress(port);
        } else {
            isa = new InetSocketAddress((InetAddress)null, port);
        }
        channel.socket().bind(isa);
        channel.configureBlocking(false);

        address = channel.socket().getLocalAddress();
        this.port = channel.socket().getLocalPort();
        CKLOG.Debug(TAG, "bindToPort addr : " + address + " port : " + this.port);
        // The current delegate is fixed into the key here; a later delegateListener call does not
        // reach run.
        listenerKey = channel.register(selector, SelectionKey.OP_READ, delegate);

        selector.wakeup();
    }

    /**
     * Needs bindToPort first; otherwise channel is null and this throws.
     */
    public void enableBroadcast() throws IOException, NullPointerException {
        if (channel == null) {
            throw new NullPointerException("Socket has not been initialized! You must call bindToPort(int) first.");
        }
        channel.socket().setBroadcast(true);
    }

    /**
     * The loop sees the flag only between selects, so shutdown can take up to about one second.
     */
    public void stop() {
        isLooping = false;
    }

    @Override
    public void run() {
        CKLOG.Debug(TAG, "run method in");
        isLooping = true;
        while (isLooping) {
            CKLOG.Debug(TAG, "run looping");
            try {
                // The 1000 ms timeout makes the loop recheck isLooping at least once per second
                // even when no data arrives.
                int readyChannels = selector.select(1000);
                if (readyChannels < 0) continue;

                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    CKLOG.Debug(TAG, "iterater iterate next");
                    SelectionKey key = iterator.next();

                    if (key == listenerKey) {
                        Listener listener = (Listener) key.attachment();
                        // A datagram longer than 1024 bytes is cut: a 1500-byte packet delivers
                        // only its first 1024 bytes.
                        ByteBuffer bb = ByteBuffer.allocate(1024);
                        channel.receive(bb);
                        // flip sets the limit to the bytes received, so a 300-byte datagram yields
                        // a 300-byte array.
                        bb.flip();
                        byte[] bytes = new byte[bb.limit()];
                        System.arraycopy(bb.array(), 0, bytes, 0, bb.limit());
                        // The listener runs on the loop thread, so a slow callback delays the next
                        // receive.
                        listener.onDataReceived(this, bytes);
                        selector.wakeup();
                    }

                    // Removing the key keeps it from being handled again after the next select.
                    iterator.remove();
                }
            } catch (IOException e) {
                // I/O errors are only logged; the loop keeps running.
                e.printStackTrace();
            }
        }
        // Reuse after stop needs another bindToPort, which opens a fresh channel and selector.
        try {
            channel.close();
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static interface Listener {
        public abstract void onDataReceived(AsyncUdpServer asyncUdpServer, byte[] data);
    }

}

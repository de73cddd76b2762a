/*
 * Receives the cumulative number of bytes written so far, not the size of each chunk.
 */
package com.yunos.cloudkit.django.io;

/**
 * 文件传输监听器
 */

public interface TransferredListener {

     void onTransferred(long transferedBytes);

}

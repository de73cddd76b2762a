/*
 * Counts bytes as CountingOutputStream does. After each write reaches the wrapped stream, it hands
 * the new total to an optional listener, which can be swapped at any time through the setter.
 */
package com.yunos.cloudkit.django.io.output;

import com.yunos.cloudkit.django.io.TransferredListener;

import org.apache.commons.io.output.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 扩展了原{@link CountingOutputStream}进行计数的功能，同时增加了{@link TransferredListener} 来进行对进度的监听
 */

public class ProgressOutputStream extends CountingOutputStream {

     private TransferredListener transferedChangedListener;

     public ProgressOutputStream(OutputStream out, TransferredListener transferedChangedListener) {
          super(out);
          this.setTransferedChangedListener(transferedChangedListener);
     }


     /**
      * CountingOutputStream adds n in beforeWrite, so getByteCount already includes this write.
      * For writes of 4096 and then 1000 bytes, the listener sees 4096, then 5096. The callback
      * runs on the writing thread, so a slow listener slows the transfer.
      */
     @Override
     protected void afterWrite(int n) throws IOException {
          if(transferedChangedListener != null){
               transferedChangedListener.onTransferred(getByteCount());
          }
     }


     public TransferredListener getTransferedChangedListener() {
          return transferedChangedListener;
     }

     public void setTransferedChangedListener(TransferredListener transferedChangedListener) {
          this.transferedChangedListener = transferedChangedListener;
     }
}

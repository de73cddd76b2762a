/*
 * Applies the same progress wrapping as ProgressFileBody to a part whose content comes from an
 * InputStream. writeTo routes InputStreamBody's copy through a ProgressOutputStream that reports
 * the cumulative byte count to the listener. Each constructor forwards to the matching
 * InputStreamBody constructor and keeps the listener, which may be null.
 */
package com.yunos.cloudkit.django.io;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;
import com.yunos.cloudkit.django.io.output.ProgressOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 继承InputStreamBody，增加想服务器提交数据时的进度更新
 */

public class ProgressInputStreamBody extends InputStreamBody{

     private ProgressOutputStream progressOutputStream;
     private TransferredListener transferedChangedListener; // 监听进度回调接口


     public ProgressInputStreamBody(InputStream inputStream, ContentType contentType, String filename, TransferredListener transferedChangedListener) {
          super(inputStream, contentType, filename);
          this.transferedChangedListener = transferedChangedListener;

     }

     public ProgressInputStreamBody(final InputStream in, final ContentType contentType, TransferredListener transferedChangedListener) {
          super(in, contentType);
          this.transferedChangedListener = transferedChangedListener;
     }

     public ProgressInputStreamBody(final InputStream in, final String filename, TransferredListener transferedChangedListener) {
          super(in, filename);
          this.transferedChangedListener = transferedChangedListener;
     }


     @Override
     public void writeTo(OutputStream out) throws IOException {
          // Unlike a file, a stream can be drained only once. A repeated writeTo would start a
          // fresh count at zero but send only whatever remains unread.
          progressOutputStream = new ProgressOutputStream(out,transferedChangedListener);
          super.writeTo(progressOutputStream);
     }

}

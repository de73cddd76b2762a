package com.yunos.cloudkit.django.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a downloaded stream out. A listener may stop the transfer by throwing
 * {@link com.yunos.cloudkit.django.exception.TransferCanceledException}.
 */
public class DownloadResponseHelper {

     private static final int BUFFER_SIZE = 8192;

     public void writeSingleFile(InputStream in, OutputStream out) throws IOException {
          byte[] buffer = new byte[BUFFER_SIZE];
          for (int n; (n = in.read(buffer)) != -1; ) {
               out.write(buffer, 0, n);
          }
          out.flush();
     }

     /**
      * Writes the stream into file from offset on (a resumed download); the listener gets the
      * file's length so far.
      */
     public void writeSingleFile(InputStream in, File file, long offset, TransferredListener listener)
             throws IOException {
          RandomAccessFile out = new RandomAccessFile(file, "rw");
          try {
               out.seek(offset);
               byte[] buffer = new byte[BUFFER_SIZE];
               long written = offset;
               for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (listener != null) {
                         listener.onTransferred(written);
                    }
               }
          } finally {
               out.close();
          }
     }
}

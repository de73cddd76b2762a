/*
 * Wraps a multipart file part so that, as the HTTP client streams the file to the server, every
 * write goes through a ProgressOutputStream that reports the running byte total to the listener
 * given at construction. All three constructors only forward to FileBody and store the listener,
 * and nothing is reported until writeTo runs.
 */
package com.yunos.cloudkit.django.io;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import com.yunos.cloudkit.django.io.output.ProgressOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 继承FileBody，增加想服务器提交数据时的进度更新
 */

public class ProgressFileBody extends FileBody {

    private ProgressOutputStream progressOutputStream;
    private TransferredListener transferedChangedListener; // 监听进度回调接口


    public ProgressFileBody(File file, ContentType contentType, String filename,
                            TransferredListener transferedChangedListener) {
        super(file, contentType, filename);
        this.transferedChangedListener = transferedChangedListener;
    }

    public ProgressFileBody(File file, ContentType contentType, TransferredListener transferedChangedListener) {
        super(file, contentType);
        this.transferedChangedListener = transferedChangedListener;
    }

    public ProgressFileBody(File file, TransferredListener transferedChangedListener) {
        super(file);
        this.transferedChangedListener = transferedChangedListener;
    }


    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new counting stream is built on each call, so writing the body a second time reports
        // totals starting from zero again. A null listener simply gets no reports.
        progressOutputStream = new ProgressOutputStream(out,transferedChangedListener);
        super.writeTo(progressOutputStream);
    }

}

package com.yunos.cloudkit.django.module.req;

import com.yunos.cloudkit.django.io.TransferredListener;

import java.io.File;

/**
 * A file to upload, with its extension, its md5 (lets the server answer from a file it holds)
 * and a listener for the bytes sent.
 */
public class FileUpReq {

     private File file;
     private String ext;
     private String md5;
     private TransferredListener transferredListener;

     public FileUpReq(File file, TransferredListener listener) {
          this.file = file;
          this.transferredListener = listener;
     }

     public File getFile() {
          return file;
     }

     public TransferredListener getTransferredListener() {
          return transferredListener;
     }

     public String getExt() {
          return ext;
     }

     public void setExt(String ext) {
          this.ext = ext;
     }

     public String getMd5() {
          return md5;
     }

     public void setMd5(String md5) {
          this.md5 = md5;
     }
}

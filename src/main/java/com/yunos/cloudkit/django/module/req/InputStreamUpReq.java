/*
 * Describes one upload. Both constructors take the source stream and file name, and the second
 * also takes a progress listener, while md5, gcid and ext are optional strings added through
 * setters. The stream is only held here, never read or closed, so whoever sends the request owns
 * it. toString prints the four strings but leaves out the stream and listener.
 */
package com.yunos.cloudkit.django.module.req;

import com.yunos.cloudkit.django.io.TransferredListener;

import java.io.InputStream;

/**
 * 文件上传的数据请求类
 */

public class InputStreamUpReq {
     private String md5;       // string
     private String gcid;      // string
     private String ext;       // string
     private InputStream inputStream; // 待上传的文件
     private String fileName; // 待上传的文件名
     /**
      * Null after the two-argument constructor unless setTransferredListener is called.
      * ProgressOutputStream skips reporting when it is given null.
      */
     private TransferredListener transferedListener; //传输回调接口



     public InputStreamUpReq(InputStream inputStream,String fileName){
          this.inputStream = inputStream;
          this.fileName = fileName;
     }

     public InputStreamUpReq(InputStream inputStream,String fileName,TransferredListener listener){
          this.inputStream = inputStream;
          this.fileName = fileName;
          this.transferedListener = listener;
     }

     public String getMd5() {
          return md5;
     }

     public void setMd5(String md5) {
          this.md5 = md5;
     }

     public TransferredListener getTransferredListener() {
          return transferedListener;
     }

     public void setTransferredListener(TransferredListener transferedListener) {
          this.transferedListener = transferedListener;
     }

     public String getGcid() {
          return gcid;
     }

     public void setGcid(String gcid) {
          this.gcid = gcid;
     }

     public String getExt() {
          return ext;
     }

     public void setExt(String ext) {
          this.ext = ext;
     }

     public InputStream getInputStream() {
          return inputStream;
     }

     public void setInputStream(InputStream inputStream) {
          this.inputStream = inputStream;
     }

     public String getFileName() {
          return fileName;
     }

     public void setFileName(String fileName) {
          this.fileName = fileName;
     }

     @Override
     public String toString() {
          return "InputStreamUpReq{" +
             "md5='" + md5 + '\'' +
             ", gcid='" + gcid + '\'' +
             ", ext='" + ext + '\'' +
             ", fileName='" + fileName + '\'' +
             '}';
     }
}

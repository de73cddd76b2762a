package com.yunos.cloudkit.django.module.resp;

/**
 * One file as the server keeps it: its id, name, size in bytes and md5.
 */
public class DjangoFileInfoResp {

     private String id;
     private String name;
     private long size;
     private String md5;

     public String getId() {
          return id;
     }

     public String getName() {
          return name;
     }

     public long getSize() {
          return size;
     }
}

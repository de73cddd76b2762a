/*
 * Holds the file ids of one batch download, passed as one string.
 */
package com.yunos.cloudkit.django.module.req;

public class FilesDownReq {

     private String fileIds;

     public FilesDownReq(String fileIds) {
          this.fileIds = fileIds;
     }

     public String getFileIds() {
          return fileIds;
     }
}

/*
 * Carries the ids of files whose metadata is wanted as one string, stored as given with no
 * splitting or validation.
 */
package com.yunos.cloudkit.django.module.req;

public class GetFilesMetaReq {

     private String fileIds;

     public GetFilesMetaReq(String fileIds) {
          this.fileIds = fileIds;
     }

     public String getFileIds() {
          return fileIds;
     }

     public void setFileIds(String fileIds) {
          this.fileIds = fileIds;
     }
}

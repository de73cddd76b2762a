/*
 * Delete response. Gson reads the JSON "data" array into failedFileIds and leaves it null when
 * that key is missing.
 */
package com.yunos.cloudkit.django.module.resp;

import com.google.gson.annotations.SerializedName;
import com.yunos.cloudkit.django.module.BaseResp;

public class FilesDelResp extends BaseResp {

     @SerializedName("data")
     private String[] failedFileIds;

     public String[] getFailedFileIds() {
          return failedFileIds;
     }

     public void setFailedFileIds(String[] fileIds) {
          this.failedFileIds = fileIds;
     }
}

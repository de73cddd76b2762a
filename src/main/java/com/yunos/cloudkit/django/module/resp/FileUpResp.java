/*
 * Upload result that adds an isRapid flag. With no SerializedName, Gson reads it from a JSON key
 * named isRapid and leaves it false if that key is absent.
 */
package com.yunos.cloudkit.django.module.resp;

/**
 * 文件上传结果
 */

public class FileUpResp extends DjangoFileInfoRespWrapper{

     private boolean isRapid;

     public boolean isRapid() {
          return isRapid;
     }

     public void setRapid(boolean rapid) {
          isRapid = rapid;
     }
}

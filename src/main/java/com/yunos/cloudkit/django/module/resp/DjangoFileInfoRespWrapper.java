/*
 * Response whose file details arrive under the JSON key "data". Gson maps that object into
 * fileInfo, and the rest of the reply goes into whatever BaseResp declares.
 */
package com.yunos.cloudkit.django.module.resp;

import com.google.gson.annotations.SerializedName;
import com.yunos.cloudkit.django.module.BaseResp;

/**
 * 用于外封装一层，处理接口返回Json数据中，定义为data的Key所对应的文件数据
 *
 */
public class DjangoFileInfoRespWrapper extends BaseResp{


     @SerializedName("data")
     private DjangoFileInfoResp fileInfo;

     public DjangoFileInfoResp getFileInfo() {
          return fileInfo;
     }

     public void setFileInfo(DjangoFileInfoResp fileInfo) {
          this.fileInfo = fileInfo;
     }
}

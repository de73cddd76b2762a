package com.yunos.cloudkit.django.module.resp;

import com.google.gson.annotations.SerializedName;
import com.yunos.cloudkit.django.module.BaseResp;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of the files asked for that the server holds; empty when it holds none of them.
 */
public class GetFilesMetaResp extends BaseResp {

     @SerializedName("data")
     private List<DjangoFileInfoResp> filesMeta = new ArrayList<DjangoFileInfoResp>();

     public List<DjangoFileInfoResp> getFilesMeta() {
          return filesMeta;
     }
}

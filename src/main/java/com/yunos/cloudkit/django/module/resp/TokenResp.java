package com.yunos.cloudkit.django.module.resp;

import com.google.gson.annotations.SerializedName;
import com.yunos.cloudkit.django.module.BaseResp;

/**
 * The token that the server hands out for the file calls.
 */
public class TokenResp extends BaseResp {

     @SerializedName("data")
     private String token;

     public String getToken() {
          return token;
     }
}

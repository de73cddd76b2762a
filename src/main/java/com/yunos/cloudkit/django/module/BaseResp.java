package com.yunos.cloudkit.django.module;

import com.yunos.cloudkit.django.util.DjangoConstant;

/**
 * The frame of every file server answer: a code (DJANGO_OK on success) and a message.
 */
public class BaseResp {

     private int code = DjangoConstant.DJANGO_OK;
     private String msg;

     public boolean isSuccess() {
          return code == DjangoConstant.DJANGO_OK;
     }

     public int getCode() {
          return code;
     }

     public void setCode(int code) {
          this.code = code;
     }

     public String getMsg() {
          return msg;
     }

     public void setMsg(String msg) {
          this.msg = msg;
     }

     @Override
     public String toString() {
          return getClass().getSimpleName() + "{code=" + code + ", msg='" + msg + "'}";
     }
}

/*
 * Shared constants: a URL pattern taking host then path, a cookie pattern taking uid then acl, the
 * UTF-8 charset, and result codes 0 and 400.
 */
package com.yunos.cloudkit.django.util;

import java.nio.charset.Charset;

/**
 * 常量定义：接口相关、参数相关
 */

public class DjangoConstant {
     public static final String API_URL_FORMAT_HTTP = "http://%1$s/%2$s";
     public static final String COOKIE_FORMAT = "DJANGO_UID=%s;DJANGO_ACL=%s";
     public static final String DEFAULT_CHARSET_NAME = "UTF-8";

     public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);

     public static int DJANGO_OK = 0;
     public static int DJANGO_400 = 400;
}

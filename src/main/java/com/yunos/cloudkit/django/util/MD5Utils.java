package com.yunos.cloudkit.django.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MD5Utils {

     /**
      * The file's md5 in lower-case hex, as the file server keys the files it holds.
      */
     public static String getFileMD5String(File file) throws Exception {
          InputStream in = new FileInputStream(file);
          try {
               return DigestUtils.md5Hex(in);
          } finally {
               in.close();
          }
     }
}

/*
 * Interprets scanned QR text in two forms: a plain JSON object read into QrCodeJsonInfo, and a URL
 * whose query carries a Base64, AES-encrypted JSON payload. getCuuidFromUrl builds on
 * getJsonInfoFromUrl to pull one field out of that payload. Parse and decryption failures come
 * back as false, null or an empty string rather than as exceptions.
 */
package com.yunos.cloudkit.devices.api;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>描述</h2>
 * 二维码解析器
 * <h2>功能</h2>
 * <li>{@link #isQrJsonCode(String)}: 是否为json格式数据 </li>
 * <li>{@link #getQrJsonCode(String)}: 获取json数据格式 </li>
 * <li>{@link #getCuuidFromUrl(String)}: 从Url中获取cuuid</li>
 * <li>{@link #getJsonInfoFromUrl(String)}: 从Url中解析json信息</li>
 */
public class QrcodeInterpreter {
    /**二维码json格式数据*/
    public static class QrCodeJsonInfo {
        /** 设备ID*/
        public String id;
        /** 设备平台ModelID*/
        public int mid;
        /** 设备支持的连接类型，每一位标识一种连接类型*/
        public int supportConnectType;
        /** 设备推荐通过的连接类型*/
        public int preferConnectType;
        /** 设备绑定类型*/
        public int bindType;
    }

    /**
     * Gives true only when the text parses as a JSON object; an array such as "[1,2]" gives false.
     */
    public static boolean isQrJsonCode(String scanResult) {
        try {
            new JSONObject(scanResult);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Missing or non-numeric keys fall back to "" or 0, so {"id":"a1"} yields id "a1" and every
     * int field 0.
     */
    public static QrCodeJsonInfo getQrJsonCode(String scanResult) {
        if(scanResult == null) return null;

        QrCodeJsonInfo info = null;

        try {
            info = new QrCodeJsonInfo();
            JSONObject infoJson = new JSONObject(scanResult);
            info.id = infoJson.optString("id");
            info.mid = infoJson.optInt("mid");
            info.supportConnectType = infoJson.optInt("con");
            info.preferConnectType = infoJson.optInt("pre");
            info.bindType = infoJson.optInt("btype");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure returns null rather than a partly filled object.
            info = null;
        }

        return info;
    }

    /**
     * Returns "" when the URL holds no readable payload or the payload lacks a cuuid key.
     */
    public static String getCuuidFromUrl(String url) {
        String cuuid = "";
        JSONObject qrObject = getJsonInfoFromUrl(url);
        if(qrObject != null) {
            cuuid = qrObject.optString("cuuid");
        }

        return cuuid;
    }

    public static org.json.JSONObject getJsonInfoFromUrl(String url) {
        int questPos = url.indexOf("?");
        // Trace for "h/p?qrextra=QUJD": questPos is 3 and equalPos is 3 + 1 + 8 = 12, the start of
        // "QUJD". The eight characters after '?' are skipped without checking the parameter name.
        if(questPos < 0) return null;

        // skip "?qrextra=" to reach the Base64 payload
        int equalPos = questPos + 1 + "qrextra=".length();
        // A URL that ends before that offset has no payload; one ending exactly there yields an
        // empty string.
        if(equalPos > url.length()) return null;
        String jsonInfoBase64 = url.substring(equalPos);
        // Puts back '+' characters that query decoding may have turned into spaces.
        jsonInfoBase64 = jsonInfoBase64.replaceAll(" ", "+");

        JSONObject jobj = null;

        byte[] jsonInfoBytes;
        try {
            // Malformed Base64 throws IllegalArgumentException, reported here as null.
            jsonInfoBytes = Base64.decode(jsonInfoBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        try{
            // With ECB and no padding, the decoded length must be a multiple of 16 bytes, or
            // doFinal throws and null is returned.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec("$$ALI_QR_EXTRA$$".getBytes(), "AES");
            // ECB takes no IV, so none is passed.
            IvParameterSpec iv = null;
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] jsonInfoBytesDecrypted = cipher.doFinal(jsonInfoBytes);
            // The decrypted bytes are decoded with the platform default charset before JSON
            // parsing.
            String jsonInfo = new String(jsonInfoBytesDecrypted);
            jobj = new org.json.JSONObject(jsonInfo);
        } catch (NoSuchAlgorithmException  | NoSuchPaddingException  | InvalidKeyException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | JSONException e) {
            // Every crypto or JSON failure ends in null.
            e.printStackTrace();
            return null;
        }

        return jobj;
    }
}

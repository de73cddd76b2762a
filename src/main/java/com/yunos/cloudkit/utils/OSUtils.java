/*
 * Collects device and app facts: OS type, device identifier, Wi-Fi and local IP addresses, system
 * properties, the CPU serial and manifest meta-data. Most methods swallow failures and return "",
 * null or false instead of throwing. APP is found once, when the class loads, by calling
 * ActivityThread.currentApplication through reflection. getContext, getPackageName and both
 * meta-data readers depend on it, so when that lookup fails they return null, "" or false.
 */
package com.yunos.cloudkit.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * some operation related with OS
 */
public class OSUtils {

    
    /**
     * Set once during class initialisation and never refreshed; null if the reflective lookup
     * failed.
     */
    private static Application APP = getApplication();
        
    /**
     * check if yun os system
     * 
     * @return
     */
    public  static boolean isYunOS() {
        // Class.forName throws when the class is absent, so a successful load alone means true.
        boolean retValue = false;
        try {
            Class<?> clz = Class.forName("com.aliyun.ams.tyid.TYIDManager");
            if (clz != null) {
                retValue = true;
            }
        } catch (ClassNotFoundException e) {
           retValue =false;
        }
       
        return retValue;
    }
    
    /**
     * get opearting system type String
     * @return
     */
    public static String getOsTypeString(){
        
        if(OSUtils.isYunOS())
            return "yunos";
        else
            return "android";
    }
    
    /**
     * get IMEI
     * 
     * @param context
     * @return
     */
    public static String getImei(Context context) {
        // Falls back to Settings.Secure.ANDROID_ID when the telephony device id is null.
        TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String myAndroidDeviceId = "";
        if (mTelephony.getDeviceId() != null) {
            myAndroidDeviceId = mTelephony.getDeviceId();
        } else {
            myAndroidDeviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return myAndroidDeviceId;
    }

    /**
     * get mac address string of wifi
     * 
     * @param context
     * @return
     */
    public static String getWifiMac(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * get ip address of wifi
     * @param context
     * @return
     */
    public static String getWifiIp(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The int holds the first octet in its low byte, so octets are read from low to high. For
        // example, 0x0101A8C0 gives 192.168.1.1. Masking with 0xFF after each shift also strips
        // the sign bits when the top octet is 128 or more. A value of 0 means no address and gives
        // "".
        int ipAddress = info.getIpAddress();
        String ip = "";
        if (ipAddress == 0)
            return ip;
        ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);
        return ip;
    }
    
    /**
     * get local ip address 
     * @return
     */
    public static String getLocalIpAddress() {  
        // Returns the first non-loopback address in interface enumeration order, which may be
        // IPv6. Gives "" when none is found or the listing fails.
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
                    .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr  
                        .hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    if (!inetAddress.isLoopbackAddress()) {               
                        return inetAddress.getHostAddress().toString();  
                    }  
                }  
            }  
        } catch (SocketException ex) {  
        }  
        return "";  
     }  
    
    /**
     * get local ip, first get wifi ip
     * 
     * @param context
     * @return
     */
    public static String getIpAddress(Context context) {
        // The Wi-Fi address is preferred; the interface scan runs only when getWifiIp gives "".
        String ip = getWifiIp(context);
        if (ip.equals("")) {
            ip = getLocalIpAddress();
        }
        return ip;
    }
    
    /**
     * get property of System
     * @param key
     * @return
     */
    public static String getProperty(String key){
        // Java system properties are checked first, and android.os.SystemProperties.get is called
        // through reflection only when that gives null. Any failure in the reflective call is
        // ignored before the emptiness check.
        String result = System.getProperty(key);
        
        if(result==null){
            try {
                Class<?> clz = Class.forName("android.os.SystemProperties");
                Method get = clz.getMethod("get", String.class);
                
                result = (String)get.invoke(clz.newInstance(), key);
                
            } catch (Exception e) {
            }
            
        }
        
        if(StringUtils.isEmpty(result))
            result = "";
        
        return result;
    }
    
    
    /**
     * get the CPU serial
     * 
     * @return
     */
    public static String getCpuID() {
        // Reads all of /proc/cpuinfo through a cat process. A failure appends the exception text
        // instead, and the finally block closes the streams and destroys the process either way.
        StringBuffer sb = new StringBuffer();
        String cpu = "";
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            DataInputStream data_in = new DataInputStream(pp.getInputStream());
            while (true) {
                String str = data_in.readLine();
                if (str == null) {
                    break;
                }
                sb.append(str).append('\n');
            }
            pp.waitFor();
        } catch (Exception ex) {
            sb.append('\n').append(ex.toString());
        } finally {
            if (pp != null) {
                try {
                    pp.getInputStream().close();
                    pp.getErrorStream().close();
                    pp.getOutputStream().close();
                } catch (Exception e) {
                }
                pp.destroy();
            }
        }

        // read Serial
        String regex = "Serial[\\s]{0,}:[\\s]{0,}([0-9,a-z,A-Z]{1,})$";
        // Group 1 is the value after "Serial" and a colon; cpu stays "" when nothing matches.
        Pattern p = Pattern.compile(regex);
        Matcher cm = p.matcher(sb.toString());
        boolean bin = cm.find();
        if (bin) {
            cpu = cm.group(1);
        }
        return cpu;
    }
    

    
    /**
     * currentApplication is static, hence the null receiver; any reflective failure returns null.
     */
    private static Application getApplication(){
        
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method2 = activityThread.getMethod("currentApplication");
            application = (Application) method2.invoke(null, (Object[]) null);
        } catch (Exception e) {
        }       
        return application;
    }
    
    public static Context getContext(){
        
        Context context =null;
        
        try{
            // A null APP throws here and is caught, so the method returns null.
            context = APP.getApplicationContext();         
        }catch(Exception e){
            
        }
       return context; 
    }
    
    public static String getPackageName(){
        if(APP==null)
            return null;
        return APP.getPackageName();
    }
    
    /**
     * get meta data in Application Mainfest xml
     * @param name
     * @return
     */
    public static String getAppMetaData(String name) {
        // Looks up this app's own package with GET_META_DATA so that metaData is filled. Returns
        // "" on any exception, or null when metaData has no entry for name.
        String value = "";
        try {
            PackageManager pm = OSUtils.getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                value = ai.metaData.getString(name);
            }

        } catch (Exception e) {

        }
        return value;
    }
    /**
     * get meta data in Application Mainfest xml
     * @param name
     * @return
     */
    public static boolean getAppMetaDataBoolean(String name) {
        // false when the key is missing, the lookup fails or APP is null.
        boolean value = false;
        try {
            PackageManager pm = OSUtils.getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                value = ai.metaData.getBoolean(name);
            }

        } catch (Exception e) {

        }
        return value;
    }
    
}

/*
 * Locates, lists, moves and deletes update packages on device storage, and computes HMAC-SHA1
 * signatures. Two fixed search roots feed two lookups: the single-argument getFileLocation uses
 * the depth-first searchFile, and getFilesInTargetLocations uses searchRomFiles. deleteDir wraps
 * the recursive doDeleteDir. The methods share no state beyond those roots, and the lookups report
 * no match as an empty string.
 */
package com.yunos.cloudkit.fota;

import android.os.Environment;

import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UpdateUtils {
    /**
     * Search roots in priority order: the download-cache folder is tried before the
     * external-storage folder. Both paths are built once, when the class loads.
     */
    private static String[]TARGET_LOCATION={
        Environment.getDownloadCacheDirectory().getPath()+File.separator+ "osupdate",
        Environment.getExternalStorageDirectory().getPath()+File.separator+"osupdate"
    };
     
    /**
     * Keeps only the text after the last '-', so "rom-1.2.zip" becomes "1.2.zip". It then returns
     * the first direct entry of rLocation whose absolute path contains that text. Subdirectories
     * are not searched, and an unreadable directory gives "".
     */
    public static String getFileLocation(String rLocation,String rName){
        String[] names=rName.split("-");
        String name = names[names.length - 1];
        File[] rFiles=new File(rLocation).listFiles();
        if(rFiles!=null){
            for(int i=0; i<rFiles.length; i++){
                if(rFiles[i].getAbsolutePath().contains(name)){
                    return rFiles[i].getAbsolutePath();
                }
            }
        }
        return "";
    }
    /**
     * Trims name the same way as the other overload. It searches the first root recursively and
     * tries the second root only when the first yields "".
     */
    public static String getFileLocation(String name){
        String[] names = name.split("-");
        name = names[names.length - 1];
        File[] rFiles=new File(TARGET_LOCATION[0]).listFiles();
        String result = searchFile(rFiles, name);
        if(result==null || result.equals("")){
            rFiles=new File(TARGET_LOCATION[1]).listFiles();
            result = searchFile(rFiles, name);
            if(result==null || result.equals("")){
                result = "";
            }
        }
        return result;
    }
    
    /**
     * An entry matches when its absolute path contains both ".zip" and name. Otherwise its
     * children are searched before its siblings, so a match deep under an earlier entry wins.
     * Plain files return null from listFiles and are skipped.
     */
    private static String searchFile(File[]rFiles, String name){
        if(rFiles==null || rFiles.length==0) return "";
        for(int i=0; i<rFiles.length; i++){
            File f = rFiles[i];
            if(f.getAbsolutePath().contains(".zip") && f.getAbsolutePath().contains(name)){
                return f.getAbsolutePath();
            }
            File[] fs = f.listFiles();
            if(fs==null || fs.length<=0){
                continue;
            }else{
                String found = searchFile(fs, name);
                if(!found.equals("")){
                    return found;
                }
            }
        }
        return "";
    }
    
    /**
     * Entries from the first root come before entries from the second, and missing roots are
     * skipped. The array can therefore be empty, but it is never null.
     */
    public static String[] getFilesInTargetLocations(){
        ArrayList<String> r = new ArrayList<String>();
        for(int i=0;i<TARGET_LOCATION.length;i++){
            CKLOG.Error("Utils", TARGET_LOCATION[i]);
            File[] rFiles=new File(TARGET_LOCATION[i]).listFiles();
            if(rFiles!=null){
                searchRomFiles(rFiles,r);
            }
        }
        String[] result = new String[r.size()];
        for(int i=0;i<result.length;i++){
            result[i]=r.get(i);
        }
        return result;
    }
    
    /**
     * An entry whose path contains ".zip" is taken as a package and is not descended into, even
     * when it is a directory.
     */
    private static void searchRomFiles(File[]rFiles, ArrayList<String>r){
        for(int i=0;i<rFiles.length;i++){
            File f = rFiles[i];
            if(f.getAbsolutePath().contains(".zip")){
                r.add(f.getAbsolutePath());
            }else{
                File[] fs = f.listFiles();
                if(fs==null || fs.length<=0){
                    continue;
                }
                else{
                    searchRomFiles(fs,r);
                }
            }
        }
    }
    
    public static void deleteDir(String osupdatePath,boolean del){//删除文件夹内容,del为true时包括其本身
        File osupdateFile=new File(osupdatePath);
        if(osupdateFile.exists()&&osupdateFile.isDirectory()){
            doDeleteDir(osupdateFile);
            if(del){
                osupdateFile.delete();
            }
        }
    }
    
    /**
     * Children are removed before their directory because File.delete only removes empty
     * directories. Failed deletes are not reported.
     */
    private static void doDeleteDir(File osupdateFile){
        if(osupdateFile.exists()&&osupdateFile.isDirectory()){
            File[] tempFile=osupdateFile.listFiles();
            if(tempFile!=null){
                for(File file:tempFile){
                    if (file.isFile()) {
                        file.delete();
                    }
                    if (file.isDirectory()) {
                        doDeleteDir(file);
                        file.delete();
                    }
                }
            }
        }
    }
    
    /**
     * 计算签名
     * @param urlstring 需要计算hmac-sha1签名的字符串
     * @param uuid sha1校验的key值
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static String getSignature(String urlstring,String uuid)throws NoSuchAlgorithmException, InvalidKeyException {
        // Both the key and the message are encoded with the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(uuid.getBytes(), "HmacSHA1");  
        Mac mac = Mac.getInstance("HmacSHA1");  
        mac.init(signingKey);  
        byte[] rawHmac = mac.doFinal(urlstring.getBytes());  
        // BigInteger drops leading zeros, so the result is padded back to two digits per byte.
        String hmac= new BigInteger(1,  rawHmac).toString(16);
        // HMAC-SHA1 gives 20 bytes, so the result should have 40 hex digits. If the first byte is
        // 0x0a, BigInteger yields 39 digits, and the loop prepends one '0'.
        while(hmac.length()<rawHmac.length*2){//长度不足时前面补0
            hmac="0"+hmac;
        }
        return hmac;
    }
    /**
     * 复制单个文件，完成后删除原文件
     * @param oldFile  原文件
     * @param newFile 复制后的文件
     * @return boolean  
     */ 
    public static boolean moveFile(File oldFile, File newFile){   
         // The source is deleted in finally, and only when the copy succeeded.
         // Returns true only when no exception was thrown.
         int byteread = 0;  
         boolean result=false;
         FileInputStream fis = null;
         FileOutputStream fos = null;
         try {   
             fis = new FileInputStream(oldFile);//读入原文件   
             fos = new FileOutputStream(newFile);   
             // FileOutputStream truncates an existing newFile. read returns -1 at end of file,
             // which ends the loop.
             byte[] buffer = new byte[10280];   
             while ( (byteread = fis.read(buffer)) > 0) {   
                 fos.write(buffer, 0, byteread);   
             }  
             result=true;
         }   
         catch (Exception e) {   
            UpdateLog.e("copyFile", e);
         }
         finally{
             try{
                 fis.close();
                 fos.close();
             }catch(Exception e){
             }
             if(result){
                 oldFile.delete();
             }
         }
         return result;
    }
}

/*
 * Wraps a bound update service and turns its listener events into the caller's version-check and
 * download callbacks. The constructor starts the binding. Once connected, mListener is registered
 * and any check requested earlier is sent, while download and cancel requests made before the
 * connection do nothing. Results arrive asynchronously through mListener, which reads
 * mQueryNewVersionCb and mDownloadCb. Destroy, also run from finalize, unbinds and stops the
 * service unless it is busy.
 */
package com.yunos.cloudkit.fota.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.SharedPreferenceUtils;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.StringUtils;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdate {
    private static String TAG = "FotaUpdate";
    private IUpdateService mUpdateService;
    private Context mContext;
    /**
     * Marks a requested check that has not been sent yet. checkNewVersion sets it, and
     * doCheckNewVersion clears it before calling the service, so each request is sent at most
     * once.
     */
    private boolean mToQuery = false;
    private String mAddress;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            mUpdateService = IUpdateService.Stub.asInterface(ibinder);
            try {
                // The listener must be registered before the check starts, or the check's result
                // could not reach the callbacks.
                mUpdateService.registerListener(null, mListener);
                // Sends a check that was requested while the binding was still in progress.
                doCheckNewVersion();
            } catch (RemoteException e) {
                CKLOG.Error(TAG, "Update Service bind failed. "+e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mUpdateService turns later download, cancel and check calls into no-ops
            // until the service binds again.
            if(mUpdateService!=null){
                try {
                    mUpdateService.unregisterListener(null, mListener);
                } catch (RemoteException e) {
                    CKLOG.Error(TAG, "Update Service bind failed. "+e.getMessage());
                }
                mUpdateService = null;
            }
        }
    };

    public FotaUpdate(Context context, String address){
        // The application context is used so the binding does not depend on the caller's Activity
        // lifetime. A failed bind is only logged and leaves mUpdateService null.
        mContext = context.getApplicationContext();
        mAddress = address;
        boolean result=UpdateServiceManager.bindUpdateService(mContext, mConnection, address);
        CKLOG.Debug(TAG, result?"fota binding success":"fota binding failed");
    }
    
    
    /**
     * 检查新版本
     * @param callback
     */
    public void checkNewVersion(OnQueryNewVersionCallback callback){
        // The flag is set even for a null callback. A later connection then still sends the check,
        // but its answer is dropped.
        mToQuery = true;
        mQueryNewVersionCb=callback;
        if(callback!=null){
            doCheckNewVersion();
        }
    }
    
    /**
     * 开始下载更新包
     * @param callback
     */
    public void startDownload(OnDownloadCallback callback){
        // Unlike a check, a download is not deferred: if the service is not yet bound, nothing
        // starts and no callback fires.
        mDownloadCb = callback;
        if(mDownloadCb!=null){
            doDownload();
        }
    }
    
    public void Destroy(){
        try{
            if(mContext!=null && mConnection!=null){
                mContext.unbindService(mConnection);
            }
            if(mUpdateService!=null){
                // mUpdateService is still set here because unbinding does not trigger
                // onServiceDisconnected. A busy service is left running so an ongoing check or
                // download can finish.
                int status = mUpdateService.getServiceStatus();
                if(!UpdateService.isServiceBusy(status)){
                    UpdateServiceManager.stopUpdateService(mContext);
                }
            }
        }catch(Exception ex){
            CKLOG.Debug(TAG, "removeInstance failed. "+ex.getMessage());
        }
    }
    
    public void cancelDownload(){
        try {
            if(mUpdateService!=null){
                mUpdateService.cancelDownload();
            }
        } catch (RemoteException e) {
            CKLOG.Error(TAG, "Download failed. "+e.getMessage());
        }
    }
    
    private void doDownload(){
        if(mUpdateService!=null){
            try{
                mUpdateService.download();
            }catch(RemoteException e){
                CKLOG.Error(TAG, "Download failed. "+e.getMessage());
                // Only a failed remote call is reported. When the service is unbound, nothing is
                // reported.
                if(mDownloadCb!=null){
                    mDownloadCb.onDownloadFinish(OnDownloadCallback.ERROR_OTHER, "");
                }
            }
        }
    }
    
    private void doCheckNewVersion(){
        if (mUpdateService!=null && mToQuery) {
            mToQuery = false;
            try {
                // The return value is only logged; the answer arrives later through onGotUpdate or
                // STATUS_CHECK_ERROR.
                int ret=mUpdateService.checkUpdate();
                CKLOG.Debug(TAG, "checkupdate: "+ret);
            } catch (RemoteException e) {
                if(mQueryNewVersionCb!=null){
                    mQueryNewVersionCb.onResult(OnQueryNewVersionCallback.IS_NEWEST_OR_ERROR, null);
                }
            }
        }
    }
    
    private IUpdateServiceListener mListener= new IUpdateServiceListener() {
        
        @Override
        public void onServiceStatusChange(int status) throws RemoteException {
            CKLOG.Debug(TAG, "server status: "+status);
            if(status==UpdateService.STATUS_CHECK_ERROR){
                if(mQueryNewVersionCb!=null){
                    mQueryNewVersionCb.onResult(OnQueryNewVersionCallback.IS_NEWEST_OR_ERROR, null);
                }
            }
            if(status==UpdateService.STATUS_DOWNLOAD_OK){
                SharedPreferenceUtils sUtils=new SharedPreferenceUtils(mContext);
                // The path is built from the saved download directory plus the file name from the
                // URL, with one separator between them. For example, "/cache/osupdate" and
                // "rom.zip" give "/cache/osupdate/rom.zip", while "/cache/osupdate/" gets no extra
                // separator.
                String directory=sUtils.getString("FinalDownloadDir", "");
                FotaRootXmlInfo fRootXmlInfo=mUpdateService.getUpdateInfo();
                String fileName = FotaUtils.getFileName(fRootXmlInfo.getDownloadUrl());
                int len = directory.length();
                boolean hasTrailingSep = (len > 0 &&
                        directory.charAt(len - 1) ==
                        System.getProperty("file.separator", "/").charAt(0));
    
                if (hasTrailingSep) {
                    // 目录已以分隔符结尾
                } else {
                    if ((fileName.length() > 0 &&
                            fileName.charAt(0) == System.getProperty("file.separator", "/").charAt(0))) {
                        // 文件名已以分隔符开头
                    } else {
                        fileName = System.getProperty("file.separator", "/").charAt(0) + fileName;
                    }
                }
                fileName = directory+fileName;
                if(mDownloadCb!=null){
                    // A code of 0 reports success with the package path.
                    mDownloadCb.onDownloadFinish(0, fileName);
                }
            }
        }
        
        @Override
        public void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException {
            // The JSON is built from the updateInfo argument, but the status comes from the
            // service's own copy: 1 when its version is empty, otherwise 0.
            FotaRootXmlInfo updateInfos = mUpdateService.getUpdateInfo();
            if(mQueryNewVersionCb!=null){
                JSONObject result_obj=new JSONObject();
                try {
                    if(updateInfo.getSize()!=null){
                        result_obj.put("size", updateInfo.getSize());
                    }
                    if(updateInfo.getUpdateInfoText()!=null){
                        result_obj.put("update_tip", updateInfo.getUpdateInfoText());
                    }
                    if(updateInfo.getSystemVersion()!=null){
                        result_obj.put("version", updateInfo.getSystemVersion());
                    }
                } catch (JSONException e) {}
                String version = updateInfos.getSystemVersion();
                int statusCode = StringUtils.isEmpty(version)?1:0;
                mQueryNewVersionCb.onResult(statusCode, result_obj);
            }
        }
        
        @Override
        public void onDownloadProgress(int progress)
                throws RemoteException {
            if(mDownloadCb!=null)
                mDownloadCb.downloadingProgress(progress);
        }
        
        @Override
        public void onDownloadError(int errorCode,String msg) throws RemoteException {
            CKLOG.Debug(TAG, "download error: "+errorCode+"."+msg);
            // Codes that match none of the checks stay ERROR_OTHER.
            int status=OnDownloadCallback.ERROR_OTHER;
            if(errorCode==UpdateService.NETWORK_ERROR){
                status=OnDownloadCallback.ERROR_NETWORK;
            }
            if(errorCode==UpdateService.STORAGE_ERROR){
                status=OnDownloadCallback.ERROR_STORAGE;
            }
            if(errorCode==UpdateService.NO_UPDATE){
                status=OnDownloadCallback.ERROR_NOUPDATE;
            }
            if(mDownloadCb!=null){
                mDownloadCb.onDownloadFinish(status,"");
            }
        }
        
        @Override
        public IBinder asBinder() {
            return null;
        }
    };
    /**
     * Set by startDownload and read by mListener on the service's callbacks.
     */
    private OnDownloadCallback mDownloadCb;
    /**
     * Set by checkNewVersion and read by mListener and doCheckNewVersion.
     */
    private OnQueryNewVersionCallback mQueryNewVersionCb;
    @Override
    protected void finalize() throws Throwable {
        // Releases the binding if the caller never called Destroy, though garbage collection
        // decides when this runs.
        Destroy();
        super.finalize();
    }
    

}

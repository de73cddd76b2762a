/*
 * Runs an update workflow as an Android service that clients reach through the IUpdateService
 * binder to check for, download, verify and delete update packages. A single status integer
 * records the current stage, and each binder action that starts work first returns SERVICE_BUSY
 * while that status is a busy one. Checks run through the UpdateChecker thread, and setUpdateInfo
 * turns a check result into a status. Downloads and all client callbacks go through the
 * UpdateServiceListener thread, which setStatus tells of every change. onCreate must build these
 * helpers before onStartCommand or onBind can hand the address to the checker.
 */
package com.yunos.cloudkit.fota;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.db.AppDBUtils;
import com.yunos.cloudkit.fota.db.AppProcessInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;

import java.io.File;
import java.util.List;

public class UpdateService  extends Service {

	/**
	 * Stages stored in status. isServiceBusy counts CHECKING, DOWNLOADING, VERIFYING, INSTALLING
	 * and DELETING as work in progress, and any other value lets a new action start.
	 */
	public static final int STATUS_IDLE = 0;//业务空闲
	public static final int STATUS_CHECKING = 1;// 检查中
	public static final int STATUS_CHECK_OK = 2;// 检查完成。
	public static final int STATUS_CHECK_ERROR = 3;// 检查出错。
	public static final int STATUS_DOWNLOADING = 4;//下载中
	public static final int STATUS_DOWNLOAD_OK = 5;// 下载完成。
	public static final int STATUS_DOWNLOAD_ERROR = 6;//下载失败
	public static final int STATUS_VERIFYING = 7;// 校验中。
	public static final int STATUS_VERIFY_OK = 8;// 校验完成。
	public static final int STATUS_VERIFY_ERROR = 9;// 校验失败
	public static final int STATUS_INSTALLING = 10;// 升级中 。
	public static final int STATUS_INSTALL_OK = 11;// 升级完成。
	public static final int STATUS_INSTALL_ERROR = 12;//升级失败
	public static final int STATUS_CANCEL = 13;// 取消 。
    public static final int STATUS_DELETING = 14;// 删除中 。
    public static final int STATUS_DELETEOK = 15;// 删除完成。
    public static final int STATUS_DELETED = 16;

	/**
	 * Result codes returned by the binder methods and passed as the code argument of download
	 * error callbacks. OK is 200 and SERVICE_BUSY is 500.
	 */
	public static final int ERROR = 201;
	public static final int NO_UPDATE = 202;
	public static final int NETWORK_ERROR = 203;	
    public static final int STORAGE_ERROR = 204;
    public static final int OK = 200;
	
    public static final int SERVICE_BUSY = 500;    
    
	private final String TAG= "UpdateService";
	
    private UpdateChecker updateChecker = null;
	/**
	 * Stops onCreate from running init twice. onDestroy resets it so a later onCreate builds fresh
	 * helpers.
	 */
	private boolean initialed = false;
    private UpdateServiceListener downloadListener = null;
    private IFotaEnvironment environment = null;
    private LocalEnvironment localEnvironment = null;
    /**
     * Last address received through onStartCommand or onBind. It is still null when init passes it
     * to the checker, so the checker only gets a real address through setAddress.
     */
    private String address;
    private FotaRootXmlInfo updateInfo = null;
    /**
     * Default key under which listeners are registered and under which this service sends its
     * callbacks and cancel requests.
     */
    private String fotaKeyName="com.yunos.osupdate.FOTA_UPDATE";
    /**
     * Changed through setStatus so that listeners hear about each new value.
     */
    private int status=STATUS_IDLE;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand only passes the address to the checker built here.
        if (!initialed) {
            CKLOG.Debug(TAG, "UpdateService init");
            initialed = true;
            init();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	if (intent != null) {
    		Bundle bundle = intent.getExtras(); 
    		// The address is passed to the checker that onCreate built.
    		address = bundle.getString("address");
    		updateChecker.setAddress(address);
    	}
    	return startId;
    }
    
    /**
     * The listener thread is created and started before the checker, so a result that reaches
     * setUpdateInfo has a running listener to forward to.
     */
    private void init() {
    	environment = new UpdateEnvironment(this);
		localEnvironment = new LocalEnvironment(this);
    	downloadListener = new UpdateServiceListener(this);
        downloadListener.start();
    	updateChecker = new UpdateChecker(this,address);
    	updateChecker.start();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Bound clients supply the address here, through the extras that
    	// UpdateServiceManager.bindUpdateService puts on the intent.
    	Bundle bundle = intent.getExtras(); 
    	address = bundle.getString("address");
    	updateChecker.setAddress(address);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CKLOG.Debug(TAG, "UpdateService onDestroy");
        // Removes only the listeners under the default key, then stops both helper threads. The
        // fields are nulled so setStatus and setUpdateInfo skip notifications afterwards.
        initialed = false;
        if (downloadListener != null) {
        	downloadListener.unregisterListener(fotaKeyName);
            downloadListener.quit();
            downloadListener = null;
        }
        if (updateChecker != null) {
            updateChecker.quit();
            updateChecker = null;
        }
        localEnvironment.clean();
    }

    @Override
    public boolean onUnbind(Intent intent){
    	return super.onUnbind(intent);
    }
	
	/**
	 * Stores the result even when it is null, which leaves getUpdateInfo returning null and makes
	 * download, verify and delete refuse. The status is set before onGotUpdate is posted, and both
	 * go to the same handler, so clients get the CHECK_OK status change before the update info. A
	 * result with no update is reported as CHECK_ERROR.
	 */
	public synchronized void setUpdateInfo(FotaRootXmlInfo updateInfo) {
		this.updateInfo=updateInfo;
		//有更新
		if(updateInfo!=null&&updateInfo.isHasUpdate()){
   				setStatus(STATUS_CHECK_OK);
   				UTMini.sendUTData("ck_fota_check_success");
   				if(downloadListener!=null){
   					downloadListener.onGotUpdate(fotaKeyName, updateInfo);
   				}
	        
	        //没有更新
		}else{
				UTMini.sendUTData("ck_fota_check_failed");
				setStatus(STATUS_CHECK_ERROR);
		} 
	}
	
	protected synchronized boolean isServiceBusy() {
		return isServiceBusy(this.status);
	}
	
	/**
	 * Static form, so code holding only a status value can apply the same busy rule.
	 */
	public static boolean isServiceBusy(int status){
		if(status==STATUS_CHECKING||status==STATUS_DOWNLOADING||status==STATUS_VERIFYING||status==STATUS_INSTALLING||status==STATUS_DELETING){
			return true;
		}
		return false;
	}
	
	/**
	 * Notifies only on a real change, so setting DOWNLOADING twice gives a single callback. No
	 * notification is sent once the listener thread has stopped or been cleared.
	 */
	public synchronized void setStatus(int status) {
		if(this.status!=status){
			this.status=status;
			if(this.downloadListener!=null&&this.downloadListener.isAlive()){
				this.downloadListener.onServiceStatusChange(this.fotaKeyName, this.status);
			}
		}
	}
	
	public int getStatus (){
		return this.status;
	}

	public UpdateChecker getUpdateChecker() {
		return updateChecker;
	}

	public UpdateServiceListener getDownloadListener() {
		return downloadListener;
	}

	public IFotaEnvironment getEnvironment() {
		return environment;
	}

	public IFotaLocalEnvironment getLocalEnvironment() {
		return localEnvironment;
	}
	
	/**接口实现*****************************************************************************
	 */
	IUpdateService.Stub mBinder = new IUpdateService.Stub() {
		/**
		 * 立刻检查网络更新
		 */
		public int checkUpdate() throws RemoteException {
			// The busy check comes first, then the network check. CHECKING is set before the
			// checker is called, so a second checkUpdate during the check returns SERVICE_BUSY.
			if (isServiceBusy()) {
				return SERVICE_BUSY;
			}
			if(!localEnvironment.isNetworkAvailable()){
				return NETWORK_ERROR;
			}
			CKLOG.Debug(TAG, "UpdateService checkUpdate");
			setStatus(STATUS_CHECKING);
			updateChecker.checkWatchUpdate();		
			// The status stays CHECKING until setUpdateInfo sets it from the actual result.
			
			return OK;
		}
		
		// Uses the same guards and status handling as checkUpdate, but starts the check through
		// check2.
		public int checkUpdate2() throws RemoteException {
			if (isServiceBusy()) {
				return SERVICE_BUSY;
			}
			if(!localEnvironment.isNetworkAvailable()){
				return NETWORK_ERROR;
			}
			CKLOG.Debug(TAG, " UpdateService checkUpdate");
			setStatus(STATUS_CHECKING);
			updateChecker.check2();		
			
			return OK;
		}

		@Override
		public FotaRootXmlInfo getUpdateInfo() throws RemoteException {
			// Returns null before any check has finished, or after a check that delivered null.
			return updateInfo;
		}
		
		/**
		 * 注册升级回调监听器。
		 * @param listener 回调函数接口
		 */
        public void registerListener(String fotaKeyName, IUpdateServiceListener listener) throws RemoteException {
        	// A null key falls back to the default key, the one the service itself uses when it
        	// calls back.
        	if(fotaKeyName==null){
        		fotaKeyName=UpdateService.this.fotaKeyName;
        	}
        	downloadListener.registerListener(fotaKeyName, listener);
        }

		/**
		 * 参数注册过的listener 
		 * @param listener 回调函数接口
		 */
        public void unregisterListener(String fotaKeyName, IUpdateServiceListener listener) throws RemoteException {  
        	if(fotaKeyName==null){
        		fotaKeyName=UpdateService.this.fotaKeyName;
        	}
        	downloadListener.unregisterListener(fotaKeyName,listener);
        }
		
		/**
		 * 开始下载
		 */
		public int download() throws RemoteException {	
			// A busy service returns SERVICE_BUSY with no callback. The network and no-update
			// refusals also notify listeners through onDownloadError, which sets DOWNLOAD_ERROR.
			// The no-update case returns ERROR to the caller while listeners receive NO_UPDATE.
			if (isServiceBusy()) {
				CKLOG.Error(TAG, "UpdateService is busy now!=================");
				return SERVICE_BUSY;
			}
			if(!localEnvironment.isNetworkAvailable()){
				downloadListener.onDownloadError(fotaKeyName,2, NETWORK_ERROR, "\u672a\u8fde\u63a5");
				return NETWORK_ERROR;
			}
			if(updateInfo==null||!updateInfo.isHasUpdate()){
				downloadListener.onDownloadError(fotaKeyName,2, NO_UPDATE, "\u65e0\u5347\u7ea7");
				return ERROR;
			}
			// DOWNLOADING is set before handing off, because the listener thread runs the download
			// asynchronously. Later calls stay refused until that thread reports completion or an
			// error.
			setStatus(STATUS_DOWNLOADING);
	    	downloadListener.download(updateInfo);
	    	return OK;
		}
		
		/**
		 * 取消下载
		 */
		public int cancelDownload() throws RemoteException {
			// Acts only while DOWNLOADING and returns OK in every case. The listener sets CANCEL
			// only when it finds a downloader under the default key.
			if(status==STATUS_DOWNLOADING){
		    	downloadListener.cancelDownload(fotaKeyName);
			}
	    	return OK;
		}
		
		/**
		 * 开始安装
		 */
		public int install() throws RemoteException {		
			if (isServiceBusy()) {
				return SERVICE_BUSY;
			}
			if(updateInfo==null){
				return ERROR;
			}
			return OK;
		}
		
		public int verify() throws RemoteException {
			if (isServiceBusy()) {
				return SERVICE_BUSY;
			}
			if(updateInfo==null){
				return ERROR;
			}
			// VERIFYING counts as busy until each downloaded package's signature is checked.
			setStatus(STATUS_VERIFYING);
			// Each component must have a database record, a local file and a passing verifyPackage
			// check. The && short-circuits, so a missing record or file never reaches
			// verifyPackage. Example: with three components where the second has no record,
			// verified ends false and the status becomes VERIFY_ERROR. An empty component list
			// leaves it true, giving VERIFY_OK. The return is OK either way, so only the status
			// carries the outcome.
			boolean verified = true;
			AppDBUtils dbUtils = new AppDBUtils(UpdateService.this);
			for (SystemAppXmlInfo componentUpdateInfo : updateInfo.getSystemAppXmlInfos()) {
				AppProcessInfo appInfo = dbUtils.getAppProcessInfoByPkgName(componentUpdateInfo.getPackageName());
				verified &= appInfo != null && appInfo.getLocalFile() != null && environment.verifyPackage(new File(appInfo.getLocalFile()));
			}
			setStatus(verified ? STATUS_VERIFY_OK : STATUS_VERIFY_ERROR);
	    	return OK;
		}
	    
	    /**
	     * 获取服务状态
	     * @return 服务状态。
	     */	
		public int getServiceStatus() throws RemoteException {
			return status;
		}
	    
	    /**
	     * 获取下载进度(0-100)
	     * @return 下载进度
	     */
		public int getProgress() throws RemoteException {
			// Reports the last delivered percentage only while downloading. After DOWNLOAD_OK it
			// returns 0.
			return status==STATUS_DOWNLOADING?downloadListener.getProgress():0;
		}
		
		
		@Override
		public int delDownloadApp() throws RemoteException{
			if (isServiceBusy()) {
				return SERVICE_BUSY;
			}
			
			// 版本不存在
           if (updateInfo == null) {
               // Returns the status constant STATUS_DELETED as the result code when no update info
               // is held, without changing the status.
               return STATUS_DELETED;
           }
           setStatus(STATUS_DELETING);
        	   
           AppDBUtils dbUtils = new AppDBUtils( UpdateService.this );
           List<SystemAppXmlInfo> updateList= updateInfo.getSystemAppXmlInfos();
           File zipFile = null;
           // Components with no database record are logged and skipped. For the others, the record
           // is deleted first and then its local file, and the result of the file delete is
           // ignored.
           for (SystemAppXmlInfo componentUpdateInfo : updateList) {
               AppProcessInfo appInfo = dbUtils.getAppProcessInfoByPkgName( componentUpdateInfo.getPackageName() );
               if (appInfo == null) {
                   CKLOG.Error(TAG, "UpdateService appInfo is null");
                   continue;
               }
               dbUtils.deleteAppProcessInfoByPkgName( componentUpdateInfo.getPackageName() );
               
               if (appInfo.getLocalFile()!=null){
                   zipFile = new File(appInfo.getLocalFile());  
                   if ( zipFile!=null){                
                       zipFile.delete();
                   }
               }
               
              CKLOG.Verbose(TAG, " UpdateService zipFile.delete:"+appInfo.getLocalFile());
           }
           
           ((UpdateEnvironment)environment).resetDownloadDir();
           // The download directory has already been reset through a cast that depends on init
           // having created environment as an UpdateEnvironment. DELETEOK then ends the busy
           // DELETING stage.
           setStatus(STATUS_DELETEOK);
           
           return OK;
		}
	};

}

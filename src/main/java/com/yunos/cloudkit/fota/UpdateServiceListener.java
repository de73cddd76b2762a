/*
 * Runs as a handler thread that collects download events and fans them out to remote clients.
 * Download events, and the status changes and check results sent by UpdateService, are posted to
 * the thread's handler and delivered to each IUpdateServiceListener registered under the event's
 * key. Registrations sit in a map from key to list, guarded by this object's monitor, which the
 * delivery runnables also hold, so delivery never overlaps register or unregister. A second map
 * keeps at most one active downloader per key under its own monitor. Downloads start on the
 * handler thread, and completion, error or cancel removes the entry and releases the wake lock
 * taken at start.
 */
package com.yunos.cloudkit.fota;

import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.db.MultiAppDownloader;
import com.yunos.cloudkit.fota.db.MultiFullFotaDownloader;
import com.yunos.cloudkit.fota.db.SplitDownloader;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import android.os.DeadObjectException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServiceListener extends AbstractHandlerThread implements IFotaListener {

	private final String TAG= "UpdateServiceListener";
	
    private UpdateService context=null;
    private IDownloadSpeedLimiter downloadSpeedLimiter = null;
    /**
     * Uses this object as the lock, the same monitor the synchronized register and unregister
     * methods hold.
     */
    private Object lock = this;

    /**
     * Replaced at the start of each download. onDownloadComplete reads it without a null check.
     */
    private DownloadParams downloadParams;
    
    Map<String, List<IUpdateServiceListener>> listeners =new HashMap<String, List<IUpdateServiceListener>>();
    
    public UpdateServiceListener(UpdateService context) {
    	super("UpdateServiceListener");
    	this.context=context;
        downloadSpeedLimiter = new DownloadSpeedLimiter(context);
    }

    public IDownloadSpeedLimiter getDownloadSpeedLimiter(){
    	return downloadSpeedLimiter;
    }
    
    public IFotaEnvironment getEnvironment(){
    	return context.getEnvironment();
    }
    
    public UpdateService getContext(){
    	return context;
    }
    
    /**
     * Last progress value delivered. Repeats are filtered, so reports of 40, 40 and 41 produce two
     * callbacks, and values above 100 are dropped.
     */
    private int oldProgress=0;
    public void onDownloadProgress(final String fotaKeyName, boolean isBegin, final int progress, long completeSize, long totalFileSize) {
    	if (progress <= 100 && progress != oldProgress){
	    	CKLOG.Debug(TAG, TAG + " onDownloadProgress:" + fotaKeyName + " progress:" + progress);
	        oldProgress = progress;
	        // Posted so that client callbacks run on this thread rather than the downloader's.
	        mHandler.post(new Runnable() {
				public void run() {
					try {
						synchronized (lock) {
							List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
							if (ls != null && ls.size() > 0) {
								for (int i = 0; i < ls.size(); i++) {
									// An exception from one callback is logged and the rest of the
									// list still gets this event. A dead client is dropped.
									try {
										ls.get(i).onDownloadProgress(progress);
									} catch (Exception e) {
										CKLOG.Error(TAG, TAG + " onDownloadProgress callback Exception" +e.getMessage());
										if (e instanceof DeadObjectException) {
											// Stepping i back keeps the element that shifts into
											// slot i from being skipped. Example: in [A, B, C]
											// with A dead at i=0, A is removed, i becomes -1 and
											// then 0, and B is called next.
											ls.remove(i--);
										}
									}
								}
							}
						}
					} catch (ConcurrentModificationException e) {
						CKLOG.Error(TAG, TAG + " onDownloadProgress ConcurrentModificationException" +e.getMessage());
					} catch (Exception e) {
						CKLOG.Error(TAG, TAG + " onDownloadProgress Exception" +e.getMessage());
					}
				}
			});
    	}
    }
    
    /**
     * Sends a final 100 progress, unless 100 was already delivered, before the DOWNLOAD_OK status
     * change is posted. Clients therefore see completion progress first. The downloader entry is
     * removed so the same key can download again.
     */
    public void onDownloadComplete(String fotaKeyName, boolean isBegin) {
    	downloadParams.getSpendTime().printBetweenTime();
	    onDownloadProgress(fotaKeyName, isBegin, 100, -1L, -1L);
	    removeDownloader(fotaKeyName);
		context.setStatus(UpdateService.STATUS_DOWNLOAD_OK);
		context.getLocalEnvironment().releaseWakelock();
	}
    
    public void onDownloadError(final String fotaKeyName, int status, final int code, final String msg) {
    	// Creates the parameters when none exist, because UpdateService.download can report an
    	// error before any download has set them.
    	if (downloadParams == null) {
    		downloadParams = new DownloadParams();
    	}
    	downloadParams.getSpendTime().printBetweenTime();
	    CKLOG.Error(TAG, "onDownloadError:" + fotaKeyName + " msg:" + msg);
	    removeDownloader(fotaKeyName);
		context.setStatus(UpdateService.STATUS_DOWNLOAD_ERROR);
		context.getLocalEnvironment().releaseWakelock();
        
        mHandler.post(new Runnable() {
			public void run() {
				try {
					synchronized (lock) {
						List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
						if (ls != null && ls.size() > 0) {
							for (int i = 0; i < ls.size(); i++) {
								try {
									ls.get(i).onDownloadError(code, msg);
								} catch (Exception e) {
									CKLOG.Error(TAG, TAG + " onDownloadError callback Exception" +e.getMessage());
									if (e instanceof DeadObjectException) {
										ls.remove(i--);
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					CKLOG.Error(TAG, TAG + " onDownloadError ConcurrentModificationException" +e.getMessage());
				} catch (Exception e) {
					CKLOG.Error(TAG, TAG + " onDownloadError Exception" +e.getMessage());
				}
			}
		});
    }
    
    /**
     * Posts the change so clients receive status callbacks in the same order that setStatus made
     * them.
     */
    public void onServiceStatusChange(final String fotaKeyName,final int status) {
    	CKLOG.Debug(TAG, TAG + " onServiceStatusChange:" + fotaKeyName + " status:" + status);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					synchronized (lock) {
						List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
						if (ls != null && ls.size() > 0) {
							for (int i = 0; i < ls.size(); i++) {
								try {
									ls.get(i).onServiceStatusChange(status);
								} catch (Exception e) {
									CKLOG.Error(TAG, TAG + " onServiceStatusChange callback Exception" +e.getMessage());
									if (e instanceof DeadObjectException) {
										ls.remove(i--);
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					CKLOG.Error(TAG, TAG + " onServiceStatusChange ConcurrentModificationException" +e.getMessage());
				} catch (Exception e) {
					CKLOG.Error(TAG, TAG + " onServiceStatusChange Exception" +e.getMessage());
				}
			}
		});
    } 
    
    public void onGotUpdate(final String fotaKeyName,final FotaRootXmlInfo info) {
    	CKLOG.Debug(TAG, TAG + " onGotUpdate:" + fotaKeyName);
        mHandler.post(new Runnable() {
			public void run() {
				try {
					synchronized (lock) {
						List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
						if (ls != null && ls.size() > 0) {
							for (int i = 0; i < ls.size(); i++) {
								try {
									ls.get(i).onGotUpdate(info);
								} catch (Exception e) {
									CKLOG.Error(TAG, TAG + " onGotUpdate callback Exception" +e.getMessage());
									if (e instanceof DeadObjectException) {
										ls.remove(i--);
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					CKLOG.Error(TAG, TAG + " onGotUpdate ConcurrentModificationException" +e.getMessage());
				} catch (Exception e) {
					CKLOG.Error(TAG, TAG + " onGotUpdate Exception" +e.getMessage());
				}
			}
		});
    }
    
    /**
     * A first registration creates the list for that key. A listener already in the list, by
     * equals, is not added twice.
     */
    public synchronized void registerListener(String fotaKeyName, IUpdateServiceListener listener) {
    	CKLOG.Debug(TAG, TAG + " registerListener:" + fotaKeyName);
    	List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
    	if(ls==null){
    		ls=new ArrayList<IUpdateServiceListener>();
    	}
		if (!ls.contains(listener)) {
			ls.add(listener);
		}
		listeners.put(fotaKeyName, ls);
	}
	
	/**
	 * A null key clears every key. Any other key drops that key's whole list.
	 */
	public synchronized void unregisterListener(String fotaKeyName) {
		CKLOG.Debug(TAG, TAG + " unregisterAllListener:" + fotaKeyName);
		if(fotaKeyName==null) {
			listeners.clear();
		} else {
			listeners.remove(fotaKeyName);
		}
	}
     
	/**
	 * Removes one listener. An unknown key does nothing.
	 */
	public synchronized void unregisterListener(String fotaKeyName, IUpdateServiceListener listener) {
		CKLOG.Debug(TAG, TAG + " unregisterListener:" + fotaKeyName);
		List<IUpdateServiceListener> ls=listeners.get(fotaKeyName);
		if(ls!=null){
			ls.remove(listener);
			listeners.put(fotaKeyName, ls);
		}
	}
    
    /**
     * Active downloaders by key. An existing entry makes a new download request for that key do
     * nothing: no callback, and the status stays as the caller set it.
     */
    private Map<String, IDownloader> downloaders= new HashMap<String, IDownloader>();
    
    public void download(final FotaRootXmlInfo fotaRootXmlInfo) {
        mHandler.post(new Runnable() {
            public void run() {
            	CKLOG.Debug(TAG, TAG + " download is runing....");
            	synchronized (downloaders) {
	            	CKLOG.Debug(TAG, TAG + " download is doing....");
	            	if (!downloaders.containsKey(fotaRootXmlInfo.getFotaKeyName())) {
	            		context.getLocalEnvironment().acquireWakelock();
	            		downloadParams = new DownloadParams();
	        			// With error "NoError", a split count of 0 selects a full-package download
	        			// and a count above 1 selects a split download. Every other case picks by
	        			// app count. Example: NoError with a split count of 1 and two apps falls
	        			// through to MultiAppDownloader. The wake lock taken above is released by
	        			// the completion, error or cancel paths.
	        			if("NoError".equals(fotaRootXmlInfo.getError())&&fotaRootXmlInfo.getSplitNum()==0){
	        				IDownloader downloader= new MultiFullFotaDownloader(fotaRootXmlInfo, UpdateServiceListener.this);
	        				downloaders.put(fotaRootXmlInfo.getFotaKeyName(), downloader);
	        				downloader.download(downloadParams);
	        			}else if("NoError".equals(fotaRootXmlInfo.getError())&&fotaRootXmlInfo.getSplitNum()>1){
	        				IDownloader downloader= new SplitDownloader(fotaRootXmlInfo, UpdateServiceListener.this);
	        				downloaders.put(fotaRootXmlInfo.getFotaKeyName(), downloader);
	        				downloader.download(downloadParams);
	        			}else if(fotaRootXmlInfo.getSystemAppXmlInfos().size()==1){
	        				IDownloader downloader=new MultiAppDownloader(fotaRootXmlInfo, UpdateServiceListener.this);
	        				// The key is rewritten before the map put, so the entry is stored
	        				// under the app key rather than the key the request arrived with.
	        				fotaRootXmlInfo.setFotaKeyName("com.yunos.osupdate.APP_UPDATE");
	        				downloaders.put(fotaRootXmlInfo.getFotaKeyName(), downloader);
	        				downloader.download(downloadParams);        				
	        			}else if(fotaRootXmlInfo.getSystemAppXmlInfos().size()>1){
                            IDownloader downloader=new MultiAppDownloader(fotaRootXmlInfo, UpdateServiceListener.this);
                            fotaRootXmlInfo.setFotaKeyName("com.yunos.osupdate.APP_UPDATE");
                            downloaders.put(fotaRootXmlInfo.getFotaKeyName(), downloader);
                            downloader.download(downloadParams);                            
	        			}else{
	        				// With no apps, the error path runs. It calls removeDownloader while
	        				// this thread already holds the downloaders monitor, which Java allows
	        				// because monitors are reentrant.
	        				onDownloadError(fotaRootXmlInfo.getFotaKeyName(), 2, UpdateService.NO_UPDATE, "\u65e0\u66f4\u65b0");
	        			}
	        		}
		        }
            }
        });
    }
    
    /**
     * Returns the removed downloader, or null if none was active for that key.
     */
    public IDownloader removeDownloader(String fotaKeyName) {
    	synchronized (downloaders) {
    		return downloaders.remove(fotaKeyName);
    	}
    }
    
    /**
     * Wake lock release and CANCEL happen only when a downloader was actually removed for that
     * key.
     */
    public void cancelDownload(String fotaKeyName) {
    	IDownloader downloader=removeDownloader(fotaKeyName);
    	if(downloader != null) {
    		downloader.cancelDownload();
    		context.getLocalEnvironment().releaseWakelock();
    		context.setStatus(UpdateService.STATUS_CANCEL);
    	}
    }
    
    public int getProgress() {
    	return oldProgress;
    }
}

/*
 * Downloads one FOTA package into a temp file beside its final name, then renames it and reports
 * progress, completion or errors to the listener. download fills in a missing URL from the root
 * info, init resolves the paths and creates or reuses the temp file, and startDownload makes a
 * first request to learn the size. It then preallocates the file and splits the remaining bytes
 * among three DownloadThread workers, each with its own connection and file handle. The calling
 * thread polls the workers' volatile fields in progressShow until all finish. The shared volatile
 * status lets cancelDownload stop the workers between buffer reads.
 */
package com.yunos.cloudkit.fota.db;

import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.api.IDownloader;
import com.yunos.fotasdk.client.IDownloadSpeedLimiter;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.client.IFotaListener;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpHost;

public class MultiFullFotaDownloader implements IDownloader {
	private final String TAG = "MultiFullFotaDownloader";
	
	/**
	 * Created in startDownload and read by progressShow and allFinished, so it is null until a
	 * download reaches the split step.
	 */
	private DownloadThread[] threads;
	private static final int threadNum = 3;
	
	private FotaRootXmlInfo fotaRootXmlInfo;
	private volatile int status = -1; // 0: ready // 1: downloading // 2：download stop // 3: download cancelled // 4 download completed
	
	private String localPath;//文件的存贮路径
	private String localName;//文件的存贮名称
	/**
	 * Total package size: the content length, plus the resumed offset when the server answers 206.
	 */
	private long fileSize;
	private File fileTemp = null;
	private File downFile = null;
	
	private IFotaListener listener;
	private IFotaEnvironment environment; //数据获取类
	private IDownloadSpeedLimiter downloadSpeedLimiter;//速度采集延时操作类
	
	/**
	 * The environment and speed limiter are taken from the listener once, here, so the listener
	 * must not be null.
	 */
	public MultiFullFotaDownloader(FotaRootXmlInfo fotaRootXmlInfo, IFotaListener listener){
		this.fotaRootXmlInfo = fotaRootXmlInfo;
		this.listener = listener;
		environment = listener.getEnvironment();
		
		downloadSpeedLimiter = listener.getDownloadSpeedLimiter();
	}
	
	//ready状态处理
	private boolean init(DownloadParams downloadParams){
		boolean rs = false;
		try
		{
			localName = FotaUtils.getFileName(downloadParams.getDownloadUrl());
			localPath = environment.getFileDownloadDir(fotaRootXmlInfo.getFotaKeyName());

			if (localPath == null)
			{
				status = 2;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, 210, "storage dir not ready!");
			}
			else
			{
				downFile = new File(localPath, localName);
				CKLOG.Debug(TAG, "FotaDownloader download file getAbsolutePath:" + downFile.getAbsolutePath());
				if (downFile.exists()) {
					status = 4;
					CKLOG.Debug(TAG,  downFile.getAbsolutePath()+"  have downloaded(FotaDownloader),and size is:"+downFile.length());
					listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), true);
				} else {
					// An existing temp file is kept, and startDownload uses its length as the
					// resume offset.
					fileTemp = new File(localPath, localName + downloadParams.getTempSuffixName());
					if (!fileTemp.exists()) {
						CKLOG.Debug(TAG, "FotaDownloader createNewFile file:"+fileTemp.getName());
						fileTemp.createNewFile();
					}
					status = 0;
					rs = true;
				}
			}
		}
		catch(IOException e)
		{
			CKLOG.Debug(TAG, "FotaDownloader IO error:"+e.getMessage());
			status = 2;
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, UpdateService.ERROR, "IOException:"+e.getMessage());
		}
		
		return rs;
	}
	
	@Override
	public void download(DownloadParams downloadParams) {
		if(downloadParams == null)downloadParams = new DownloadParams();
		if(downloadParams.getDownloadUrl() == null || "".equals(downloadParams.getDownloadUrl()))
			downloadParams.setDownloadUrl(fotaRootXmlInfo.getDownloadUrl());
		
		boolean flag = init(downloadParams);
		// status is checked again so that a cancel arriving after init does not start the
		// transfer.
		if(flag && status == 0){
			status = 1;
			startDownload(downloadParams);//ready状态执行下载
		}
	}

	@Override
	public boolean cancelDownload() {//取消下载
		CKLOG.Debug(TAG, "FotaDownloader=========cancelDownload======");
		// Only sets the flag. Workers see it after their next read, and startDownload then deletes
		// the temp file and skips the rename without calling the listener.
		status = 3;
		return true;
	}
	
	public void startDownload(DownloadParams downloadParams){
		FileOutputStream fileOutStream = null;
		InputStream inputStream = null;
		HttpURLConnection connection = null;
		long fileOffset = 0;
		long currentPartSize;
		try{
			boolean isRange = false;
			// The bytes already in the temp file give the resume offset. For example, a 4000-byte
			// temp file gives fileOffset 4000 and isRange true.
			fileOffset = fileTemp.length();
			if (fileOffset > 0) {
				isRange = true;
			}
			CKLOG.Debug(TAG, "FotaDownloader remote url:" + downloadParams.getDownloadUrl());
			connection = getDownloadConnection(downloadParams);
			int responseCode = connection.getResponseCode();
			CKLOG.Debug(TAG, "FotaDownloader responseCode:"+responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("responseCode error");
			}
			
			// getContentLength is an int and is -1 when the server sends no length, which the
			// fileSize <= 0 check below reports.
			fileSize = connection.getContentLength();
			
			// A 206 reply's length covers only the rest of the file. For example, offset 4000 plus
			// 6000 remaining gives fileSize 10000.
			if (isRange && responseCode == HttpURLConnection.HTTP_PARTIAL) {
				fileSize += fileOffset;
			} else if (isRange) {
				// the whole file is sent again, so the leftover temp file is started over
				fileOffset = 0;
				fileTemp.delete();
				fileTemp.createNewFile();
			}
			
			if (fileSize <= 0) {
				status = 2;
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, 202, "getContentLength fileSize<=0");
				return;
			}
			
			if (fileOffset > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("FotaDownloader responseCode error");
			}
			
			if (fileOffset > 0) {
				// For example, 4000 * 100 / 10000 gives 40 percent before any worker starts.
				int currentProgress = (int) (fileOffset * 100 / fileSize);
				listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(), true, currentProgress,fileOffset, fileSize);
			}
			
			// The temp file already holds every byte, so it is renamed without starting any
			// worker.
			if (fileTemp.length() >= fileSize) {
				boolean renameResult = fileTemp.renameTo(downFile);
				if (!renameResult) {
					throw new IOException("FotaDownloader file renameTo fail");
				} else {
					status = 4;
					CKLOG.Debug(TAG,  downFile.getAbsolutePath()+"  (FotaDownloader)have downloaded,and size is:"+downFile.length());
					listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), true);
					return;
				}
			}
            // Only the bytes still missing need free space in the download directory.
            if(!environment.isDownloadDirEnough(fileSize-fileTemp.length())){
                 	status = 2;
                    listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, 210, "storage not ready");
                    return;
            }
            
            // The +1 rounds the share up so three parts cover the whole remainder. For example,
            // 6000 remaining bytes from offset 4000 give parts of 2001 starting at 4000, 6001 and
            // 8002.
            currentPartSize = (fileSize - fileOffset) / threadNum + 1;
            RandomAccessFile randOut = new RandomAccessFile(fileTemp, "rw");
            // Setting the full length lets each worker seek to its own start and write
            // independently.
            randOut.setLength(fileSize);
            randOut.close();
            
            threads = new DownloadThread[threadNum];
            for(int i = 0; i < threadNum; i++){  
                long startPos = i * currentPartSize + fileOffset;
                // Each worker gets its own handle, already positioned at its start, and the worker
                // closes it.
                RandomAccessFile currentPart = new RandomAccessFile(fileTemp, "rw");
                currentPart.seek(startPos);  
                threads[i] = new DownloadThread(downloadParams, startPos, currentPartSize, currentPart);
                // The threads are not joined: progressShow waits for them by polling their
                // finished flags.
                new Thread(threads[i]).start();  
            }
            
            progressShow(downloadParams, fileSize);
            // The temp file is preallocated to full size, so a broken or cancelled run can't be
            // resumed from it: it is dropped, and a worker's failure is reported as the run's.
            for (DownloadThread dt : threads) {
                if (dt.error != null || status == 3) {
                    fileTemp.delete();
                }
                // The workers are checked in array order, so the first one with an error decides
                // the exception. An IOException is rethrown as is, so the matching catch below
                // handles it.
                if (dt.error instanceof IOException) {
                    throw (IOException) dt.error;
                } else if (dt.error != null) {
                    throw new IOException(dt.error);
                }
            }

            if (status != 3) {
    			boolean renameResult = fileTemp.renameTo(downFile);
    			if (!renameResult) {
    				throw new IOException("file renameTo fail");
    			} else {
    				status = 4;
    				// false here marks a fresh download, unlike the true sent when the file was
    				// already complete.
    				listener.onDownloadComplete(fotaRootXmlInfo.getFotaKeyName(), false);
    				return;
    			}
    		}
		}catch(SocketTimeoutException e){
			status = 2;
			CKLOG.Error(TAG, "FotaDownloader SocketTimeoutException error:"+e.getMessage());
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, 204, "SocketTimeoutException:"+e.getMessage());
		}catch(SocketException e){
			status = 2;
			CKLOG.Error(TAG, "FotaDownloader SocketException error:"+e.getMessage());
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, UpdateService.NETWORK_ERROR, "SocketException:"+e.getMessage());
		}catch(IOException e){
			status = 2;
			CKLOG.Error(TAG, "FotaDownloader IOException error:"+e.getMessage());
			// An IOException can come from a full disk, so free space is checked again to choose
			// between code 210 and the general error.
			if(!environment.isDownloadDirEnough(fileSize - fileOffset)){
				listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, 210, "IOException:storage not ready");
				return;
			}
			listener.onDownloadError(fotaRootXmlInfo.getFotaKeyName(), status, UpdateService.ERROR, "IOException:"+e.getMessage());
		}finally{
			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (IOException e) {
					CKLOG.Error(TAG, "FotaDownloader FileOutputStream IOException:"+e.getMessage());
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					CKLOG.Error(TAG, "FotaDownloader InputStream IOException:"+e.getMessage());
				}
			}

			// Closes only the first request's connection; each worker disconnects its own.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/*连接httpurlconnection*/
	public HttpURLConnection getDownloadConnection(DownloadParams downloadParams) throws IOException {
		URL url = new URL(downloadParams.getDownloadUrl());
		HttpURLConnection connection = null;
		HttpHost httpHost = downloadParams.getProxyHost();
		if (httpHost == null) {
			connection = (HttpURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpHost.getHostName(), httpHost.getPort())));
		}
		connection.setConnectTimeout(downloadParams.getConnectTimeout());
		connection.setReadTimeout(downloadParams.getReadTimeout());
		connection.setRequestMethod("GET");
		connection.setUseCaches(false);
		connection.connect();
		return connection;
	}
	
	/**
	 * Busy-waits until every worker is finished. Progress counts only the bytes written in this
	 * run, not the resumed offset, and is reported at most once per getProgressTime milliseconds.
	 * The speed limiter is called on every pass with the total so far and the time since the
	 * previous pass.
	 */
	private void progressShow(DownloadParams downloadParams, long fileSize) {
		int length = 0;
		long time = System.currentTimeMillis();
		long time_ = System.currentTimeMillis();
		while(!allFinished()){
			length = 0;
        	for(DownloadThread dt : threads){  
            	length += dt.length;
			}
			if(System.currentTimeMillis() - time > downloadParams.getProgressTime()){//达到规定的延迟时间再更新，延时执行本体操作
				// The 100L makes the product a long, so large byte counts cannot overflow int. For
				// example, 3000 of 10000 gives 30.
				int progress = (int)(length*100L / fileSize);
				listener.onDownloadProgress(fotaRootXmlInfo.getFotaKeyName(), false, progress,length, fileSize);
				time = System.currentTimeMillis();
			}		
			//速度采集延时操作
     		downloadSpeedLimiter.limitDownloadSpeed(length, System.currentTimeMillis() - time_);
     		time_ = System.currentTimeMillis();
        }
	}
	
	/**
	 * Workers set finished in their finally block, so a failed worker also counts as finished.
	 */
	private boolean allFinished() {
		for (DownloadThread dt : threads) {
			if (!dt.finished) {
				return false;
			}
		}
		return true;
	}

	 /**
	  * Its fields are volatile because progressShow and startDownload read them from another
	  * thread.
	  */
	 private class DownloadThread implements Runnable{  
		
		 	private DownloadParams downloadParams;
	        private long startPos;  
	        private long currentPartSize;  
	        private RandomAccessFile currentPart;  
	        private volatile int  length;  
	        private volatile boolean finished;
	        /**
	         * Holds any exception thrown by run; startDownload reads it only after all workers
	         * finish.
	         */
	        private volatile Exception error;
	         
	        public DownloadThread(DownloadParams downloadParams, long startPos, long currentPartSize, RandomAccessFile currentPart) {
	        	this.length = 0;
	            this.downloadParams = downloadParams;  
	            this.startPos = startPos;  
	            this.currentPartSize = currentPartSize;  
	            this.currentPart = currentPart;  
	        }  
	          
	        @Override  
	        public void run() { 
	            HttpURLConnection connection = null;
	            InputStream is = null;
	            try {  
	            	// Each worker requests the whole URL and reaches its absolute startPos, which
	            	// includes fileOffset, by throwing away the bytes before it.
	            	connection = getDownloadConnection(downloadParams);
		            is = connection.getInputStream();  
		            // skip may skip less than asked (what is buffered), so it runs until startPos.
		            for (long left = this.startPos; left > 0; ) {
		                long n = is.skip(left);
		                if (n <= 0) {
		                    // If skip makes no progress, one byte is read to tell a stalled buffer
		                    // from the end of the stream; at the end, skipping stops.
		                    if (is.read() < 0) break;
		                    n = 1;
		                }
		                left -= n;
		            }
		            byte[] bt = new byte[10 * 1024];  
		            int len = -1;
		            // Reading ends once this worker has written its share or the stream ends.
		            while(length < currentPartSize && (len = is.read(bt)) != -1){                
		                // Checked after each read, so a cancel takes effect within one 10 KB
		                // buffer.
		                if (status == 3) {
							CKLOG.Debug(TAG, "=======FotaDownloader cancel download=======");
							break;
						}
		                currentPart.write(bt, 0 ,len);  
		                length += len;
		            }  
		            currentPart.close();  
		            is.close();  
	            } catch (Exception e) {  
	               e.printStackTrace();
	               error = e;
	            } finally {
	               if (is != null) {
	                   try {
	                       is.close();
	                   } catch (IOException e) {
	                       CKLOG.Error(TAG, "FotaDownloader InputStream IOException:"+e.getMessage());
	                   }
	               }
	               try {
	                   currentPart.close();
	               } catch (IOException e) {
	                   CKLOG.Error(TAG, "FotaDownloader RandomAccessFile IOException:"+e.getMessage());
	               }
	               if (connection != null) {
	                   connection.disconnect();
	               }
	               // Set in finally so that progressShow stops waiting even when this worker
	               // fails.
	               finished = true;
	            }
	        }  
	    }  
}

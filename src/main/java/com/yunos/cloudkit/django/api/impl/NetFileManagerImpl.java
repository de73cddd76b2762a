/*
 * Carries out file uploads and downloads through the client returned by
 * HttpDjangoClient.regeisterClient. A new client is registered on each call from the caller's
 * cuuid, a millisecond timestamp, the profile's kp and the environment. Uploads hash the file with
 * MD5, send it in one direct request, and report progress and the returned file id to the
 * listener. Downloads check external storage and look up the file's name and size, then stream the
 * download response into DemoUtils' test directory while reporting progress and finally the saved
 * path. The async variants run the blocking methods on a new thread.
 */
package com.yunos.cloudkit.django.api.impl;

import android.os.Environment;

import org.apache.http.util.TextUtils;
import com.google.gson.Gson;
import com.alvenix.fiyta.utils.DemoUtils;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.api.IdcFileListener;
import com.yunos.cloudkit.django.api.NetFileManager;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.exception.TransferCanceledException;
import com.yunos.cloudkit.django.impl.HttpDjangoClient;
import com.yunos.cloudkit.django.io.DownloadResponseHelper;
import org.apache.commons.io.IOUtils;
import com.yunos.cloudkit.django.io.TransferredListener;
import com.yunos.cloudkit.django.io.output.ProgressOutputStream;
import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;
import org.apache.commons.io.FilenameUtils;
import com.yunos.cloudkit.django.util.MD5Utils;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.OSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetFileManagerImpl extends NetFileManager {
	private final static String TAG = NetFileManagerImpl.class.getName();
	/**
	 * Shared by all instances and read on every call; it starts as ONLINE and each constructor run
	 * may overwrite it.
	 */
	private static Env env = Env.ONLINE;

	/**
	 * Maps the env_mode metadata: "online" or "pre" in any case selects ONLINE, "daily" selects
	 * DAILY, and any other value leaves env as it was.
	 */
	public NetFileManagerImpl() {
		String envMode = OSUtils
				.getAppMetaData("env_mode");
		if (envMode.equalsIgnoreCase("online")
				|| envMode.equalsIgnoreCase("pre")) {
			env = Env.ONLINE;
		} else if (envMode.equalsIgnoreCase("daily")) {
			env = Env.DAILY;
		}
	}

	private static final String APP_KEY = "test1234";

	private static final String APP_SECRET = "test1234";

	private static final String UID = "uid";

	private static final String ACL = "acl";

	/**
	 * Blocks until the upload request returns; the listener gets progress during the transfer and
	 * then onUpLoadResult, with code 0 and the server file id on success.
	 */
	@Override
	public boolean uploadFile(final String cuuid, final File file,
			final IdcFileListener listener) {
		UTMini.sendUTData("ck_django_uploadFile");
		CKLOG.Debug(TAG, "开始计算MD5，用于秒传...");
		// Stays null if hashing throws, and the request is then sent without an MD5 (checked
		// below) rather than aborting.
		String fileMd5 = null;
		try {
			fileMd5 = MD5Utils.getFileMD5String(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Read once so every progress callback divides by the same total; for example, 512 of 2048
		// bytes reports 25.
		final long fileLength = file.length();
		FileUpReq upReq = new FileUpReq(file, new TransferredListener() {
			public void onTransferred(long transferredCount) {
				if (listener != null) {
					listener.onProgress((int) (transferredCount * 100 / fileLength));
				}
				CKLOG.Debug(TAG, "已上传：" + transferredCount + ";length=" + file.length()
						+ ";progress=" + transferredCount * 100
						/ file.length());
			}
		});
		upReq.setExt(FilenameUtils.getExtension(file.getName()));
		if (fileMd5 != null) {
			CKLOG.Debug(TAG, "MD5为：" + fileMd5);
			upReq.setMd5(fileMd5);
		}

		String timestampStr = String.valueOf(System.currentTimeMillis());
		FileUpResp resp = HttpDjangoClient.regeisterClient(cuuid, timestampStr, CloudKitProfile.getKp(), env)
				.getFileApi().uploadDirect(upReq);

		if (resp != null && resp.isSuccess()) {
			Gson gson = new Gson();
			StringBuffer sb = new StringBuffer("上传文件成功");
			// isRapid only changes the log text; the success handling is the same either way.
			if (resp.isRapid()) {
				sb.append(",此文件为秒传" + " ");
			}
			sb.append("\n").append(gson.toJson(resp.getFileInfo()));
			CKLOG.Debug(TAG, sb.toString());
			if (listener != null) {
				listener.onUpLoadResult(true, 0, resp.getFileInfo().getId());
			}
			UTMini.sendUTData("ck_django_uploadFile_success");
			return true;
		} else {
			CKLOG.Debug(TAG, "上传文件失败, Code: "+ (resp == null ? 400 : resp.getCode()) + resp);
			// A null response has no server code, so it is reported as 400.
			int code = (resp==null) ? 400 : resp.getCode();
			if (listener != null) {
				listener.onUpLoadResult(false, code, "");
				UTMini.sendUTData("ck_django_uploadFile_failed", code, resp==null?"网络异常":resp.getMsg());
			}
			return false;
		}

	}

	/**
	 * Returns the absolute path of the saved file, or an empty string on each failure path, and
	 * reports the same outcome through onDownLoadResult.
	 */
	@Override
	public String downloadFile(String cuuid, String id,
			final IdcFileListener listener) {
		UTMini.sendUTData("ck_django_downloadFile");
		String filePath = "";
		// Checked before any network call; without mounted storage the result is code -1 and no
		// client is created.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CKLOG.Debug(TAG, "没有外置存储,无法下载！");
			if (listener != null) {
				listener.onDownLoadResult(false, -1, "");
			}
			UTMini.sendUTData("ck_django_downloadFile_failed", -1, "没有外置存储,无法下载！");
			return filePath;
		}

		// Kept when the metadata response is null or lists no files; a listed file with an empty
		// name gets the current millisecond time instead.
		String fileName = "test";
		String fileIds = id;

		GetFilesMetaReq getFilesMetaReq = new GetFilesMetaReq(id);
		String timestampStr = String.valueOf(System.currentTimeMillis());
		DjangoClient client = HttpDjangoClient.regeisterClient(cuuid, timestampStr, CloudKitProfile.getKp(), env);
		GetFilesMetaResp r = client.getFileApi().getFilesMeta(getFilesMetaReq);

		long fileSize = 0l;
		// Only the first metadata entry is used, for both name and size; without it fileSize stays
		// 0.
		if (r != null && r.getFilesMeta().size() > 0) {
			fileSize = r.getFilesMeta().get(0).getSize();
			fileName = r.getFilesMeta().get(0).getName();
			if (TextUtils.isEmpty(fileName)) {
				fileName = String.valueOf(System.currentTimeMillis());
			}
		}

		long offset = 0l;

		FilesDownReq filesdownReq = new FilesDownReq(fileIds);

		// A separate request from the metadata lookup, made whether or not metadata came back.
		FilesDownResp resp = client.getFileApi().downloadBatch(filesdownReq);

		if (resp != null && resp.isSuccess()) {
			try {
				File dir = DemoUtils.getDjangoTestDir();
				InputStream inputStream = resp.getResp().getEntity()
						.getContent();
				// This path releases the response itself and returns early with code 0.
				if (inputStream == null) {
					CKLOG.Debug(TAG, "InputStream is null!");
					if (listener != null) {
						listener.onDownLoadResult(false, 0, "");
					}
					client.release(resp);
					return "";
				}
				final File file = new File(dir, fileName);
				// Both paths are made canonical, and the target must start with the directory plus
				// a separator, so a name with ".." that resolves outside is rejected; that
				// IOException lands in the general catch below.
				String dirPath = dir.getCanonicalPath() + File.separator;
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("Invalid file name: " + fileName);
				}

				// Final copy of fileSize so the anonymous listener can capture it.
				final long l = fileSize;
				TransferredListener transListener = new TransferredListener() {
					public void onTransferred(long transferredCount) {
						CKLOG.Debug(TAG, file.getName() + " 已下载 :" + transferredCount
								+ ";total size=" + l);
						if (listener != null) {
							// An unknown size (0) keeps progress at 0 instead of dividing by zero;
							// otherwise 300 of 1200 bytes gives 25.
							if (l == 0) {
								listener.onProgress(0);
							} else {
								listener.onProgress((int) (transferredCount * 100 / l));
							}
						}
					}
				};
				filePath = writeSingleFile(file, inputStream, offset,
						transListener);
				if (listener != null) {
					listener.onDownLoadResult(true, 0, filePath);
				}
				UTMini.sendUTData("ck_django_downloadFile_success");
			} catch (TransferCanceledException e) {
				CKLOG.Debug(TAG, "已取消下载文件！");

				if (listener != null) {
					listener.onDownLoadResult(false, 0, "");
				}
				UTMini.sendUTData("ck_django_downloadFile_failed", 0, "已取消下载文件！");
			} catch (Exception e) {
				CKLOG.Error(TAG, "下载文件流时产生异常： " + e.getMessage());
				e.printStackTrace();

				if (listener != null) {
					listener.onDownLoadResult(false, 0, "");
				}

				UTMini.sendUTData("ck_django_downloadFile_failed", 0, "下载文件流时产生异常： " + e.getMessage());
			}
		} else {
			CKLOG.Debug(TAG, "文件不分块下载失败:" + resp);

			if (listener != null) {
				// A null response is reported as code 400, otherwise with the server's code.
				listener.onDownLoadResult(false, resp == null ? 400 : resp.getCode(), "");
			}
			UTMini.sendUTData("ck_django_downloadFile_failed", resp == null ? 400 : resp.getCode(),
					resp == null ? "" : resp.getMsg());
		}
		// Reached after success, failure or a caught exception. The storage check returns before a
		// client exists, and the null-stream return releases the response itself.
		client.release(resp);
		return filePath;
	}

	/**
	 * With offset 0 the file is created or truncated and written through a ProgressOutputStream
	 * that feeds transListener, and the finally block closes it even when the copy throws.
	 */
	private String writeSingleFile(File file, InputStream inputStream,
			long offset, TransferredListener transListener) throws IOException {
		DownloadResponseHelper downloadResponseHelper = new DownloadResponseHelper();
		if (offset == 0) {
			ProgressOutputStream os = null;
			try {
				os = new ProgressOutputStream(new FileOutputStream(file),
						transListener);
				downloadResponseHelper.writeSingleFile(inputStream, os);
				CKLOG.Debug(TAG, "已全部下载完成:" + file.getAbsolutePath());
				return file.getAbsolutePath();
			} finally {
				IOUtils.closeQuietly(os);
			}
		} else {
			downloadResponseHelper.writeSingleFile(inputStream, file, offset,
					transListener);
			return file.getAbsolutePath();
		}
	}

	@Override
	public void asyncUploadFile(final String cuuid, final File file, final IdcFileListener listener) {
		// Starts a new thread on each call; the result reaches the caller only through the
		// listener, whose callbacks run on that thread.
		new Thread(new Runnable() {
			public void run() {
				uploadFile(cuuid, file, listener);
			}
		}).start();
	}

	@Override
	public void asyncDownloadFile(final String cuuid, final String id, final IdcFileListener listener) {
		// One new thread per download, as in asyncUploadFile, with the outcome delivered only
		// through the listener.
		new Thread(new Runnable() {
			public void run() {
				downloadFile(cuuid, id, listener);
			}
		}).start();
	}

}

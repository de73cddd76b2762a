package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;

/**
 * The file server's file calls. Each answers with a response object, whose code tells a failure
 * (DJANGO_400 where the server could not be reached).
 */
public interface FileApi {

	FileUpResp uploadDirect(FileUpReq req);

	GetFilesMetaResp getFilesMeta(GetFilesMetaReq req);

	/** On success the response holds the open stream: pass it to DjangoClient.release after. */
	FilesDownResp downloadBatch(FilesDownReq req);
}

package com.yunos.cloudkit.django.module.resp;

import com.yunos.cloudkit.django.module.BaseDownResp;

/**
 * 文件下载结果
 *
 */

public class FilesDownResp extends BaseDownResp{

}

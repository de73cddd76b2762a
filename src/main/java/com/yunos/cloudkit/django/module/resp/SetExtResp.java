package com.yunos.cloudkit.django.module.resp;

/**
 * 一般为改文件修改的扩展属性，与{@link DjangoFileInfoRespWrapper } 相同
 */
public class SetExtResp extends DjangoFileInfoRespWrapper{

}

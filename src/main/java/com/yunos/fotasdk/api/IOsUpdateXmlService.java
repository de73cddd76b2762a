package com.yunos.fotasdk.api;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.util.Map;

/** Asks the update server for the descriptor that matches the device parameters. */
public interface IOsUpdateXmlService {
    FotaRootXmlInfo getUpdateInfoFromRemote(String url, Map<String, String> params) throws Exception;
}

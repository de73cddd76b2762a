package com.yunos.cloudkit.django.api.enums;

import com.yunos.cloudkit.django.config.ServerAddress;
import com.yunos.cloudkit.django.util.DjangoConstant;

/**
 * The file server's calls: the path of each and its verb. Uploads go to the upload host,
 * downloads to the download host, metadata to the API host of the environment set last.
 */
public enum FileApiInfo {

    UPLOAD_DIRECT("django/file/upload", HttpMethod.POST),
    GET_FILES_META("django/file/meta", HttpMethod.GET),
    DOWNLOAD_BATCH("django/file/download", HttpMethod.GET);

    private static ServerAddress serverAddress;

    private final String api;
    private final HttpMethod method;

    FileApiInfo(String api, HttpMethod method) {
        this.api = api;
        this.method = method;
    }

    public static void setServerAddress(ServerAddress address) {
        serverAddress = address;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        String host = this == UPLOAD_DIRECT ? serverAddress.getUpServerHost()
                : this == DOWNLOAD_BATCH ? serverAddress.getDlServerHost() : serverAddress.getApiServerHost();
        return String.format(DjangoConstant.API_URL_FORMAT_HTTP, host, api);
    }
}

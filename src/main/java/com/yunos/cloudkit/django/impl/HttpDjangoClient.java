/*
 * Talks to the file server through one HttpClient from a connection manager built for one
 * environment. Every request is built by request(), which turns name/value pairs into the query
 * and sets the uid/acl cookie. For file calls it also sets the token header, which getToken
 * fetches lazily and caches until it fails or a refresh is forced. call() executes the request,
 * reads the JSON answer into the asked-for type with Gson, and releases the connection in all
 * cases. downloadBatch keeps the connection open after a 200, and release frees it. Exceptions
 * become responses coded DJANGO_400 through failed().
 */
package com.yunos.cloudkit.django.impl;

import com.google.gson.Gson;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.api.enums.FileApiInfo;
import com.yunos.cloudkit.django.api.enums.HttpMethod;
import com.yunos.cloudkit.django.api.enums.TokenApiInfo;
import com.yunos.cloudkit.django.api.impl.FileApi;
import com.yunos.cloudkit.django.api.impl.TokenApi;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.io.ProgressFileBody;
import com.yunos.cloudkit.django.module.BaseDownResp;
import com.yunos.cloudkit.django.module.BaseResp;
import com.yunos.cloudkit.django.module.req.FileUpReq;
import com.yunos.cloudkit.django.module.req.FilesDownReq;
import com.yunos.cloudkit.django.module.req.GetFilesMetaReq;
import com.yunos.cloudkit.django.module.resp.FileUpResp;
import com.yunos.cloudkit.django.module.resp.FilesDownResp;
import com.yunos.cloudkit.django.module.resp.GetFilesMetaResp;
import com.yunos.cloudkit.django.module.resp.TokenResp;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.tools.CKLOG;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The file server's client over HTTP. Each call carries the uid/acl cookie; each file call also
 * the token that the server handed out for this client's cuuid. A call that fails to reach the
 * server, or whose answer cannot be read, answers with code DJANGO_400.
 */
public class HttpDjangoClient extends DjangoClient implements FileApi, TokenApi {

    private static final String TAG = "DjangoClient";
    private static final String TOKEN_HEADER = "token";

    /**
     * Supplies the cuuid sent for the token, and the uid and acl put in the cookie.
     */
    private final HttpConnectionManager manager;
    /**
     * One client serves every call this object makes.
     */
    private final HttpClient client;
    /**
     * Sent unchanged with every token request, as is kp.
     */
    private final String timestamp;
    private final String kp;
    private final Gson gson = new Gson();
    /**
     * Caches the last token answer. A failed answer is kept too, but getToken asks again next time
     * because isSuccess is false.
     */
    private TokenResp token;

    private HttpDjangoClient(HttpConnectionManager manager, String timestamp, String kp) {
        this.manager = manager;
        this.client = manager.getConnection();
        this.timestamp = timestamp;
        this.kp = kp;
    }

    /**
     * A client for the device cuuid on env's hosts; its connection manager points the api enums
     * at them.
     */
    public static DjangoClient regeisterClient(String cuuid, String timestamp, String kp, Env env) {
        // Each registration builds its own manager and client. The enums' server address is
        // static, so the latest env set applies to every client.
        HttpConnectionManager manager = new HttpConnectionManager(env);
        manager.setCuuid(cuuid);
        return new HttpDjangoClient(manager, timestamp, kp);
    }

    @Override
    public FileApi getFileApi() {
        return this;
    }

    @Override
    public TokenResp getToken(boolean bForces) {
        // Fetches again when forced, when no token is held yet, or when the last answer failed;
        // otherwise the cached answer is returned.
        if (bForces || token == null || !token.isSuccess()) {
            // The token call itself passes withToken false. With true, request() would call
            // getTokenString and come back here, recursing without end.
            token = call(TokenResp.class, TokenApiInfo.GET_TOKEN.getUrl(), HttpMethod.GET,
                    false, null, "cuuid", manager.getCuuid(), "timestamp", timestamp, "kp", kp);
        }
        return token;
    }

    @Override
    public String getTokenString() throws DjangoClientException {
        TokenResp resp = getToken(false);
        // request() passes this exception up, and call() turns it into a DJANGO_400 answer.
        if (!resp.isSuccess()) {
            throw new DjangoClientException("no token: " + resp);
        }
        return resp.getToken();
    }

    /**
     * With an md5 the server is asked first whether it holds that file, which spares the
     * transfer ("rapid" upload); otherwise, or when it does not, the file is sent.
     */
    @Override
    public FileUpResp uploadDirect(FileUpReq req) {
        FileApiInfo api = FileApiInfo.UPLOAD_DIRECT;
        if (req.getMd5() != null) {
            // The md5-only body costs one extra request, but spares the transfer when the server
            // already holds the file.
            FileUpResp rapid = call(FileUpResp.class, api.getUrl(), api.getMethod(), true, uploadBody(req, false));
            // Any other outcome, whether the server lacks the file or the call failed, falls
            // through to a full upload, and the rapid answer is dropped.
            if (rapid.isSuccess()) {
                return rapid;
            }
        }
        // The full body still carries ext and md5 when they are set.
        return call(FileUpResp.class, api.getUrl(), api.getMethod(), true, uploadBody(req, true));
    }

    @Override
    public GetFilesMetaResp getFilesMeta(GetFilesMetaReq req) {
        FileApiInfo api = FileApiInfo.GET_FILES_META;
        // All ids go as the single query value fileIds.
        return call(GetFilesMetaResp.class, api.getUrl(), api.getMethod(), true, null, "fileIds", req.getFileIds());
    }

    @Override
    public FilesDownResp downloadBatch(FilesDownReq req) {
        FileApiInfo api = FileApiInfo.DOWNLOAD_BATCH;
        // Declared outside the try so the connection can be released after a failure.
        HttpRequestBase request = null;
        FilesDownResp resp = new FilesDownResp();
        try {
            request = request(api.getUrl(), api.getMethod(), true, null, "fileIds", req.getFileIds());
            HttpResponse response = client.execute(request);
            // After a 200 the connection stays open: the response and the request go into resp,
            // and this return skips the release below, leaving the caller to call release.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                resp.setResp(response);
                resp.setMethod(request);
                return resp;
            }
            // The answer is read as the frame alone: Gson can't fill the held response.
            BaseResp error = read(response, BaseResp.class);
            resp.setCode(error.getCode());
            resp.setMsg(error.getMsg());
        } catch (Exception e) {
            // Any exception, a token failure or an unreadable error body included, replaces resp
            // with a DJANGO_400 answer.
            resp = failed(FilesDownResp.class, e);
        }
        // Releases on every path except the 200 return above.
        if (request != null) {
            request.releaseConnection();
        }
        return resp;
    }

    @Override
    public void release(BaseDownResp resp) {
        // Does nothing for null, or for a response with no request, such as a failed download.
        if (resp != null && resp.getMethod() != null) {
            resp.getMethod().releaseConnection();
        }
    }

    private HttpEntity uploadBody(FileUpReq req, boolean withFile) {
        MultipartEntityBuilder body = MultipartEntityBuilder.create();
        // ext and md5 parts are added only when set; the file part only for a full upload.
        if (req.getExt() != null) {
            body.addTextBody("ext", req.getExt());
        }
        if (req.getMd5() != null) {
            body.addTextBody("md5", req.getMd5());
        }
        if (withFile) {
            File file = req.getFile();
            // The part is named after the local file, and ProgressFileBody reports sent bytes to
            // the request's listener.
            body.addPart("file", new ProgressFileBody(file, ContentType.DEFAULT_BINARY, file.getName(),
                    req.getTransferredListener()));
        }
        return body.build();
    }

    private <T extends BaseResp> T call(Class<T> type, String url, HttpMethod method, boolean withToken,
                                        HttpEntity body, String... params) {
        HttpRequestBase request = null;
        try {
            request = request(url, method, withToken, body, params);
            // read consumes the body before the finally block releases the connection.
            return read(client.execute(request), type);
        } catch (Exception e) {
            // Every exception, from building, sending or parsing, ends up as a typed failure
            // rather than being thrown.
            return failed(type, e);
        } finally {
            if (request != null) {
                request.releaseConnection();
            }
        }
    }

    /** params are name, value pairs for the query. */
    private HttpRequestBase request(String url, HttpMethod method, boolean withToken, HttpEntity body,
                                    String... params) throws URISyntaxException, DjangoClientException {
        URIBuilder uri = new URIBuilder(url);
        // Pairs are read two at a time. For example, ("fileIds", "a,b") adds fileIds=a,b, which
        // URIBuilder encodes.
        for (int i = 0; i < params.length; i += 2) {
            uri.addParameter(params[i], params[i + 1]);
        }
        HttpRequestBase request;
        // Only POST carries the body; GET ignores it.
        if (method == HttpMethod.POST) {
            HttpPost post = new HttpPost(uri.build());
            post.setEntity(body);
            request = post;
        } else {
            request = new HttpGet(uri.build());
        }
        // The cookie goes on every request, the token call included.
        request.setHeader("Cookie", String.format(DjangoConstant.COOKIE_FORMAT, manager.getUid(), manager.getAcl()));
        if (withToken) {
            // Getting the token can itself be a network call, made while this request is being
            // built.
            request.setHeader(TOKEN_HEADER, getTokenString());
        }
        return request;
    }

    private <T extends BaseResp> T read(HttpResponse response, Class<T> type) throws IOException {
        // Gson fills only the fields present in the JSON. code defaults to DJANGO_OK in BaseResp,
        // so an answer of {} counts as success.
        T resp = gson.fromJson(EntityUtils.toString(response.getEntity(), DjangoConstant.DEFAULT_CHARSET), type);
        // Gson gives null for an empty body. Raising an IOException here means the caller gets
        // DJANGO_400 with the HTTP status in the message.
        if (resp == null) {
            throw new IOException("empty answer, HTTP " + response.getStatusLine().getStatusCode());
        }
        return resp;
    }

    private static <T extends BaseResp> T failed(Class<T> type, Exception e) {
        CKLOG.Error(TAG, "file server call failed: " + e);
        try {
            // The response type needs an accessible no-argument constructor.
            T resp = type.newInstance();
            resp.setCode(DjangoConstant.DJANGO_400);
            // A null exception message becomes the text "null".
            resp.setMsg(String.valueOf(e.getMessage()));
            return resp;
        } catch (ReflectiveOperationException notPublic) {
            // Thrown when the response type cannot be built; this is not reported as a failed
            // call.
            throw new IllegalStateException(notPublic);
        }
    }
}

/*
 * Holds one lazily built Dropbox client for the whole process. init builds it only once and
 * ignores any later token, and getClient throws until init has run; DropboxActivity calls init
 * before loadData.
 */
package com.rallefen.psdepsviewer;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    public static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) { throw new IllegalStateException("Client not initialized."); }
        return sDbxClient;
    }
}

// Stand-in for com.zhy:okhttputils (not served by the registry here): it only holds the
// OkHttpClient that App.initOKHttpUtils gives it, for OKHttpUpdateHttpService to send requests.
package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
  private static volatile OkHttpUtils instance;
  private final OkHttpClient okHttpClient;

  private OkHttpUtils(OkHttpClient client) {
    okHttpClient = client != null ? client : new OkHttpClient();
  }

  public static OkHttpUtils initClient(OkHttpClient client) {
    synchronized (OkHttpUtils.class) {
      instance = new OkHttpUtils(client);
    }
    return instance;
  }

  public static OkHttpUtils getInstance() {
    return instance != null ? instance : initClient(null);
  }

  public OkHttpClient getOkHttpClient() {
    return okHttpClient;
  }
}

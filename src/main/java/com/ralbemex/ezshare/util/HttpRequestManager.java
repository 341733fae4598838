/*
 * Runs HTTP GET and POST requests on a shared pool of five threads and reports each outcome
 * through a callback. A caller builds an HttpRequestTask, calls setup and then setCallback, and
 * passes it to execute. When the task runs, it checks the URL and the network type, then claims
 * the URL in a static map so that the same URL is not requested twice at once. doRequest then
 * sends the form parameters with optional Basic auth, reads the response body and calls the
 * callback with a success flag and either the body or a short error message. Callbacks run on the
 * pool thread, not the UI thread.
 */
package com.ralbemex.ezshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求管理器
 */
public class HttpRequestManager {

    /**
     * Created lazily on the first getInstance call and then reused, so every task shares one
     * executor.
     */
    private static HttpRequestManager instance = null;

    private ExecutorService executor = null;

    /**
     * Keys are URLs that are being requested right now. Only the URL is used as the key, so two
     * tasks with the same URL but different params still count as duplicates.
     */
    private static ConcurrentHashMap<String, Object> pendingUrls = new ConcurrentHashMap<String, Object>();

    private HttpRequestManager() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }

    public static HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * A fixed pool queues tasks beyond five until a thread frees up. Since submit is used, an
     * exception thrown by the task stays in the Future, which is not kept here.
     */
    public void execute(HttpRequestTask task) {
        //直接提交，若没有可用线程，则等待
        executor.submit(task);
    }

    public static class HttpRequestTask implements Runnable {

        private Context context = null;
        private String url = null;
        private ResultCallback callback;
        private Bundle params = null;
        private String method = "POST";

        /**
         * Params become "k=v" pairs joined by "&", with the leading "&" dropped. GET puts them in
         * the query string and POST in the form body. Values are URL-encoded as UTF-8, so "&"
         * cannot split a pair. Example: {a=1, b=x&y} gives "a=1&b=x%26y". A null value is sent as
         * the text "null".
         */
        private void doRequest(String method) {
            StringBuffer buf = new StringBuffer();
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            InputStream inputStream = null;

            try {
                if (this.params != null) {
                    Set<String> keys = this.params.keySet();
                    for (String key : keys) {
                        String value = String.valueOf(this.params.get(key));
                        if (value!=null){
                            value=URLEncoder.encode(value, "UTF-8");
                        }
                        buf.append("&").append(key).append("=").append(value);
                    }
                }
                URL urlObject = null;
                if (method.equals("POST")) {
                    urlObject = new URL(url);
                } else if (method.equals("GET")) {
                    urlObject = new URL(this.url + "?" + (buf.toString().startsWith("&") ? buf.toString().substring(1) : buf.toString()));
                }

                // Credentials come from the private "reginf" preferences. Basic auth is added only
                // when both username and token are non-empty; for example, "u" and "t" give "Basic
                // dTp0".
                SharedPreferences preference = context.getSharedPreferences("reginf", Context.MODE_PRIVATE);
                String username = preference.getString("username", "");
                String token = preference.getString("token", "");

                if (method.equals("POST")) {
                    conn = (HttpURLConnection) urlObject.openConnection();
                    conn.addRequestProperty("user-agent", DeviceInfo.getVersionInfo(context));

                    // add auth info
                    if (username != null && !StringUtil.isEmpty(username) && !StringUtil.isEmpty(token)) {
                        // NO_WRAP keeps the Base64 output on one line, since a line break would
                        // corrupt the header value.
                        conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + token).getBytes(), Base64.NO_WRAP));
                    }
                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Connect waits up to 10 s and read up to 20 s. Running past either limit
                    // raises SocketTimeoutException, which is reported as 连接超时.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                    writer.write(buf.toString().startsWith("&") ? buf.toString().substring(1) : buf.toString());
                    writer.close();
                    // getInputStream throws for HTTP error statuses such as 404, so such replies
                    // end in the generic 数据异常 callback.
                    inputStream = conn.getInputStream();
                } else if (method.equals("GET")) {
                    conn = (HttpURLConnection) urlObject.openConnection();
                    conn.addRequestProperty("user-agent", DeviceInfo.getVersionInfo(context));
                    // add auth info
                    if (username != null && !StringUtil.isEmpty(username) && !StringUtil.isEmpty(token)) {
                        conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + token).getBytes(), Base64.NO_WRAP));
                    }
                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    inputStream = conn.getInputStream();
                }

                // If the method is neither POST nor GET, inputStream is still null here. The
                // reader then fails to build, and that failure also ends in the 数据异常 callback.
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder valueBuilder = null;
                String line = null;
                valueBuilder = new StringBuilder();
                // readLine strips line endings, so a multi-line body reaches the callback joined
                // without newlines.
                while ((line = reader.readLine()) != null) {
                    valueBuilder.append(line);
                }
                // A body with no characters counts as failure and gets the message 访问数据错误.
                if (valueBuilder != null && valueBuilder.length() != 0) {
                    if (callback != null) {
                        callback.onResult(true, valueBuilder.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, "访问数据错误");
                    }
                }
            } catch (SocketTimeoutException e) {
                if (callback != null) {
                    callback.onResult(false, "连接超时");
                }
                AppLog.logErrorWithTrace(null, "连接超时", e);
            } catch (SocketException e) {
                if (callback != null) {
                    callback.onResult(false, "外网不通");
                }
                AppLog.logErrorWithTrace(null, "外网不通", e);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(false, "数据异常");
                }
                AppLog.logErrorWithTrace(null, "数据异常", e);
            } finally {
                // The URL is released on every outcome, so the same URL can be requested again
                // after a success or a failure.
                pendingUrls.remove(url);
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }

        /**
         * Must be called before execute; run throws when url is null. The proxy values go into
         * JVM-wide system properties, so they apply to every later connection in the process. This
         * class never removes them.
         */
        public void setup(Context context, String method, String url, Bundle params) {
            this.context = context;
            this.method = method;
            this.params = params;
            this.url = url;
            if (isUsingProxy(context)) {
                Properties properties = System.getProperties();
                properties.put("http.proxyHost", Proxy.getDefaultHost());
                properties.put("http.proxyPort", "" + Proxy.getDefaultPort());
            }
        }

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * 检测当前移动网络是否需要使用代理
         *
         * @param context Context
         * @return true 表示需要使用代理
         */
        boolean isUsingProxy(Context context) {
            // Returns false when there is no active network or it is Wi-Fi. On a CDMA subtype, a
            // proxy is used when the system default host is set and the port is not -1. On any
            // other mobile subtype, a proxy is used when the extra info contains "wap", for
            // example "internet.wap".
            boolean usingProxy = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && !"WIFI".equals(networkInfo.getTypeName())) {
                String type = networkInfo.getSubtypeName().toLowerCase();
                if (type.contains("cdma")) {
                    String host = Proxy.getDefaultHost();
                    int port = Proxy.getDefaultPort();
                    if (host != null && port != -1) {
                        usingProxy = true;
                    } else {
                        usingProxy = false;
                    }
                } else {
                    if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().contains("wap")) {
                        usingProxy = true;
                    } else {
                        usingProxy = false;
                    }
                }
            }
            return usingProxy;
        }

        @Override
        public void run() {
            if (url == null) {
                throw new IllegalArgumentException("URL can't be null");
            } else if (DeviceInfo.getNetworkType(context) == 0) {
                if (callback != null) {
                    callback.onResult(false, "当前网络不通，请连接网络");
                }
            } else {
                // putIfAbsent returns the earlier value when the URL is already in flight. In that
                // case this task ends without a request and its callback is never called.
                if (pendingUrls.putIfAbsent(url, url) != null) {
                    //已经在请求处理中了
                } else {
                    doRequest(this.method);
                }
            }
        }
    }

    /**
     * succeed is true with the response body, or false with a short message describing the
     * failure.
     */
    public interface ResultCallback {
        public void onResult(boolean succeed, String result);
    };


}

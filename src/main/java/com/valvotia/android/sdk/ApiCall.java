/*
 * Performs one API call as a form-encoded POST. run() picks the address, writes the licence key,
 * the signature and the parameters as the body, requires HTTP 200 and hands the UTF-8 body to the
 * subclass's parser. A worker thread runs it while cancel() may be called from another thread, so
 * the open connection is kept in a volatile field that both can see.
 */
package com.valvotia.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call of the lyrics service's API: a form POST of the parameters with the licence key and
 * signature, whose reply the parser reads.
 */
abstract class ApiCall<T> extends ApiTask<ApiResponse<T>> {
    static final String KEY_LICENSE = "key";
    static final String KEY_SIGNATURE = "signature";
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** The service answered with an HTTP error. */
    static final class HttpStatusException extends IOException {
        HttpStatusException(int code) {
            super("HTTP " + code);
        }
    }

    private final String licenseKey;
    private final String licenseSignature;
    private Map<String, String> params;
    private volatile HttpURLConnection connection;

    ApiCall(String licenseKey, String licenseSignature) {
        this.licenseKey = licenseKey;
        this.licenseSignature = licenseSignature;
    }

    protected abstract ResponseParser<T> createParser();

    public abstract String getPath();

    /** The service's address for this call, or null for the one of the Valvotia. */
    public abstract String getBaseUrl();

    void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    ApiResponse<T> run(String baseUrl) throws IOException {
        // An address named by the subclass wins, and the caller's baseUrl is the fallback. With
        // neither, an IOException reaches onFailure like any network error.
        String base = getBaseUrl() != null ? getBaseUrl() : baseUrl;
        if (base == null) {
            throw new IOException("the lyrics service's address is not set");
        }
        StringBuilder form = new StringBuilder();
        // The key and the signature come first, then the parameters in map order; append drops any
        // pair whose value is null.
        append(form, KEY_LICENSE, licenseKey);
        append(form, KEY_SIGNATURE, licenseSignature);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                append(form, param.getKey(), param.getValue());
            }
        }
        HttpURLConnection http = (HttpURLConnection) new URL(base + getPath()).openConnection();
        connection = http;
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = http.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any code other than 200, including other 2xx codes, becomes an HttpStatusException,
            // which AbstractRequest handles as an IOException.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(http.getResponseCode());
            }
            InputStream in = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return createParser().parse(body.toString("UTF-8"));
        } finally {
            http.disconnect();
        }
    }

    @Override
    void cancel() {
        // Sets the cancelled flag before closing the connection. The flag is what the main-thread
        // post checks.
        super.cancel();
        HttpURLConnection http = connection;
        if (http != null) {
            http.disconnect();
        }
    }

    private static void append(StringBuilder form, String key, String value) throws IOException {
        if (value == null) {
            return;
        }
        // Puts '&' only between pairs. For example, key "k", a null signature and {a: "x y"} give
        // "key=k&a=x+y".
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}

/*
 * Helpers for making HTTP requests with Apache HttpClient. convertBeanFieldsToHttpParams uses
 * reflection to turn a Serializable bean into name/value pairs and appends the app version.
 * convertListOfParamsToUrlSuffix encodes such a list into a query string. createHttpClient builds
 * a client with 30-second timeouts, and exctractStringFromHttpResponse reads the response body
 * into a String. isNetworkAvailable checks connectivity through the FlatApplication singleton.
 */
package by.talvitia.ineedaflat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.FlatApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Utils to perform onServer queries
 */
public class HttpUtils {
    private HttpUtils() {

    }

    private final static String APP_VERSION = "appVersion";

    /**
     * Uses all non-static declared fields of the bean<br/>
     * Doesn't use 'null' fields<br/>
     * Also adds {@link HttpUtils#APP_VERSION} to be able to distinct old and new
     * versions of the app on server side
     */
    public static List<NameValuePair> convertBeanFieldsToHttpParams(Serializable bean) {
        final List<NameValuePair> params = new LinkedList<NameValuePair>();
        // getDeclaredFields covers only the bean's own class, not its superclasses, and reflection
        // does not guarantee the order of the fields.
        for (Field field : bean.getClass().getDeclaredFields()) {
            int modifier = field.getModifiers();
            if (!Modifier.isStatic(modifier)) {
                // Without setAccessible, reading a private field would throw, and that field would
                // then be skipped.
                field.setAccessible(true);
                String paramName = field.getName();

                // determine value of the field
                Object paramValue = null;
                // Any failure while reading a field leaves paramValue null, so the field is
                // silently left out.
                try {
                    paramValue = field.get(bean);
                } catch (Throwable th) {
                    // NOP
                }

                // add param to the list
                if (paramValue != null) {
                    // An array becomes repeated pairs under the same name: a field ids = {3, 5}
                    // yields ids=3 and ids=5. A null element becomes the text "null" through
                    // String.valueOf.
                    if (paramValue.getClass().isArray()) {
                        int length = Array.getLength(paramValue);
                        for (int i = 0; i < length; ++i) {
                            Object el = Array.get(paramValue, i);
                            params.add(new BasicNameValuePair(paramName, String.valueOf(el)));
                        }
                    } else if (paramValue instanceof Date) {
                        // A date is sent as epoch milliseconds.
                        params.add(new BasicNameValuePair(paramName, String.valueOf(((Date) paramValue).getTime())));
                    } else {
                        params.add(new BasicNameValuePair(paramName, String.valueOf(paramValue)));
                    }
                }
            }
        }

        // The app version is always appended last, so this method never returns an empty list.
        int appVersion = FlatApplication.getInstance().getAppVersionCode();
        params.add(new BasicNameValuePair(APP_VERSION, String.valueOf(appVersion)));
        return params;
    }

    /**
     * Generates something like '?paramName1=param1Value&paramName2=param2&paramName3=param3Value'
     * for http get request. Returns an empty string if there are no params
     */
    public static String convertListOfParamsToUrlSuffix(List<NameValuePair> params) {
        // Prepare URL with params
        String urlSuffix = "";
        // Uses form encoding in UTF-8. Example: pairs a=1 and b="x y" give "?a=1&b=x+y".
        if (params.size() > 0) {
            urlSuffix = "?" + URLEncodedUtils.format(params, "utf-8");
        }
        return urlSuffix;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FlatApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case is
        // reported as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static HttpClient createHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, AppServerConsts.TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParams, AppServerConsts.TIMEOUT_SOCKET);
        return new DefaultHttpClient(httpParams);
    }

    public static String exctractStringFromHttpResponse(HttpResponse response, String encoding) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                response.getEntity().getContent(), encoding));

        StringBuilder builder = new StringBuilder();
        // readLine strips line terminators and each line gets "\n" appended, so CRLF input comes
        // out as LF and a non-empty body always ends with a newline.
        try {
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line + "\n");
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }

    /**
     * Decodes the body as UTF-8.
     */
    public static String exctractStringFromHttpResponse(HttpResponse response) throws IOException {
        return exctractStringFromHttpResponse(response, "UTF-8");
    }
}

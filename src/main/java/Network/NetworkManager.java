/*
 * Sends HTTP requests on a background task and hands the response text to a
 * NetworkDelegate.AsyncResponse callback. Each public sendRequest overload forwards to the fullest
 * one. That overload optionally shows a progress dialog, checks connectivity, packs its arguments
 * into a WebParams and runs a WebOperation. WebOperation builds a multipart body when a files map
 * is given, and a JSON or form-encoded body otherwise, then reads the response or error stream
 * into one string. The static progressDialog is shared by every instance and task: each new
 * request replaces it, and either task completion or the offline path cancels and clears it.
 */
package Network;

import CustomUI.DelayedProgressDialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    final static String TAG = "NetworkManager";
    /**
     * Static, so one dialog is shared by all NetworkManager instances. A request started while
     * another runs cancels the first dialog, and whichever task finishes first clears the shared
     * reference.
     */
    protected static DelayedProgressDialog progressDialog;
    /**
     * Fullest overload, which every other one reaches. A non-null files map selects the multipart
     * path. When shouldShowProgress is true, context must be an AppCompatActivity, because the
     * dialog is shown through its support fragment manager. The delegate receives one of three
     * things: the response text, an offline JSON such as {"message":"Internet unavailable, ..."},
     * or null.
     */
    public void sendRequest(final Context context, String url, final String httpRequest, final JSONObject params, final Map<String, String> headers, boolean json, Map<String, File> files, boolean shouldShowProgress, final NetworkDelegate.AsyncResponse delegate){

        Log.d(TAG," send requrest url= "+url);

        if (shouldShowProgress) {
            // Any dialog left by an earlier request is cancelled before it is replaced, so it does
            // not stay on screen with no reference to it.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            progressDialog = new DelayedProgressDialog();
            // Not cancelable by the user; only the cancel calls in this class remove it.
            progressDialog.setCancelable(false);
            progressDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG);
        }

        try {
            WebParams webParams = new WebParams(params, url,headers,httpRequest,json,files);
            // Connectivity is checked before the task starts. When offline, the delegate is called
            // synchronously on the caller's thread instead of from onPostExecute.
            if (isNetworkAvailable(context)){
                new WebOperation(delegate).execute(webParams);
            }else {
                JSONObject errorObject = new JSONObject();
                errorObject.put("message","Internet unavailable, please try again when you have internet access.");

                // No request runs, so nothing else would take the dialog away.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                delegate.processFinish(errorObject.toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
            delegate.processFinish(null);
        }

    }

    /**
     * Sends the body as JSON or form-encoded as json says, with the progress dialog shown.
     */
    public void sendRequest(final Context context, String url, final String httpRequest, final JSONObject params, final Map<String, String> headers, Map<String, File> files, boolean json, final NetworkDelegate.AsyncResponse delegate){

        Log.d(TAG," send requrest url= "+url);
        sendRequest(context, url, httpRequest, params, headers,json,files,true,delegate);

    }

    /**
     * Same as above, but files is null, so the plain path is taken instead of multipart.
     */
    public void sendRequest(final Context context, String url, final String httpRequest, final JSONObject params, final Map<String, String> headers, boolean json, final NetworkDelegate.AsyncResponse delegate){

        Log.d(TAG," send requrest url= "+url);
        sendRequest(context, url, httpRequest, params, headers,json,null,true,delegate);

    }
    /**
     * Defaults the method to POST, with the same forwarding as the overloads above.
     */
    public void sendRequest(final Context context, String url, final JSONObject params, final Map<String, String> headers, boolean json, final NetworkDelegate.AsyncResponse delegate){

        Log.d(TAG," send requrest url= "+url);
        sendRequest(context, url, "POST", params, headers,json,null,true,delegate);
    }

    /**
     * Reads the stream to its end in 1024-byte chunks until read returns -1. An empty stream gives
     * a zero-length array. The stream is left open for the caller to close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Check for internet connection and connection status
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as unavailable, and so does one that exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Immutable carrier for one request's settings, passed from sendRequest to
     * WebOperation.execute.
     */
    private static class WebParams {
        final JSONObject body;
        final String url;
        final String method;
        final Map<String,String> headers;
        final boolean json;
        final Map<String, File> files;

        WebParams(JSONObject body, String url, Map headers, String method, boolean json ,  Map<String, File> files) {
            this.body = body;
            this.url = url;
            this.headers = headers;
            this.method = method;
            this.json = json;
            this.files = files;
        }
    }


    /**
     * Reports a caller-supplied size instead of the unknown length that a plain stream body
     * reports, so an entity built from it can state a total length.
     */
    static class KnownSizeInputStreamBody extends InputStreamBody {
        private final long contentLength;
        public KnownSizeInputStreamBody(InputStream in, long size, ContentType contentType) {
            super(in, contentType);
            contentLength = size;
        }
        @Override
        public long getContentLength() {
            return contentLength;
        }

    }

    /**
     * Inner class, so it reaches the shared progressDialog and getQuery. doInBackground runs off
     * the main thread; onPostExecute runs on the main thread, which is where the dialog is
     * cancelled and the delegate is called.
     */
    private class WebOperation extends AsyncTask<WebParams,Void,String> {

        private NetworkDelegate.AsyncResponse delegate;
        private static final int BUFFER_SIZE = 4096;
        WebOperation(final NetworkDelegate.AsyncResponse delegate){
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(WebParams... params) {
            WebParams webParams = params[0];
            // Starts as an empty string and becomes null on any exception. Callers can therefore
            // tell a failed request (null) from an empty reply ("").
            String response = "";
            try {
                URL url = new URL(webParams.url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Credentials embedded in the URL as user:pass@host become a Basic Authorization
                // header in the standard alphabet. NO_WRAP keeps the encoded value on one line,
                // which a header value needs.
                if (url.getUserInfo() != null) {
                    String basicAuth = "Basic " + new String(Base64.encode(url.getUserInfo().getBytes(), Base64.NO_WRAP));
                    connection.setRequestProperty("Authorization", basicAuth);
                }

                // Even an empty files map takes this path, and then the request carries only the
                // text parts.
                if(webParams.files != null) {
                    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                    entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The boundary embeds the current millisecond time, e.g. "_____<millis>_____",
                    // so that it is unlikely to occur inside the parts.
                    entityBuilder.setBoundary("_____"+System.currentTimeMillis()+"_____");
                    entityBuilder.setCharset(Consts.UTF_8);

                    if (webParams.body != null) {
                        // With json set, the whole object goes as a single text part named "body".
                        // Otherwise each top-level key becomes its own text part, and non-string
                        // values are sent in their string form.
                        if ( webParams.json) {
                            entityBuilder.addTextBody("body",webParams.body.toString());
                        }
                        else {
                            Iterator<String> keys = webParams.body.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();

                                entityBuilder.addTextBody(key, webParams.body.getString(key));
                            }

                        }
                    }

                    // Only the "video" and "image" keys are read, with fixed MIME types. Any other
                    // entries in the map are ignored.
                    if (webParams.files.containsKey("video"))
                    {
                        final ContentType contentType = ContentType.create("video/mp4");
                        final File file = webParams.files.get("video");
                        entityBuilder.addBinaryBody("video", file, contentType, file.getName());
                    }

                    if (webParams.files.containsKey("image"))
                    {
                        final ContentType contentType = ContentType.create("image/*");
                        final File file = webParams.files.get("image");
                        entityBuilder.addBinaryBody("image", file, contentType, file.getName());
                    }

                    // 1,000,000 ms is about 16.7 minutes, which leaves room for large uploads.
                    connection.setReadTimeout(1000000);
                    connection.setConnectTimeout(1000000);
                    connection.setRequestMethod(webParams.method);
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    HttpEntity entity = entityBuilder.build();

                    // Caller headers are set first. The setRequestProperty for Connection below
                    // then overwrites any caller value for that header.
                    if (webParams.headers != null) {
                        for (String headerKey : webParams.headers.keySet()) {

                            connection.setRequestProperty(headerKey, webParams.headers.get(headerKey));
                        }
                    }


                    connection.setRequestProperty("Connection",  "Keep-Alive");
                    connection.addRequestProperty("Content-length", entity.getContentLength() + "");
                    // The entity's content type carries the generated boundary. The server needs
                    // it to split the parts.
                    connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                    //write to the output stream
                    OutputStream outputStream = connection.getOutputStream();
                    entity.writeTo(outputStream);
                    outputStream.close();

                    connection.connect();

                }
                else {
                    connection.setDoInput(true);
                    connection.setRequestMethod(webParams.method);
                    connection.setReadTimeout(1000000);
                    connection.setConnectTimeout(1000000);

                    if (webParams.headers != null) {
                        for (String headerKey : webParams.headers.keySet()) {

                            connection.setRequestProperty(headerKey, webParams.headers.get(headerKey));
                        }
                    }

                    // A body below can only be written once output is enabled.
                    connection.setDoOutput(webParams.body != null && !webParams.method.equals("GET"));

                    // Headers are all set before connecting. Methods other than GET, such as
                    // DELETE, also send a body when one is given.
                    connection.connect();

                    // Same condition as setDoOutput above, so getOutputStream is never called
                    // while output is disabled.
                    if (webParams.body != null && !webParams.method.equals("GET")) {
                        OutputStream os = connection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                        String requestString = "";
                        if ( webParams.json) {
                            requestString = webParams.body.toString();

                        }
                        else {
                            // With json off, the body is form-encoded as key=value pairs joined by
                            // &.
                            requestString = getQuery(webParams.body);
                        }

                        writer.write(requestString);
                        writer.flush();
                        writer.close();
                    }

                }

                StringBuilder stringBuilder = new StringBuilder();

                // Only 200 and 201 read the normal input stream; every other status reads the
                // error stream. Each line gets "\n" appended, so a non-empty response always ends
                // with a newline.
                if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201 ) {
                    InputStreamReader is = new InputStreamReader(connection.getInputStream());
                    BufferedReader br = new BufferedReader(is);
                    String line;
                    while((line = br.readLine()) != null) {

                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                    connection.disconnect();
                    Log.d(TAG, stringBuilder.toString());
                    response = stringBuilder.toString();

                } else {
                    Log.d(TAG, "response message="+connection.getResponseMessage());
                    Log.d(TAG, "response code="+connection.getResponseCode());
                    // A status without a body, such as 204, has no error stream and gives "".
                    InputStream errorStream = connection.getErrorStream();
                    InputStreamReader is = new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
                    BufferedReader br = new BufferedReader(is);

                    String line;
                    while((line = br.readLine()) != null) {

                        stringBuilder.append(line + "\n");
                    }
                    br.close();
                    connection.disconnect();
                    Log.d(TAG, "stringBuilder.toString "+stringBuilder);
                    response = stringBuilder.toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String json) {
            if (progressDialog!= null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            if (delegate != null) {
                delegate.processFinish(json);
            }
        }


    }

    /**
     * Builds an application/x-www-form-urlencoded string from the object's top-level keys in
     * iteration order. For example, {"a":"b c","n":1} gives "a=b+c&n=1", because URLEncoder turns
     * a space into +. An empty object gives "".
     */
    private String getQuery(JSONObject params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();

            String value = params.optString(key);

            // The first flag places & only between pairs, never before the first one or after the
            // last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
        }

        return result.toString();
    }


}

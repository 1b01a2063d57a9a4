/*
 * Wraps one OkHttp request that either returns the body text or saves the body into a file under
 * the app's private data directory. Callers set optional form values, then call send for an
 * asynchronous call, sendSync for a blocking one, or download to save the body to a file. Every
 * path ends in processResponse, which sets a result code and a description and logs them when
 * asked. It forwards them to the core under the request index when one was given, then runs the
 * optional post runnable. All instances share one static client.
 */
package com.bririmex.core;

import android.content.Context;
import android.content.ContextWrapper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ASHttpRequest {

    final static String TAG = "ASHttpRequest";

    /**
     * Anything short of full success leaves the result code at ERROR (0).
     */
    final static int ResultCode_SUCCESS = 1;
    final static int ResultCode_ERROR = 0;

    /**
     * A single client serves all requests, so they share its connection pool and dispatcher.
     */
    final static OkHttpClient CLIENT = createClient();
    /**
     * Runs after each result is processed: on an OkHttp worker thread for send, on the calling
     * thread for sendSync.
     */
    Runnable m_postRunnable = null;

    public ASHttpRequest() {

    }

    public ASHttpRequest(Runnable postRunnable) {
        m_postRunnable = postRunnable;
    }

    /**
     * Only requests built with a non-negative index report their result to the core; the other
     * constructors keep -1.
     */
    public ASHttpRequest(int index) {
        m_index = index;
    }

    final int CHUNK_SIZE = 1024;

    static OkHttpClient client() {
        return CLIENT;
    }

    int m_resultCode = ResultCode_ERROR;
    HashMap<String, String> m_nameValuePairs = new HashMap<String, String>();

    String m_filename = "";
    /**
     * A non-empty filename switches processResponse to file mode; the name is resolved inside the
     * private data directory.
     */
    public void download(String url, String filename) {
        m_filename = filename;
        send(url);
    }

    public void addValue(String name, String value) {
        try {
            m_nameValuePairs.put(name, value);
        }
        catch(Exception e) {

        }
    }

    /**
     * The result text is not used here; only the optional runnable is run.
     */
    private void onPostExecute(String result)   {
        if (m_postRunnable != null) {
            m_postRunnable.run();
        }
    }

    /**
     * Copies the body in 1024-byte chunks while counting bytes, then keeps the file only if its
     * length equals the count. For example, 5000 bytes read and a 5000-byte file give success,
     * while any other length deletes the file.
     */
    private String saveToFile(Response resp) {

        m_resultCode = 0;
        if(resp.body() == null) {
            return "empty response body";
        }

        try {
            InputStream is = resp.body().byteStream();

            ContextWrapper cw = new ContextWrapper(ASCore.core.context().getApplicationContext());
            //Get the data dir and make file
            File dataDir = cw.getDir("data", Context.MODE_PRIVATE);
            File file = new File(dataDir, m_filename);

            // Delete before copying if file exists
            try {
                // Errors while deleting are ignored; the FileOutputStream below truncates any file
                // that remains.
                if(file.exists()) file.delete();
            } catch (Exception e) { }

            long total = 0L;
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int nread;
                while ((nread = is.read(buffer)) != -1) {
                    total += nread;
                    output.write(buffer, 0, nread);
                }

                // flush after copying completed
                output.flush();
            }

            if(file.exists()){
                if ((file.length() == total)) {
                    // success
                    m_resultCode = ResultCode_SUCCESS;
                    // return success code for log file
                    return "Success";
                }
                else {
                    // delete wrong file
                    file.delete();
                    return "Error - File size mismatch";
                }
            }
        }
        catch (Exception e) {

        }
        // Reached when copying throws or the file is missing after writing; the result code stays
        // 0.
        return "Unknown save to file error";
    }

    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder.build();
    }

    public void logResult() { m_logResult = true; }
    /**
     * Checks run in this order: no response or a non-2xx status, then a missing body, then file
     * mode, then text mode. Only a completed file save or a fully read body sets SUCCESS.
     */
    public void processResponse(Response response) {
        String result_description = "unknown error";
        m_resultCode = ResultCode_ERROR;
        if (response == null || !response.isSuccessful()) {
            result_description = "An error was encountered. Please check your internet connection or try again later.";
        }
        else if(response.body() == null) {
            result_description = "empty body";
        }
        else if (m_filename.length() > 0) {
            result_description = saveToFile(response);
        }
        else {
            try {
                // download into body string
                String body_string = response.body().string(); // download completed

                result_description = body_string;
                m_resultCode = ResultCode_SUCCESS;
            } catch (Exception e) {
                result_description = "parsing body exception";
            }
        }
        if(m_logResult) ASCore.logE(TAG, "result for '" + m_url + "' : " +  result_description);
        // The index comes only from the int constructor; the default -1 skips forwarding.
        if(m_index >= 0) {
            ASCore.forwardHTTPRequestResult(m_index, m_resultCode, result_description);
        }
        onPostExecute(result_description);
    }

    /**
     * Any form values turn the request into a POST with a form-encoded body; with none it stays a
     * GET.
     */
    Request createRequest() {
        Request.Builder builder;
        builder = new Request.Builder().url(m_url);
        // add post parameters
        if( m_nameValuePairs.size() > 0) {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : m_nameValuePairs.entrySet()) {
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.post(bodyBuilder.build());
        }
        return builder.build();
    }

    String m_url = "";
    /**
     * Blocks the calling thread until the response arrives; any exception, including one from
     * building the request, is reported as a failed response.
     */
    public void sendSync(String url) {
        m_url = url;
        m_resultCode = ResultCode_ERROR;
        Request request;
        try {
            request = createRequest();
            Response response = client().newCall(request).execute();
            processResponse(response);
        }
        catch(Exception e) {
            processResponse(null);
        }
    }

    /**
     * Returns at once; processResponse runs later on an OkHttp worker thread, or right away on
     * this thread if building or enqueueing throws.
     */
    public void send(String url) {
        m_url = url;
        m_resultCode = ResultCode_ERROR;
        try {
            Request request = createRequest();
            client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ASCore.logE(TAG,"onFailure was called");
                    // Covers connection failures and cancelled calls, with the same error text as
                    // a non-2xx response.
                    processResponse(null);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    processResponse(response);
                }
            });
        }
        catch(Exception e) {
            processResponse(null);
        }
    }

    int m_index = -1;
    boolean m_logResult = false;
}

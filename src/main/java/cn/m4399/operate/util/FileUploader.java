/*
 * Uploads a file as the raw body of a POST and delivers the result on the main thread. The
 * constructor stores the file and callback and immediately starts an UploadThread. The thread
 * writes the file bytes, reads the response and parses an HTTP 200 body as JSON. It then posts
 * onSuccess with that JSON, or onFailure for any other outcome, to the main looper and clears the
 * callback. No callback is posted if cancelled is true once the request has finished.
 */
package cn.m4399.operate.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Uploads a file as the raw POST body and reports the JSON response on the main thread.
 */
public class FileUploader {
    private File file;
    private UploadCallback callback;
    private UploadThread uploadThread;
    /**
     * Read only after the request finishes, so it suppresses the callback but does not stop the
     * transfer.
     */
    private boolean cancelled = false;

    public FileUploader(String url, File file, UploadCallback callback) {
        this.file = file;
        this.callback = callback;
        // The thread starts inside the constructor, so file and callback must be assigned first,
        // as above, or the worker could read nulls.
        uploadThread = new UploadThread(url);
        uploadThread.start();
    }

    public interface UploadCallback {
        void onSuccess(JSONObject response);

        void onFailure();
    }

    public class UploadThread extends Thread {
        URL url = null;
        String targetUrl = null;
        HttpURLConnection connection = null;
        JSONObject response = null;

        public UploadThread(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        @Override
        public void run() {
            super.run();

            try {
                url = new URL(targetUrl);
                connection = (HttpURLConnection) url.openConnection();

                // Connecting and each read may each take up to 6000 ms before a timeout exception,
                // which leads to onFailure.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/html");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Charsert", "UTF-8");

                connection.connect();

                // Write the file stream to server
                OutputStream outputStream = connection.getOutputStream();
                DataInputStream fileInputStream = new DataInputStream(
                        new FileInputStream(file));
                int bytesRead = 0;
                byte buffer[] = new byte[1024];

                // Copies the file into the request body in 1 KB chunks.
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // close streams
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                // For a 4xx or 5xx status, getInputStream throws IOException, so the catch runs
                // and response stays null, ending in onFailure.
                connection.getInputStream();

                // Only status 200 is parsed; any other success code also leaves response null and
                // reports failure.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] data = readAll(connection.getInputStream());
                    String responseStr = new String(data, "UTF-8");
                    // A body that is not a JSON object throws JSONException, which the general
                    // catch absorbs, ending in onFailure.
                    response = new JSONObject(responseStr);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (cancelled) {
                    return;
                }

                // Posting through a main-looper Handler makes both callbacks run on the UI thread,
                // never on this worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure();
                        }
                        // Dropping the reference lets the caller's listener be collected and keeps
                        // it from receiving a second callback from this uploader.
                        callback = null;
                    }
                });
            }
        }
    }

    /**
     * Reads until end of stream, then closes both the buffer and the given input stream.
     */
    private byte[] readAll(InputStream inputStream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        output.close();
        inputStream.close();
        return output.toByteArray();
    }
}

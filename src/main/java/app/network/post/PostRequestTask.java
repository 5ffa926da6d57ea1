/*
 * Drains a persistent outgoing queue by POSTing each stored JSON body to a URL built from the
 * service name, path and scope. run takes the oldest entry, preferring the cache area over the
 * file area. It tries the request up to three times and hands a 200 response or an unparseable
 * body to onResult, which deletes the entry. The finished flag, written by run, onResult and the
 * error paths, decides whether the loop moves on to the next entry.
 */
package app.network.post;

import android.content.Context;
import android.util.Log;

import app.bluetooth.ble.FirestoreRestClient;
import app.core.DebugLog;
import app.core.DebugLog.LogKind;
import app.store2.ResultCallback;
import app.store.cache.CacheQueue;
import app.network.json.JsonSerializer;
import app.network.result.SendResult;
import text.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestTask implements Runnable {
    /**
     * Set when the drain loop should stop after the current entry; nothing here resets it, so once
     * set, a later call to run handles at most one entry.
     */
    public boolean finished = false;
    public Context context;
    public String serviceName;
    public String path;
    public String scope;
    public ResultCallback callback;
    public String cacheKey;
    public String username, password;

    public PostRequestTask(Context context, String serviceName, String path, String scope, ResultCallback callback, String username, String password) {
        this.context = context;
        this.serviceName = serviceName;
        this.path = path;
        this.scope = scope;
        this.callback = callback;
        this.username = username;
        this.password = password;
        // Queue namespace passed to every CacheQueue call below, derived once from service, path
        // and scope.
        this.cacheKey = CacheQueue.buildKey(serviceName, path, scope);
    }

    @Override
    public void run() {
        // Each pass handles one entry; the loop exits by returning when both areas are empty, or
        // when finished has been set.
        do {
            SendResult result = null;
            // Cache-area entries are taken first and flagged with success true; only when that
            // area is empty is the oldest file-area entry used, flagged false, and the flag later
            // picks which removal call applies.
            String key = CacheQueue.getCacheOldestKey(context, cacheKey);
            if (key != null) {
                String body = CacheQueue.readCacheItem(context, cacheKey, key);
                result = new SendResult(key, body, true);
            } else {
                key = CacheQueue.getOldestKey(context, cacheKey);
                if (key != null) {
                    String body = CacheQueue.readFileContent(context, cacheKey, key);
                    result = new SendResult(key, body, false);
                }
            }
            if (result == null) {
                return;
            }

            boolean success = false;
            // Keeps the last HTTP status for the error log; it stays 0 if no attempt got a
            // response.
            int responseCode = 0;
            // Up to three attempts for each queued entry
            for (int i = 0; i < 3; i++) {
                HttpURLConnection urlConnection = null;
                PrintStream printStream = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    URL url = new URL(JsonSerializer.buildUrl(serviceName, path, this.scope));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Basic auth is sent only when both credentials are non-null; they are joined
                    // as username:password before encoding.
                    if (this.username != null && this.password != null) {
                        urlConnection.setRequestProperty("Authorization", String.format("Basic %s", JsonSerializer.encodeBasic(this.username + ":" + this.password)));
                    }

                    // The body is written and its streams closed first, so that connect and
                    // getResponseCode send the request and then read the status.
                    outputStream = urlConnection.getOutputStream();
                    printStream = new PrintStream(outputStream);
                    printStream.print(result.body);
                    printStream.close();
                    outputStream.close();

                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);

                    // The response body is read to the end and discarded; only the status code
                    // decides the outcome.
                    while (bufferedReader.readLine() != null) {
                    }
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();

                    // Any other status falls through to the next attempt; for error statuses
                    // HttpURLConnection typically throws from getInputStream, which lands in the
                    // IOException branch instead.
                    if (responseCode == 200) {
                        success = true;
                        onResult(result);
                        break;
                    }

                } catch (MalformedURLException e) {
                    // These three failures would repeat on every retry, so the attempts stop and
                    // finished ends the drain loop.
                    Log.e("a", "[run] MalformedURLException");
                    finished = true;
                    break;
                } catch (ProtocolException e) {
                    Log.e("a", "[run] ProtocolException");
                    finished = true;
                    break;
                } catch (UnsupportedEncodingException e) {
                    Log.e("a", "[run] UnsupportedEncodingException");
                    finished = true;
                    break;
                } catch (IOException e) {
                    // An IOException, including a timeout, leaves finished unchanged, so the next
                    // attempt runs.
                    Log.e("a", "[run] IOException");
                } finally {
                    // Runs after every attempt, including those that broke out early, so the
                    // connection and streams are released even when an exception was thrown.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    try {
                        if (printStream != null) {
                            printStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ex) {
                        Log.e("a", "[run][finally] IOException");
                        finished = true;
                    }

                    // A body that is not valid JSON is dropped from the queue instead of being retried
                    if (i == 0) {
                        // This check runs only on the first attempt; a break here replaces any
                        // break already pending from the try block and marks the entry as handled.
                        try {
                            JSONObject jsonObject = new JSONObject(result.body);
                        } catch (JSONException e) {
                            Log.e("a", "[run] JSONException");
                            onResult(result);
                            success = true;
                            break;
                        }
                    }
                }
            }
            // After three failed attempts, a cache-area entry is evicted and logged with the last
            // status, while a file-area entry stays queued; either way the drain stops.
            if (success == false) {
                if (result.success) {
                    CacheQueue.evictEntry(context, cacheKey, result.key);
                    if (callback != null) {
                        Boolean enabled = FirestoreRestClient.enabled;
                        DebugLog.logErrorCaller("[BLE]", "ErrorInfo", LogKind.M,
                                StringUtils.concat("onError in bigQueryCallback is Called with Error:", responseCode));
                    }
                }
                finished = true;
            }
        } while (!finished);
    }

    /**
     * Deletes the sent entry through the removal call that matches its area. If the cache area
     * still holds an entry afterwards, finished is set so run stops instead of moving on;
     * otherwise the loop may continue with the next entry.
     */
    public final void onResult(SendResult result) {
        if (result.success) {
            CacheQueue.removeCacheEntry(context, cacheKey, result.key);

            if (callback != null) {
                Boolean enabled = FirestoreRestClient.enabled;
                DebugLog.logVerboseCaller("[BLE]", "ErrorInfo", LogKind.M,
                        "onSuccess in bigQueryCallback is Called");
            }
        } else {
            CacheQueue.removeEntry(context, cacheKey, result.key);
        }
        String key = CacheQueue.getCacheOldestKey(context, cacheKey);
        if (key != null) {
            finished = true;
        }
    }
}

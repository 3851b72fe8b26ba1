/*
 * Fetches a URL's body with a blocking HTTP GET and joins its lines into one string. Any non-200
 * status or I/O failure becomes a MonetizationException that no throws clause declares. In mock
 * mode it serves canned responses from a static list of UrlCacheEntry objects instead. Each entry
 * is matched by URL substring and removed once used. An unmatched URL raises a RuntimeException,
 * and the response "error502" simulates a failed call.
 */
package com.belvaren.sdk.monetization;

import android.util.Log;

import com.belvaren.sdk.monetization.errors.MonetizationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpReader {
    /**
     * Holds UrlCacheEntry items; the first one whose fragment occurs in the URL wins, so order
     * matters.
     */
    private static List pendingResponses = new ArrayList();

    public static String readHttpContent(String url) {
        Log.d("MONETIZATION", "readHttpContent for url: " + url);
        if (MonetizationFlags.mockMode) {
            // An entry with fragment "/tariffs" answers one call to any URL containing "/tariffs"
            // and is then gone.
            String entry = takePendingResponse(url);
            if ("error502".equals(entry)) {
                throw sneakyThrow(new MonetizationException("Http call receiced error 502 for url: " + url));
            } else if (entry == null) {
                // Unlike DeviceParams.httpGet, mock mode never falls through to a real request, so
                // an unregistered URL fails at once.
                throw new RuntimeException("Unexpected http call: " + url);
            }
            return entry;
        }

        StringBuilder result = new StringBuilder();
        HttpParams params = new BasicHttpParams();
        // 30 s to connect and 60 s per socket read. Timeouts surface as IOExceptions and become
        // MonetizationException below.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpClient defaultClient = new DefaultHttpClient(params);
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse getResponse = defaultClient.execute(getRequest);
            StatusLine statusLine = getResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Any status other than 200, including other 2xx codes, throws, so a caller gets
            // either the full body or an exception.
            if (statusCode != 200) {
                Log.e("MONETIZATION", "Failed to get http content for " + url);
                throw sneakyThrow(new MonetizationException("Http call receiced error " + statusCode + " for url: " + url));
            } else {
                HttpEntity getResponseEntity = getResponse.getEntity();
                InputStream inputStream = getResponseEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // Line separators are dropped, so a multi-line body comes back as one concatenated
                // line.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
            }
        } catch (ClientProtocolException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
            throw sneakyThrow(new MonetizationException("Http call failed: " + e.toString()));
        } catch (IOException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
            throw sneakyThrow(new MonetizationException("Http call failed: " + e.toString()));
        } finally {
            // Also runs after the non-200 throw, so each per-call client is always shut down.
            defaultClient.getConnectionManager().shutdown();
        }

        return result.toString();
    }

    /**
     * The match is removed and the loop breaks right away, so the iterator is never advanced after
     * the list changes.
     */
    private static String takePendingResponse(String url) {
        Iterator iterator = pendingResponses.iterator();
        String response = null;

        while (iterator.hasNext()) {
            UrlCacheEntry entry = (UrlCacheEntry) iterator.next();
            if (url.indexOf(entry.urlFragment) >= 0) {
                response = entry.response;
                pendingResponses.remove(entry);
                break;
            }
        }
        return response;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the given throwable is thrown as is.
        throw (T) thrown;
    }
}

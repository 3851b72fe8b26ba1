/*
 * Gathers device and configuration values for the monetization code: manifest meta-data, SIM
 * operator codes, device id, phone number and Google account names. From test-mode flags it picks
 * the base URL. The static helpers httpGet and httpPost each return a response body as one string.
 * In MonetizationFlags.mockMode, httpGet can take a canned answer from a static map instead.
 * Telephony getters swallow exceptions and fall back to "0", while the HTTP helpers turn I/O
 * failures into a MonetizationException that no throws clause declares.
 */
package com.belvaren.sdk.monetization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvaren.sdk.monetization.util.EventLogger;
import com.belvaren.sdk.monetization.errors.MonetizationException;
import com.belvaren.sdk.monetization.errors.PromotionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class DeviceParams {
    /**
     * Set before calling getPromotionId. If it is set and the manifest also has a nonempty
     * PROMOTION_ID, getPromotionId throws.
     */
    public static String manualPromotionId = null;
    /**
     * Canned httpGet responses keyed by a URL fragment. Each entry is removed once a call uses it.
     */
    private static Map responseCache = new HashMap();
    public final String testBaseUrl;
    public final String baseUrl;
    public final String promotionIdParam;
    public final String paypalLiveIdParam;
    public final String paypalSandboxParam;
    public final String testModeParam;
    private Context context;

    /**
     * Only the context varies per instance; the URLs and meta-data key names are fixed strings.
     */
    public DeviceParams(Context ctx) {
        testBaseUrl = "http://monetization.test.payments.example";
        baseUrl = "https://monetization.payments.example";
        promotionIdParam = "com.belvaren.sdk.monetization.PROMOTION_ID";
        paypalLiveIdParam = "com.belvaren.sdk.monetization.PAYPAL_LIVE_ID";
        paypalSandboxParam = "com.belvaren.sdk.monetization.PAYPAL_SANDBOX_ENABLED";
        testModeParam = "com.belvaren.sdk.monetization.TEST_MODE";
        context = ctx;
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA, which asks for the manifest meta-data bundle.
     */
    private Boolean getBooleanFromManifest(String paramName, Boolean defaultValue) {
        Boolean result = defaultValue;
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            if (ai != null && ai.metaData != null) {
                // Bundle.getBoolean returns false for an absent key. So defaultValue applies only
                // when there is no meta-data bundle or the lookup throws.
                result = ai.metaData.getBoolean(paramName);
            }
        } catch (Exception e) {
            Log.w("MONETIZATION",
                    "getBooleanParamFromManifest for parameter " + paramName + ", ex=" + e.toString());
        }
        return result;
    }

    /**
     * Blocking GET. On status 200 it returns the body; on any other status it logs and returns an
     * empty string.
     */
    public static String httpGet(String url) {
        // The first cached key found inside the url supplies the response and is removed. For
        // example, key "/status" answers one call to a URL that contains it.
        if (MonetizationFlags.mockMode) {
            String response = null;
            Iterator iterator = responseCache.keySet().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    String mock = (String) iterator.next();
                    if (url.indexOf(mock) < 0) continue;
                    response = (String) responseCache.get(mock);
                    responseCache.remove(mock);
                }
                break;
            }
            // If no key matched, response stays null and execution falls through to a real
            // request.
            if (response == "empty") return null;
            if (response != null) return response;
        }
        // readLine drops line separators, so a body "a\nb" comes back as "ab".
        StringBuilder content = new StringBuilder();
        HttpClient defaultClient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse getResponse = defaultClient.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                InputStream inputStream = getResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = reader.readLine();
                    if (line != null) content.append(line);
                    else break;
                }
                reader.close();
            } else {
                Log.e("MONETIZATION", "Failed to get http content for " + url);
            }
        } catch (ClientProtocolException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
            // sneakyThrow lets the MonetizationException propagate even though httpGet declares no
            // checked exceptions.
            throw sneakyThrow(new MonetizationException("Confirmation failed: " + e.toString()));
        } catch (IOException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
            throw sneakyThrow(new MonetizationException("Confirmation failed: " + e.toString()));
        } finally {
            // Each call builds its own client, and this finally shuts its connections down on
            // every path, including after an exception.
            defaultClient.getConnectionManager().shutdown();
        }
        return content.toString();
    }

    /**
     * POSTs dataItems as a URL-encoded form, which UrlEncodedFormEntity builds from NameValuePair
     * items. The response is read as in httpGet, with no mock branch.
     */
    public static String httpPost(String url, List dataItems) {
        StringBuilder content = new StringBuilder();
        HttpClient defaultClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        try {
            // UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, so it
            // is converted below like a network failure.
            postRequest.setEntity(new UrlEncodedFormEntity(dataItems));
            HttpResponse postResponse = defaultClient.execute(postRequest);
            int statusCode = postResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                InputStream inputStream = postResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = reader.readLine();
                    if (line != null) content.append(line);
                    else break;
                }
                reader.close();
            } else {
                Log.e(DonateDataService.class.toString(), "Failed to download file");
            }
        } catch (ClientProtocolException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw sneakyThrow(new MonetizationException("Confirmation failed: " + e.toString()));
        } catch (IOException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw sneakyThrow(new MonetizationException("Confirmation failed: " + e.toString()));
        } finally {
            defaultClient.getConnectionManager().shutdown();
        }
        return content.toString();
    }

    /**
     * Returns null when the key is absent, when there is no meta-data bundle, or when the package
     * lookup throws.
     */
    private String getStringFromManifest(String paramName) {
        String result = null;
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            if (ai != null && ai.metaData != null) {
                result = ai.metaData.getString(paramName);
            }
        } catch (Exception e) {
            Log.e(DonateDataService.class.toString(),
                    "Failed to load meta-data for param " + paramName + ", error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the full names of "com.google" accounts, an empty list if there are none, or null if
     * the AccountManager call throws.
     */
    private List getAccountNames() {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            List accountNames = new LinkedList<>();
            Account[] array = accounts;
            int n = accounts.length;
            for (int i = 0; i < n; ++i) {
                Account info = array[i];
                String[] arr = info.name.split("@");
                if (arr.length <= 0 || arr[0] == null) continue;
                accountNames.add(info.name);
                Log.i("MONETIZATION", "Account name: " + info.name);
            }
            return accountNames;
        } catch (Exception ex) {
            Log.e("MONETIZATION", "getAccountsNames error", ex);
            EventLogger.logWithDetails(context,
                    "", "",
                    "getAccountsNames error: " + ex.toString(), true);
            return null;
        }
    }

    /**
     * The SIM operator string is MCC followed by MNC, so "25001" gives "250". A null value, one
     * shorter than 4 characters, or any exception leaves "0".
     */
    public final String getMobileCountryCode() {
        String countryCode = "0";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            String networkOperator = tm.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 4) {
                countryCode = networkOperator.substring(0, 3);
            }
        } catch (Exception ignored) {
        }
        return countryCode;
    }

    /**
     * Takes everything after the three-digit MCC, so "25001" gives "01" and "310260" gives "260".
     */
    public final String getMobileNetworkCode() {
        String networkCode = "0";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            tm.getSimState();
            String networkOperator = tm.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 4) {
                networkCode = networkOperator.substring(3);
            }
        } catch (Exception ignored) {
        }
        return networkCode;
    }

    /**
     * Uses the first entry of getAccountNames, or defaultName when that list is null or empty.
     */
    public final String getAccountNameOrDefault(String defaultName) {
        List accountNames = getAccountNames();
        if (accountNames == null || accountNames.size() == 0) {
            return defaultName;
        }
        return (String) accountNames.get(0);
    }

    /**
     * "0" is kept only when an exception is thrown; if getDeviceId returns null, null is returned.
     */
    public final String getDeviceId2() {
        String deviceId = "0";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            deviceId = tm.getDeviceId();
        } catch (Exception ignored) {
        }
        return deviceId;
    }

    /**
     * Names are always joined with ";". The delimiter argument is returned only when
     * getAccountNames gives null. For example, ["a@x","b@y"] gives "a@x;b@y", and an empty list
     * gives "".
     */
    public final String joinAccountNames(String delimiter) {
        String result = delimiter;
        List accountNames = getAccountNames();
        if (accountNames != null) {
            String resultStr = "";
            for (Object accountName1 : accountNames) {
                String accountName = (String) accountName1;
                if (resultStr.length() > 0) {
                    resultStr = resultStr + ";";
                }
                resultStr = resultStr + accountName;
            }
            result = resultStr;
        }
        return result;
    }

    /**
     * A null number is returned as null. Otherwise it is trimmed and a leading "+" is removed, so
     * " +15550100 " becomes "15550100".
     */
    public final String getPhoneNumber() {
        String phoneNumber = "0";
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService("phone");
            phoneNumber = tMgr.getLine1Number();
            if (phoneNumber != null) {
                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("+")) {
                    phoneNumber = phoneNumber.substring(1);
                }
            }
        } catch (Exception ignored) {
        }
        return phoneNumber;
    }

    /**
     * Manual value plus a nonempty manifest value throws. A manual value alone is returned. No
     * manual value and a null manifest value throws. An empty manifest string with no manual value
     * returns "".
     */
    public final String getPromotionId() throws PromotionException {
        String result = getStringFromManifest(promotionIdParam);
        if (manualPromotionId != null && result != null && result.length() > 0) {
            throw new PromotionException("Unable to configure PROMOTION_ID both manually and via manifest. Expected parameter: " + promotionIdParam);
        } else if (manualPromotionId != null) {
            result = manualPromotionId;
        } else if (result == null) {
            Log.e("MONETIZATION", "Unable to load parameter from manifest: " + promotionIdParam);
            throw new PromotionException("PROMOTION_ID is not configured in manifest. Expected parameter: " + promotionIdParam);
        }
        return result;
    }

    /**
     * Chooses testBaseUrl if either the static test flag or the manifest TEST_MODE is true. The
     * manifest is read only when isTestMode() is false.
     */
    public final String getBaseUrl() {
        return (MonetizationFlags.isTestMode()
                || getBooleanFromManifest(testModeParam, Boolean.valueOf(false))) ?
                testBaseUrl : baseUrl;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}

/*
 * Pairs a URL fragment with the canned response HttpReader returns for a URL containing it.
 */
package com.belvaren.sdk.monetization;

final class UrlCacheEntry {
    /**
     * An empty fragment matches every URL, since indexOf("") is 0.
     */
    public String urlFragment = "";
    public String response = "";
}

package com.belvaren.sdk.monetization.asynchttp;

/**
 * One row of async_http_task_list as read by the store. id is the row key used for deactivation.
 * startAfter is the epoch millis after which the task may run.
 */
public final class AsyncHttpTaskInfo {

    private int id;
    private String url;
    private boolean https;
    private String className;
    private boolean active;
    private int notificationId;
    private long startAfter;

    public final String getUrl() {
        return url;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setStartAfter(long startAfter) {
        this.startAfter = startAfter;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setHttps(boolean https) {
        this.https = https;
    }

    public final String getClassName() {
        return className;
    }

    public final void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getId() {
        return id;
    }

    public final int getNotificationId() {
        return notificationId;
    }

    public final long getStartAfter() {
        return startAfter;
    }
}

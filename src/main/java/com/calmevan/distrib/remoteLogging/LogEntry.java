package com.calmevan.distrib.remoteLogging;

import java.util.Date;

/**
 * One entry for the remote log. Callers only set type and data; date defaults to the moment the
 * entry is created, because no caller sets it and LogDS reads date.getTime().
 */
public class LogEntry {
    /**
     * Sent unchanged as the "type" property of the request body.
     */
    public String type;
    /**
     * Usually a Throwable; RemoteLog and LogDS serialise it with Gson.
     */
    public Object data;
    public Date date = new Date();
}

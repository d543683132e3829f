/*
 * One name/value entry that Gson reads from the server's JSON reply.
 */
package com.calmevan.distrib.remoteConfig;

public class NameValuePair {
    public String Name;
    public String Value;
}

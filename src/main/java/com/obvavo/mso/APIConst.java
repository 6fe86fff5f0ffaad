/*
 * Shared settings: logging follows the build debug flag; two base server addresses.
 */
package com.obvavo.mso;

public class APIConst {

    public static boolean IsLogsEnabled = BuildConfig.DEBUG_ENABLED;

    public static String ipAddr = "http://iptv.example:8080/appserver/rest/";

    public static String BSS_BILLING_SERVER_URL = "http://bss.example/coms/";

}

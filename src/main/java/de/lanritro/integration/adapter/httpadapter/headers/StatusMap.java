/*
 * Holds a static lookup from HTTP status codes, written as decimal strings, to their standard
 * reason phrases. The static block below fills the map once, when the class is first loaded, and
 * nothing else in this class changes it.
 */
package de.lanritro.integration.adapter.httpadapter.headers;

import java.util.HashMap;
import java.util.Map;

/**
 * http status mapping.
 */
public class StatusMap {
    /**
     * map keys are status codes as String and map values are their reason phrases.
     */
    public static Map<String, String> stmap =
            new HashMap<String, String>();

    static {
        // Keys are strings, so a caller holding an int code must convert it first: 404 becomes
        // "404", which maps to "Not Found". A code that is never put here, such as 418, gets null
        // from get.
        stmap.put("100","Continue");
        stmap.put("101","Switching Protocols");
        stmap.put("200","OK");
        stmap.put("201","Created");
        stmap.put("202","Accepted");
        stmap.put("203","Non-Authoritative Information");
        stmap.put("204","No Content");
        stmap.put("205","Reset Content");
        stmap.put("206","Partial Content");
        stmap.put("300","Multiple Choices");
        stmap.put("301","Moved Permanently");
        stmap.put("302","Found");
        stmap.put("303","See Other");
        stmap.put("304","Not Modified");
        stmap.put("305","Use Proxy");
        stmap.put("307","Temporary Redirect");
        // Client error codes 400 to 417 follow. Every put uses a distinct key, so no later line
        // overwrites an earlier one.
        stmap.put("400","Bad Request");
        stmap.put("401","Unauthorized");
        stmap.put("402","Payment Required");
        stmap.put("403","Forbidden");
        stmap.put("404","Not Found");
        stmap.put("405","Method Not Allowed");
        stmap.put("406","Not Acceptable");
        stmap.put("407","Proxy Authentication Required");
        stmap.put("408","Request Time-out");
        stmap.put("409","Conflict");
        stmap.put("410","Gone");
        stmap.put("411","Length Required");
        stmap.put("412","Precondition Failed");
        stmap.put("413","Request Entity Too Large");
        stmap.put("414","Request-URI Too Large");
        stmap.put("415","Unsupported Media Type");
        stmap.put("416","Requested range not satisfiable");
        stmap.put("417","Expectation Failed");
        // Server error codes 500 to 505 close the table.
        stmap.put("500","Internal Server Error");
        stmap.put("501","Not Implemented");
        stmap.put("502","Bad Gateway");
        stmap.put("503","Service Unavailable");
        stmap.put("504","Gateway Time-out");
        stmap.put("505","HTTP Version not supported");
    }
}

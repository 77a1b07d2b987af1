/*
 * Static hooks for starting a session, setting a user id, naming screens and logging events; every
 * body is empty, so each call does nothing.
 */
package com.dordanor;

import java.util.Map;

public class AppseeWrapper {
    public static void start(String apiKey) {}
    public static void setUserId(String uid) {}
    public static void startScreen(String name) {}

    public static void addEvent(String name) {}
    public static void addEvent(String eventName, Map<String, Object> eventArgs) {}
}

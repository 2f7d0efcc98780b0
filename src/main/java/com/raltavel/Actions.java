/*
 * Holds the custom intent action names used by the app; each is prefixed with the package name so
 * it cannot clash with other apps' actions.
 */
package com.raltavel;

public class Actions {
    public static final String SEND = "com.raltavel.action.SEND";
    public static final String WIDGET_SHARE = "com.raltavel.action.WIDGET_SHARE";
    public static final String WIDGET_PROFILE = "com.raltavel.action.WIDGET_PROFILE";
    public static final String CLIPBOARD = "com.raltavel.action.CLIPBOARD";
    public static final String SMS = "com.raltavel.action.SMS";
    public static final String PLAINMAIL = "com.raltavel.action.PLAINMAIL";
}

package com.raltavel;

public class Actions {
    public static final String SEND = "com.raltavel.action.SEND";
    public static final String WIDGED_SHARE = "com.raltavel.action.WIDGED_SHARE";
    public static final String WIDGED_PROFILE = "com.raltavel.action.WIDGET_PROFILE";
    public static final String CLIPBOARD = "com.raltavel.action.CLIPBOARD";
    public static final String SMS = "com.raltavel.action.SMS";
    public static final String PLAINMAIL = "com.raltavel.action.PLAINMAIL";
}

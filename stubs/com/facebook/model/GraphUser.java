/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the signed-in user, as answered
 * by the Graph stand-in (Request.newMeRequest); its JSON holds "id" and "name".
 */
package com.facebook.model;

/**
 * Empty here, unlike the SDK's GraphUser, which has getters such as getId and getName.
 */
public interface GraphUser extends GraphObject
{
}

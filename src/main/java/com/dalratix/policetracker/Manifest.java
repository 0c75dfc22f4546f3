/*
 * Holds the permission string the app declares for receiving maps.
 */
package com.dalratix.policetracker;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String MAPS_RECEIVE = "com.dalratix.policetracker.permission.MAPS_RECEIVE";
    }
}

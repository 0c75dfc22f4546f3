// Stand-in for AdMob (an ad service; see README).
package com.google.ads;

/**
 * Empty here; AdMob's request can carry keywords and test devices.
 */
public class AdRequest {
}

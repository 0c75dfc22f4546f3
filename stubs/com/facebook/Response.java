// Stand-in for the Facebook SDK (a sign-in service; see README).
package com.facebook;

/**
 * Empty here; the SDK's Response carries the result and any error.
 */
public class Response {
}

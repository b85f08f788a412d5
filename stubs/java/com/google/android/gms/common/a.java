/*
 * Stand-in for Google Play services location: ConnectionResult (shrunk name common.a). The
 * stand-in client never fails to connect, so none is ever made.
 */
package com.google.android.gms.common;

public class a {
}

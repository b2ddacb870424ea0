// Stand-in for Google Play services' exception: a game's own Play services replace it.
package com.google.android.gms.common;

/**
 * No status code or intent, unlike Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}

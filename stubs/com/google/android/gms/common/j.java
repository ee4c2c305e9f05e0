// Stand-in for Google Play services' GooglePlayServicesRepairableException (shortened name).
package com.google.android.gms.common;

public class j extends Exception {
}

// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (shortened name).
package com.google.android.gms.common;

public class i extends Exception {
}

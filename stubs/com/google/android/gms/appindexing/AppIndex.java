/* Stand-in for Google Play services' App Indexing, which no registry here serves: only the member the app uses. */
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final Object API = new Object();
}

// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services / Firebase can't run here): only used as a field's type.
package com.google.android.gms.maps;

/** Platform-fragment map; nothing uses it beyond its type. */
public class MapFragment extends android.app.Fragment {
}

// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services / Firebase can't run here): holds a marker icon's bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon. */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in accessor: the icon's bitmap, shown by the stand-in map. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services / Firebase can't run here): wraps a bitmap as an icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}

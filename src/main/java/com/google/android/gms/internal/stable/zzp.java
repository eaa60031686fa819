/*
 * Overrides zzl's zza by passing the throwable and the one named suppressed to the static method m
 * of an imported class.
 */
package com.google.android.gms.internal.stable;

import androidx.core.graphics.TypefaceCompatApi21Impl$$ExternalSyntheticBackport0;

final class zzp
        extends zzl {
    @Override
    public final void zza(Throwable throwable, Throwable suppressed) {
        TypefaceCompatApi21Impl$$ExternalSyntheticBackport0.m(throwable, suppressed);
    }

}

/*
 * Robolectric shadow that replaces BitmapFactory.decodeFile so that a file it cannot decode yields
 * null instead of an exception. The Picker tells Robolectric to use this class in legacy graphics
 * mode and the native shadow otherwise.
 */
package com.bramelia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/**
 * Robolectric's BitmapFactory (legacy graphics) throws on a file it cannot decode, such as a cover
 * still being written while a download's notification reads it; a device returns null. This does
 * as the device (registered for every test in robolectric.properties; native graphics keep theirs).
 */
@Implements(value = BitmapFactory.class, shadowPicker = ShadowFileBitmapFactory.Picker.class)
public class ShadowFileBitmapFactory extends ShadowBitmapFactory {

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            // The first class is the shadow for legacy graphics mode, the second the one for
            // native mode.
            super(ShadowFileBitmapFactory.class, ShadowNativeBitmapFactory.class);
        }
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        try {
            return ShadowBitmapFactory.decodeFile(pathName);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

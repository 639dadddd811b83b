/*
 * Loads a drawable and tints it with a single color.
 */
package se.valtatix.android.otg.shared.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ImageHelperUtils {
    public static Drawable getDrawableInColor(Context context, int drawableId, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource.
        Drawable drawable = context.getDrawable(drawableId).mutate();
        drawable.setTint(color);
        return drawable;
    }
}

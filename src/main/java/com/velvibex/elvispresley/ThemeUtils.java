/*
 * Static helpers that read values from a Context's Theme. resolveAttribute is called with
 * resolveRefs true, so attribute references are followed to the final resource ID or raw value.
 * getTextColor and getDimmedColor are built on those same lookups.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme's attributes. */
public class ThemeUtils {

    /** The resource an attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The wrapper layers themeId over the base context, so views inflated or styled through it
     * resolve attributes from that theme.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha. */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // When the theme does not define disabledAlpha, 0.5 is used.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only the alpha channel is scaled and the RGB channels are kept. With a factor of 0.5, an
        // opaque 255 alpha becomes Math.round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour an attribute gives, following a colour resource or state list to its default. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute points at a resource, that resource is read as a ColorStateList and
        // its default colour is used, so a state list gives its fallback colour. An inline colour
        // sits in value.data with resourceId 0.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
    }
}

/*
 * Holds initVariant, whose body is empty here, so calling it has no effect.
 */
package it.lannorio.localnews;

import android.content.Context;

/**
 * VariantUtils Class
 */

public class VariantUtils {

    public static void initVariant(Context context) {
    }
}

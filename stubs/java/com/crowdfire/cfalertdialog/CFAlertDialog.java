// Stand-in for the CFAlertDialog library (no registry serves it): a plain AlertDialog with the builder's title, message and buttons.
package com.crowdfire.cfalertdialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class CFAlertDialog {
    public enum CFAlertStyle { NOTIFICATION, ALERT, BOTTOM_SHEET }
    public enum CFAlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }
    public enum CFAlertActionAlignment { START, END, CENTER, JUSTIFIED }
    // Kept under the name the app calls: its real name could not be established.
    public enum p { START, CENTER, END, JUSTIFIED }

    public static class Builder {
        private final AlertDialog.Builder builder;
        private int buttons;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The style is ignored in this stub, while CFAlertDialog draws notification, alert and
         * bottom-sheet dialogs differently.
         */
        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder e(p alignment) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Colours and alignment are ignored, and buttons fill AlertDialog's three slots, so a
         * later button replaces an earlier one in its slot, unlike CFAlertDialog, which lists
         * every button.
         */
        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
                                 CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            if (style == CFAlertActionStyle.POSITIVE)
                builder.setPositiveButton(text, listener);
            else if (buttons++ == 0)
                builder.setNegativeButton(text, listener);
            else
                builder.setNeutralButton(text, listener);
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }
    }
}

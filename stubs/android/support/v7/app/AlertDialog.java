/*
 * Stand-in for the Android support library's android.support.v7.app.AlertDialog (not served by
 * Maven Central). Only its Builder is used; it keeps the obfuscated one-letter member names the
 * callers use and builds a real platform android.app.AlertDialog underneath.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            this.builder = new android.app.AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            this.builder.setMessage(message);
            return this;
        }

        /** Positive button (android.R.string.ok) with this listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            this.builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button (android.R.string.cancel) with this listener. */
        public Builder b(DialogInterface.OnClickListener listener) {
            this.builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the cancel listener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            this.builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder a(View view) {
            this.builder.setView(view);
            return this;
        }

        /** Makes the dialog cancelable (the track-info dialog calls it first: {@code .a().a(view)}). */
        public Builder a() {
            this.builder.setCancelable(true);
            return this;
        }

        /** Creates the dialog (not yet shown). */
        public android.app.AlertDialog b() {
            return this.builder.create();
        }
    }
}

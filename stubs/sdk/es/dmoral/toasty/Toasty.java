// Stand-in for Toasty (es.dmoral.toasty, GrenderG/Toasty): only Toasty.normal and Toasty.Config.setTextSize/apply, as the app calls them.
package es.dmoral.toasty;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Plain short toasts; the text size set through Config is applied where the toast has a text view.
 */
public class Toasty {

    private static int textSize = -1;

    public static Toast normal(Context context, CharSequence message) {
        // A plain system toast is made here, unlike Toasty, which inflates its own layout with a
        // tinted rounded background.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        View view = toast.getView();
        if (textSize > 0 && view != null) {
            View text = view.findViewById(android.R.id.message);
            if (text instanceof TextView) {
                ((TextView) text).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
        return toast;
    }

    public static class Config {

        private int textSize = -1;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.textSize = textSize;
        }
    }
}

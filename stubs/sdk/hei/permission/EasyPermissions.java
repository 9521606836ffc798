// Stand-in for the hei.permission module (EasyPermissions): checks and requests runtime permissions.
package hei.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * hasPermissions is true when every permission is granted; requestPermissions asks through the activity or fragment
 * given (a plain Context cannot ask, so nothing happens then).
 */
public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rationale argument is ignored here, whereas EasyPermissions first shows it in a dialog
     * when the system says a rationale should be shown.
     */
    public static void requestPermissions(Object object, String rationale, int requestCode, String... perms) {
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, perms, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(perms, requestCode);
        }
    }
}

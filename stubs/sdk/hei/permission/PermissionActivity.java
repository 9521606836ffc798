// Stand-in for the hei.permission module (PermissionActivity): a support AppCompatActivity that runs a callback once runtime permissions are held.
package hei.permission;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base activity: checkPermission runs the listener at once when every permission is held, otherwise asks for them and
 * runs it when the user grants them all; a refusal shows the rationale text.
 */
public class PermissionActivity extends AppCompatActivity {

    public interface CheckPermListener {
        void superPermission();
    }

    private static final int RC_PERM = 123;

    private CheckPermListener mListener;
    private String mRationale;

    public void checkPermission(CheckPermListener listener, int resString, String... mPerms) {
        if (EasyPermissions.hasPermissions(this, mPerms)) {
            if (listener != null) {
                listener.superPermission();
            }
        } else {
            mListener = listener;
            mRationale = getString(resString);
            EasyPermissions.requestPermissions(this, mRationale, RC_PERM, mPerms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_PERM) {
            return;
        }
        CheckPermListener listener = mListener;
        mListener = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            if (listener != null) {
                listener.superPermission();
            }
        } else if (mRationale != null) {
            Toast.makeText(this, mRationale, Toast.LENGTH_LONG).show();
        }
    }
}

// Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions): the outcome of XXPermissions.request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** permissions are the granted ones; all is true when every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** permissions are the refused ones; never is true when the system will not ask for one of them again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}

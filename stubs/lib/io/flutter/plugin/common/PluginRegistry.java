// Stand-in for Flutter's PluginRegistry (io.flutter.plugin.common): the Registrar type and the activity-result listener.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface Registrar {
    }

    interface ActivityResultListener {
        /** Returns true when the result was handled and should go to no other listener. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}

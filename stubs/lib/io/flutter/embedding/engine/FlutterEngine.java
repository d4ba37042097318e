// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): an engine with no Dart VM; it holds the DartExecutor that is
// its message hub and the plugins added to it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterEnginePluginRegistry plugins = new FlutterEnginePluginRegistry(dartExecutor);

    /**
     * The context is ignored, and no Flutter runtime or Dart VM starts, unlike the real engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterEnginePluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from the activity and the engine. */
    public void destroy() {
        plugins.removeAll();
    }
}

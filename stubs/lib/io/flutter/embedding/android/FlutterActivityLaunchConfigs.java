// Stand-in for Flutter's FlutterActivityLaunchConfigs (io.flutter.embedding.android): the background modes of a FlutterActivity.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    public enum BackgroundMode {
        opaque, transparent
    }
}

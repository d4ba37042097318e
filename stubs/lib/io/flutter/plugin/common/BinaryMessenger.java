// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): the link between Java method channels and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or with null removes) the Java handler of the named channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from Java to the Dart side of the named channel. */
    void send(String channel, MethodCall call);
}

// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host and is served by no registry):
// holds the handlers registered by channel name and passes the Dart side's calls to them, unencoded.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** A call from the Dart side on the named channel; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // This stub runs the handler at once in the caller; Flutter delivers the call on the
            // platform thread.
            handler.onMethodCall(call, result);
        }
    }
}

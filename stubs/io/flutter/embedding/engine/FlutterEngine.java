// Stand-in for Flutter's FlutterEngine (the Flutter engine is the host and is served by no registry):
// no Dart runs; it only owns the messenger that channels register on.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    /**
     * Flutter's getDartExecutor returns a DartExecutor; this stub returns a plain messenger.
     */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}

// Stand-in for the Flutter embedding's navigation system channel.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Unlike Flutter, whose navigation channel uses the JSON method codec, this stub's channel uses
 * the standard codec.
 */
public final class NavigationChannel {
    public final MethodChannel methodChannel;

    public NavigationChannel(BinaryMessenger messenger) {
        this.methodChannel = new MethodChannel(messenger, "flutter/navigation");
    }
}

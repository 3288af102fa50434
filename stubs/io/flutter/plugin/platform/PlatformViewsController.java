// Stand-in for the Flutter embedding's PlatformViewsController: no platform views here.
package io.flutter.plugin.platform;

public final class PlatformViewsController {
}

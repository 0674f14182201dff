/* Stand-in for the Flutter embedding's PlatformViewRegistry (host). */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}

// Test-only: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which the
// SDK 35 host lacks; without it WallpaperManager.getInstance fails under the host.
package android.app.wallpaper;

public class WallpaperDescription {
}

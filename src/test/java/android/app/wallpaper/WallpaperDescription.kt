/*
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods,
 * and android-all 15 lacks it, so every WallpaperManager call on SDK 35 failed to resolve the shadow.
 */
package android.app.wallpaper

class WallpaperDescription

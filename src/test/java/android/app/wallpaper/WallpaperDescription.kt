package android.app.wallpaper

/**
 * Stand-in for the API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * method signatures: on SDK 35 the class is missing, so WallpaperManager fails to initialize
 * (NoClassDefFoundError) wherever a test reaches it. Nothing uses it.
 */
class WallpaperDescription

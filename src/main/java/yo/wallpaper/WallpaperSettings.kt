package yo.wallpaper

/** Whether the live wallpaper is offered (the Host turns it on at start). */
object WallpaperSettings {
    @JvmField
    var isEnabled = false
}

package rs.lib.mp.pixi

/**
 * Where the variants of an atlas stand: one folder a density class (DobContext), by index.
 */
object LocationMonitorListener {
    fun variantFolders(): Array<String> = DobContext.folders
}

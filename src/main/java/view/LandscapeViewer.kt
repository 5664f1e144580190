package view

/** Where the landscape viewer runs: the Host marks it as Android at start. */
object LandscapeViewer {
    @JvmField
    var isAndroid = false
}

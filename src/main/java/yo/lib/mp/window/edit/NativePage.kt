package yo.lib.mp.window.edit

/**
 * Page whose work runs in the platform's own screens (photo picker, sky editor) rather than on the
 * GL stage; subclasses start and finish it on the main thread.
 */
abstract class NativePage : Page()

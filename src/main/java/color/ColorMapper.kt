package color

import interpolation.Interpolator

/** Maps a value to a color: an interpolator whose points hold 0xRRGGBB colors. */
typealias ColorMapper = Interpolator

package app.creature

/**
 * A man's body: the figure with its clothes and weather poses, which the bodies of the street
 * people extend.
 */
typealias ManBody = WeatherFigure

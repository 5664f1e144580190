package app.guide

/**
 * The tutorials' art (finger, swipe arrow) is drawn for density scale 1, so its own scale is 1 and
 * the density scale alone sizes it.
 */
object UiScale {
    const val scale = 1f
}

/** The swipe tutorial's finger, sized like the other tutorials' art. */
object Tutorial {
    const val fingerScale = UiScale.scale
}

package app.landscape.organizer

import app.organizer.LandscapeViewItem

/** The landscape that a TV organizer card shows. */
class LandscapeCardPosition(val landscape: LandscapeViewItem)

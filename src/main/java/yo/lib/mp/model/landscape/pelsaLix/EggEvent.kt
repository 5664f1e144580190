/*
 * Event of type "egg" that carries the egg just found.
 */
package yo.lib.mp.model.landscape.pelsaLix

import rs.core.event.Event

class EggEvent(var egg: Egg) : Event("egg")

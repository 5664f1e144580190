/*
 * Adds one winter-only seasonal ground part for each height in MountainHeights, in array order,
 * with its distance set from that height.
 */
package app.trains;

import landscape2.LandscapePart;

import app.landscape.items.SeasonalGroundPart;

public final class MountainLandscape extends LandscapePart {
    public MountainLandscape() {
        super(null, null);
        int i = 0;
        for (float heightKilometers : MountainHeights.getMountainHeights()) {
            // Incrementing before building the name makes the parts mountain1 through mountain8.
            ++i;
            String name = "mountain" + i;
            SeasonalGroundPart part = new SeasonalGroundPart(name, heightKilometers);
            part.winterOnly = true;
            part.setDistance(heightKilometers / 1);
            this.addPart(part);
        }
    }
}

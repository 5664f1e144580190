/*
 * Landscape part "hill2" built from house2 with rooms w1 and w2, house3 with rooms w1 to w4, and a
 * winter-only seasonal ground body, all sized by one scale.
 */
package app.village;

import app.house.House;
import app.landscape.items.SeasonalGroundPart;

import landscape2.LandscapePart;

public final class HillSceneTwo extends LandscapePart {

    public HillSceneTwo(float scale) {
        super("hill2", null);
        // The same constructor value sets both pseudo-Z and scale.
        setPseudoZ(scale);
        setScale5(scale);

        SeasonalGroundPart body = new SeasonalGroundPart("body", scale);
        body.winterOnly = true;

        House house;
        house = new House("house2", scale, null);
        house.getRoomFactory().createRoom("w1");
        house.getRoomFactory().createRoom("w2");

        this.addChild2(house);

        house = new House("house3", scale, null);
        house.getRoomFactory().createRoom("w1");
        house.getRoomFactory().createRoom("w2");
        house.getRoomFactory().createRoom("w3");
        house.getRoomFactory().createRoom("w4");
        this.addChild2(house);

        // The body is added after both houses, so it is the last child.
        this.addChild2(body);
    }
}

/*
 * Landscape part "hill1" built from two houses with rooms w1 and w2 each, plus a winter-only
 * seasonal ground body, all sized by one scale.
 */
package app.village;

import app.house.House;
import app.landscape.items.SeasonalGroundPart;

import landscape2.LandscapePart;

public final class HillSceneOne extends LandscapePart {

    public HillSceneOne(float scale) {
        super("hill1", null);
        // The same constructor value sets both pseudo-Z and scale.
        this.setPseudoZ(scale);
        this.setScale5(scale);

        SeasonalGroundPart body = new SeasonalGroundPart("body", scale);
        body.winterOnly = true;

        House house = new House("house1", scale, null);
        house.getRoomFactory().createRoom("w1");
        house.getRoomFactory().createRoom("w2");

        this.addChild2(house);

        house = new House("house2", scale, null);
        house.getRoomFactory().createRoom("w1");
        house.getRoomFactory().createRoom("w2");

        this.addChild2(house);

        // The body is added after both houses, so it is the last child.
        this.addChild2(body);
    }
}

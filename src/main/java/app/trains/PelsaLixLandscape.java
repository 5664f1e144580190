/*
 * When the part attaches shallowly, it places eggs 13 and 14 from the landscape's PelsaLix model
 * as egg actors at fixed positions in the container. Each actor is scaled by the view scale and
 * set 169 metres away. It then gets a pseudo-Z from that distance and is added as a child.
 * onDetach is empty, so this part does not remove the actors itself.
 */
package app.trains;

import landscape2.LandscapePart;

import app.pelsalix.EggActor;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixLandscape extends LandscapePart {
    public PelsaLixLandscape() {
        super(null, null);
    }

    @Override
    protected void onDetach() {
    }

    @Override
    protected void onAttachShallow() {
        PelsaLixModel pelsaLixModel = this.getLandscapeContext().getPelsaLixModel();
        float viewScale = this.getViewScale();
        DisplayObjectContainer container = this.getContainer();
        Egg egg = pelsaLixModel.getEgg(13);
        EggActor eggActor = new EggActor(egg, this.getView());
        eggActor.placeInContainer(container, 1143.9f, 643.69995f);
        // The scale follows the view scale, so at view scale 2 this egg is drawn at 1.3.
        eggActor.setScale(0.65f * viewScale);
        // The distance must be set first, because the pseudo-Z below is computed from it.
        eggActor.setDistanceMeters(169.0f);
        // Pseudo-Z is distance times the projector's pixels per metre, e.g. 169 m at 2 px/m gives 338.
        eggActor.setPseudoZ(eggActor.getDistanceMeters() * this.getView().getProjector().getPixelsPerMeter());
        container.addChild(eggActor);
        egg = pelsaLixModel.getEgg(14);
        eggActor = new EggActor(egg, this.getView());
        eggActor.placeInContainer(container, 850.4f, 604.55005f);
        eggActor.setScale(0.55f * viewScale);
        eggActor.setDistanceMeters(169.0f);
        eggActor.setPseudoZ(eggActor.getDistanceMeters() * this.getView().getProjector().getPixelsPerMeter());
        container.addChild(eggActor);
    }
}

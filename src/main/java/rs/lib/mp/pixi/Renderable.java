package rs.lib.mp.pixi;

/**
 * A display object that draws itself: the sprite batch calls render with the PixiRenderer in
 * place of drawing it as a container.
 */
public interface Renderable {
    void render(PixiRenderer renderer);
}

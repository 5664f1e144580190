package rs.lib.mp.pixi;

import app.render.gl.Shader2;

/**
 * A display object that draws itself with its own GL program and mesh. The sprite batch calls
 * render once per frame; the first call runs doInit on the render thread, then each call hands
 * doRender the model-view-projection matrix (column-major 4x4) of this object's world transform.
 */
public abstract class GlRenderable extends DisplayObject {
    private PixiRenderer renderer;
    private Shader2 shader;
    private boolean glInitialized = false;
    private boolean useCulling = true;
    private final float[] world3to4 = Matrix3Utils.INSTANCE.identity4();
    private final float[] world4 = Matrix3Utils.INSTANCE.identity4();
    private final float[] mvpMatrix = Matrix3Utils.INSTANCE.identity4();

    public GlRenderable() {
        isRenderable = true;
    }

    public PixiRenderer getRenderer() {
        if (renderer != null) {
            return renderer;
        }
        return requireStage().getRenderer();
    }

    public boolean isGlInitialized() {
        return glInitialized;
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean value) {
        useCulling = value;
    }

    public Shader2 getShader() {
        return shader;
    }

    public void setShader(Shader2 value) {
        shader = value;
    }

    public Shader2 requireShader() {
        if (shader == null) {
            throw new IllegalStateException("shader missing");
        }
        return shader;
    }

    public void render(PixiRenderer renderer, float[] projectionMatrix) {
        this.renderer = renderer;
        if (!glInitialized) {
            glInitialized = true;
            doInit();
        }
        Matrix3Utils.INSTANCE.convert3to4(getWorldTransform(), world3to4);
        Matrix3Utils.INSTANCE.copyTransposed(world4, 0, world3to4, 0);
        Matrix3Utils.INSTANCE.multiply4(mvpMatrix, projectionMatrix, world4);
        doRender(mvpMatrix);
    }

    protected void doInit() {
    }

    protected void doRender(float[] transform) {
    }
}

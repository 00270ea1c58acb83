// Stand-in for Minecraft's client options (the host's part, not render-lib's): the settings the mod reads or
// sets; changing the GUI scale resizes the display as the game does.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> guiScale;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70, value -> { });
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0, value -> { });
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5, value -> { });
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true, value -> { });
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true, value -> { });
    private final OptionInstance<Integer> mipmapLevels = new OptionInstance<>(4, value -> { });
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12, value -> { });

    public Options(Minecraft minecraft) {
        guiScale = new OptionInstance<>(0, value -> minecraft.resizeDisplay());
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }

    public OptionInstance<Integer> mipmapLevels() {
        return mipmapLevels;
    }

    /**
     * Returns the option value alone; Minecraft's version also caps it at the view distance a
     * server has sent, which this stub never has.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}

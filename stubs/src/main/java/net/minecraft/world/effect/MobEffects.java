// Stand-in for Minecraft's mob effect constants (the host's part, not render-lib's): the effects named here.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect NAUSEA = new MobEffect();

    private MobEffects() {
    }
}

// Stand-in for Minecraft's player (the host's part, not render-lib's): inventory, open menu, abilities, game mode
// and active effects.
package net.minecraft.world.entity.player;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final Set<MobEffect> effects = new HashSet<>();
    public AbstractContainerMenu containerMenu;

    public Player(Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public boolean setGameMode(GameType gameMode) {
        abilities.mayfly = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        return true;
    }

    /**
     * Nothing here ever adds an effect, so this is false for every effect, unlike Minecraft.
     */
    public boolean hasEffect(MobEffect effect) {
        return effects.contains(effect);
    }
}

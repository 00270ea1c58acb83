// Stand-in for Minecraft's player-profile item component (the host's part, not render-lib's): a resolved
// GameProfile, or the name or UUID to resolve one from.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public final class ResolvableProfile {
    private final GameProfile profile;
    private final String name;
    private final UUID id;

    private ResolvableProfile(GameProfile profile, String name, UUID id) {
        this.profile = profile;
        this.name = name;
        this.id = id;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile, profile.name(), profile.id());
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(null, name, null);
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(null, null, id);
    }

    @Override
    public String toString() {
        return "ResolvableProfile[name=" + name + ", id=" + id + ", resolved=" + (profile != null) + "]";
    }
}

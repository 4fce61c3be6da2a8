// Stand-in for Minecraft's EntityType: just what the mod calls (see README); an id and a box size.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>(mc("armor_stand"), 0.5F, 1.975F);
    public static final EntityType<Player> PLAYER = new EntityType<>(mc("player"), 0.6F, 1.8F);

    private final ResourceLocation id;
    final float width, height;

    public EntityType(ResourceLocation id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    private static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * A new holder per call, unlike Minecraft's one stored holder; records still compare equal by
     * id.
     */
    public Reference builtInRegistryHolder() {
        return new Reference(new Key(id));
    }

    public record Reference(Key key) {}

    public record Key(ResourceLocation location) {}
}

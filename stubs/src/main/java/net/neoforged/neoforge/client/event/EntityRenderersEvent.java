// Stand-in for NeoForge's EntityRenderersEvent: just AddLayers, over the dispatcher's renderers (see README).
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import standin.StandInClient;

public abstract class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final EntityRendererProvider.Context context;

        /** Built over the stand-in client's renderer map and context. */
        public AddLayers() {
            // Takes map and context from StandInClient; NeoForge passes them in and also offers
            // player-skin renderers.
            this.renderers = StandInClient.renderers();
            this.context = StandInClient.context();
        }

        @SuppressWarnings("unchecked")
        public <T extends Entity> EntityRenderer<T> getRenderer(EntityType<? extends T> type) {
            return (EntityRenderer<T>) renderers.get(type);
        }

        public EntityRendererProvider.Context getContext() { return context; }
    }
}

/*
 * When Critter Colonies is loaded, replaces the renderer registered for MineColonies citizens with
 * a McaiCritterDispatchCitizenRenderer during the AddLayers event. The dispatcher gets a freshly
 * built RenderBipedCitizen as its MineColonies side and the renderer found registered as its
 * Critter side. It is put into the client's entity render dispatcher by swapping that dispatcher's
 * renderer map through reflection. A failure is logged and leaves the registered renderer in
 * place.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.minecolonies.api.entity.ModEntities;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.client.render.RenderBipedCitizen;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.slf4j.Logger;

/** Installs {@link McaiCritterDispatchCitizenRenderer} when Critter Colonies is present. */
@EventBusSubscriber(modid = "minecoloniesai", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class McaiCritterRenderers {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCritterRenderers() {
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        if (!McaiCritterColoniesClient.isLoaded()) {
            return;
        }
        EntityType<AbstractEntityCitizen> citizenType = ModEntities.CITIZEN;
        EntityRenderer<AbstractEntityCitizen> current = event.getRenderer(citizenType);
        // Returning on an existing dispatcher keeps a repeated event from wrapping the dispatcher
        // inside another one.
        if (current == null || current instanceof McaiCritterDispatchCitizenRenderer) {
            return; // not registered yet / already our dispatcher (idempotent)
        }
        // Everything from building the renderers to the reflective swap sits inside one catch of
        // Throwable, so a missing field, denied access or linkage error only logs a warning
        // instead of escaping the event handler.
        try {
            EntityRenderer<AbstractEntityCitizen> mineColonies =
                (EntityRenderer<AbstractEntityCitizen>) (EntityRenderer) new RenderBipedCitizen(event.getContext());
            McaiCritterDispatchCitizenRenderer dispatcher =
                new McaiCritterDispatchCitizenRenderer(event.getContext(), mineColonies, current);

            // Put the dispatcher in place of the registered citizen renderer by rebuilding
            // the render dispatcher's renderer map; reflection is confined to that one field.
            replaceRegisteredRenderer(citizenType, dispatcher);
            LOGGER.info("[mcai] per-colony Critter Colonies citizen rendering active - wrapped {} (colonies render with MineColonies models unless individually enabled).",
                current.getClass().getName());
        } catch (Throwable failure) {
            LOGGER.warn("[mcai] could not install the per-colony Critter Colonies dispatcher; Critter Colonies rendering stays global for now. ({})",
                failure.toString());
        }
    }

    /** Swap the renderer for the one entity type by replacing the dispatcher's `renderers` map with an updated copy. */
    @SuppressWarnings("unchecked")
    private static void replaceRegisteredRenderer(EntityType<?> type, EntityRenderer<?> replacement)
        throws ReflectiveOperationException {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // The field is looked up by name, so this throws NoSuchFieldException if the dispatcher
        // has no field called renderers; the caller catches it.
        Field renderersField = EntityRenderDispatcher.class.getDeclaredField("renderers");
        renderersField.setAccessible(true);
        Map<EntityType<?>, EntityRenderer<?>> live =
            (Map<EntityType<?>, EntityRenderer<?>>) renderersField.get(dispatcher);
        // The change is made on a copy and the field is then pointed at that copy, so the map that
        // was read is never modified in place and the swap is a single field write.
        Map<EntityType<?>, EntityRenderer<?>> mutableCopy = new HashMap<>(live);
        mutableCopy.put(type, replacement);
        renderersField.set(dispatcher, mutableCopy);
    }
}

/*
 * Client handlers for the engage key and for citizen name tags. Each client tick drains queued
 * engage-key presses and asks the server either to end the current engagement or to start one with
 * the citizen under the crosshair. The server's reply reaches CitizenEngagementClientState, and
 * the name-tag handler reads that state to prefix the names of nearby citizens.
 */
package com.daltaren.minecoloniesai.voice.client;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.voice.CitizenEngagementPayload;
import com.daltaren.minecoloniesai.voice.VoiceProximityConfig;
import com.daltaren.minecoloniesai.voice.VoiceRuntimeConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "minecoloniesai", value = Dist.CLIENT)
public final class CitizenVoiceClientEvents {
    private CitizenVoiceClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // consumeClick is looped so that several presses queued within one tick are each handled;
        // presses made while a screen is open or before a player exists are dropped.
        while (CitizenVoiceKeyMappings.engageKey().consumeClick()) {
            if (minecraft.player == null || minecraft.screen != null) continue;
            // Any engagement is ended by sending a null id, even if the player is looking at
            // another citizen; the local state changes only when the server's state payload
            // arrives.
            if (CitizenEngagementClientState.engagedEntityId() != null) {
                PacketDistributor.sendToServer(new CitizenEngagementPayload(null));
            } else if (minecraft.hitResult instanceof EntityHitResult hit
                    && hit.getEntity() instanceof AbstractEntityCitizen citizen) {
                PacketDistributor.sendToServer(new CitizenEngagementPayload(citizen.getUUID()));
            } else {
                minecraft.player.sendSystemMessage(
                        Component.literal("You must be looking at a citizen to start a conversation."));
            }
        }
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof AbstractEntityCitizen citizen) || !VoiceRuntimeConfig.sttEnabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Squared distances are compared so no square root is needed; a range of 16 gives a limit
        // of 256.
        if (minecraft.player == null || minecraft.player.distanceToSqr(citizen)
                > VoiceProximityConfig.citizenListeningRange() * VoiceProximityConfig.citizenListeningRange()) {
            return;
        }
        String state = CitizenEngagementClientState.isEngaged(citizen.getUUID())
                ? "[ENGAGED] "
                : "[VOICE] ";
        event.setContent(Component.literal(state).append(event.getContent()));
    }
}

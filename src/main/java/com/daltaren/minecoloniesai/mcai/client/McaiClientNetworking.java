/*
 * Receives the mod's server-to-client payloads on the client and hands each one to whatever wants
 * it. Every handler defers its work through context.enqueueWork, then checks with instanceof which
 * screen is open and passes the payload to the first matching screen; if none matches, the payload
 * is dropped. The shared state is a cached citizen list and a revision counter. handleOpen clears
 * the list, handleCitizenList replaces it, and successful name or gender results patch single
 * entries; each of these bumps the revision. Skin bytes, skin invalidations and critter sync
 * update client-side caches whether or not any screen is open.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.mcai.McaiAiStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValuesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenGenderResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenListPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenMemoriesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenNameResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenPersonalityResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenRelationshipsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinBytesPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinInvalidatePayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinUploadResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenVoiceResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiColonyIntelligenceResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiColonySettingsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiColonySocialResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiDebugActionResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiDebugStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiPlayerNameResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiReferenceVoicesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiSettingsStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceStatusResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiVoiceTestResultPayload;
import com.daltaren.minecoloniesai.mcai.OpenMcaiPlayerNameSetupPayload;
import com.daltaren.minecoloniesai.mcai.OpenMcaiScreenPayload;
import com.daltaren.minecoloniesai.mcai.RequestMcaiCitizenListPayload;
import com.daltaren.minecoloniesai.mcai.SyncMcaiColonyCritterPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Static-only holder with a private constructor; all state lives in the two volatile fields below
 * and is reached through the static accessors at the end.
 */
public final class McaiClientNetworking {
    /**
     * Used only to record the outcome of custom skin uploads.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null means no list has arrived since the citizens screen was last opened. The field is only
     * ever swapped for a new immutable list, never mutated, so a reader that grabs the reference
     * once sees a consistent list.
     */
    private static volatile List<McaiCitizenEntry> citizens;
    /**
     * Bumped whenever the cached list is cleared, replaced or patched, so a caller can compare a
     * remembered value with listRevision() to notice that the list changed.
     */
    private static volatile int listRevision;

    private McaiClientNetworking() {
    }

    /**
     * Opens the citizens screen from a server request.
     */
    public static void handleOpen(OpenMcaiScreenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Clearing before the screen is created means the new screen sees hasCitizenList() as
            // false and an empty citizens() until the server's list payload arrives.
            citizens = null; // no list until the fresh list payload arrives
            listRevision++;
            Minecraft.getInstance().setScreen(new McaiCitizensScreen(null));
        });
    }

    /**
     * Stores the server's full citizen list and notifies the citizens screen if it is showing.
     */
    public static void handleCitizenList(McaiCitizenListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // An immutable copy keeps the cache independent of the payload's own list and
            // satisfies the never-mutated rule of the field.
            citizens = List.copyOf(payload.citizens());
            listRevision++;
            // The list is cached even when another screen is open; only the notification depends
            // on the current screen.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizensScreen screen) {
                screen.onCitizensUpdated();
            }
        });
    }

    /**
     * Replaces whatever screen is open with the player-name setup screen.
     */
    public static void handleOpenPlayerNameSetup(OpenMcaiPlayerNameSetupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new McaiPlayerNameSetupScreen()));
    }

    /**
     * Three different screens can be waiting for a player-name result; the first type that matches
     * the open screen receives it, and the result is discarded if none matches.
     */
    public static void handlePlayerNameResult(McaiPlayerNameResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiPlayerNameScreen screen) {
                screen.onResult(payload);
            } else if (current instanceof McaiPlayerNameEditScreen screen) {
                screen.onResult(payload);
            } else if (current instanceof McaiPlayerNameSetupScreen screen) {
                screen.onResult(payload);
            }
        });
    }

    /**
     * Applies a citizen rename to the cache and then tells the screen.
     */
    public static void handleNameResult(McaiCitizenNameResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Failed renames leave the cache alone; only a successful one patches it.
            if (payload.success()) {
                patchCachedCitizen(payload.colonyId(), payload.citizenId(), payload.newName());
            }
            // The cache is patched before the screen is notified, so a citizens screen reacting to
            // onNameResult already reads the new name from citizens().
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenNameScreen screen) {
                screen.onResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onNameResult(payload);
            }
        });
    }

    /**
     * A gender result may carry an updated citizen name along with the gender change.
     */
    public static void handleCitizenGenderResult(McaiCitizenGenderResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The name is patched only when the change succeeded and both the message and name are
            // non-blank. For example, success with message "Changed" and name "Mara" renames the
            // cached entry to "Mara", while a blank name leaves the cache untouched.
            if (payload.success() && !payload.message().isBlank() && !payload.name().isBlank()) {
                patchCachedCitizen(payload.colonyId(), payload.citizenId(), payload.name());
            }
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenGenderScreen screen) {
                screen.onGenderResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onGenderResult(payload);
            }
        });
    }

    /**
     * Like the other per-citizen results below, the dedicated screen is tried first and the
     * citizens screen second, each with its own callback name.
     */
    public static void handleVoiceResult(McaiCitizenVoiceResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenVoiceScreen screen) {
                screen.onVoiceResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onCitizenVoiceResult(payload);
            }
        });
    }

    /**
     * Reference voice lists follow the same two-screen routing as voice results.
     */
    public static void handleReferenceVoicesResult(McaiReferenceVoicesResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenVoiceScreen screen) {
                screen.onReferenceVoicesResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onCitizenReferenceVoicesResult(payload);
            }
        });
    }

    /**
     * Personality results go to the personality screen, or otherwise to the citizens screen.
     */
    public static void handlePersonalityResult(McaiCitizenPersonalityResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenPersonalityScreen screen) {
                screen.onPersonalityResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onPersonalityResult(payload);
            }
        });
    }

    /**
     * Force-value results use the same two-screen routing.
     */
    public static void handleForceValuesResult(McaiCitizenForceValuesResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenForceValuesScreen screen) {
                screen.onForceValuesResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onForceValuesResult(payload);
            }
        });
    }

    /**
     * Memories results use the same two-screen routing.
     */
    public static void handleMemoriesResult(McaiCitizenMemoriesResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenMemoriesScreen screen) {
                screen.onMemoriesResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onMemoriesResult(payload);
            }
        });
    }

    /**
     * Relationship results use the same two-screen routing.
     */
    public static void handleRelationshipsResult(McaiCitizenRelationshipsResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenRelationshipsScreen screen) {
                screen.onRelationshipsResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onRelationshipsResult(payload);
            }
        });
    }

    /**
     * Colony-level results, here and in the next two handlers, have exactly one target screen and
     * are dropped otherwise.
     */
    public static void handleColonySettingsResult(McaiColonySettingsResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiColonyScreen screen) {
                screen.onColonySettingsResult(payload);
            }
        });
    }

    /**
     * Only the colony social screen consumes social results.
     */
    public static void handleColonySocialResult(McaiColonySocialResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiColonySocialScreen screen) {
                screen.onColonySocialResult(payload);
            }
        });
    }

    /**
     * Only the colony intelligence screen consumes intelligence results.
     */
    public static void handleColonyIntelligenceResult(McaiColonyIntelligenceResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiColonyIntelligenceScreen screen) {
                screen.onColonyIntelligenceResult(payload);
            }
        });
    }

    /**
     * Records a colony's critter flag in client state regardless of the open screen, so it stays
     * current even when no screen is showing.
     */
    public static void handleColonyCritterSync(SyncMcaiColonyCritterPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> McaiCritterColonyClientState.set(payload.colonyId(), payload.enabled()));
    }

    /**
     * Status results go to the status screen, or otherwise to the citizens screen.
     */
    public static void handleCitizenStatusResult(McaiCitizenStatusResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenStatusScreen screen) {
                screen.onCitizenStatusResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onCitizenStatusResult(payload);
            }
        });
    }

    /**
     * Skin query results use the same two-screen routing.
     */
    public static void handleCitizenSkinResult(McaiCitizenSkinResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenSkinScreen screen) {
                screen.onSkinResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onSkinResult(payload);
            }
        });
    }

    /**
     * Logs every upload outcome before routing it, so the result is recorded even when no skin
     * screen is open.
     */
    public static void handleCitizenSkinUploadResult(McaiCitizenSkinUploadResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (payload.success()) {
                // Accepted uploads are logged with the sha256 the server reports.
                LOGGER.info(
                    "[mcai] custom skin upload accepted for colony {} citizen {} (sha256 {})",
                    payload.colonyId(),
                    payload.citizenId(),
                    payload.sha256());
            } else {
                // Rejected uploads are logged as warnings with the server's status and message.
                LOGGER.warn(
                    "[mcai] custom skin upload rejected for colony {} citizen {}: {} - {}",
                    payload.colonyId(),
                    payload.citizenId(),
                    payload.status(),
                    payload.message());
            }
            // After logging, the usual two-screen routing applies.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizenSkinScreen screen) {
                screen.onUploadResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onSkinUploadResult(payload);
            }
        });
    }

    public static void handleCitizenSkinBytes(McaiCitizenSkinBytesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Always hand the bytes to the cache, even when the citizens screen is not open.
            McaiClientSkinCache.onBytesResponse(payload);
            // Beyond filling the cache, an open citizens screen is also told that the bytes
            // arrived.
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiCitizensScreen screen) {
                screen.onSkinBytes(payload);
            }
        });
    }

    /**
     * Drops the cached skin for one colony and citizen pair so that a later lookup has to fetch it
     * again.
     */
    public static void handleCitizenSkinInvalidate(McaiCitizenSkinInvalidatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> McaiClientSkinCache.invalidate(payload.colonyId(), payload.citizenId()));
    }

    /**
     * Debug status results reach only the debug screen.
     */
    public static void handleDebugStatusResult(McaiDebugStatusResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiDebugScreen screen) {
                screen.onDebugStatusResult(payload);
            }
        });
    }

    /**
     * Debug action results also reach only the debug screen.
     */
    public static void handleDebugActionResult(McaiDebugActionResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiDebugScreen screen) {
                screen.onDebugActionResult(payload);
            }
        });
    }

    /**
     * AI status results reach only the AI screen.
     */
    public static void handleAiStatusResult(McaiAiStatusResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiAiScreen screen) {
                screen.onAiStatusResult(payload);
            }
        });
    }

    /**
     * Voice status results reach only the voice screen.
     */
    public static void handleVoiceStatusResult(McaiVoiceStatusResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiVoiceScreen screen) {
                screen.onVoiceStatusResult(payload);
            }
        });
    }

    /**
     * A voice test can be started from three screens; they are checked in this order, and the
     * first match receives the result.
     */
    public static void handleVoiceTestResult(McaiVoiceTestResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiVoiceScreen screen) {
                screen.onVoiceTestResult(payload);
            } else if (current instanceof McaiCitizenDetailScreen screen) {
                screen.onVoiceTestResult(payload);
            } else if (current instanceof McaiCitizensScreen screen) {
                screen.onVoiceTestResult(payload);
            }
        });
    }

    /**
     * Settings status results reach only the settings screen.
     */
    public static void handleSettingsStatusResult(McaiSettingsStatusResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof McaiSettingsScreen screen) {
                screen.onSettingsStatusResult(payload);
            }
        });
    }

    /**
     * Sends an empty request; the server's reply comes back through handleCitizenList. The empty
     * array means no extra payloads are sent with it.
     */
    public static void requestCitizenList() {
        PacketDistributor.sendToServer(new RequestMcaiCitizenListPayload(), new CustomPacketPayload[0]);
    }

    /**
     * Tells "no list received yet" apart from an empty list, which citizens() alone cannot do
     * because it returns an empty list in both cases.
     */
    public static boolean hasCitizenList() {
        return citizens != null;
    }

    public static List<McaiCitizenEntry> citizens() {
        // Reading the volatile field once ensures the null check and the return act on the same
        // reference, even if a handler swaps the list in between.
        List<McaiCitizenEntry> snapshot = citizens;
        return snapshot == null ? List.of() : snapshot;
    }

    public static int listRevision() {
        return listRevision;
    }

    /**
     * Rebuilds the cached list with the given citizen's name replaced, keeping colonyId, citizenId
     * and entityUuid. For example, patching (1, 5, "Bea") over [(1, 5, "Ann", u)] yields [(1, 5,
     * "Bea", u)].
     */
    private static void patchCachedCitizen(int colonyId, int citizenId, String newName) {
        List<McaiCitizenEntry> current = citizens;
        // With no list cached there is nothing to patch, and the revision stays unchanged.
        if (current == null) {
            return;
        }
        List<McaiCitizenEntry> next = new ArrayList<>(current.size());
        for (McaiCitizenEntry entry : current) {
            // Every entry matching both ids is renamed; entries for other colonies with the same
            // citizen id are left unchanged.
            if (entry.colonyId() == colonyId && entry.citizenId() == citizenId) {
                next.add(new McaiCitizenEntry(colonyId, citizenId, newName, entry.entityUuid()));
            } else {
                next.add(entry);
            }
        }
        // The new list is published and the revision bumped even when no entry matched.
        citizens = List.copyOf(next);
        listRevision++;
    }
}

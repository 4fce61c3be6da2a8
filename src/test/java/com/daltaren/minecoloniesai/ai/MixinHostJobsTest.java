/*
 * Runs colony standing, custom skin and rendering checks inside one host whose classes are loaded
 * through the mixin class loader, plus a plain check of the skin PNG rules. Each in-host test
 * calls a static method of the nested InHost class by name through inHost. InHost keeps the
 * running host in a static field. Start and stop run once around all tests, and colonyStanding
 * replaces the host twice, ending with a fresh one so later tests still have a host.
 */
package com.daltaren.minecoloniesai.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.mcai.McaiSkinPng;
import com.daltaren.minecoloniesai.mcai.SetMcaiCitizenSkinPayload;
import com.daltaren.minecoloniesai.mcai.client.McaiCritterDispatchCitizenRenderer;
import com.daltaren.minecoloniesai.mcai.client.McaiSkinUpload;
import com.daltaren.minecoloniesai.social.client.SocialSpeechBubbleClientState;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.CitizenDataView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.StandInLauncher;
import standin.TestHost;

/** Rendering, skins and the colony standing in one host whose classes pass through the mod's mixins (InHost runs inside the mixin class loader). */
class MixinHostJobsTest {
    @TempDir
    static Path run;

    @BeforeAll
    static void start() throws Throwable { inHost("start", run); }

    @AfterAll
    static void stop() throws Throwable { inHost("stop", null); }

    @Test
    void talkPromptCarriesColonyStanding() throws Throwable { inHost("colonyStanding", run); }

    @Test
    void uploadedSkinIsTheCitizensTexture() throws Throwable { inHost("customSkin", run); }

    @Test
    void bubbleOverTalkingCitizenMutedSoundsCritterRenderer() throws Throwable { inHost("rendering", null); }

    @Test
    void skinPngRules() throws Exception {
        McaiSkinPng.Result ok = McaiSkinPng.validateAndCanonicalize(png(64, 64));
        assertTrue(ok.valid());
        // The reported hash must equal the SHA-256 of the canonical bytes that are returned.
        assertEquals(McaiSkinPng.sha256Hex(ok.canonicalPng()), ok.sha256());
        assertEquals(McaiSkinPng.Status.WRONG_DIMENSIONS, McaiSkinPng.validateAndCanonicalize(png(64, 32)).status());
        assertEquals(McaiSkinPng.Status.NOT_PNG, McaiSkinPng.validateAndCanonicalize(new byte[64]).status());
        // This array is also all zeros, so expecting TOO_LARGE rather than NOT_PNG means the size
        // limit is checked before the signature.
        assertEquals(McaiSkinPng.Status.TOO_LARGE, McaiSkinPng.validateAndCanonicalize(new byte[McaiSkinPng.MAX_BYTES + 1]).status());
        byte[] cut = png(64, 64);
        // Cutting 12 bytes removes the final IEND chunk (4 length, 4 type and 4 CRC bytes) but
        // keeps the signature, so the data starts like a PNG and is incomplete.
        assertEquals(McaiSkinPng.Status.MALFORMED, McaiSkinPng.validateAndCanonicalize(java.util.Arrays.copyOf(cut, cut.length - 12)).status());
    }

    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Pixels are opaque, with x in the red bits and y in the green bits, so each pixel of a
        // 64x64 image differs. For example, pixel (9, 12) is 0xFF000000 | 0x240000 | 0x3000 =
        // 0xFF243000.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000 | x << 18 | y << 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void inHost(String method, Path arg) throws Throwable {
        // Loading InHost by name through the mixin loader gives a separate copy of the class whose
        // references resolve in that loader, so its methods are reached by reflection.
        Class<?> type = Class.forName(InHost.class.getName(), true, StandInLauncher.mixinLoader());
        try {
            if (arg == null) type.getMethod(method).invoke(null);
            else type.getMethod(method, Path.class).invoke(null, arg);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the test reports the assertion failure or
            // exception thrown inside the host.
            throw e.getCause();
        }
    }

    public static final class InHost {
        static StandInHost host;

        public static void start(Path run) throws Exception {
            System.setProperty("standin.mods", "crittercolonies");
            host = TestHost.start(run);
        }

        public static void stop() {
            if (host != null) host.stop();
        }

        static ICitizenData citizen(int id) {
            // Looks only in the first colony. orElseThrow fails the test when no citizen has the
            // id.
            return IColonyManager.getInstance().getAllColonies().get(0).getCitizenManager().getCitizens().stream()
                    .filter(c -> c.getId() == id).findFirst().orElseThrow();
        }

        /** Both providers' system prompt for a talk with the owner carries the colony standing; in another owner's colony, the player's rank. */
        public static void colonyStanding(Path run) throws Exception {
            CitizenAIContext talk = CitizenAIContext.builder(CitizenIdentity.from(citizen(1)))
                    .playerId(host.player().getUUID()).playerName("Alex").currentMessage("Hello").build();
            // The host player talks as owner in the default world, so both providers must render
            // this exact section.
            String section = "=== PLAYER COLONY STANDING ===\n- Colony standing: owner\n";
            assertTrue(new OllamaCitizenAIProvider().buildSystemPrompt(talk).contains(section));
            assertTrue(new GeminiCitizenAIProvider().buildSystemPrompt(talk).contains(section));
            CitizenAIContext stranger = CitizenAIContext.builder(CitizenIdentity.from(citizen(1)))
                    .playerId(UUID.randomUUID()).currentMessage("Hello").build();
            // A random UUID has no standing in the colony, so the section is left out entirely.
            assertFalse(new OllamaCitizenAIProvider().buildSystemPrompt(stranger).contains("PLAYER COLONY STANDING"));

            // The replace depends on the exact text "radius": 96, in the world file. It inserts a
            // random owner and ranks the host player as friend. If that text is absent, the file
            // is copied unchanged and the friend check fails.
            Path world = Files.writeString(run.resolve("friend.json"), Files.readString(TestHost.WORLD).replace("\"radius\": 96,",
                    "\"radius\": 96, \"owner\": \"" + UUID.randomUUID() + "\", \"ranks\": {\"" + host.player().getUUID() + "\": \"friend\"},"));
            host.stop();
            host = TestHost.start(run.resolve("friend"), world, java.util.Map.of());
            try {
                assertTrue(new OllamaCitizenAIProvider().buildSystemPrompt(talk).contains("- Colony standing: friend\n"));
            } finally {
                host.stop();
                // Restarting in finally leaves a running host for the tests that follow and for
                // the @AfterAll stop.
                host = TestHost.start(run.resolve("again"));
            }
        }

        /** A 64x64 PNG picked on the client is uploaded, stored, served back as bytes and becomes the citizen's texture on the client; then set by player name, cleared. */
        public static void customSkin(Path run) throws Exception {
            // The same client view is kept for the whole test, and the last check requires this
            // instance to come back.
            CitizenDataView view = (CitizenDataView) citizen(2).getEntity().orElseThrow().getCitizenDataView();
            assertNull(view.getCustomTexture());
            Path file = Files.write(run.resolve("skin.png"), png(64, 64));
            // SENT reports only the local outcome. The server side is checked by waiting for the
            // texture below.
            assertEquals(McaiSkinUpload.LocalOutcome.SENT, McaiSkinUpload.readAndSend(file, 1, 2));
            Minecraft mc = Minecraft.getInstance();
            assertTrue(TestHost.tickUntil(host, 10_000,
                    () -> view.getCustomTexture() != null && mc.getTextureManager().getTexture(view.getCustomTexture()) instanceof DynamicTexture));
            DynamicTexture texture = (DynamicTexture) mc.getTextureManager().getTexture(view.getCustomTexture());
            assertEquals(64, texture.getPixels().getWidth());

            PacketDistributor.sendToServer(new SetMcaiCitizenSkinPayload(1, 2, "alex"));
            // Setting the skin by the name alex must make the citizen's custom texture the host
            // player's UUID.
            assertTrue(TestHost.tickUntil(host, 5_000, () -> host.player().getUUID().equals(citizen(2).getCustomTexture())));
            citizen(2).getEntity().orElseThrow().getCitizenDataView(); // the view takes the new texture, as each frame's render does
            // The check t != texture requires a new texture object, so the uploaded texture was
            // replaced rather than kept.
            assertTrue(TestHost.tickUntil(host, 5_000, () -> mc.getTextureManager().getTexture(view.getCustomTexture()) instanceof DynamicTexture t && t != texture));
            assertEquals(ImageIO.read(Path.of("stubs/skins/alex.png").toFile()).getRGB(9, 12),
                    ((DynamicTexture) mc.getTextureManager().getTexture(view.getCustomTexture())).getPixels().image().getRGB(9, 12), "the player's skin");
            PacketDistributor.sendToServer(new SetMcaiCitizenSkinPayload(1, 2, ""));
            // An empty name clears the skin: the same view comes back with no custom texture.
            assertTrue(TestHost.tickUntil(host, 5_000, () -> citizen(2).getEntity().orElseThrow().getCitizenDataView() == view && view.getCustomTexture() == null));
        }

        /** A talking citizen's bubble shows and clears after playback; citizen sounds are muted; the Critter Colonies swap is in place. */
        public static void rendering() throws Exception {
            AbstractEntityCitizen elin = citizen(1).getEntity().orElseThrow();
            host.line("/mcai talk 1 Hello there, how are you?");
            // The bubble must appear within 20_000, then vanish within a further 30_000 once
            // playback ends.
            assertTrue(TestHost.tickUntil(host, 20_000, () -> SocialSpeechBubbleClientState.bubbleFor(elin.getUUID()) != null));
            assertFalse(SocialSpeechBubbleClientState.bubbleFor(elin.getUUID()).text().isBlank());
            assertTrue(TestHost.tickUntil(host, 30_000, () -> SocialSpeechBubbleClientState.bubbleFor(elin.getUUID()) == null));

            host.player().setShiftKeyDown(true); // sneaking skips the greeting, so the citizen's own interaction runs
            // Right-clicks citizen 1, opens /mcai, waits and clicks Colony, and collects the
            // printed output that the sound checks below read.
            String sounds = TestHost.out(host, "rightclick 1", "/mcai", "wait 5", "click Colony");
            host.player().setShiftKeyDown(false);
            Minecraft.getInstance().setScreen(null);
            assertTrue(sounds.contains("[sound] minecolonies:citizen.builder.female.greeting muted"), sounds);
            assertTrue(sounds.contains("[sound] minecraft:ui.button.click played"), sounds);

            assertInstanceOf(McaiCritterDispatchCitizenRenderer.class, Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(elin));
        }
    }
}

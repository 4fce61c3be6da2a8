package com.daltaren.minecoloniesai.voice.svc;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;

import org.slf4j.Logger;

/**
 * Registers and applies the Simple Voice Chat volume category used for all
 * citizen voices. Players can lower or mute this category independently from
 * normal player voice chat in Simple Voice Chat's client volume controls.
 */
public final class CitizenVoiceVolumeCategory {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The same id is passed to setCategory in apply. Both must match for a channel to use the
     * registered category.
     */
    public static final String ID = "mcai_citizen";
    public static final String DISPLAY_NAME = "Citizen Voices";
    public static final String NAME_TRANSLATION_KEY = "category.minecoloniesai.citizen_voices";

    private CitizenVoiceVolumeCategory() {}

    /**
     * Registers the citizen category. A registration failure is logged and
     * does not prevent citizen audio playback.
     */
    public static void register(VoicechatServerApi api) {
        // With no API nothing is registered and nothing is logged.
        if (api == null) {
            return;
        }

        try {
            VolumeCategory category = api.volumeCategoryBuilder()
                    .setId(ID)
                    .setName(DISPLAY_NAME)
                    .setNameTranslationKey(NAME_TRANSLATION_KEY)
                    .setDescription("Volume of MineColonies AI citizen voices")
                    .build();
            api.registerVolumeCategory(category);
            LOGGER.info("Registered Simple Voice Chat volume category '{}' ({})", ID, DISPLAY_NAME);
        } catch (RuntimeException exception) {
            LOGGER.warn(
                    "Could not register the '{}' Simple Voice Chat volume category; citizen voices will use the default voice-chat volume",
                    ID, exception);
        }
    }

    public static void apply(AudioChannel channel) {
        // A null channel is ignored, so callers need no check of their own.
        if (channel == null) return;
        try {
            // Called for every new citizen channel. A failure here only logs, so the channel is
            // still used without the category.
            channel.setCategory(ID);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not assign the '{}' volume category to a citizen audio channel", ID, exception);
        }
    }
}

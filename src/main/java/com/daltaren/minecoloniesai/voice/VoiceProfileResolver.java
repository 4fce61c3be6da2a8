/*
 * Single-method contract that maps a citizen identity to its voice profile. VoicePipeline calls it
 * on its executor.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

@FunctionalInterface
public interface VoiceProfileResolver {

    VoiceProfile resolve(CitizenIdentity citizen);
}

/*
 * Categories a SpeechRequest carries to describe why a citizen is speaking.
 */
package com.daltaren.minecoloniesai.voice;

public enum SpeechPriority {
    PLAYER_DIRECTED,
    ACTIVE_CONVERSATION,
    REACTIVE,
    AUTONOMOUS,
    BACKGROUND
}

/*
 * Conversation intents that keyword rules assign to a player's message.
 */
package com.daltaren.minecoloniesai.citizen;

public enum PlayerConversationIntent {
    GREETING,
    WELLBEING,
    WORK,
    HELP,
    THANKS,
    INSULT,
    QUESTION,
    GENERAL
}

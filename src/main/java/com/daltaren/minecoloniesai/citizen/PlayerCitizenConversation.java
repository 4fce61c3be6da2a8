package com.daltaren.minecoloniesai.citizen;

/**
 * One player↔citizen exchange.
 */
public record PlayerCitizenConversation(String playerMessage, PlayerConversationIntent intent, String citizenResponse,
	int relationshipChange) {
}

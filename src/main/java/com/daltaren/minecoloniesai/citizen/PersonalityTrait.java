package com.daltaren.minecoloniesai.citizen;

/**
 * Enum representing the various personality traits a citizen can possess.
 */
public enum PersonalityTrait {
	/**
	 * Declaration order fixes each ordinal, so reordering changes ordinal() and compareTo results.
	 */
	BRAVERY, DILIGENCE, EMPATHY, CURIOSITY, SOCIABILITY, AGGRESSION, HUMOR, PATIENCE, FLIRTATIOUSNESS
}

/*
 * Holds process-wide voice distances in volatile static fields, so a set on one thread is seen by
 * readers on others. The setters reject negative or non-finite values. The alias methods read and
 * write the same two ranges. volumeAtDistance turns a distance into a linear gain between full
 * volume and the hearing limit.
 */
package com.daltaren.minecoloniesai.voice;

public final class VoiceProximityConfig {

	/**
	 * Defaults: citizens listen up to 24, players hear up to 24, and gain stays at full volume
	 * within 4.
	 */
	private static volatile double citizenListeningRange = 24.0D;
	private static volatile double playerHearingRange = 24.0D;
	private static volatile double fullVolumeDistance = 4.0D;

	private VoiceProximityConfig() {
	}

	public static double citizenListeningRange() {
		return citizenListeningRange;
	}

	public static void setCitizenListeningRange(double range) {
		citizenListeningRange = requireNonNegative(range);
	}

	public static double playerHearingRange() {
		return playerHearingRange;
	}

	public static void setPlayerHearingRange(double range) {
		playerHearingRange = requireNonNegative(range);
	}

	public static double fullVolumeDistance() {
		return fullVolumeDistance;
	}

	public static void setFullVolumeDistance(double distance) {
		fullVolumeDistance = requireNonNegative(distance);
	}

	/** Alias of {@link #citizenListeningRange()}. */
	public static double interactionRange() {
		return citizenListeningRange;
	}

	/** Alias of {@link #setCitizenListeningRange(double)}. */
	public static void setInteractionRange(double range) {
		setCitizenListeningRange(range);
	}

	/** Alias of {@link #playerHearingRange()}. */
	public static double hearingRange() {
		return playerHearingRange;
	}

	/** Alias of {@link #setPlayerHearingRange(double)}. */
	public static void setHearingRange(double range) {
		setPlayerHearingRange(range);
	}

	/**
	 * Example with hearing 24 and full volume 4: a distance of 14 gives 1 − (14 − 4) / 20 = 0.5. A
	 * distance of 24 or more, a negative distance, or a hearing range of 0 gives 0. If
	 * fullVolumeDistance is at least the hearing range, every distance below the hearing range
	 * gives 1.0.
	 */
	public static float volumeAtDistance(double distance) {
		if (distance < 0.0D || distance >= playerHearingRange || playerHearingRange == 0.0D) {
			return 0.0F;
		}
		if (distance <= fullVolumeDistance) {
			return 1.0F;
		}
		double falloffRange = playerHearingRange - fullVolumeDistance;
		if (falloffRange <= 0.0D) {
			return 0.0F;
		}
		return (float) Math.clamp(1.0D - ((distance - fullVolumeDistance) / falloffRange), 0.0D, 1.0D);
	}

	private static double requireNonNegative(double value) {
		// NaN and infinities fail the isFinite check. Zero is allowed, and a hearing range of zero
		// silences everything.
		if (!Double.isFinite(value) || value < 0.0D) {
			throw new IllegalArgumentException("voice range must be finite and non-negative");
		}
		return value;
	}
}

package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.Optional;

/**
 * What the citizen is doing right now: the visible human-readable status, and the AI state
 * together with a flag telling whether it could be read at all.
 */
public record Activity(Optional<String> visibleStatus, Optional<String> aiState, boolean aiStateAvailable) {}

package com.daltaren.minecoloniesai.citizen.snapshot;

/** A grouped nearby hostile type with its nearest distance and count. */
public record Threat(String type, double distance, int count) {}

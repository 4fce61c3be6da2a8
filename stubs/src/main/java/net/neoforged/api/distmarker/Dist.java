// Stand-in for NeoForge's Dist: the two physical sides named in @EventBusSubscriber(value = ...).
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }

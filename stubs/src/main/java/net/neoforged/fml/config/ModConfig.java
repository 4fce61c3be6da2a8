// Stand-in for NeoForge's ModConfig: one registered config (type, spec, file name).
package net.neoforged.fml.config;

public record ModConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
    public enum Type { SERVER }
}

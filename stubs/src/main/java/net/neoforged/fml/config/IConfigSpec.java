// Stand-in for NeoForge's IConfigSpec: the type a registered config spec has.
package net.neoforged.fml.config;

public interface IConfigSpec {
}

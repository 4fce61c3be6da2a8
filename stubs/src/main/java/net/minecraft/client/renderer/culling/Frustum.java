// Stand-in for Minecraft's Frustum: type only (see README).
package net.minecraft.client.renderer.culling;

public class Frustum {
}

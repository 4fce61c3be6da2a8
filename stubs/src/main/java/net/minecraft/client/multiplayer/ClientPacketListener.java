// Stand-in for Minecraft's ClientPacketListener: the client's connection; type only (see README).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

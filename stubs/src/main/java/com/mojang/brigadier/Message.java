// Stand-in for Brigadier's Message: just what the mod calls (see README).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

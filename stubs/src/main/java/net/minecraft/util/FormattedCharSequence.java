// Stand-in for Minecraft's FormattedCharSequence: a laid-out line of text; the client Font makes and reads them.
package net.minecraft.util;

public interface FormattedCharSequence {
}

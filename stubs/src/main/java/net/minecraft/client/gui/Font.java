// Stand-in for Minecraft's Font: every character is 6 px wide, lines are 9 px (see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;
    /** Host helper: text drawn with drawInBatch (name tags, bubbles) since the host last cleared it. */
    public final List<String> batchText = new ArrayList<>();

    public enum DisplayMode { SEE_THROUGH }

    private record Line(String text) implements FormattedCharSequence {}

    /** Host helper: a sequence holding plain text. */
    public static FormattedCharSequence sequence(String text) { return new Line(text); }

    /** Host helper: the plain text of a sequence. */
    public static String text(FormattedCharSequence sequence) {
        return sequence instanceof Line line ? line.text() : String.valueOf(sequence);
    }

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }

    public int width(FormattedCharSequence text) { return width(text(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text to lines no wider than maxWidth; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, maxWidth / ADVANCE);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > max) {
                    if (!line.isEmpty()) { lines.add(sequence(line.toString())); line.setLength(0); }
                    lines.add(sequence(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > max) {
                    lines.add(sequence(line.toString()));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        batchText.add(text(text));
        return (int) x + width(text);
    }
}

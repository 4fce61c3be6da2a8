// Stand-in for Minecraft's GuiGraphics: paints with Java2D on an image and records the text it draws (see README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final Graphics2D g;
    private final int scale;
    private final PoseStack pose = new PoseStack();
    private final ArrayDeque<Rectangle> scissors = new ArrayDeque<>();
    /** Host helper: every text drawn (and not fully clipped), in drawing order. */
    public final List<String> drawnText = new ArrayList<>();
    /** Host helper: whether drawn text is recorded. */
    public boolean recordText = true;

    /** Host helper: paints on image, where one GUI pixel is scale image pixels. */
    public GuiGraphics(BufferedImage image, int scale) {
        this.g = image.createGraphics();
        this.scale = scale;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(AWT_FONT);
    }

    public PoseStack pose() { return pose; }

    /** Host helper: maps a GUI point through the current pose. */
    public float[] toScreen(float x, float y) {
        Matrix4f m = pose.last().pose();
        return new float[] {m.m00() * x + m.m10() * y + m.m30(), m.m01() * x + m.m11() * y + m.m31()};
    }

    private void prepare() {
        g.setTransform(AffineTransform.getScaleInstance(scale, scale));
        g.setClip(scissors.peek());
        Matrix4f m = pose.last().pose();
        // Only the 2D part of the pose reaches Java2D, so depth and perspective terms are dropped;
        // Minecraft transforms each vertex by the whole matrix.
        g.transform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        prepare();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        scissors.push(scissors.isEmpty() ? rect : rect.intersection(scissors.peek()));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        if (text == null) return x;
        int width = font.width(text);
        float[] a = toScreen(x, y), b = toScreen(x + width, y + font.lineHeight);
        Rectangle2D box = new Rectangle2D.Float(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
        if (recordText && !text.isBlank() && (scissors.isEmpty() || scissors.peek().intersects(box))) drawnText.add(text);
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        prepare();
        glyphs(text, x + 1, y + 1, new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
        glyphs(text, x, y, new Color(argb, true));
        return x + width;
    }

    private void glyphs(String text, int x, int y, Color color) {
        g.setColor(color);
        int i = 0;
        // Every code point is placed a fixed 6 GUI pixels apart in a Java monospaced font, unlike
        // Minecraft's own font with its per-glyph widths.
        for (int cp : text.codePoints().toArray()) g.drawString(Character.toString(cp), x + Font.ADVANCE * i++, y + 7);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.text(text), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.text(text), x, y, color);
    }
}

// Stand-in for Mojang's NativeImage: an ARGB image in plain Java memory, PNG via ImageIO (see README).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    /**
     * clear is ignored: a new BufferedImage is always zero-filled, whereas Mojang's class leaves
     * the memory uninitialized when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
        if (read == null) throw new IOException("Bad image data");
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(read, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() { return image().getWidth(); }

    public int getHeight() { return image().getHeight(); }

    /** Copies the pixels of the texture bound with RenderSystem.bindTexture into this image. */
    public void downloadTexture(int level, boolean opaque) {
        // level is ignored: the pixels come from the bound DynamicTexture's own image, whereas
        // Mojang's class reads that mip level back from the GPU.
        if (!(Minecraft.getInstance().getTextureManager().byId(RenderSystem.boundTexture()) instanceof DynamicTexture tex)
                || tex.getPixels() == null) throw new IllegalStateException("No texture bound");
        BufferedImage src = tex.getPixels().image();
        for (int y = 0; y < Math.min(getHeight(), src.getHeight()); y++)
            for (int x = 0; x < Math.min(getWidth(), src.getWidth()); x++)
                image.setRGB(x, y, opaque ? src.getRGB(x, y) | 0xFF000000 : src.getRGB(x, y));
    }

    public void writeToFile(Path path) throws IOException {
        ImageIO.write(image(), "png", path.toFile());
    }

    /** Host helper: the pixels. */
    public BufferedImage image() {
        if (image == null) throw new IllegalStateException("Image is not allocated.");
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}

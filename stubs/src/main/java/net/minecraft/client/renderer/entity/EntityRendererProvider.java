// Stand-in for Minecraft's EntityRendererProvider: just its Context (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;

public interface EntityRendererProvider {
    /**
     * Keeps only dispatcher and font; Minecraft's Context carries much more.
     */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final Font font;

        public Context(EntityRenderDispatcher dispatcher, Font font) {
            this.dispatcher = dispatcher;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }

        public Font getFont() { return font; }
    }
}

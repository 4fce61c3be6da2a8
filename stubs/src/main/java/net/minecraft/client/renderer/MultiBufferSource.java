// Stand-in for Minecraft's MultiBufferSource: buffers that record the vertices given to them (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Host helper: vertices given since the last endBatch, and the count flushed so far. */
        public final List<Vector3f> pending = new ArrayList<>();
        public int flushed;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                    pending.add(pose.transformPosition(new Vector3f(x, y, z)));
                    return this;
                }

                public VertexConsumer setColor(int argb) { return this; }

                public VertexConsumer setLight(int packedLight) { return this; }
            };
        }

        public void endBatch() {
            flushed += pending.size();
            pending.clear();
        }
    }
}

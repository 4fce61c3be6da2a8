// Stand-in for MineColonies' CitizenDataView: the client's copy of a citizen, filled by deserialize (see README).
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenDataView;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CitizenDataView implements ICitizenDataView {
    private int id = -1;
    private int colonyId;
    private String job = "";
    protected UUID textureUUID;

    public void deserialize(CompoundTag tag) {
        id = tag.getInt("id");
        colonyId = tag.getInt("colony");
        job = tag.getString("job");
        String texture = tag.getString("texture");
        textureUUID = texture.isEmpty() ? null : UUID.fromString(texture);
    }

    public int getId() { return id; }

    public int getColonyId() { return colonyId; }

    public String getJob() { return job; }

    public Component getJobComponent() {
        return Component.literal(job.isEmpty() ? "" : job.substring(0, 1).toUpperCase(Locale.ROOT) + job.substring(1));
    }

    /** The skin of the player whose UUID was set as this citizen's texture, or null for the citizen's own look. */
    public ResourceLocation getCustomTexture() {
        return textureUUID == null ? null : DefaultPlayerSkin.get(textureUUID).texture();
    }
}

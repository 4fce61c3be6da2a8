// Stand-in for MineColonies' AbstractEntityCitizen: a pathfinding mob tied to its citizen data (see README).
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.ICitizenDataView;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.CitizenDataView;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractEntityCitizen extends PathfinderMob {
    public static final EntityDataAccessor<Integer> DATA_IS_FEMALE = new EntityDataAccessor<>(100);
    private ICitizenData citizenData;
    private CitizenDataView dataView;
    private boolean textureDirty;

    protected AbstractEntityCitizen(EntityType<? extends AbstractEntityCitizen> type, Level level) {
        super(type, level);
        getEntityData().set(DATA_IS_FEMALE, 0);
    }

    public ICitizenData getCitizenData() { return citizenData; }

    public void setCitizenData(ICitizenData data) {
        citizenData = data;
        setFemale(data.isFemale());
    }

    /** The client's view of this citizen, refreshed when the data or the texture was marked dirty. */
    public ICitizenDataView getCitizenDataView() {
        // This stub builds the view from the entity's own CitizenData through its view tag, and
        // gives null for any other ICitizenData. MineColonies instead looks the view up in the
        // client's colony view.
        if (!(citizenData instanceof CitizenData data)) return null;
        if (dataView == null) dataView = new CitizenDataView();
        if (data.takeDirty() || textureDirty || dataView.getId() != data.getId()) {
            textureDirty = false;
            dataView.deserialize(data.toViewTag());
        }
        return dataView;
    }

    public boolean isFemale() { return getEntityData().get(DATA_IS_FEMALE) == 1; }

    public void setFemale(boolean female) { getEntityData().set(DATA_IS_FEMALE, female ? 1 : 0); }

    public void setTextureDirty() { textureDirty = true; }
}

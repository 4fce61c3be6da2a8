// Stand-in for MineColonies' EntityCitizen: a citizen whose AI state follows its citizen data (see README).
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntityCitizen extends AbstractEntityCitizen {
    private final CitizenAI citizenAI = new CitizenAI();

    public EntityCitizen(EntityType<? extends AbstractEntityCitizen> type, Level level) {
        super(type, level);
    }

    public CitizenAI getCitizenAI() { return citizenAI; }

    public class CitizenAI {
        public CitizenAIState getState() {
            ICitizenData data = getCitizenData();
            if (data == null) return CitizenAIState.IDLE;
            if (data.getColony().getRaiderManager().isRaided() && data.getJob() == null) return CitizenAIState.FLEE;
            if (data.isAsleep()) return CitizenAIState.SLEEP;
            if (data.getCitizenDiseaseHandler().isSick()) return CitizenAIState.SICK;
            if (data.getCitizenMournHandler().isMourning()) return CitizenAIState.MOURN;
            if (data.getStatus() == VisibleCitizenStatus.EAT) return CitizenAIState.EATING;
            return data.isWorking() ? CitizenAIState.WORK : CitizenAIState.IDLE;
        }
    }
}

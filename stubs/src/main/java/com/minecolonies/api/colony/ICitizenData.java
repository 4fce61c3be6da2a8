// Stand-in for MineColonies' ICitizenData: just what the mod calls (see README).
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.JobStatus;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenDiseaseHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenMournHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenSkillHandler;
import com.minecolonies.api.quests.IQuestParticipant;
import com.minecolonies.api.util.Tuple;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public interface ICitizenData extends ICitizen, IQuestParticipant {
    void setName(String name);

    boolean isFemale();

    void setGender(boolean female);

    void setGenderAndGenerateName(boolean female);

    boolean isChild();

    ICitizenData getPartner();

    List<Integer> getChildren();

    List<Integer> getSiblings();

    Tuple<String, String> getParents();

    boolean isRelatedTo(ICitizenData other);

    boolean doesLiveWith(ICitizenData other);

    boolean isPaused();

    boolean isAsleep();

    double getSaturation();

    boolean needsBetterFood();

    VisibleCitizenStatus getStatus();

    IJob<?> getJob();

    JobStatus getJobStatus();

    boolean isWorking();

    boolean isIdleAtJob();

    IBuilding getWorkBuilding();

    int getLeisureTime();

    BlockPos getLastPosition();

    BlockPos getHomePosition();

    IBuilding getHomeBuilding();

    BlockPos getBedPos();

    Optional<AbstractEntityCitizen> getEntity();

    ICitizenHappinessHandler getCitizenHappinessHandler();

    ICitizenSkillHandler getCitizenSkillHandler();

    ICitizenDiseaseHandler getCitizenDiseaseHandler();

    ICitizenMournHandler getCitizenMournHandler();

    UUID getCustomTexture();

    void setCustomTexture(UUID texture);

    void markDirty(int delay);
}

// Stand-in for MineColonies' EntityCitizen: a citizen whose AI state follows its citizen data (see README).
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityCitizen extends AbstractEntityCitizen {
    private final CitizenAI citizenAI = new CitizenAI();

    public EntityCitizen(EntityType<? extends AbstractEntityCitizen> type, Level level) {
        super(type, level);
    }

    public CitizenAI getCitizenAI() { return citizenAI; }

    /** A right-click greets the player with the citizen's sound, e.g. minecolonies:citizen.builder.female.greeting. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // MineColonies opens the citizen's window on right-click. This stub only plays the
        // greeting sound.
        ICitizenData data = getCitizenData();
        if (data == null) return InteractionResult.PASS;
        String group = data.isChild() ? "child" : data.getJob() == null ? "unemployed" : data.getJob().getJobRegistryEntry().getKey().getPath();
        String path = "citizen." + group + "." + (data.isFemale() ? "female" : "male") + ".greeting";
        playSound(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecolonies", path)), 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    public class CitizenAI {
        /**
         * The state is worked out from the citizen data on each call, not held by a ticking state
         * machine as in MineColonies.
         */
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

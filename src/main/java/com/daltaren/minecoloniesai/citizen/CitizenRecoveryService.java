/*
 * Stops whatever a citizen is doing. It tells the social conversation manager a player is engaged,
 * stops follow, escort and move-to actions, clears the action arbitrator and navigation, then
 * invalidates pending AI requests for the serialized identity. A null citizen does nothing;
 * without a loaded entity the entity steps are skipped but the conversation and AI steps still
 * run.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.action.CitizenActionArbitrator;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.action.CitizenMoveToActionHandler;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

public final class CitizenRecoveryService {

    private CitizenRecoveryService() {
    }

    public static void reset(ICitizenData citizen) {
        if (citizen == null) {
            return;
        }

        CitizenIdentity identity = CitizenIdentity.from(citizen);
        SocialConversationManager.notifyPlayerEngaged(identity);

        // getEntity is an Optional, empty when the citizen has no entity in the world.
        AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
        if (entity != null) {
            CitizenFollowAction.stopAnyFollow(entity);
            CitizenFollowAction.stopEscort(entity);
            CitizenMoveToActionHandler.stop(entity);
            CitizenActionArbitrator.clear(entity.getUUID());
            if (entity.getNavigation() != null) {
                entity.getNavigation().stop();
            }
        }

        // Keyed by the same serialized identity string used for the profile.
        CitizenAIService.invalidateCitizenRequests(identity.serialized());
    }
}

// Stand-in for MineColonies' IJob: just what the mod calls (see README).
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.Collection;

public interface IJob<AI> {
    JobEntry getJobRegistryEntry();

    IBuilding getWorkBuilding();

    int getActionsDone();

    Collection<IToken<?>> getAsyncRequests();
}

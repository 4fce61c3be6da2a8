// Stand-in for a MineColonies job: its registry key, work building, actions done and open request tokens (see README).
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Job implements IJob<Object> {
    private final JobEntry entry;
    private final IBuilding workBuilding;
    private final List<IToken<?>> requests = new ArrayList<>();
    private final int actionsDone;

    public Job(String type, IBuilding workBuilding, int actionsDone) {
        this.entry = new JobEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", type));
        this.workBuilding = workBuilding;
        this.actionsDone = actionsDone;
    }

    public void addRequest(IToken<?> token) { requests.add(token); }

    public JobEntry getJobRegistryEntry() { return entry; }

    public IBuilding getWorkBuilding() { return workBuilding; }

    /**
     * Fixed when the job is built in this stub. In MineColonies, the count rises as the worker
     * acts.
     */
    public int getActionsDone() { return actionsDone; }

    public Collection<IToken<?>> getAsyncRequests() { return List.copyOf(requests); }
}

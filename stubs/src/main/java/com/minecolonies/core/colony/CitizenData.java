// Stand-in for MineColonies' CitizenData: one citizen's state from the world file, plus its handlers (see README).
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.JobStatus;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenDiseaseHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenMournHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenSkillHandler;
import com.minecolonies.api.util.Tuple;
import com.minecolonies.core.colony.jobs.Job;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class CitizenData implements ICitizenData, ICitizenHappinessHandler, ICitizenSkillHandler,
        ICitizenDiseaseHandler, ICitizenMournHandler {
    private static final String[] MALE = {"Aldric", "Bram", "Cedric", "Dorian", "Edwin", "Finn", "Gareth", "Hugo"};
    private static final String[] FEMALE = {"Ada", "Brenna", "Clara", "Della", "Elin", "Freya", "Greta", "Hilde"};
    private final int id;
    private final Colony colony;
    private String name;
    private boolean female;
    private final boolean child;
    public int partnerId = -1;
    public final List<Integer> children = new ArrayList<>(), siblings = new ArrayList<>();
    public Tuple<String, String> parents = new Tuple<>("", "");
    public boolean paused, asleep, sick, mourning, needsBetterFood;
    public double saturation, happiness, totalXp;
    public VisibleCitizenStatus status;
    public Job job;
    public JobStatus jobStatus = JobStatus.IDLE;
    public int leisureTime;
    public IBuilding homeBuilding;
    public BlockPos lastPosition, bedPos;
    private UUID customTexture;
    private AbstractEntityCitizen entity;
    private int dirty;

    public CitizenData(int id, Colony colony, String name, boolean female, boolean child) {
        this.id = id;
        this.colony = colony;
        this.name = name;
        this.female = female;
        this.child = child;
    }

    public void setEntity(AbstractEntityCitizen entity) { this.entity = entity; }

    /** Host/view helper: true once after a change that the client view has not seen yet. */
    public boolean takeDirty() {
        boolean was = dirty > 0;
        dirty = 0;
        return was;
    }

    /** What the server sends the client's CitizenDataView. */
    public CompoundTag toViewTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putInt("colony", colony.getID());
        tag.putString("job", job == null ? "" : job.getJobRegistryEntry().getKey().getPath());
        tag.putString("texture", customTexture == null ? "" : customTexture.toString());
        return tag;
    }

    public int getId() { return id; }

    public IColony getColony() { return colony; }

    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
        markDirty(0);
    }

    public boolean isFemale() { return female; }

    public void setGender(boolean female) {
        this.female = female;
        markDirty(0);
    }

    public void setGenderAndGenerateName(boolean female) {
        String[] pool = female ? FEMALE : MALE;
        int space = name.lastIndexOf(' ');
        String surname = space < 0 ? "" : name.substring(space);
        // Picks a first name from a fixed pool of eight by hashing, so the same name and id always
        // give the same result. MineColonies draws names at random from its name lists instead.
        String first = pool[Math.floorMod(name.hashCode() + id, pool.length)];
        this.female = female;
        this.name = first + surname;
        markDirty(0);
    }

    public boolean isChild() { return child; }

    public ICitizenData getPartner() {
        return colony.citizens.stream().filter(c -> c.getId() == partnerId).findFirst().orElse(null);
    }

    public List<Integer> getChildren() { return List.copyOf(children); }

    public List<Integer> getSiblings() { return List.copyOf(siblings); }

    public Tuple<String, String> getParents() { return parents; }

    public boolean isRelatedTo(ICitizenData other) {
        Tuple<String, String> p = other.getParents();
        boolean sameParent = !parents.getA().isBlank() && (parents.getA().equals(p.getA()) || parents.getA().equals(p.getB()))
                || !parents.getB().isBlank() && (parents.getB().equals(p.getA()) || parents.getB().equals(p.getB()));
        return sameParent || partnerId == other.getId() || children.contains(other.getId())
                || siblings.contains(other.getId()) || other.getChildren().contains(id);
    }

    public boolean doesLiveWith(ICitizenData other) { return homeBuilding != null && homeBuilding == other.getHomeBuilding(); }

    public boolean isPaused() { return paused; }

    public boolean isAsleep() { return asleep; }

    public double getSaturation() { return saturation; }

    public boolean needsBetterFood() { return needsBetterFood; }

    public VisibleCitizenStatus getStatus() {
        if (status != null) return status;
        if (asleep) return VisibleCitizenStatus.SLEEP;
        if (sick) return VisibleCitizenStatus.SICK;
        if (mourning) return VisibleCitizenStatus.MOURNING;
        if (colony.isRaided()) return VisibleCitizenStatus.RAIDED;
        return isWorking() ? VisibleCitizenStatus.WORKING : null;
    }

    public IJob<?> getJob() { return job; }

    public JobStatus getJobStatus() { return jobStatus; }

    public boolean isWorking() { return job != null && jobStatus != JobStatus.IDLE; }

    public boolean isIdleAtJob() { return job != null && jobStatus == JobStatus.IDLE; }

    public IBuilding getWorkBuilding() { return job == null ? null : job.getWorkBuilding(); }

    public int getLeisureTime() { return leisureTime; }

    public BlockPos getLastPosition() { return entity != null ? entity.blockPosition() : lastPosition; }

    public BlockPos getHomePosition() { return homeBuilding == null ? null : homeBuilding.getPosition(); }

    public IBuilding getHomeBuilding() { return homeBuilding; }

    public BlockPos getBedPos() { return bedPos; }

    public Optional<AbstractEntityCitizen> getEntity() {
        return entity != null && entity.isAlive() ? Optional.of(entity) : Optional.empty();
    }

    public ICitizenHappinessHandler getCitizenHappinessHandler() { return this; }

    public ICitizenSkillHandler getCitizenSkillHandler() { return this; }

    public ICitizenDiseaseHandler getCitizenDiseaseHandler() { return this; }

    public ICitizenMournHandler getCitizenMournHandler() { return this; }

    /**
     * Both arguments are ignored in this stub, which returns the stored field. MineColonies works
     * out happiness from its modifiers.
     */
    public double getHappiness(IColony colony, ICitizenData citizen) { return happiness; }

    public double getTotalXP() { return totalXp; }

    public boolean isSick() { return sick; }

    public boolean isHurt() { return entity != null && entity.getHealth() < entity.getMaxHealth(); }

    public boolean isMourning() { return mourning; }

    public UUID getCustomTexture() { return customTexture; }

    public void setCustomTexture(UUID texture) {
        customTexture = texture;
        markDirty(0);
    }

    /**
     * The delay is ignored in this stub. Each call only increments the counter that takeDirty
     * reads and clears.
     */
    public void markDirty(int delay) { dirty++; }
}

/*
 * Immutable record of one citizen's state at a moment: id, names, flags, needs, skill total and
 * last position.
 */
package com.daltaren.minecoloniesai.citizen;

import net.minecraft.core.BlockPos;

public record CitizenSnapshot(
        int id,
        String name,
        String colonyName,
        boolean child,
        boolean paused,
        boolean asleep,
        double saturation,
        double happiness,
        double totalSkillXp,
        BlockPos lastKnownPosition
) {
}

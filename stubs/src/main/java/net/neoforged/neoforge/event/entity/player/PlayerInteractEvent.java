// Stand-in for NeoForge's PlayerInteractEvent: the entity right-click the host posts for `rightclick ID`.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final ItemStack stack;
    /**
     * Starts null here; NeoForge's event starts it at InteractionResult.PASS.
     */
    private InteractionResult cancellationResult;

    protected PlayerInteractEvent(Player player, InteractionHand hand, ItemStack stack) {
        super(player);
        this.hand = hand;
        this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }

    /**
     * The stack passed in; NeoForge's event reads the player's held item.
     */
    public ItemStack getItemStack() { return stack; }

    public InteractionResult getCancellationResult() { return cancellationResult; }

    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target, ItemStack stack) {
            super(player, hand, stack);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}

/*
 * Appends a "PLAYER COLONY STANDING" section to the system prompt built by both the Ollama and
 * Gemini providers, after `buildSystemPrompt` returns. The section carries the relation text from
 * `PlayerColonyRelationResolver` and tells the model to keep it apart from the citizen's personal
 * relationship. The prompt is left unchanged when the relation is blank, the prompt is null, or
 * the header is already present.
 */
package com.daltaren.minecoloniesai.mixin;

import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.GeminiCitizenAIProvider;
import com.daltaren.minecoloniesai.ai.OllamaCitizenAIProvider;
import com.daltaren.minecoloniesai.ai.PlayerColonyRelationResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({
        OllamaCitizenAIProvider.class,
        GeminiCitizenAIProvider.class
})
public abstract class OllamaCitizenAIProviderPlayerColonyRelationMixin {
    @Inject(method = "buildSystemPrompt", at = @At("RETURN"), cancellable = true, remap = false)
    private void minecoloniesai$appendPlayerColonyRelation(final CitizenAIContext context,
                                                           final CallbackInfoReturnable<String> cir) {
        final String relation = PlayerColonyRelationResolver.resolve(context);
        // A blank relation means there is nothing to state, so the provider's prompt is returned
        // untouched.
        if (relation.isBlank()) {
            return;
        }

        final String prompt = cir.getReturnValue();
        // Checking for the header keeps the section from appearing twice when the prompt already
        // carries it.
        if (prompt == null || prompt.contains("=== PLAYER COLONY STANDING ===")) {
            return;
        }

        // The new prompt is the original text followed by the header and three bullet lines, and
        // it replaces the method's return value.
        final StringBuilder finalPrompt = new StringBuilder(prompt);
        finalPrompt.append("\n=== PLAYER COLONY STANDING ===\n");
        finalPrompt.append("- Colony standing: ").append(relation).append('\n');
        finalPrompt.append("- This is the player's objective MineColonies permission in this colony.\n");
        finalPrompt.append("- Keep this separate from the citizen's personal relationship with the player.\n");
        cir.setReturnValue(finalPrompt.toString());
    }
}

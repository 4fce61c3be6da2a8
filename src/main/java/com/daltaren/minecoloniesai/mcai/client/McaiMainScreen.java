/*
 * Main menu: shows one column button for each navigation section the player may see and opens the
 * matching screen on click. Operator status is read once per init, and admin-only sections are
 * skipped for non-operators.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiNavigation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class McaiMainScreen extends McaiScreen {
    public McaiMainScreen(Screen parent) {
        super(Component.literal("MinecoloniesAI"), parent);
    }

    @Override
    protected void init() {
        boolean operator = McaiClientPermissions.isOperator();
        int index = 0;
        // Admin-only sections are hidden for non-operators; everything else is shown
        // to every player.
        for (McaiNavigation.Section section : McaiNavigation.sections()) {
            if (section.adminOnly() && !operator) {
                continue;
            }
            // index grows only for shown sections, so the buttons fill consecutive slots with no
            // gaps where admin sections were skipped. The lambda passes this screen as the parent
            // of the screen it opens.
            addColumnButton(index++, section.label(), button -> open(this, section));
        }
    }

    static void open(Screen parent, McaiNavigation.Section section) {
        Minecraft minecraft = Minecraft.getInstance();
        if (section == McaiNavigation.Section.CITIZENS) {
            minecraft.setScreen(new McaiCitizensScreen(parent));
        } else if (section == McaiNavigation.Section.COLONY) {
            minecraft.setScreen(new McaiColonyScreen(parent));
        } else if (section == McaiNavigation.Section.NAME) {
            minecraft.setScreen(new McaiPlayerNameScreen(parent));
        } else if (section == McaiNavigation.Section.DEBUG) {
            minecraft.setScreen(new McaiDebugScreen(parent));
        } else if (section == McaiNavigation.Section.AI) {
            minecraft.setScreen(new McaiAiScreen(parent));
        } else if (section == McaiNavigation.Section.VOICE) {
            minecraft.setScreen(new McaiVoiceScreen(parent));
        } else if (section == McaiNavigation.Section.SETTINGS) {
            minecraft.setScreen(new McaiSettingsScreen(parent));
        } else {
            // Sections without a dedicated screen open a placeholder titled with the section's
            // label.
            minecraft.setScreen(new McaiPlaceholderScreen(section.label(), parent));
        }
    }
}

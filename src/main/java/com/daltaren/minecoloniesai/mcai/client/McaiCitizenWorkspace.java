/*
 * Builds one citizen's detail view from five panels (memories, relationships, force values, skin
 * and status), each given its own rectangle on screen. After creation, initWidgets lets four of
 * the panels append widgets to the host's list and records each new widget's starting Y, so that
 * setScrollOffset can later move them together. requestAll asks every panel for its data, and each
 * on...Result method hands an arriving payload to the matching panel. render draws the five panels
 * in a fixed order, clipping each one to its own rectangle.
 */
package com.daltaren.minecoloniesai.mcai.client;

import com.daltaren.minecoloniesai.mcai.McaiCitizenEntry;
import com.daltaren.minecoloniesai.mcai.McaiCitizenForceValuesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenMemoriesResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenRelationshipsResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenSkinUploadResultPayload;
import com.daltaren.minecoloniesai.mcai.McaiCitizenStatusResultPayload;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class McaiCitizenWorkspace {
    private final McaiCitizenMemoriesWorkspace memories;
    private final McaiCitizenRelationshipsWorkspace relationships;
    private final McaiCitizenForceValuesWorkspace forceValues;
    private final McaiCitizenSkinWorkspace skin;
    private final McaiCitizenStatusWorkspace status;
    /**
     * These rectangle fields are read only in render, as clip bounds. Each panel receives the same
     * values when it is created.
     */
    private final int memoriesX;
    private final int memoriesY;
    private final int memoriesWidth;
    private final int memoriesHeight;
    private final int relationshipsX;
    private final int relationshipsY;
    private final int relationshipsWidth;
    private final int relationshipsHeight;
    private final int forceValuesX;
    private final int forceValuesY;
    private final int forceValuesWidth;
    private final int forceValuesHeight;
    private final int skinX;
    private final int skinY;
    private final int skinWidth;
    private final int skinHeight;
    private final int statusX;
    private final int statusY;
    private final int statusWidth;
    private final int statusHeight;
    /**
     * Holds the widgets added by the panels, in the order they were appended to the host list.
     * Widgets that are not AbstractWidget instances never appear here.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Maps each tracked widget to the Y it had when it was recorded, which is its position at zero
     * scroll. Keys are compared by identity, so two widgets that are equal() still keep separate
     * entries.
     */
    private final Map<AbstractWidget, Integer> baseY = new IdentityHashMap<>();

    /**
     * Stores each rectangle and then builds the panels with the same numbers. The status panel is
     * the only one created without a callback.
     */
    private McaiCitizenWorkspace(
        Font font,
        McaiCitizenEntry citizen,
        int memoriesX,
        int memoriesY,
        int memoriesWidth,
        int memoriesHeight,
        Runnable onViewMemories,
        int relationshipsX,
        int relationshipsY,
        int relationshipsWidth,
        int relationshipsHeight,
        Runnable onViewRelationships,
        int forceValuesX,
        int forceValuesY,
        int forceValuesWidth,
        int forceValuesHeight,
        Runnable onManageForceValues,
        int skinX,
        int skinY,
        int skinWidth,
        int skinHeight,
        int statusX,
        int statusY,
        int statusWidth,
        int statusHeight
    ) {
        this.memoriesX = memoriesX;
        this.memoriesY = memoriesY;
        this.memoriesWidth = memoriesWidth;
        this.memoriesHeight = memoriesHeight;
        this.relationshipsX = relationshipsX;
        this.relationshipsY = relationshipsY;
        this.relationshipsWidth = relationshipsWidth;
        this.relationshipsHeight = relationshipsHeight;
        this.forceValuesX = forceValuesX;
        this.forceValuesY = forceValuesY;
        this.forceValuesWidth = forceValuesWidth;
        this.forceValuesHeight = forceValuesHeight;
        this.skinX = skinX;
        this.skinY = skinY;
        this.skinWidth = skinWidth;
        this.skinHeight = skinHeight;
        this.statusX = statusX;
        this.statusY = statusY;
        this.statusWidth = statusWidth;
        this.statusHeight = statusHeight;
        this.memories = McaiCitizenMemoriesWorkspace.create(font, citizen, memoriesX, memoriesY, memoriesWidth, memoriesHeight, onViewMemories);
        this.relationships = McaiCitizenRelationshipsWorkspace.create(
            font,
            citizen,
            relationshipsX,
            relationshipsY,
            relationshipsWidth,
            relationshipsHeight,
            onViewRelationships
        );
        this.forceValues = McaiCitizenForceValuesWorkspace.create(
            font,
            citizen,
            forceValuesX,
            forceValuesY,
            forceValuesWidth,
            forceValuesHeight,
            onManageForceValues
        );
        this.skin = McaiCitizenSkinWorkspace.create(font, citizen, skinX, skinY, skinWidth, skinHeight);
        this.status = McaiCitizenStatusWorkspace.create(font, citizen, statusX, statusY, statusWidth, statusHeight);
    }

    /**
     * Forwards every argument unchanged to the private constructor, so every instance is built
     * through this factory.
     */
    static McaiCitizenWorkspace create(
        Font font,
        McaiCitizenEntry citizen,
        int memoriesX,
        int memoriesY,
        int memoriesWidth,
        int memoriesHeight,
        Runnable onViewMemories,
        int relationshipsX,
        int relationshipsY,
        int relationshipsWidth,
        int relationshipsHeight,
        Runnable onViewRelationships,
        int forceValuesX,
        int forceValuesY,
        int forceValuesWidth,
        int forceValuesHeight,
        Runnable onManageForceValues,
        int skinX,
        int skinY,
        int skinWidth,
        int skinHeight,
        int statusX,
        int statusY,
        int statusWidth,
        int statusHeight
    ) {
        return new McaiCitizenWorkspace(
            font,
            citizen,
            memoriesX,
            memoriesY,
            memoriesWidth,
            memoriesHeight,
            onViewMemories,
            relationshipsX,
            relationshipsY,
            relationshipsWidth,
            relationshipsHeight,
            onViewRelationships,
            forceValuesX,
            forceValuesY,
            forceValuesWidth,
            forceValuesHeight,
            onManageForceValues,
            skinX,
            skinY,
            skinWidth,
            skinHeight,
            statusX,
            statusY,
            statusWidth,
            statusHeight
        );
    }

    /**
     * Status is not passed to addTracked, so it contributes no widgets and is never moved by
     * scrolling. This must run before setScrollOffset, otherwise the tracked list is empty and
     * scrolling has no effect. Calling it again appends the new widgets a second time and
     * overwrites baseY with their Y at that moment.
     */
    void initWidgets(List<GuiEventListener> hostWidgets) {
        addTracked(memories, hostWidgets);
        addTracked(relationships, hostWidgets);
        addTracked(forceValues, hostWidgets);
        addTracked(skin, hostWidgets);
    }

    /**
     * Dispatches on the runtime type, and an object of any other type adds nothing. The method
     * attributes to the workspace whatever lands in the host list between the size taken before
     * and after its initWidgets call. For example, if the list held 3 entries and memories
     * appended 2, then indices 3 and 4 are recorded.
     */
    private void addTracked(Object workspace, List<GuiEventListener> hostWidgets) {
        int before = hostWidgets.size();
        if (workspace instanceof McaiCitizenMemoriesWorkspace memoriesWorkspace) {
            memoriesWorkspace.initWidgets(hostWidgets);
        } else if (workspace instanceof McaiCitizenRelationshipsWorkspace relationshipsWorkspace) {
            relationshipsWorkspace.initWidgets(hostWidgets);
        } else if (workspace instanceof McaiCitizenForceValuesWorkspace forceValuesWorkspace) {
            forceValuesWorkspace.initWidgets(hostWidgets);
        } else if (workspace instanceof McaiCitizenSkinWorkspace skinWorkspace) {
            skinWorkspace.initWidgets(hostWidgets);
        }
        // Remember the widgets the workspace just added, with their unscrolled Y positions.
        for (int index = before; index < hostWidgets.size(); index++) {
            var listener = hostWidgets.get(index);
            if (listener instanceof AbstractWidget widget) {
                widgets.add(widget);
                baseY.put(widget, widget.getY());
            }
        }
    }

    /**
     * Each Y is computed from the stored base, not from the current Y, so calling this repeatedly
     * with the same offset leaves positions unchanged. Example: base Y 120, offset 30, height 20,
     * viewport 100 to 300 gives Y 90. Since 90 + 20 = 110 > 100 and 90 < 300, the widget keeps its
     * visibility.
     */
    void setScrollOffset(int offset, int viewportTop, int viewportBottom) {
        for (AbstractWidget widget : widgets) {
            Integer originalY = baseY.get(widget);
            if (originalY == null) {
                continue;
            }
            widget.setY(originalY - offset);
            // A widget counts as inside the viewport when any part of it overlaps. If its bottom
            // equals viewportTop, or its top equals viewportBottom, it is hidden. The test is
            // ANDed with the current flag, so this method only ever clears visible. A widget it
            // hides stays hidden until other code sets visible to true.
            widget.visible = widget.visible && widget.getY() + widget.getHeight() > viewportTop && widget.getY() < viewportBottom;
        }
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change which widgets are tracked or
     * scrolled.
     */
    List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /**
     * Only triggers each panel's request. The data arrives later through the on...Result methods
     * below, which must be routed here by the host.
     */
    void requestAll() {
        memories.request();
        relationships.request();
        forceValues.request();
        skin.request();
        status.request();
    }

    void onMemoriesResult(McaiCitizenMemoriesResultPayload result) {
        memories.onResult(result);
    }

    void onRelationshipsResult(McaiCitizenRelationshipsResultPayload result) {
        relationships.onResult(result);
    }

    void onForceValuesResult(McaiCitizenForceValuesResultPayload result) {
        forceValues.onResult(result);
    }

    /**
     * The skin panel handles two separate payloads: this one for the fetched skin and
     * onSkinUploadResult for the outcome of an upload.
     */
    void onSkinResult(McaiCitizenSkinResultPayload result) {
        skin.onSkinResult(result);
    }

    void onSkinUploadResult(McaiCitizenSkinUploadResultPayload result) {
        skin.onUploadResult(result);
    }

    void onStatusResult(McaiCitizenStatusResultPayload result) {
        status.onResult(result);
    }

    /**
     * Exposes whatever result the status panel currently holds, so the host can read it without
     * reaching into the panel.
     */
    McaiCitizenStatusResultPayload statusResult() {
        return status.result();
    }

    /**
     * Each panel's clip is set from its rectangle, using x + width and y + height as the far
     * edges. The scale and offsets go to McaiCitizensScreen.scissor for conversion to screen
     * space. For example, memoriesX 10 with width 200 clips to 10 through 210. Each clip is
     * disabled before the next is enabled, so no panel draws outside its own area.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float scale, float offsetX, float offsetY) {
        McaiCitizensScreen.scissor(graphics, scale, offsetX, offsetY, memoriesX, memoriesY, memoriesX + memoriesWidth, memoriesY + memoriesHeight);
        memories.render(graphics, mouseX, mouseY);
        graphics.disableScissor();
        McaiCitizensScreen.scissor(
            graphics,
            scale,
            offsetX,
            offsetY,
            relationshipsX,
            relationshipsY,
            relationshipsX + relationshipsWidth,
            relationshipsY + relationshipsHeight
        );
        relationships.render(graphics, mouseX, mouseY);
        graphics.disableScissor();
        McaiCitizensScreen.scissor(
            graphics,
            scale,
            offsetX,
            offsetY,
            forceValuesX,
            forceValuesY,
            forceValuesX + forceValuesWidth,
            forceValuesY + forceValuesHeight
        );
        // The force values and status panels render without the mouse position.
        forceValues.render(graphics);
        graphics.disableScissor();
        McaiCitizensScreen.scissor(graphics, scale, offsetX, offsetY, skinX, skinY, skinX + skinWidth, skinY + skinHeight);
        skin.render(graphics, mouseX, mouseY);
        graphics.disableScissor();
        McaiCitizensScreen.scissor(graphics, scale, offsetX, offsetY, statusX, statusY, statusX + statusWidth, statusY + statusHeight);
        status.render(graphics);
        graphics.disableScissor();
    }
}

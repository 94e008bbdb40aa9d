// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

/** What drawing one entity needs, taken from the entity before the frame is drawn. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public float ageInTicks;
    public int lightCoords = 0x00F000F0;
    public int outlineColor;
    public boolean displayFireAnimation;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public Component nameTag;
    public Component scoreText;

    /** A piece of the entity's shadow on the ground below it. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}

// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** How an item model is placed in one display context: rotation in degrees, translation and scale. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public void apply(boolean applyLeftHandTransform, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) {
            return;
        }
        float xRot = rotation.x();
        float yRot = applyLeftHandTransform ? -rotation.y() : rotation.y();
        float zRot = applyLeftHandTransform ? -rotation.z() : rotation.z();
        int flip = applyLeftHandTransform ? -1 : 1;
        pose.translate(flip * translation.x(), translation.y(), translation.z());
        float toRadians = (float) (Math.PI / 180.0);
        pose.rotate(new Quaternionf().rotationXYZ(xRot * toRadians, yRot * toRadians, zRot * toRadians));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}

// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Takes the vertices of a mesh being built, one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // Normals go through the pose matrix here; Minecraft transforms them by the pose's normal
        // matrix.
        Vector3f normal = pose.pose().transformDirection(x, y, z, new Vector3f()).normalize();
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}

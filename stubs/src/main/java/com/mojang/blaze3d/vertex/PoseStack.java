// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/** A stack of model transforms; each change applies to the top pose, after what is already there. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f()));
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void pushPose() {
        poses.addLast(new Pose(new Matrix4f(last().pose)));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack is empty");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** One model transform. */
    public static final class Pose {
        /**
         * Only the pose matrix is kept; Minecraft's Pose also carries a normal matrix.
         */
        private final Matrix4f pose;

        private Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
        }
    }
}

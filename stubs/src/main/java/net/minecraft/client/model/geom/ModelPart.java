// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A part of an entity model: cubes and named child parts, placed by the part's offset (in 1/16
 * block) and rotation (in radians).
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Calls the visitor for every cube of this part and its children, with the cube's pose and part path. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int index = 0; index < cubes.size(); index++) {
            visitor.visit(pose, path, index, cubes.get(index));
        }
        String childPath = path + "/";
        children.forEach((name, child) -> child.visit(poseStack, visitor, childPath + name));
        poseStack.popPose();
    }

    /**
     * No scale is applied; Minecraft's ModelPart also scales by its xScale, yScale and zScale
     * fields, which this stub lacks.
     */
    private void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box of the model, with the game's texture layout of its faces. */
    public static class Cube {
        public final Polygon[] polygons;

        public Cube(int texCoordU, int texCoordV, float minX, float minY, float minZ,
                float dimensionX, float dimensionY, float dimensionZ, float growX, float growY, float growZ,
                boolean mirror, float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
            polygons = new Polygon[visibleFaces.size()];
            float maxX = minX + dimensionX + growX;
            float maxY = minY + dimensionY + growY;
            float maxZ = minZ + dimensionZ + growZ;
            minX -= growX;
            minY -= growY;
            minZ -= growZ;
            if (mirror) {
                float swap = maxX;
                maxX = minX;
                minX = swap;
            }
            Vertex t0 = new Vertex(minX, minY, minZ, 0.0F, 0.0F);
            Vertex t1 = new Vertex(maxX, minY, minZ, 0.0F, 8.0F);
            Vertex t2 = new Vertex(maxX, maxY, minZ, 8.0F, 8.0F);
            Vertex t3 = new Vertex(minX, maxY, minZ, 8.0F, 0.0F);
            Vertex l0 = new Vertex(minX, minY, maxZ, 0.0F, 0.0F);
            Vertex l1 = new Vertex(maxX, minY, maxZ, 0.0F, 8.0F);
            Vertex l2 = new Vertex(maxX, maxY, maxZ, 8.0F, 8.0F);
            Vertex l3 = new Vertex(minX, maxY, maxZ, 8.0F, 0.0F);
            float u0 = texCoordU;
            float u1 = texCoordU + dimensionZ;
            float u2 = texCoordU + dimensionZ + dimensionX;
            float u22 = texCoordU + dimensionZ + dimensionX + dimensionX;
            float u3 = texCoordU + dimensionZ + dimensionX + dimensionZ;
            float u4 = texCoordU + dimensionZ + dimensionX + dimensionZ + dimensionX;
            float v0 = texCoordV;
            float v1 = texCoordV + dimensionZ;
            float v2 = texCoordV + dimensionZ + dimensionY;
            int next = 0;
            if (visibleFaces.contains(Direction.DOWN)) {
                polygons[next++] = new Polygon(new Vertex[] {l1, l0, t0, t1}, u1, v0, u2, v1, texScaleU, texScaleV, mirror, Direction.DOWN);
            }
            if (visibleFaces.contains(Direction.UP)) {
                polygons[next++] = new Polygon(new Vertex[] {t2, t3, l3, l2}, u2, v1, u22, v0, texScaleU, texScaleV, mirror, Direction.UP);
            }
            if (visibleFaces.contains(Direction.WEST)) {
                polygons[next++] = new Polygon(new Vertex[] {t0, l0, l3, t3}, u0, v1, u1, v2, texScaleU, texScaleV, mirror, Direction.WEST);
            }
            if (visibleFaces.contains(Direction.NORTH)) {
                polygons[next++] = new Polygon(new Vertex[] {t1, t0, t3, t2}, u1, v1, u2, v2, texScaleU, texScaleV, mirror, Direction.NORTH);
            }
            if (visibleFaces.contains(Direction.EAST)) {
                polygons[next++] = new Polygon(new Vertex[] {l1, t1, t2, l2}, u2, v1, u3, v2, texScaleU, texScaleV, mirror, Direction.EAST);
            }
            if (visibleFaces.contains(Direction.SOUTH)) {
                polygons[next] = new Polygon(new Vertex[] {l0, l1, l2, l3}, u3, v1, u4, v2, texScaleU, texScaleV, mirror, Direction.SOUTH);
            }
        }
    }

    /** A face of a cube: four vertices with texture coordinates in 0..1, and its outward normal. */
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, Direction direction) {
            this(mapped(vertices, u0 / texWidth, v0 / texHeight, u1 / texWidth, v1 / texHeight, mirror),
                    new Vector3f(mirror ? -direction.getStepX() : direction.getStepX(), direction.getStepY(), direction.getStepZ()));
        }

        private static Vertex[] mapped(Vertex[] vertices, float u0, float v0, float u1, float v1, boolean mirror) {
            Vertex[] result = {
                    vertices[0].remap(u1, v0),
                    vertices[1].remap(u0, v0),
                    vertices[2].remap(u0, v1),
                    vertices[3].remap(u1, v1)
            };
            if (mirror) {
                for (int index = 0; index < result.length / 2; index++) {
                    Vertex swap = result[index];
                    result[index] = result[result.length - 1 - index];
                    result[result.length - 1 - index] = swap;
                }
            }
            return result;
        }
    }

    /** A corner of a cube in model units (1/16 block), with its texture coordinate. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }

        public float worldX() {
            return x / 16.0F;
        }

        public float worldY() {
            return y / 16.0F;
        }

        public float worldZ() {
            return z / 16.0F;
        }
    }
}

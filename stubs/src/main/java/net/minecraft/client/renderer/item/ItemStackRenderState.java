// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** What drawing one item stack needs: its active layers, which an item model fills. */
public class ItemStackRenderState {
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};

    public void clear() {
        for (int index = 0; index < activeLayerCount; index++) {
            layers[index].clear();
        }
        activeLayerCount = 0;
    }

    /** Item model side: the next layer, cleared. */
    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int index = activeLayerCount; index < layers.length; index++) {
                layers[index] = new LayerRenderState();
            }
        }
        return layers[activeLayerCount++];
    }

    /** The particle material of a random active layer, or null when there is no layer. */
    public Material.Baked pickParticleMaterial(RandomSource random) {
        return activeLayerCount == 0 ? null : layers[random.nextInt(activeLayerCount)].particleMaterial;
    }

    /** The box around the quads of the active layers, placed by each layer's transforms. */
    public AABB getModelBoundingBox() {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        Vector3f point = new Vector3f();
        for (int index = 0; index < activeLayerCount; index++) {
            LayerRenderState layer = layers[index];
            PoseStack.Pose pose = new PoseStack().last();
            layer.itemTransform.apply(false, pose);
            pose.mulPose(layer.localTransform);
            for (BakedQuad quad : layer.quads) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    pose.pose().transformPosition(quad.position(vertex), point);
                    min.min(point);
                    max.max(point);
                }
            }
        }
        return min.x > max.x ? new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0) : new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /** One layer: its quads, the item transform of the display context, and its own transform. */
    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private final Matrix4f localTransform = new Matrix4f();
        private Material.Baked particleMaterial;

        void clear() {
            quads.clear();
            itemTransform = ItemTransform.NO_TRANSFORM;
            localTransform.identity();
            particleMaterial = null;
        }

        /** Item model side: the layer's quad list, to fill. */
        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        public void setItemTransform(ItemTransform itemTransform) {
            this.itemTransform = itemTransform;
        }

        public void setLocalTransform(Matrix4fc localTransform) {
            this.localTransform.set(localTransform);
        }

        public void setParticleMaterial(Material.Baked particleMaterial) {
            this.particleMaterial = particleMaterial;
        }
    }
}

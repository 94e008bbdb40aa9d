/*
 * Turns a picked block, dropped item or entity into quads for the 3D texture editor. Each quad has
 * four positioned vertices, UVs local to its texture and a flag for whether it uses the active
 * texture. create dispatches on the target kind: block and item paths transform baked quads, while
 * entity paths pose a model with its renderer's own transforms and walk its parts. Each path that
 * finds surfaces ends in fromSurfaces, which records the bounding-box center, lowest Y and largest
 * extent. The constructor copies the list and center, and center() returns a copy.
 */
package com.solvara.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvara.client.mixin.AbstractBoatRendererAccessor;
import com.solvara.client.mixin.AbstractMinecartRendererAccessor;
import com.solvara.client.mixin.ItemLayerRenderStateAccessor;
import com.solvara.client.mixin.ItemStackRenderStateAccessor;
import com.solvara.client.mixin.LivingEntityRendererInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

final class Texture3DGeometry {
	private final List<Texture3DProjection.Surface> surfaces;
	private final Vector3f center;
	/**
	 * Lowest vertex Y; 0 for empty geometry.
	 */
	private final float minimumY;
	/**
	 * Widest extent across X, Y and Z, floored at 0.25 when there are surfaces; empty geometry
	 * reports 1.
	 */
	private final float largestDimension;
	/**
	 * True if at least one surface is flagged as using the active texture.
	 */
	private final boolean hasPaintableSurface;

	private Texture3DGeometry(
			List<Texture3DProjection.Surface> surfaces,
			Vector3f center,
			float minimumY,
			float largestDimension,
			boolean hasPaintableSurface
	) {
		this.surfaces = List.copyOf(surfaces);
		this.center = new Vector3f(center);
		this.minimumY = minimumY;
		this.largestDimension = largestDimension;
		this.hasPaintableSurface = hasPaintableSurface;
	}

	/**
	 * The state must be the subtype that matches target.kind(): a FallingBlockRenderState for
	 * BLOCK and an ItemEntityRenderState for ITEM. Any other pairing fails the cast with
	 * ClassCastException.
	 */
	static Texture3DGeometry create(
			Minecraft client,
			Texture3DTargetResolver.Target target,
			EntityRenderState state,
			EntityRenderer<?, ?> entityRenderer,
			Identifier activeTexture
	) {
		return switch (target.kind()) {
			case BLOCK -> block(client, target, (FallingBlockRenderState) state, activeTexture);
			case ITEM -> item((ItemEntityRenderState) state, activeTexture);
			case ENTITY -> entity(entityRenderer, state, activeTexture);
		};
	}

	private static Texture3DGeometry block(
			Minecraft client,
			Texture3DTargetResolver.Target target,
			FallingBlockRenderState state,
			Identifier activeTexture
	) {
		BlockStateModelSet models = client.getModelManager().getBlockStateModelSet();
		// A missing model yields empty geometry rather than an error.
		BlockStateModel model = models.get(target.blockState());
		if (model == null) {
			return empty();
		}

		List<BlockStateModelPart> parts = new ArrayList<>();
		// Part selection is seeded from the moving block's seed position, so a model with random
		// variants picks the same parts each time for that position.
		long seed = state.movingBlockRenderState.blockState.getSeed(state.movingBlockRenderState.randomSeedPos);
		model.collectParts(RandomSource.create(seed), parts);
		Vec3 offset = target.blockState().getOffset(state.movingBlockRenderState.blockPos);
		// The block's own offset is added, and X and Z are shifted by -0.5 to center the unit
		// block horizontally on the origin, while Y keeps its base at 0.
		Matrix4f transform = new Matrix4f().translate(
				(float) offset.x - 0.5F,
				(float) offset.y,
				(float) offset.z - 0.5F
		);
		List<Texture3DProjection.Surface> surfaces = new ArrayList<>();
		// Quads may be shared between the unculled and per-direction lists
		Set<BakedQuad> seenQuads = Collections.newSetFromMap(new IdentityHashMap<>());
		// A one-element array lets addBlockQuads advance a single counter across calls, so keys
		// run block/0, block/1 and so on across all parts and directions.
		int[] surfaceIndex = {0};

		for (BlockStateModelPart part : parts) {
			// Unculled quads come first, then each direction in enum order; this order fixes the
			// numeric keys.
			addBlockQuads(surfaces, seenQuads, part.getQuads(null), transform, activeTexture, surfaceIndex);
			for (Direction direction : Direction.values()) {
				addBlockQuads(surfaces, seenQuads, part.getQuads(direction), transform, activeTexture, surfaceIndex);
			}
		}
		return fromSurfaces(surfaces);
	}

	private static void addBlockQuads(
			List<Texture3DProjection.Surface> surfaces,
			Set<BakedQuad> seenQuads,
			List<BakedQuad> quads,
			Matrix4f transform,
			Identifier activeTexture,
			int[] surfaceIndex
	) {
		for (BakedQuad quad : quads) {
			// The identity set skips a quad object already added, but separate instances with
			// equal contents are still kept.
			if (!seenQuads.add(quad)) {
				continue;
			}
			surfaces.add(surfaceFromQuad(quad, transform, activeTexture, "block/" + surfaceIndex[0]++));
		}
	}

	private static Texture3DGeometry item(ItemEntityRenderState state, Identifier activeTexture) {
		// Without the accessor on the item state there is no way to reach the layers, so no
		// surfaces are produced.
		if (!(state.item instanceof ItemStackRenderStateAccessor itemAccessor)) {
			return empty();
		}

		ItemStackRenderState.LayerRenderState[] layers = itemAccessor.combinedResourceLoader$getLayers();
		// Clamped to the array length so a count larger than the array cannot index past it.
		int activeLayers = Math.min(itemAccessor.combinedResourceLoader$getActiveLayerCount(), layers.length);
		AABB modelBounds = state.item.getModelBoundingBox();
		// Lift the model so its lowest point sits slightly above the origin
		float itemEntityOffset = -(float) modelBounds.minY + 0.1625F;

		List<Texture3DProjection.Surface> surfaces = new ArrayList<>();
		int surfaceIndex = 0;
		for (int layerIndex = 0; layerIndex < activeLayers; layerIndex++) {
			ItemStackRenderState.LayerRenderState layer = layers[layerIndex];
			if (!(layer instanceof ItemLayerRenderStateAccessor layerAccessor)) {
				continue;
			}

			// A fresh stack per layer keeps one layer's transforms from accumulating into the
			// next. Order: lift, the layer's item transform, then its local transform. The pose is
			// copied so the matrix stands alone.
			PoseStack poseStack = new PoseStack();
			poseStack.translate(0.0F, itemEntityOffset, 0.0F);
			ItemTransform transform = layerAccessor.combinedResourceLoader$getItemTransform();
			transform.apply(false, poseStack.last());
			poseStack.last().mulPose(layerAccessor.combinedResourceLoader$getLocalTransform());
			Matrix4f matrix = new Matrix4f(poseStack.last().pose());

			for (BakedQuad quad : layerAccessor.combinedResourceLoader$getQuads()) {
				// surfaceIndex keeps counting across layers, so each number stays unique within
				// the item.
				surfaces.add(surfaceFromQuad(quad, matrix, activeTexture, "item/" + layerIndex + '/' + surfaceIndex++));
			}
		}

		return fromSurfaces(surfaces);
	}

	private static Texture3DGeometry entity(
			EntityRenderer<?, ?> renderer,
			EntityRenderState state,
			Identifier activeTexture
	) {
		// Boats and minecarts are matched before the generic living case. Each check needs the
		// renderer class, the accessor and a matching state type; other pairs fall through to the
		// living check and then to empty geometry.
		if (renderer instanceof AbstractBoatRenderer
				&& renderer instanceof AbstractBoatRendererAccessor boatRenderer
				&& state instanceof BoatRenderState boatState) {
			return boat(boatRenderer, boatState, activeTexture);
		}
		if (renderer instanceof AbstractMinecartRenderer
				&& renderer instanceof AbstractMinecartRendererAccessor minecartRenderer
				&& state instanceof MinecartRenderState minecartState) {
			return minecart(minecartRenderer, minecartState, activeTexture);
		}
		if (!(renderer instanceof LivingEntityRenderer)
				|| !(renderer instanceof LivingEntityRendererInvoker invoker)
				|| !(state instanceof LivingEntityRenderState livingState)) {
			return empty();
		}

		@SuppressWarnings("unchecked")
		LivingEntityRenderer<?, LivingEntityRenderState, ?> livingRenderer =
				(LivingEntityRenderer<?, LivingEntityRenderState, ?>) renderer;
		// All surfaces share one flag: whether the active texture equals the one the renderer
		// picks for this exact state.
		Identifier renderedTexture = livingRenderer.getTextureLocation(livingState);
		boolean paintable = activeTexture.equals(renderedTexture);

		EntityModel<? super LivingEntityRenderState> model =
				(EntityModel<? super LivingEntityRenderState>) livingRenderer.getModel();
		// Animation runs before the parts are visited, so part poses reflect the current state.
		model.setupAnim(livingState);

		// Order: entity scale, renderer rotations, X/Y flip, renderer-specific scale, then a 1.501
		// downward shift.
		PoseStack poseStack = new PoseStack();
		poseStack.scale(livingState.scale, livingState.scale, livingState.scale);
		invoker.combinedResourceLoader$setupRotations(livingState, poseStack, livingState.bodyRot, livingState.scale);
		poseStack.scale(-1.0F, -1.0F, 1.0F);
		invoker.combinedResourceLoader$scale(livingState, poseStack);
		poseStack.translate(0.0F, -1.501F, 0.0F);

		return fromModel(model, poseStack, paintable, "entity");
	}

	private static Texture3DGeometry boat(
			AbstractBoatRendererAccessor renderer,
			BoatRenderState state,
			Identifier activeTexture
	) {
		EntityModel<BoatRenderState> model = renderer.combinedResourceLoader$model();
		model.setupAnim(state);
		PoseStack poseStack = new PoseStack();
		// Order: lift 0.375, yaw, a hurt wobble while hurtTime is positive, and a bubble tilt only
		// when above water with a nonzero angle; then flip X/Y and turn 90 degrees.
		poseStack.translate(0.0F, 0.375F, 0.0F);
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
		if (state.hurtTime > 0.0F) {
			// Example: hurtTime 2, damageTime 10, hurtDir 1 gives sin(2)*2*10/10 of about 1.82
			// degrees.
			poseStack.mulPose(Axis.XP.rotationDegrees(
					Mth.sin(state.hurtTime) * state.hurtTime * state.damageTime / 10.0F * state.hurtDir
			));
		}
		if (!state.isUnderWater && !Mth.equal(state.bubbleAngle, 0.0F)) {
			poseStack.mulPose(new Quaternionf().setAngleAxis(state.bubbleAngle * (float) (Math.PI / 180.0), 1.0F, 0.0F, 1.0F));
		}
		poseStack.scale(-1.0F, -1.0F, 1.0F);
		poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
		// Paintable only when the active texture equals the texture the boat renderer reports.
		boolean paintable = activeTexture.equals(renderer.combinedResourceLoader$texture());
		return fromModel(model, poseStack, paintable, "boat");
	}

	private static Texture3DGeometry minecart(
			AbstractMinecartRendererAccessor renderer,
			MinecartRenderState state,
			Identifier activeTexture
	) {
		EntityModel<MinecartRenderState> model = renderer.combinedResourceLoader$model();
		model.setupAnim(state);
		PoseStack poseStack = new PoseStack();
		// Small positional jitter derived from the offset seed
		long offsetSeed = state.offsetSeed;
		// Three bits at a time give 0 to 7, mapped by (n+0.5)/8-0.5 onto -0.4375 to 0.4375; after
		// scaling by 0.004, each axis moves by at most 0.00175.
		float offsetX = (((offsetSeed >> 16) & 7L) + 0.5F) / 8.0F - 0.5F;
		float offsetY = (((offsetSeed >> 20) & 7L) + 0.5F) / 8.0F - 0.5F;
		float offsetZ = (((offsetSeed >> 24) & 7L) + 0.5F) / 8.0F - 0.5F;
		poseStack.translate(offsetX * 0.004F, offsetY * 0.004F, offsetZ * 0.004F);
		// The two branches differ in order: the first rotates and then lifts, the second lifts
		// first and uses 180-yRot, which moves the rotation pivot.
		if (state.isNewRender) {
			poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot));
			poseStack.mulPose(Axis.ZP.rotationDegrees(-state.xRot));
			poseStack.translate(0.0F, 0.375F, 0.0F);
		} else {
			poseStack.translate(0.0F, 0.375F, 0.0F);
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
			poseStack.mulPose(Axis.ZP.rotationDegrees(-state.xRot));
		}
		if (state.hurtTime > 0.0F) {
			poseStack.mulPose(Axis.XP.rotationDegrees(
					Mth.sin(state.hurtTime) * state.hurtTime * state.damageTime / 10.0F * state.hurtDir
			));
		}
		poseStack.scale(-1.0F, -1.0F, 1.0F);

		// Paintability is tested against this one fixed texture, not against anything the renderer
		// reports.
		Identifier minecartTexture = Identifier.withDefaultNamespace("textures/entity/minecart/minecart.png");
		return fromModel(model, poseStack, activeTexture.equals(minecartTexture), "minecart");
	}

	private static Texture3DGeometry fromModel(
			EntityModel<?> model,
			PoseStack poseStack,
			boolean paintable,
			String keyPrefix
	) {
		List<Texture3DProjection.Surface> surfaces = new ArrayList<>();
		// Visits every part with its accumulated pose. Each four-vertex polygon becomes a surface
		// keyed prefix/path/cube/polygon; polygons with any other vertex count are skipped.
		model.root().visit(poseStack, (pose, path, cubeIndex, cube) -> {
			for (int polyIndex = 0; polyIndex < cube.polygons.length; polyIndex++) {
				ModelPart.Polygon polygon = cube.polygons[polyIndex];
				ModelPart.Vertex[] vertices = polygon.vertices();
				if (vertices.length != 4) {
					continue;
				}
				surfaces.add(new Texture3DProjection.Surface(
						keyPrefix + '/' + path + '/' + cubeIndex + '/' + polyIndex,
						entityVertex(pose.pose(), vertices[0]),
						entityVertex(pose.pose(), vertices[1]),
						entityVertex(pose.pose(), vertices[2]),
						entityVertex(pose.pose(), vertices[3]),
						paintable
				));
			}
		});
		return fromSurfaces(surfaces);
	}

	private static Texture3DProjection.Vertex entityVertex(Matrix4f pose, ModelPart.Vertex vertex) {
		// Each vertex's world coordinates go through the part pose; its UVs pass through
		// unchanged.
		Vector3f position = pose.transformPosition(
				vertex.worldX(),
				vertex.worldY(),
				vertex.worldZ(),
				new Vector3f()
		);
		return new Texture3DProjection.Vertex(position.x, position.y, position.z, vertex.u(), vertex.v());
	}

	private static Texture3DProjection.Surface surfaceFromQuad(
			BakedQuad quad,
			Matrix4f pose,
			Identifier activeTexture,
			String key
	) {
		TextureAtlasSprite sprite = quad.materialInfo().sprite();
		// Each quad is tested separately: its sprite name, mapped through BlockTextureLookup, must
		// equal the active texture's string form.
		boolean paintable = activeTexture.toString()
				.equals(BlockTextureLookup.spriteToTextureResourceId(sprite.contents().name()));
		return new Texture3DProjection.Surface(
				key,
				quadVertex(quad, 0, pose, sprite),
				quadVertex(quad, 1, pose, sprite),
				quadVertex(quad, 2, pose, sprite),
				quadVertex(quad, 3, pose, sprite),
				paintable
		);
	}

	private static Texture3DProjection.Vertex quadVertex(
			BakedQuad quad,
			int index,
			Matrix4f pose,
			TextureAtlasSprite sprite
	) {
		Vector3fc source = quad.position(index);
		Vector3f position = pose.transformPosition(source.x(), source.y(), source.z(), new Vector3f());
		float atlasU = UVPair.unpackU(quad.packedUV(index));
		float atlasV = UVPair.unpackV(quad.packedUV(index));
		// Convert atlas coordinates to coordinates local to the sprite
		float u = (atlasU - sprite.getU0()) / Math.max(1.0E-6F, sprite.getU1() - sprite.getU0());
		float v = (atlasV - sprite.getV0()) / Math.max(1.0E-6F, sprite.getV1() - sprite.getV0());
		return new Texture3DProjection.Vertex(position.x, position.y, position.z, u, v);
	}

	static Texture3DGeometry fromSurfaces(List<Texture3DProjection.Surface> surfaces) {
		// An empty list gets the fixed empty geometry, so the bounds below always see at least one
		// vertex.
		if (surfaces.isEmpty()) {
			return empty();
		}

		float minimumX = Float.POSITIVE_INFINITY;
		float minimumY = Float.POSITIVE_INFINITY;
		float minimumZ = Float.POSITIVE_INFINITY;
		float maximumX = Float.NEGATIVE_INFINITY;
		float maximumY = Float.NEGATIVE_INFINITY;
		float maximumZ = Float.NEGATIVE_INFINITY;
		boolean paintable = false;

		for (Texture3DProjection.Surface surface : surfaces) {
			paintable |= surface.paintable();
			for (Texture3DProjection.Vertex vertex : surface.vertices()) {
				minimumX = Math.min(minimumX, vertex.x());
				minimumY = Math.min(minimumY, vertex.y());
				minimumZ = Math.min(minimumZ, vertex.z());
				maximumX = Math.max(maximumX, vertex.x());
				maximumY = Math.max(maximumY, vertex.y());
				maximumZ = Math.max(maximumZ, vertex.z());
			}
		}

		// Center is the midpoint of the axis-aligned box. Example: X -0.5..0.5, Y 0..2, Z
		// -0.5..0.5 gives center (0, 1, 0) and largest extent 2.
		Vector3f center = new Vector3f(
				(minimumX + maximumX) * 0.5F,
				(minimumY + maximumY) * 0.5F,
				(minimumZ + maximumZ) * 0.5F
		);
		float largest = Math.max(maximumX - minimumX, Math.max(maximumY - minimumY, maximumZ - minimumZ));
		// The 0.25 floor keeps flat or tiny models from reporting a zero or near-zero size.
		return new Texture3DGeometry(surfaces, center, minimumY, Math.max(0.25F, largest), paintable);
	}

	private static Texture3DGeometry empty() {
		// No surfaces, center at the origin, size 1 and not paintable.
		return new Texture3DGeometry(List.of(), new Vector3f(), 0.0F, 1.0F, false);
	}

	/**
	 * Returns the unmodifiable copy made in the constructor.
	 */
	List<Texture3DProjection.Surface> surfaces() {
		return this.surfaces;
	}

	Vector3f center() {
		// Returns a copy, so callers cannot change the stored center.
		return new Vector3f(this.center);
	}

	float minimumY() {
		return this.minimumY;
	}

	float largestDimension() {
		return this.largestDimension;
	}

	boolean hasPaintableSurface() {
		return this.hasPaintableSurface;
	}
}

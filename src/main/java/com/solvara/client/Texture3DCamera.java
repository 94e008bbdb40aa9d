/*
 * Builds the perspective projection for a 3D editor view and keeps camera settings per entity
 * render state. distanceFor and fieldOfViewDegrees derive the two Settings values from model size
 * and on-screen scale. register, get and unregister attach those settings to an EntityRenderState
 * in a synchronized weak map, so an entry can be dropped once its state is no longer referenced
 * elsewhere. applyProjection lazily creates one shared projection and buffer, then uploads the
 * Y-flipped matrix.
 */
package com.solvara.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Matrix4f;

public final class Texture3DCamera {
	private static final float DISTANCE_FACTOR = 2.75F;
	private static final float MINIMUM_FOV_DEGREES = 1.0F;
	private static final float MAXIMUM_FOV_DEGREES = 120.0F;
	private static final float NEAR_PLANE = 0.05F;
	private static final float FAR_PLANE = 1000.0F;
	private static final Map<EntityRenderState, Settings> CAMERAS = new WeakHashMap<>();

	private static ProjectionMatrixBuffer projectionBuffer;
	private static Projection projection;

	private Texture3DCamera() {
	}

	public static void applyProjection(Settings settings, float viewportWidth, float viewportHeight) {
		// The buffer and projection are created together on the first call and reused afterwards.
		if (projectionBuffer == null) {
			projectionBuffer = new ProjectionMatrixBuffer("combinedresourceloader 3d editor");
			projection = new Projection();
		}

		// Width and height are floored at 1 so a collapsed viewport cannot produce a zero aspect
		// ratio.
		projection.setupPerspective(
				NEAR_PLANE,
				FAR_PLANE,
				settings.fieldOfViewDegrees(),
				Math.max(1.0F, viewportWidth),
				Math.max(1.0F, viewportHeight)
		);
		Matrix4f matrix = projection.getMatrix(new Matrix4f());
		// Flip the Y axis
		matrix.scaleLocal(1.0F, -1.0F, 1.0F);
		RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(matrix), ProjectionType.PERSPECTIVE);
	}

	/**
	 * Example: size 2 gives distance 5.5; the 0.001 floor keeps the distance positive for
	 * zero-size models.
	 */
	static float distanceFor(float largestDimension) {
		return Math.max(0.001F, largestDimension) * DISTANCE_FACTOR;
	}

	/**
	 * Chooses the angle at which one unit at the given distance covers centerScale pixels.
	 * Example: height 200, scale 50, distance 4 gives focal 200, atan(100/200) of about 26.57
	 * degrees, doubled to about 53.1, inside the 1 to 120 clamp.
	 */
	static float fieldOfViewDegrees(float viewportHeight, float centerScale, float distance) {
		float focalLength = Math.max(0.0001F, centerScale) * Math.max(0.0001F, distance);
		float degrees = (float) Math.toDegrees(2.0D * Math.atan((viewportHeight * 0.5F) / focalLength));
		return Math.max(MINIMUM_FOV_DEGREES, Math.min(MAXIMUM_FOV_DEGREES, degrees));
	}

	/**
	 * Scale falls off inversely with eye distance: scale 50 at distance 4, with depth 2, gives
	 * 50*4/6 of about 33.3. Points at or behind the eye return 0.
	 */
	static float scaleAtDepth(float centerScale, float distance, float depth) {
		float eyeDistance = distance + depth;
		if (eyeDistance <= 0.0001F) {
			return 0.0F;
		}

		return (centerScale * distance) / eyeDistance;
	}

	static void register(EntityRenderState state, Settings settings) {
		if (state == null || settings == null) {
			return;
		}
		synchronized (CAMERAS) {
			CAMERAS.put(state, settings);
		}
	}

	static void unregister(EntityRenderState state) {
		if (state == null) {
			return;
		}
		synchronized (CAMERAS) {
			CAMERAS.remove(state);
		}
	}

	public static Settings get(EntityRenderState state) {
		if (state == null) {
			return null;
		}
		synchronized (CAMERAS) {
			return CAMERAS.get(state);
		}
	}

	public record Settings(float fieldOfViewDegrees, float distance) {
	}
}

/*
 * Draws a flat grid of reference lines just below an entity that is being rendered. register works
 * out a rounded spacing and a floor height from the entity's bounds and stores a Grid keyed by its
 * render state. render looks that grid up and submits line geometry, and unregister removes it.
 * render draws nothing for a state that has no stored grid, so register must run first.
 */
package com.solvara.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Vector3f;

public final class Texture3DGridRenderer {
	/**
	 * The number of spacing steps on each side of the center. Each axis gets 2 * 9 + 1 = 19 lines,
	 * and the grid's half-width is 9 spacings.
	 */
	private static final int GRID_RADIUS = 9;
	/**
	 * Weak keys let an entry disappear once its render state is no longer reachable. WeakHashMap
	 * is not thread-safe, so every access holds its monitor.
	 */
	private static final Map<EntityRenderState, Grid> GRIDS = new WeakHashMap<>();

	private Texture3DGridRenderer() {
	}

	static void register(EntityRenderState state, Vector3f center, float minimumY, float largestDimension) {
		if (state == null) {
			return;
		}

		// Takes a quarter of the largest dimension and rounds it to a 1-2-5 step. For example, a
		// dimension of 2.0 gives 0.5, which yields spacing 0.5 and extent 0.5 * 9 = 4.5.
		float baseSpacing = largestDimension / 4.0F;
		float spacing = niceGridSpacing(baseSpacing);
		Vector3f gridCenter = new Vector3f(
				center.x,
				floorHeight(minimumY, largestDimension),
				center.z);
		// The lookup in render happens under the same lock, so a grid is either fully stored or
		// not yet present.
		synchronized (GRIDS) {
			GRIDS.put(state, new Grid(gridCenter, spacing, spacing * GRID_RADIUS));
		}
	}

	static void unregister(EntityRenderState state) {
		if (state == null) {
			return;
		}
		synchronized (GRIDS) {
			GRIDS.remove(state);
		}
	}

	public static void render(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
		Grid grid;
		synchronized (GRIDS) {
			grid = GRIDS.get(state);
		}
		if (grid == null) {
			return;
		}
		Vector3f center = grid.center();
		// Each step emits one line running along x at z offset and one running along z at x
		// offset. That makes 38 two-vertex lines, all lying in the plane y = center.y.
		collector.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, vertices) -> {
			for (int step = -GRID_RADIUS; step <= GRID_RADIUS; step++) {
				float offset = step * grid.spacing();
				int xLineColor;
				int zLineColor;
				// Step 0 gives each axis's center line its own color. Steps ±4 and ±8 share a
				// second color, and every other step uses a third.
				if (step == 0) {
					xLineColor = 0xff70454b;
					zLineColor = 0xff3f5978;
				} else if (step % 4 == 0) {
					xLineColor = 0xff444950;
					zLineColor = 0xff444950;
				} else {
					xLineColor = 0xff30343a;
					zLineColor = 0xff30343a;
				}

				float minimumX = center.x - grid.extent();
				float maximumX = center.x + grid.extent();
				line(vertices, pose, minimumX, center.y, center.z + offset,
						maximumX, center.y, center.z + offset, xLineColor);

				float minimumDepth = center.z - grid.extent();
				float maximumDepth = center.z + grid.extent();
				line(vertices, pose, center.x + offset, center.y, minimumDepth,
						center.x + offset, center.y, maximumDepth, zLineColor);
			}
		});
	}

	private static void line(VertexConsumer vertices, PoseStack.Pose pose,
			float x1, float y1, float z1, float x2, float y2, float z2, int color) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float dz = z2 - z1;
		// Normalizes the segment direction so each vertex carries a unit normal. For an x-axis
		// grid line this is (1, 0, 0).
		float inverseLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		dx *= inverseLength;
		dy *= inverseLength;
		dz *= inverseLength;

		addLineVertex(vertices, pose, x1, y1, z1, dx, dy, dz, color);
		addLineVertex(vertices, pose, x2, y2, z2, dx, dy, dz, color);
	}

	private static void addLineVertex(VertexConsumer vertices, PoseStack.Pose pose,
			float x, float y, float z, float normalX, float normalY, float normalZ, int color) {
		vertices.addVertex(pose, x, y, z)
				.setColor(color)
				.setNormal(pose, normalX, normalY, normalZ)
				.setLineWidth(1.0F);
	}

	private static float niceGridSpacing(float roughSpacing) {
		// A non-positive, NaN or infinite input fails this test and falls back to 0.25. The
		// negated comparison is what catches NaN.
		if (!(roughSpacing > 0.0F) || !Float.isFinite(roughSpacing)) {
			return 0.25F;
		}
		// Splits the value into a power of ten and a mantissa in [1, 10). For example, 0.45 gives
		// magnitude 0.1 and normalized 4.5, which selects step 5, so the spacing is 0.5.
		float magnitude = (float) Math.pow(10.0, Math.floor(Math.log10(roughSpacing)));
		float normalized = roughSpacing / magnitude;
		float step;
		if (normalized < 1.5F) {
			step = 1.0F;
		} else if (normalized < 3.5F) {
			step = 2.0F;
		} else if (normalized < 7.5F) {
			step = 5.0F;
		} else {
			step = 10.0F;
		}
		return step * magnitude;
	}

	static float floorHeight(float minimumY, float largestDimension) {
		// Places the grid slightly under the lowest point, scaled with the model but at least
		// 0.001. A dimension of 2 gives an offset of 0.004, and a dimension of 0.1 gives 0.001.
		float epsilon = Math.max(0.001F, largestDimension * 0.002F);
		return minimumY - epsilon;
	}

	private record Grid(Vector3f center, float spacing, float extent) {
	}
}

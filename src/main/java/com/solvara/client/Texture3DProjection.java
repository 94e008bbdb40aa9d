/*
 * Maps model vertices to 2D screen points and finds which textured quad lies under the mouse.
 * project rotates a vertex, scales it by a depth-dependent factor and offsets it by the screen
 * center. Picking projects all four corners of each surface and splits the quad into triangles
 * 0-1-2 and 0-2-3. It tests the mouse with barycentric weights and keeps the hit with the smallest
 * interpolated depth. The same weights interpolate the texture coordinates and the model-space
 * position of the hit.
 */
package com.solvara.client;

import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

final class Texture3DProjection {
	/**
	 * Used both to reject near-degenerate triangles and as a tolerance, so a mouse point exactly
	 * on a shared edge still counts as a hit.
	 */
	private static final float TRIANGLE_EPSILON = 0.0001F;

	private Texture3DProjection() {
	}

	static ProjectedPoint project(Vertex vertex, Matrix4fc rotation, float baseScale,
			float cameraDistance, float centerX, float centerY) {
		Vector3f rotated = rotation.transformPosition(vertex.x(), vertex.y(), vertex.z(), new Vector3f());
		// Depth is the rotated z, and it is passed on unchanged for ordering hits.
		float scale = Texture3DCamera.scaleAtDepth(baseScale, cameraDistance, rotated.z);
		return new ProjectedPoint(
				centerX + rotated.x * scale,
				centerY + rotated.y * scale,
				rotated.z,
				vertex.u(),
				vertex.v());
	}

	/**
	 * Only considers surfaces marked paintable. pickModelSurface considers every surface.
	 */
	static Hit pick(List<Surface> surfaces, Matrix4fc rotation, float baseScale,
			float cameraDistance, float centerX, float centerY, float mouseX, float mouseY) {
		return pick(surfaces, rotation, baseScale, cameraDistance, centerX, centerY, mouseX, mouseY, true);
	}

	static Hit pickModelSurface(List<Surface> surfaces, Matrix4fc rotation, float baseScale,
			float cameraDistance, float centerX, float centerY, float mouseX, float mouseY) {
		return pick(surfaces, rotation, baseScale, cameraDistance, centerX, centerY, mouseX, mouseY, false);
	}

	private static Hit pick(List<Surface> surfaces, Matrix4fc rotation, float baseScale,
			float cameraDistance, float centerX, float centerY, float mouseX, float mouseY, boolean paintableOnly) {
		Hit best = null;
		for (Surface surface : surfaces) {
			if (paintableOnly && !surface.paintable()) {
				continue;
			}
			ProjectedPoint a = project(surface.vertex0(), rotation, baseScale, cameraDistance, centerX, centerY);
			ProjectedPoint b = project(surface.vertex1(), rotation, baseScale, cameraDistance, centerX, centerY);
			ProjectedPoint c = project(surface.vertex2(), rotation, baseScale, cameraDistance, centerX, centerY);
			ProjectedPoint d = project(surface.vertex3(), rotation, baseScale, cameraDistance, centerX, centerY);
			Hit first = pickTriangle(surface.key(), surface.vertex0(), surface.vertex1(), surface.vertex2(),
					a, b, c, mouseX, mouseY);
			Hit second = pickTriangle(surface.key(), surface.vertex0(), surface.vertex2(), surface.vertex3(),
					a, c, d, mouseX, mouseY);
			// On equal depth the earlier hit is kept, so the earlier surface in the list wins
			// ties.
			Hit candidate = nearer(first, second);
			best = nearer(best, candidate);
		}
		return best;
	}

	private static Hit nearer(Hit first, Hit second) {
		if (first == null) return second;
		if (second == null) return first;
		return second.depth() < first.depth() ? second : first;
	}

	private static Hit pickTriangle(String surfaceKey, Vertex sourceA, Vertex sourceB, Vertex sourceC,
			ProjectedPoint a, ProjectedPoint b, ProjectedPoint c, float mouseX, float mouseY) {
		// Twice the signed screen-space area of the triangle. When it is near zero the triangle
		// projects edge-on or to a point, so it is skipped.
		float denominator = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
		if (Math.abs(denominator) < TRIANGLE_EPSILON) {
			return null;
		}

		// Barycentric weights of the mouse point. For example, with a = (0,0), b = (10,0), c =
		// (0,10) and the mouse at (2,3), the denominator is 100, aw = 0.5, bw = 0.2 and cw = 0.3.
		float aw = ((b.y() - c.y()) * (mouseX - c.x()) + (c.x() - b.x()) * (mouseY - c.y())) / denominator;
		float bw = ((c.y() - a.y()) * (mouseX - c.x()) + (a.x() - c.x()) * (mouseY - c.y())) / denominator;
		float cw = 1.0F - aw - bw;
		// A weight below the tolerance means the point lies outside the triangle.
		if (aw < -TRIANGLE_EPSILON || bw < -TRIANGLE_EPSILON || cw < -TRIANGLE_EPSILON) {
			return null;
		}

		// Weights from screen space are applied directly to u, v, depth and model coordinates.
		float u = aw * a.u() + bw * b.u() + cw * c.u();
		float v = aw * a.v() + bw * b.v() + cw * c.v();
		float depth = aw * a.depth() + bw * b.depth() + cw * c.depth();
		float modelX = aw * sourceA.x() + bw * sourceB.x() + cw * sourceC.x();
		float modelY = aw * sourceA.y() + bw * sourceB.y() + cw * sourceC.y();
		float modelZ = aw * sourceA.z() + bw * sourceB.z() + cw * sourceC.z();
		return new Hit(u, v, depth, surfaceKey, modelX, modelY, modelZ);
	}

	record Vertex(float x, float y, float z, float u, float v) {
		/**
		 * For geometry with no texture mapping the UVs are set to zero.
		 */
		Vertex(float x, float y, float z) {
			this(x, y, z, 0.0F, 0.0F);
		}
	}

	record Surface(String key, Vertex vertex0, Vertex vertex1, Vertex vertex2, Vertex vertex3, boolean paintable) {
		List<Vertex> vertices() {
			return List.of(vertex0, vertex1, vertex2, vertex3);
		}
	}

	record ProjectedPoint(float x, float y, float depth, float u, float v) {
	}

	record Hit(float u, float v, float depth, String surfaceKey, float x, float y, float z) {
	}
}

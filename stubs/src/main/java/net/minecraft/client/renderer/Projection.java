// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** A perspective projection, set up from its planes, field of view and viewport size. */
public class Projection {
    private float zNear;
    private float zFar;
    private float fov;
    private float width;
    private float height;

    public void setupPerspective(float zNear, float zFar, float fov, float width, float height) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.fov = fov;
        this.width = width;
        this.height = height;
    }

    public Matrix4f getMatrix(Matrix4f dest) {
        return dest.setPerspective(fov * (float) (Math.PI / 180.0), width / height, zNear, zFar);
    }
}

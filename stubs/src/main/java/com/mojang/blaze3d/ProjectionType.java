// Stand-in for the host's (Minecraft's) enum of the same name: no part of the mod.
package com.mojang.blaze3d;

/** The kind of projection a projection matrix makes. */
public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}

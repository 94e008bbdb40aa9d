// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation about one positive axis. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * (float) (Math.PI / 180.0));
    }
}

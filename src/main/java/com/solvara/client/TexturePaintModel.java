package com.solvara.client;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The editable image of a texture being painted.
 */
public final class TexturePaintModel {
    /** A texture coordinate in 0..1 of the editable frame. */
    public record UvPoint(double u, double v) {
    }

    /** A pixel of the editable frame. */
    public record PixelPoint(int x, int y) {
    }

    /**
     * Always TYPE_INT_ARGB and owned here, as the constructor copies its argument.
     */
    private final BufferedImage image;

    public TexturePaintModel(BufferedImage image) {
        // Copied so edits never reach the caller's image, and so the type is ARGB whatever the
        // source was.
        this.image = copy(image);
    }

    /** The live, edited image. */
    public BufferedImage image() {
        return image;
    }

    /** Sets one pixel of the editable frame; returns whether it changed. */
    public boolean paint(PixelPoint point, int argb) {
        // Coordinates must lie inside the image. An unchanged colour reports false and writes
        // nothing.
        if (image.getRGB(point.x(), point.y()) == argb) {
            return false;
        }
        image.setRGB(point.x(), point.y(), argb);
        return true;
    }

    /** A deep ARGB copy of {@code source}. */
    public static BufferedImage copy(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // getRGB converts any source type to default ARGB ints, held as one array of width*height
        // ints.
        copy.setRGB(0, 0, width, height, source.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return copy;
    }

    /**
     * Stamps {@code source} onto the quad bounded by four UV corners, given in the face's vertex
     * order: the first corner takes the source's top left, the second its top right, the third its
     * bottom right and the fourth its bottom left. Only pixels of the first
     * {@code frameWidth}x{@code frameHeight} frame whose centres fall inside the quad change;
     * each takes the nearest source pixel. Returns whether any pixel changed.
     */
    public boolean replaceUvQuad(BufferedImage source, List<UvPoint> corners, int frameWidth, int frameHeight) {
        if (source == null || corners.size() != 4) {
            return false;
        }
        // UVs scale by the frame size, not the image's, so on a taller image holding several
        // frames only the first is reached. The clamp keeps a frame larger than the image inside
        // the image.
        int width = Math.min(frameWidth, image.getWidth());
        int height = Math.min(frameHeight, image.getHeight());
        double[] xs = new double[4];
        double[] ys = new double[4];
        for (int index = 0; index < 4; index++) {
            xs[index] = corners.get(index).u() * frameWidth;
            ys[index] = corners.get(index).v() * frameHeight;
        }
        // Whole-pixel bounding box: u from 0.25 to 0.5 on a 16-wide frame gives xs 4..8, so
        // columns 4 to 7. A quad fully outside leaves an empty box, and the method returns false.
        int left = Math.max(0, (int) Math.floor(Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]))));
        int right = Math.min(width, (int) Math.ceil(Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]))));
        int top = Math.max(0, (int) Math.floor(Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]))));
        int bottom = Math.min(height, (int) Math.ceil(Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]))));
        boolean changed = false;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Sampled at the pixel centre, so a pixel joins only if its centre is inside.
                double[] st = inverseBilinear(x + 0.5, y + 0.5, xs, ys);
                if (st == null) {
                    continue;
                }
                // An s of exactly 1 would index one past the end: 1.0 * 16 = 16, which is clamped
                // to 15.
                int sourceX = Math.min(source.getWidth() - 1, (int) (st[0] * source.getWidth()));
                int sourceY = Math.min(source.getHeight() - 1, (int) (st[1] * source.getHeight()));
                int colour = source.getRGB(sourceX, sourceY);
                if (image.getRGB(x, y) != colour) {
                    image.setRGB(x, y, colour);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * The (s, t) in 0..1 at which the bilinear patch through the corners reaches the point, or
     * null when the point lies outside the quad.
     */
    private static double[] inverseBilinear(double px, double py, double[] xs, double[] ys) {
        // The patch is P(s, t) = p0 + s*e + t*f + s*t*g, meeting the corners at (0,0), (1,0),
        // (1,1) and (0,1). h is the point relative to p0. Eliminating s leaves k2*t^2 + k1*t + k0
        // = 0.
        double ex = xs[1] - xs[0], ey = ys[1] - ys[0];
        double fx = xs[3] - xs[0], fy = ys[3] - ys[0];
        double gx = xs[0] - xs[1] + xs[2] - xs[3], gy = ys[0] - ys[1] + ys[2] - ys[3];
        double hx = px - xs[0], hy = py - ys[0];
        double k2 = gx * fy - gy * fx;
        double k1 = ex * fy - ey * fx + hx * gy - hy * gx;
        double k0 = hx * ey - hy * ex;
        double[] candidates;
        // A near-zero k2 leaves a linear equation, as with a parallelogram, where g is zero. If k1
        // is near zero too, the quad is degenerate.
        if (Math.abs(k2) < 1.0e-9) {
            if (Math.abs(k1) < 1.0e-12) {
                return null;
            }
            candidates = new double[] {-k0 / k1};
        } else {
            double discriminant = k1 * k1 - 4.0 * k0 * k2;
            // No real t means the point is off the patch.
            if (discriminant < 0.0) {
                return null;
            }
            double root = Math.sqrt(discriminant);
            candidates = new double[] {(-k1 - root) / (2.0 * k2), (-k1 + root) / (2.0 * k2)};
        }
        for (double t : candidates) {
            double denominatorX = ex + gx * t;
            double denominatorY = ey + gy * t;
            // s is solved on whichever axis has the larger divisor, so it never divides by a value
            // near zero.
            double s = Math.abs(denominatorX) >= Math.abs(denominatorY)
                    ? (hx - fx * t) / denominatorX
                    : (hy - fy * t) / denominatorY;
            // Bounds are inclusive, so points on an edge count. The first root in range wins.
            if (s >= 0.0 && s <= 1.0 && t >= 0.0 && t <= 1.0) {
                return new double[] {s, t};
            }
        }
        return null;
    }
}

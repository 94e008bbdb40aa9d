/*
 * Computes a zoom and pan that fit or centre a point set inside a viewport rectangle. Callers
 * first feed points to a Bounds, then call fit to choose the largest zoom that fits within the
 * margin, or center to keep a given zoom. Both methods return a Result applied about the viewport
 * centre, and any unusable input yields the identity transform.
 */
package com.solvara.client;

/**
 * Camera fitting math, kept free of Minecraft dependencies.
 */
final class CrlViewportFit {
    /**
     * Extents below this count as zero, so flat or single-point content does not divide into an
     * enormous zoom.
     */
    private static final double EPSILON = 0.0001D;

    private CrlViewportFit() {
    }

    /** Fits the whole content into the viewport while recentering at the same time. */
    static Result fit(int x, int y, int width, int height, int margin, Bounds content) {
        if (width <= 0 || height <= 0 || content == null || !content.isValid()) {
            return Result.identity();
        }

        // The margin is clamped to the range 0 to a third of the smaller side. For example, a
        // 300×90 viewport with margin 50 uses 30, which leaves 240×30 available.
        int safeMargin = Math.max(0, Math.min(margin, Math.min(width, height) / 3));
        double availableWidth = Math.max(1.0D, width - safeMargin * 2.0D);
        double availableHeight = Math.max(1.0D, height - safeMargin * 2.0D);
        double contentWidth = content.width();
        double contentHeight = content.height();

        if (contentWidth < EPSILON && contentHeight < EPSILON) {
            return Result.identity();
        }

        // An axis with no extent imposes no limit, so the other axis alone sets the zoom. For
        // example, content 0 wide and 10 tall with 30 available height gives zoom 3.
        double horizontalLimit = contentWidth < EPSILON ? Double.POSITIVE_INFINITY : availableWidth / contentWidth;
        double verticalLimit = contentHeight < EPSILON ? Double.POSITIVE_INFINITY : availableHeight / contentHeight;
        // Taking the smaller limit makes the content fit on both axes at one shared zoom, which
        // keeps its aspect ratio.
        double zoom = Math.min(horizontalLimit, verticalLimit);
        if (!Double.isFinite(zoom) || zoom <= 0.0D) {
            return Result.identity();
        }
        return center(x, y, width, height, content, zoom);
    }

    /** Keeps the given zoom but moves the content center to the viewport center. */
    static Result center(int x, int y, int width, int height, Bounds content, double zoom) {
        if (width <= 0 || height <= 0 || content == null || !content.isValid()
                || !Double.isFinite(zoom) || zoom <= 0.0D) {
            return Result.identity();
        }

        double viewportCenterX = x + width * 0.5D;
        double viewportCenterY = y + height * 0.5D;
        // This is where the content centre lands after zooming about the viewport centre, and the
        // pan is the offset that moves it back. For example, with a viewport centre of 50, content
        // centre 70 and zoom 2, it lands at 90 and panX is -40.
        double currentScreenCenterX = viewportCenterX + (content.centerX() - viewportCenterX) * zoom;
        double currentScreenCenterY = viewportCenterY + (content.centerY() - viewportCenterY) * zoom;
        return new Result(zoom, viewportCenterX - currentScreenCenterX, viewportCenterY - currentScreenCenterY);
    }

    /** Axis-aligned bounds accumulated from points in a caller-defined coordinate space. */
    static final class Bounds {
        /**
         * Starting at the infinities lets the first included point set all four values; with no
         * points included, isValid stays false.
         */
        private double minimumX = Double.POSITIVE_INFINITY;
        private double minimumY = Double.POSITIVE_INFINITY;
        private double maximumX = Double.NEGATIVE_INFINITY;
        private double maximumY = Double.NEGATIVE_INFINITY;

        void include(double x, double y) {
            // Non-finite points are skipped, so a single NaN cannot spoil the bounds.
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                return;
            }
            minimumX = Math.min(minimumX, x);
            minimumY = Math.min(minimumY, y);
            maximumX = Math.max(maximumX, x);
            maximumY = Math.max(maximumY, y);
        }

        boolean isValid() {
            return Double.isFinite(minimumX) && Double.isFinite(minimumY)
                    && Double.isFinite(maximumX) && Double.isFinite(maximumY);
        }

        double width() {
            return isValid() ? Math.max(0.0D, maximumX - minimumX) : 0.0D;
        }

        double height() {
            return isValid() ? Math.max(0.0D, maximumY - minimumY) : 0.0D;
        }

        /**
         * Only meaningful once isValid holds; fit and center check that before calling it.
         */
        double centerX() {
            return (minimumX + maximumX) * 0.5D;
        }

        double centerY() {
            return (minimumY + maximumY) * 0.5D;
        }
    }

    /** A screen-space transform: p' = center + (p - center) * zoom + pan. */
    record Result(double zoom, double panX, double panY) {
        /**
         * Zoom 1 with no pan leaves every point where it was, and it is returned for every
         * rejected input.
         */
        private static Result identity() {
            return new Result(1.0D, 0.0D, 0.0D);
        }
    }
}

package com.solvara.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

public final class ModelEditorScreen extends Screen {
    private Rect R_INSPECTOR;
    private Rect R_OBJECT_LIST;
    private Rect R_VIEWPORT;
    private Rect R_PALETTE;
    private Rect R_STATUS;
    private final CrlModelEditorSession session;
    private final Function<String, Identifier> previewResolver;
    private final List<Hit> hits = new ArrayList<>();

    private enum Field {
        NONE, NAME, FROM_X, FROM_Y, FROM_Z, SIZE_X, SIZE_Y, SIZE_Z, ORIGIN_X, ORIGIN_Y, ORIGIN_Z, INFLATE,
        TEXTURE, UV_0, UV_1, UV_2, UV_3, TINT, PARENT, RENDER_TYPE, BRUSH_X, BRUSH_Y, BRUSH_Z;
    }

    private Field focusedField = Field.NONE;
    private String fieldBuffer = "";
    private int fieldCursor;
    private Component status;
    private int statusColor = 0xFF898787;
    private Rect hovered;
    private int objectScroll;
    private boolean noticeVisible;
    private boolean noticeDontShowAgain;
    private Rect noticePanel;
    private Rect noticeCheckbox;
    private Rect noticeOk;
    private final Map<String, String> inheritedTextures;

    private void drawField(GuiGraphicsExtractor graphics, Rect rect, Field field, boolean disabled) {
        CrlEditorTheme.field(graphics, rect.x(), rect.y(), rect.w(), rect.h(), focusedField == field);
        // A disabled field is greyed over and shows no value.
        if (disabled) {
            fillRect(graphics, rect, 0x88101010);
            return;
        }
        // While focused, the edit buffer is shown with "_" at the cursor in place of the stored
        // value. fieldCursor must stay within 0..fieldBuffer.length() or substring throws.
        String value = focusedField == field
                ? fieldBuffer.substring(0, fieldCursor) + "_" + fieldBuffer.substring(fieldCursor)
                : fieldValue(field);
        int color = focusedField == field ? 0xFFFFFFFF : 0xFFD0CECE;
        if (focusedField == field) {
            outlineRect(graphics, rect, 0xFF8A8A8A);
        }
        label(graphics, value, rect.x() + 5, rect.y() + 5, rect.w() - 10, rect.h() - 8, color);
    }

    /**
     * Hit rects are tested first, in list order, so the earlier of two overlapping rects wins. The
     * object list and palette are hover targets only when no hit holds the point, which lets
     * drawStatus match hints by rect equality.
     */
    private void drawHover(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        double hoveredImageX = imageX(mouseX);
        double hoveredImageY = imageY(mouseY);
        hovered = null;
        for (Hit hit : hits) {
            if (hit.rect().holds(hoveredImageX, hoveredImageY)) {
                hovered = hit.rect();
                break;
            }
        }
        if (hovered == null && R_INSPECTOR.holds(hoveredImageX, hoveredImageY) && R_OBJECT_LIST.holds(hoveredImageX, hoveredImageY)) {
            hovered = R_OBJECT_LIST;
        } else if (hovered == null && R_PALETTE.holds(hoveredImageX, hoveredImageY)) {
            hovered = R_PALETTE;
        }
    }

    void drawNoticeOverlay(GuiGraphicsExtractor graphics) {
        drawNotice(graphics);
    }

    /**
     * Drawn in raw screen coordinates, not through sx/sy, over a full-screen dim. noticeCheckbox
     * and noticeOk must be set whenever noticePanel is set.
     */
    private void drawNotice(GuiGraphicsExtractor graphics) {
        if (!noticeVisible || noticePanel == null) {
            return;
        }
        graphics.fill(0, 0, width, height, 0xB0000000);
        graphics.fill(noticePanel.x(), noticePanel.y(), noticePanel.x() + noticePanel.w(), noticePanel.y() + noticePanel.h(), 0xF0161616);
        graphics.outline(noticePanel.x(), noticePanel.y(), noticePanel.w(), noticePanel.h(), 0xFFFFC45A);
        int textLeft = noticePanel.x() + 16;
        int textWidth = noticePanel.w() - 32;
        graphics.centeredText(font, Component.translatable("combinedresourceloader.model_editor.notice.title"), noticePanel.x() + noticePanel.w() / 2, noticePanel.y() + 14, 0xFFFFC45A);
        // Body lines are wrapped to the panel width less 16 pixels a side; overflow past the panel
        // is not clipped.
        int line = noticePanel.y() + 36;
        for (FormattedCharSequence part : font.split(
                Component.translatable("combinedresourceloader.model_editor.notice.body"), textWidth)) {
            graphics.text(font, part, textLeft, line, 0xFFCFCFCF);
            line += font.lineHeight;
        }
        graphics.fill(noticeCheckbox.x(), noticeCheckbox.y(), noticeCheckbox.x() + noticeCheckbox.w(), noticeCheckbox.y() + noticeCheckbox.h(), 0xFF2A2A2A);
        graphics.outline(noticeCheckbox.x(), noticeCheckbox.y(), noticeCheckbox.w(), noticeCheckbox.h(), 0xFFBFBFBF);
        if (noticeDontShowAgain) {
            graphics.fill(noticeCheckbox.x() + 3, noticeCheckbox.y() + 3, noticeCheckbox.x() + noticeCheckbox.w() - 3, noticeCheckbox.y() + noticeCheckbox.h() - 3, 0xFF6CCB5F);
        }
        graphics.text(font, Component.translatable("combinedresourceloader.model_editor.notice.dont_show"), noticeCheckbox.x() + noticeCheckbox.w() + 6, noticeCheckbox.y() + 2, 0xFFCFCFCF);
        graphics.fill(noticeOk.x(), noticeOk.y(), noticeOk.x() + noticeOk.w(), noticeOk.y() + noticeOk.h(), 0xFF3A3A3A);
        graphics.outline(noticeOk.x(), noticeOk.y(), noticeOk.w(), noticeOk.h(), 0xFFBFBFBF);
        graphics.centeredText(font, CommonComponents.GUI_OK, noticeOk.x() + noticeOk.w() / 2, noticeOk.y() + (noticeOk.h() - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
    }

    /**
     * The hint of a hovered enabled-or-not hit replaces the status message only while hovered; the
     * first hit whose rect equals the hovered rect and has a hint wins.
     */
    private void drawStatus(GuiGraphicsExtractor graphics) {
        String text = status.getString();
        for (Hit hit : hits) {
            if (hit.rect().equals(hovered) && hit.hintKey() != null) {
                text = Component.translatable(hit.hintKey()).getString();
                break;
            }
        }
        label(graphics, text, R_STATUS.x() + 8, R_STATUS.y(), R_STATUS.w() - 16, R_STATUS.h(), statusColor);
    }

    private void fillRect(GuiGraphicsExtractor graphics, Rect rect, int color) {
        graphics.fill(sx(rect.x()), sy(rect.y()), sx(rect.x() + rect.w()), sy(rect.y() + rect.h()), color);
    }

    private void outlineRect(GuiGraphicsExtractor graphics, Rect rect, int color) {
        // Width and height are at least 1 so that rects shrunk to zero at small scales still show
        // an outline.
        graphics.outline(sx(rect.x()), sy(rect.y()), Math.max(1, sx(rect.x() + rect.w()) - sx(rect.x())), Math.max(1, sy(rect.y() + rect.h()) - sy(rect.y())), color);
    }

    /**
     * Tile size follows the image-to-screen scale of 6 image pixels, at least 2. Tiles are clipped
     * at the right and bottom edges so the pattern never spills out of the rect.
     */
    private void drawChecker(GuiGraphicsExtractor graphics, Rect rect) {
        int tile = Math.max(2, sx(6) - sx(0));
        int left = sx(rect.x());
        int top = sy(rect.y());
        int right = sx(rect.x() + rect.w());
        int bottom = sy(rect.y() + rect.h());
        for (int y = top; y < bottom; y += tile) {
            for (int x = left; x < right; x += tile) {
                int color = (((x - left) / tile) + ((y - top) / tile)) % 2 == 0 ? 0xFF777777 : 0xFF3E3E3E;
                graphics.fill(x, y, Math.min(right, x + tile), Math.min(bottom, y + tile), color);
            }
        }
    }

    private void label(GuiGraphicsExtractor graphics, Component component, int imageX, int imageY, int imageWidth, int imageHeight, int color) {
        label(graphics, component.getString(), imageX, imageY, imageWidth, imageHeight, color);
    }

    private void drawFittedText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth, int color) {
        int fullWidth = font.width(text);
        // fullWidth <= 0 guards the scale division against empty or zero-width text.
        if (fullWidth <= maxWidth || fullWidth <= 0) {
            graphics.text(font, Component.literal(text), x, y, color);
            return;
        }
        // Text shrinks to fit down to 62% at most; below that it is also cut to the width it has
        // at that scale. The y offset keeps the shrunken glyphs centred in a 9-pixel line.
        // Example: scale 0.8 gives round(0.9 / 0.8) = 1.
        float scale = Math.max(0.62f, (float) maxWidth / (float) fullWidth);
        String drawn = text;
        if (font.width(text) * scale > maxWidth) {
            drawn = font.plainSubstrByWidth(text, Math.max(1, Math.round((float) maxWidth / scale)));
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, Component.literal(drawn), 0, Math.round((9.0f * (1.0f - scale) / 2.0f) / scale), color);
        pose.popMatrix();
    }

    private void label(GuiGraphicsExtractor graphics, String text, int imageX, int imageY, int imageWidth, int imageHeight, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int y = imageY + Math.max(0, (imageHeight - font.lineHeight) / 2);
        drawFittedText(graphics, text, imageX, y, Math.max(1, imageWidth), color);
    }

    private void labelCentred(GuiGraphicsExtractor graphics, Component text, Rect rect, int color) {
        labelCentred(graphics, text.getString(), rect, color);
    }

    private void labelCentred(GuiGraphicsExtractor graphics, String text, Rect rect, int color) {
        int available = Math.max(1, rect.w() - 6);
        int fullWidth = font.width(text);
        int y = rect.y() + Math.max(0, (rect.h() - font.lineHeight) / 2);
        if (fullWidth <= available) {
            graphics.text(font, Component.literal(text), rect.x() + (rect.w() - fullWidth) / 2, y, color);
            return;
        }
        // This width only centres the text; drawFittedText redoes the same scale and truncation,
        // so the two formulas must stay the same.
        float scale = Math.max(0.62f, (float) available / (float) fullWidth);
        int drawnWidth = Math.min(available, Math.round(fullWidth * scale));
        drawFittedText(graphics, text, rect.x() + Math.max(0, (rect.w() - drawnWidth) / 2), y, available, color);
    }

    /**
     * Scanline fill that samples each row at its pixel centre (y + 0.5) and clips rows and spans
     * to the viewport in screen space. Works for any simple polygon, convex or not, because
     * crossings are sorted and filled in pairs.
     */
    private void fillPolygon(GuiGraphicsExtractor graphics, List<Point> points, int color) {
        int minimumY = Math.max(sy(R_VIEWPORT.y()), (int) Math.floor(points.stream().mapToDouble(Point::y).min().orElse(0)));
        int maximumY = Math.min(sy(R_VIEWPORT.y() + R_VIEWPORT.h()), (int) Math.ceil(points.stream().mapToDouble(Point::y).max().orElse(0)));
        for (int y = minimumY; y <= maximumY; y++) {
            List<Double> intersections = new ArrayList<>(4);
            double sampleY = y + 0.5;
            for (int index = 0; index < points.size(); index++) {
                Point first = points.get(index);
                Point second = points.get((index + 1) % points.size());
                // Half-open test (one end <=, the other >) counts a vertex shared by two edges
                // once, which keeps the crossing count even. Horizontal edges never match, so the
                // division below is never by zero.
                if ((first.y() <= sampleY && second.y() > sampleY) || (second.y() <= sampleY && first.y() > sampleY)) {
                    double fraction = (sampleY - first.y()) / (second.y() - first.y());
                    intersections.add(first.x() + fraction * (second.x() - first.x()));
                }
            }
            intersections.sort(Double::compareTo);
            for (int index = 0; index + 1 < intersections.size(); index += 2) {
                // Ceil on the left and floor on the right fill only pixels whose left edge lies
                // inside the span; a span narrower than one pixel is skipped by the right >= left
                // check.
                int left = Math.max(sx(R_VIEWPORT.x()), (int) Math.ceil(intersections.get(index)));
                int right = Math.min(sx(R_VIEWPORT.x() + R_VIEWPORT.w()), (int) Math.floor(intersections.get(index + 1)));
                if (right >= left) {
                    graphics.fill(left, y, right + 1, y + 1, color);
                }
            }
        }
    }

    private void drawPolygonOutline(GuiGraphicsExtractor graphics, List<Point> points, int color) {
        drawPolygonOutline(graphics, points, color, 1);
    }

    private void drawPolygonOutline(GuiGraphicsExtractor graphics, List<Point> points, int color, int thickness) {
        for (int index = 0; index < points.size(); index++) {
            Point first = points.get(index);
            Point second = points.get((index + 1) % points.size());
            drawLine(graphics,
                    (int) Math.round(first.x()), (int) Math.round(first.y()),
                    (int) Math.round(second.x()), (int) Math.round(second.y()), color, thickness);
        }
    }

    private static void drawLine(GuiGraphicsExtractor graphics, int x0, int y0,
            int x1, int y1, int color) {
        drawLine(graphics, x0, y0, x1, y1, color, 1);
    }

    /**
     * Draws a line as runs of fill rectangles, one per constant row or column, stepping along the
     * major axis. Endpoints are swapped so that axis always increases. The thickness is centred on
     * the line, with the extra pixel of an even width going forward: width 4 gives back 1.
     */
    private static void drawLine(GuiGraphicsExtractor graphics, int x0, int y0,
            int x1, int y1, int color, int thickness) {
        int width = Math.max(1, thickness);
        int back = (width - 1) / 2;
        int dx = x1 - x0;
        int dy = y1 - y0;

        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx < 0) {
                int swapX = x0; x0 = x1; x1 = swapX;
                int swapY = y0; y0 = y1; y1 = swapY;
                dx = -dx; dy = -dy;
            }
            // Both ends on one pixel: draw a width-by-width square.
            if (dx == 0) {
                graphics.fill(x0 - back, y0 - back, x0 - back + width, y0 - back + width, color);
                return;
            }
            int runStart = x0;
            int runY = y0;
            for (int x = x0; x <= x1; x++) {
                int y = y0 + (int) Math.round((double) dy * (x - x0) / dx);
                if (y != runY) {
                    graphics.fill(runStart, runY - back, x, runY - back + width, color);
                    runStart = x;
                    runY = y;
                }
            }
            // The last run reaches x1 + 1 because fill's right bound is exclusive and the endpoint
            // is drawn.
            graphics.fill(runStart, runY - back, x1 + 1, runY - back + width, color);
            return;
        }

        if (dy < 0) {
            int swapX = x0; x0 = x1; x1 = swapX;
            int swapY = y0; y0 = y1; y1 = swapY;
            dx = -dx; dy = -dy;
        }
        int runStart = y0;
        int runX = x0;
        for (int y = y0; y <= y1; y++) {
            int x = x0 + (int) Math.round((double) dx * (y - y0) / dy);
            if (x != runX) {
                graphics.fill(runX - back, runStart, runX - back + width, y, color);
                runStart = y;
                runX = x;
            }
        }
        graphics.fill(runX - back, runStart, runX - back + width, y1 + 1, color);
    }

    /**
     * A projected quad is split into triangles (0,1,2) and (0,2,3); the second is tried only when
     * the first misses. Returns null when the point is in neither.
     */
    private static ModelPoint modelPointAt(ProjectedFace face, double x, double y) {
        ModelPoint point = interpolateProjectedTriangle(face, 0, 1, 2, x, y);
        return point != null ? point : interpolateProjectedTriangle(face, 0, 2, 3, x, y);
    }

    private static FaceCoordinate faceCoordinateAt(ProjectedFace face, double x, double y) {
        FaceCoordinate point = interpolateFaceCoordinateTriangle(face, 0, 1, 2, x, y);
        return point != null ? point : interpolateFaceCoordinateTriangle(face, 0, 2, 3, x, y);
    }

    private static FaceCoordinate interpolateFaceCoordinateTriangle(ProjectedFace face,
            int first, int second, int third, double x, double y) {
        // Unit-square corners in the same order as the face's points, so weights map a screen
        // point to face-local (u, v) in 0..1. Example: the midpoint of edge 0-2 gives (0.5, 0.5).
        double[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        double[] weights = projectedTriangleWeights(face, first, second, third, x, y);
        if (weights == null) {
            return null;
        }
        return new FaceCoordinate(
                weights[0] * corners[first][0] + weights[1] * corners[second][0]
                        + weights[2] * corners[third][0],
                weights[0] * corners[first][1] + weights[1] * corners[second][1]
                        + weights[2] * corners[third][1]);
    }

    private static ModelPoint interpolateProjectedTriangle(ProjectedFace face,
            int first, int second, int third, double x, double y) {
        double[] weights = projectedTriangleWeights(face, first, second, third, x, y);
        if (weights == null) {
            return null;
        }
        ModelPoint firstPoint = face.modelPoints().get(first);
        ModelPoint secondPoint = face.modelPoints().get(second);
        ModelPoint thirdPoint = face.modelPoints().get(third);
        return new ModelPoint(
                weights[0] * firstPoint.x() + weights[1] * secondPoint.x() + weights[2] * thirdPoint.x(),
                weights[0] * firstPoint.y() + weights[1] * secondPoint.y() + weights[2] * thirdPoint.y(),
                weights[0] * firstPoint.z() + weights[1] * secondPoint.z() + weights[2] * thirdPoint.z());
    }

    /**
     * Returns barycentric weights of (x, y) in triangle first/second/third of the projected
     * points, or null when the triangle is degenerate (|denominator| < 1e-8) or the point lies
     * outside it. A tolerance of -0.001 keeps points on a shared edge inside, so the two halves of
     * a quad leave no gap.
     */
    private static double[] projectedTriangleWeights(ProjectedFace face,
            int first, int second, int third, double x, double y) {
        Point a = face.points().get(first);
        Point b = face.points().get(second);
        Point c = face.points().get(third);
        double denominator = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        if (Math.abs(denominator) < 1.0E-8) {
            return null;
        }
        double aWeight = ((b.y() - c.y()) * (x - c.x()) + (c.x() - b.x()) * (y - c.y())) / denominator;
        double bWeight = ((c.y() - a.y()) * (x - c.x()) + (a.x() - c.x()) * (y - c.y())) / denominator;
        // The weights always sum to 1, so the third is derived rather than computed. Example: at
        // the centroid all three are 1/3.
        double cWeight = 1.0 - aWeight - bWeight;
        if (aWeight < -0.001 || bWeight < -0.001 || cWeight < -0.001) {
            return null;
        }
        return new double[]{aWeight, bWeight, cWeight};
    }

    /**
     * Even-odd ray cast toward +x. As in fillPolygon, the differing-sides test rules out
     * horizontal edges, so the division is safe.
     */
    private static boolean insidePolygon(double x, double y, List<Point> points) {
        boolean inside = false;
        for (int index = 0, previous = points.size() - 1; index < points.size(); previous = index++) {
            Point a = points.get(index);
            Point b = points.get(previous);
            if ((a.y() > y) != (b.y() > y) && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Scrolls by the least amount that puts the selected row in view, at the top when above and at
     * the bottom when below.
     */
    private void revealSelection() {
        int selected = session.selectedElementIndex();
        if (selected < objectScroll) {
            objectScroll = selected;
        } else if (selected >= objectScroll + objectRows()) {
            objectScroll = Math.max(0, selected - objectRows() + 1);
        }
    }

    private int objectRows() {
        // Object rows are 18 image pixels high; there is always at least one row, even in a very
        // short list.
        return Math.max(1, R_OBJECT_LIST.h() / 18);
    }

    private int paletteRows() {
        // Cells are separated by 3-pixel gaps inside a 3-pixel margin above and below. Adding one
        // gap to the height counts the last row, which has no gap after it.
        return Math.max(1, (R_PALETTE.h() - 6 + 3) / (paletteCellSize() + 3));
    }

    private int paletteRowCount() {
        int columns = 1;
        return Math.max(0, (textureEntries().size() + columns - 1) / columns);
    }

    private int paletteCellSize() {
        // A single column: the cell is the palette width less margins, clamped to 12..28.
        int available = Math.max(1, R_PALETTE.w() - 6 - 0);
        return clamp(available / 1, 12, 28);
    }

    private Rect paletteCell(int row, int column) {
        int size = paletteCellSize();
        int columns = 1;
        int gridWidth = columns * size + 0;
        int left = R_PALETTE.x() + Math.max(0, (R_PALETTE.w() - gridWidth) / 2);
        return new Rect(left + column * (size + 3), R_PALETTE.y() + 3 + row * (size + 3), size, size);
    }

    private List<Map.Entry<String, String>> textureEntries() {
        return new ArrayList<>(session.model().textures().entrySet());
    }

    /**
     * References starting with "#" point at other texture variables and get no preview.
     */
    private Identifier previewFor(String textureReference) {
        return textureReference == null || textureReference.startsWith("#") ? null
                : previewResolver.apply(textureReference);
    }

    private String elementName(int index) {
        String name = session.model().elements().get(index).name();
        // Unnamed or blank elements show a 1-based number.
        return name == null || name.isBlank()
                ? Component.translatable("combinedresourceloader.model_editor.cube_number", index + 1).getString()
                : name;
    }

    /**
     * Extent is twice the largest distance of any corner from the block centre at 8, and never
     * below one block (16). Example: a cube reaching to 24 gives 32.
     */
    private double modelExtent() {
        double extent = 16.0;
        for (CrlBlockModel.Element element : session.model().elements()) {
            for (float value : element.from()) extent = Math.max(extent, Math.abs(value - 8.0) * 2.0);
            for (float value : element.to()) extent = Math.max(extent, Math.abs(value - 8.0) * 2.0);
        }
        return extent;
    }

    private String resolvedTextureReference(String reference) {
        return resolveTextureReference(reference, session.model().textures(), inheritedTextures);
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * Half-open bounds: the right and bottom edges are outside, so adjacent rects never both
         * hold a point.
         */
        boolean holds(double x, double y) { return x >= this.x && x < this.x + w && y >= this.y && y < this.y + h; }
    }

    private record Hit(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) {
    }

    private record Point(double x, double y, double depth) {
    }

    private record ModelPoint(double x, double y, double z) {
    }

    private record FaceCoordinate(double u, double v) {
    }

    private record ProjectedFace(int elementIndex, CrlBlockModel.Facing facing, List<Point> points,
                                 List<ModelPoint> modelPoints, double depth, String texture,
                                 boolean frontFacing, float[] uv, int textureRotation,
                                 boolean doubleSided, boolean shaded) {
    }
}

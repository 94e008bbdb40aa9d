package com.solvara.client;
import java.util.Arrays;
import java.util.Objects;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ModelEditorScreen extends Screen {
    /**
     * Axis colours in ARGB, indexed 0 for X, 1 for Y and 2 for Z; gizmo handles, rings and the
     * triad use the same index.
     */
    private static final int[] AXIS_COLOURS = {0xFFE45A55, 0xFF70D36B, 0xFF63A7EE};
    private final CrlModelEditorSession session;

    private Rect R_TAB_BROWSE, R_TAB_MODEL, R_INSPECTOR, R_OBJECT_HEADER, R_TRANSFORM_HEADER;
    private Rect R_NAME;
    private final Rect[] R_FROM = new Rect[3];
    private final Rect[] R_SIZE = new Rect[3];
    private final Rect[] R_ORIGIN = new Rect[3];
    private Rect R_INFLATE, R_ROTATION_AXIS, R_SHADE, R_CLEAR_ROTATION, R_RESCALE;
    private Rect R_TOOLS_HEADER, R_BRUSH_ADD, R_BRUSH_REPLACE, R_BRUSH_ERASE;
    private final Rect[] R_BRUSH_SIZE = new Rect[3];
    private Rect R_FACE_HEADER, R_TEXTURE;
    private final Rect[] R_UV = new Rect[4];
    private Rect R_FACE, R_CULLFACE, R_TINT;
    private Rect R_MODEL_HEADER, R_PARENT, R_GUI_LIGHT, R_RENDER_TYPE, R_AMBIENT, R_VALIDATE, R_FRAME;
    private Rect R_UNDO_PANEL, R_REDO_PANEL, R_MORE_INFO;
    private Rect R_SAVE, R_CANCEL;
    private Rect R_TOOL_SELECT, R_TOOL_MOVE, R_TOOL_SCALE, R_TOOL_ROTATE;
    private Rect R_PROJECTION, R_SPACE, R_SNAP, R_GRID;
    private Rect R_SOLID, R_CHECKER, R_VIEWPORT;

    private enum Drag { NONE, ORBIT, PAN, GIZMO }

    private Drag drag = Drag.NONE;
    private double yaw = DEFAULT_YAW;
    private double pitch = DEFAULT_PITCH;
    private double panX;
    private double panY;

    private enum BrushTool { SELECT, ADD, REPLACE, ERASE }

    private boolean perspective = true;
    private boolean solid = true;
    private boolean checker = true;

    private BrushTool brushTool = BrushTool.SELECT;

    private enum TransformTool { NONE, MOVE, SCALE, ROTATE }

    private TransformTool transformTool = TransformTool.NONE;
    /**
     * -1 means no gizmo axis is held; otherwise 0 to 2 for X, Y, Z.
     */
    private int gizmoAxis = -1;

    // ----- The 3D projection ----------------------------------------------------------------
    //
    // Projection spins the model about the block centre at (8, 8, 8): yaw around Y, pitch
    // around X, then an optional perspective factor applied together with the scale.

    /** Whether a face of the element should be projected; of two identical faces on a flat element only one is kept. */
    static boolean shouldProjectFace(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        if (!hasRenderableFace(element.face(facing))) {
            return false;
        }
        // Only a flat element can have a collapsed opposite; any other element returns null here,
        // so every renderable face is kept.
        CrlBlockModel.Facing opposite = collapsedOpposite(element, facing);
        // Two identical faces on a flat element share a plane; only the lower-ordinal one is drawn.
        return opposite == null
                || !equivalentFaces(element.face(facing), element.face(opposite))
                || facing.ordinal() < opposite.ordinal();
    }

    /** The opposite facing when this element is flat on that axis, otherwise {@code null}. */
    private static CrlBlockModel.Facing collapsedOpposite(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        float[] from = element.from();
        float[] to = element.to();
        return switch (facing) {
            case EAST, WEST -> nearlyEqual(from[0], to[0]) ? opposite(facing) : null;
            case UP, DOWN -> nearlyEqual(from[1], to[1]) ? opposite(facing) : null;
            case SOUTH, NORTH -> nearlyEqual(from[2], to[2]) ? opposite(facing) : null;
        };
    }

    private static CrlBlockModel.Facing opposite(CrlBlockModel.Facing facing) {
        return switch (facing) {
            case EAST -> CrlBlockModel.Facing.WEST;
            case WEST -> CrlBlockModel.Facing.EAST;
            case UP -> CrlBlockModel.Facing.DOWN;
            case DOWN -> CrlBlockModel.Facing.UP;
            case SOUTH -> CrlBlockModel.Facing.NORTH;
            case NORTH -> CrlBlockModel.Facing.SOUTH;
        };
    }

    /**
     * Two null faces are never treated as equivalent; since a face without a renderable part is
     * rejected earlier, this only compares faces that are actually drawn.
     */
    private static boolean equivalentFaces(CrlBlockModel.Face first, CrlBlockModel.Face second) {
        return first != null && second != null
                && Arrays.equals(first.uv(), second.uv())
                && Objects.equals(first.texture(), second.texture())
                && Objects.equals(first.cullface(), second.cullface())
                && first.rotation() == second.rotation()
                && Objects.equals(first.tintIndex(), second.tintIndex());
    }

    private static boolean nearlyEqual(float first, float second) {
        // Tolerance for float coordinates, so an element whose from and to differ only by rounding
        // counts as flat.
        return Math.abs(first - second) <= 0.000001f;
    }

    /** The eight corners of {@code element}'s box. */
    private static double[][] cubeVertices(CrlBlockModel.Element element) {
        float[] from = element.from();
        float[] to = element.to();
        // Corners 0 to 3 lie on the from z plane and 4 to 7 on the to z plane, each set going
        // around in the same order, so corner i and i+4 share x and y.
        return new double[][] {
                {from[0], from[1], from[2]}, {to[0], from[1], from[2]},
                {to[0], to[1], from[2]}, {from[0], to[1], from[2]},
                {from[0], from[1], to[2]}, {to[0], from[1], to[2]},
                {to[0], to[1], to[2]}, {from[0], to[1], to[2]},
        };
    }

    /** Applies the element's rotation, with its optional rescale, to a vertex. */
    static double[] transformElementVertex(double x, double y, double z, CrlBlockModel.Rotation rotation) {
        // A missing rotation, a missing axis or a zero angle returns the vertex unchanged as a
        // fresh array; an unknown axis name does the same further down.
        if (rotation == null || rotation.axis() == null || rotation.angle() == 0.0f) {
            return new double[] {x, y, z};
        }
        float[] origin = rotation.origin();
        double localX = x - origin[0];
        double localY = y - origin[1];
        double localZ = z - origin[2];
        double angle = Math.toRadians(rotation.angle());
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rescale is applied to the axes perpendicular to the rotation axis before rotating, so
        // the stretch follows the element's own axes rather than the rotated ones.
        if (rotation.rescale()) {
            // Rescale divides by |cos| of the angle so a rotated face keeps its full span across
            // the block; at 45 degrees the factor is about 1.414. The 1.0E-6 floor keeps a 90
            // degree angle from dividing by zero.
            double rescale = 1.0 / Math.max(1.0E-6, Math.abs(cos));
            switch (rotation.axis()) {
                case "x" -> {
                    localY *= rescale;
                    localZ *= rescale;
                }
                case "y" -> {
                    localX *= rescale;
                    localZ *= rescale;
                }
                case "z" -> {
                    localX *= rescale;
                    localY *= rescale;
                }
                default -> {
                    return new double[] {x, y, z};
                }
            }
        }
        double rotatedX = localX;
        double rotatedY = localY;
        double rotatedZ = localZ;
        switch (rotation.axis()) {
            case "x" -> {
                rotatedY = localY * cos - localZ * sin;
                rotatedZ = localY * sin + localZ * cos;
            }
            case "y" -> {
                rotatedX = localX * cos + localZ * sin;
                rotatedZ = -localX * sin + localZ * cos;
            }
            case "z" -> {
                rotatedX = localX * cos - localY * sin;
                rotatedY = localX * sin + localY * cos;
            }
            default -> {
                return new double[] {x, y, z};
            }
        }
        // The pivot offset is added back so the rotation turns about the origin point rather than
        // about (0, 0, 0).
        return new double[] {rotatedX + origin[0], rotatedY + origin[1], rotatedZ + origin[2]};
    }

    private Point project(double x, double y, double z, double scale) {
        return project(x, y, z, scale, panX, panY);
    }

    /** As {@link #project} but with the screen pan supplied explicitly. */
    private Point project(double x, double y, double z, double scale, double screenPanX, double screenPanY) {
        // Coordinates are in block units from 0 to 16, so subtracting 8 moves the block centre to
        // the origin before rotating.
        x -= 8.0;
        y -= 8.0;
        z -= 8.0;
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        // Yaw rotation about Y; yawDepth is the z that results, which the pitch rotation then
        // uses.
        double rotatedX = cosYaw * x + sinYaw * z;
        double yawDepth = -sinYaw * x + cosYaw * z;
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double rotatedY = cosPitch * y - sinPitch * yawDepth;
        double depth = viewDepth(x, y, z, yaw, pitch);
        // Depth comes from the untranslated offset, so it matches the yawDepth and pitch used for
        // rotatedY; positive depth lies away from the viewer. With perspective on, 64 / (64 +
        // depth) shrinks far points and enlarges near ones: depth 0 gives 1.0, depth 64 gives 0.5,
        // clamped up to 0.55.
        double perspectiveFactor = perspective ? clamp(64.0 / (64.0 + depth), 0.55, 1.75) : 1.0;
        double centreX = sx(R_VIEWPORT.x() + R_VIEWPORT.w() / 2) + screenPanX;
        double centreY = sy(R_VIEWPORT.y() + R_VIEWPORT.h() / 2) + screenPanY;
        // Screen y grows downward, so the model y is subtracted.
        return new Point(centreX + rotatedX * scale * perspectiveFactor, centreY - rotatedY * scale * perspectiveFactor, depth);
    }

    /**
     * Uses the same yaw and pitch formulas as project, so depths from both agree; callers must
     * pass coordinates already centred on the block.
     */
    static double viewDepth(double x, double y, double z, double yaw, double pitch) {
        double yawDepth = -Math.sin(yaw) * x + Math.cos(yaw) * z;
        return Math.sin(pitch) * y + Math.cos(pitch) * yawDepth;
    }

    /** Draws the move/scale handles of the selected element, or the rotation rings for the rotate tool. */
    private void drawGizmo(GuiGraphicsExtractor graphics) {
        if (transformTool == TransformTool.NONE || session.selectedElement() == null) {
            return;
        }
        Point origin = gizmoOrigin();
        if (origin == null) {
            return;
        }
        if (transformTool == TransformTool.ROTATE) {
            drawRotationGizmo(graphics, origin);
            return;
        }
        // The handles are drawn with a dark 5-pixel line under a 3-pixel coloured one, so the
        // handle stays visible on any background.
        int originX = (int) Math.round(origin.x());
        int originY = (int) Math.round(origin.y());
        for (int axis = 0; axis < 3; axis++) {
            Point handle = gizmoHandle(axis);
            if (handle == null) {
                continue;
            }
            int tipX = (int) Math.round(handle.x());
            int tipY = (int) Math.round(handle.y());
            // The handle being dragged is drawn white and one pixel larger.
            boolean held = drag == Drag.GIZMO && gizmoAxis == axis;
            int colour = held ? 0xFFFFFFFF : AXIS_COLOURS[axis];
            drawLine(graphics, originX, originY, tipX, tipY, 0xC0101010, 5);
            drawLine(graphics, originX, originY, tipX, tipY, colour, 3);
            int size = held ? 6 : 5;
            graphics.fill(tipX - size, tipY - size, tipX + size, tipY + size, colour);
            graphics.outline(tipX - size, tipY - size, size * 2, size * 2, 0xFF101010);
        }
        graphics.fill(originX - 3, originY - 3, originX + 3, originY + 3, 0xFFF0F0F0);
        graphics.outline(originX - 3, originY - 3, 6, 6, 0xFF101010);
    }

    /**
     * The rotate tool's rings, split into a dim far half and a bright near half.
     *
     * <p>Each ring is walked in small angular steps, and every segment takes the depth of its
     * midpoint: segments behind the gizmo origin are drawn first, dimmed and thinner, then the
     * near segments on top.
     */
    private void drawRotationGizmo(GuiGraphicsExtractor graphics, Point origin) {
        double[] centre = gizmoCentre();
        if (centre == null) {
            return;
        }
        double radius = rotationRingRadius();
        // The rear pass runs first so the bright near segments are drawn over the dim far ones.
        for (boolean rear : new boolean[] {true, false}) {
            for (int axis = 0; axis < 3; axis++) {
                Point previous = projectRingPoint(centre, axis, 0.0, radius);
                // 48 segments gives 7.5 degrees per step; the last step lands on 2 pi and closes
                // the ring at its start point.
                for (int segment = 1; segment <= 48; segment++) {
                    double angle = Math.PI * 2.0 * segment / 48.0;
                    Point current = projectRingPoint(centre, axis, angle, radius);
                    // A segment counts as rear when its midpoint depth is greater than the gizmo
                    // origin's depth; both passes test the same condition, so every segment is
                    // drawn exactly once.
                    boolean segmentRear = (previous.depth() + current.depth()) * 0.5 > origin.depth();
                    if (segmentRear == rear) {
                        int colour = rear ? dimAxisColour(AXIS_COLOURS[axis]) : AXIS_COLOURS[axis];
                        drawLine(graphics, (int) Math.round(previous.x()), (int) Math.round(previous.y()),
                                (int) Math.round(current.x()), (int) Math.round(current.y()), colour, rear ? 2 : 3);
                    }
                    previous = current;
                }
            }
        }
        int originX = (int) Math.round(origin.x());
        int originY = (int) Math.round(origin.y());
        graphics.fill(originX - 3, originY - 3, originX + 3, originY + 3, 0xFFF0F0F0);
        graphics.outline(originX - 3, originY - 3, 6, 6, 0xFF101010);
    }

    private static int dimAxisColour(int colour) {
        // Each channel is scaled to two fifths, so 0xE4 becomes 0x5B; alpha is forced opaque.
        int red = ((colour >> 16) & 0xFF) * 2 / 5;
        int green = ((colour >> 8) & 0xFF) * 2 / 5;
        int blue = (colour & 0xFF) * 2 / 5;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /** Draws the fixed X/Y/Z axis triad in the viewport's bottom-right corner. */
    private void drawAxes(GuiGraphicsExtractor graphics) {
        // The triad has fixed screen offsets and does not follow the yaw or pitch of the view.
        int originX = sx(R_VIEWPORT.x() + R_VIEWPORT.w() - 34);
        int originY = sy(R_VIEWPORT.y() + R_VIEWPORT.h() - 28);
        drawLine(graphics, originX, originY, originX + 12, originY, AXIS_COLOURS[0], 2);
        drawLine(graphics, originX, originY, originX, originY - 12, AXIS_COLOURS[1], 2);
        // The Z arm points down and to the left as a fixed oblique hint.
        drawLine(graphics, originX, originY, originX - 8, originY + 7, AXIS_COLOURS[2], 2);
        graphics.text(font, Component.literal("X"), originX + 14, originY - 4, AXIS_COLOURS[0]);
        graphics.text(font, Component.literal("Y"), originX - 3, originY - 21, AXIS_COLOURS[1]);
        graphics.text(font, Component.literal("Z"), originX - 16, originY + 5, AXIS_COLOURS[2]);
    }

    private void drawChromeLabels(GuiGraphicsExtractor graphics) {
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.tab.editor"), R_TAB_BROWSE, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.tab.model"), R_TAB_MODEL, 0xFFFFFFFF);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.save"), R_SAVE, 0xFFFFFFFF);
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.cancel"), R_CANCEL, 0xFFD0CECE);
        labelCentred(graphics, perspective
                ? Component.translatable("combinedresourceloader.model_editor.projection.perspective")
                : Component.translatable("combinedresourceloader.model_editor.projection.orthographic"), R_PROJECTION, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.local"), R_SPACE, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.snap", formatNumber(snapStep())), R_SNAP, 0xFFD0CECE);
    }

    private void drawStaticLabels(GuiGraphicsExtractor graphics) {
        headerLabel(graphics, Component.translatable("combinedresourceloader.model_editor.objects"), R_OBJECT_HEADER);
        headerLabel(graphics, Component.translatable("combinedresourceloader.model_editor.transform"), R_TRANSFORM_HEADER);
        headerLabel(graphics, Component.translatable("combinedresourceloader.model_editor.tools"), R_TOOLS_HEADER);
        headerLabel(graphics, Component.translatable("combinedresourceloader.model_editor.face_uv"), R_FACE_HEADER);
        headerLabel(graphics, Component.translatable("combinedresourceloader.model_editor.model_settings"), R_MODEL_HEADER);
        fieldLabel(graphics, "name", R_NAME);
        fieldLabel(graphics, "position", R_FROM[0]);
        fieldLabel(graphics, "size", R_SIZE[0]);
        fieldLabel(graphics, "pivot", R_ORIGIN[0]);
        fieldLabel(graphics, "inflate", R_INFLATE);
        fieldLabel(graphics, "axis", R_ROTATION_AXIS);
        fieldLabel(graphics, "shade", R_SHADE);
        for (int axis = 0; axis < 3; axis++) {
            labelCentred(graphics, Character.toString("XYZ".charAt(axis)), new Rect(R_FROM[axis].x(), R_FROM[axis].y() - 8, R_FROM[axis].w(), 8), 0xFF898787);
        }
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_add"), R_BRUSH_ADD, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_replace"), R_BRUSH_REPLACE, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_erase"), R_BRUSH_ERASE, 0xFFD0CECE);
        fieldLabel(graphics, "brush_size", R_BRUSH_SIZE[0]);
        for (int axis = 0; axis < 3; axis++) {
            labelCentred(graphics, Character.toString("XYZ".charAt(axis)), new Rect(R_BRUSH_SIZE[axis].x(), R_BRUSH_SIZE[axis].y() - 8, R_BRUSH_SIZE[axis].w(), 8), 0xFF898787);
        }
        fieldLabel(graphics, "texture", R_TEXTURE);
        fieldLabel(graphics, "uv", R_UV[0]);
        fieldLabel(graphics, "face", R_FACE);
        fieldLabel(graphics, "cull", R_CULLFACE);
        fieldLabel(graphics, "tint", R_TINT);
        fieldLabel(graphics, "parent", R_PARENT);
        fieldLabel(graphics, "gui_light", R_GUI_LIGHT);
        fieldLabel(graphics, "render", R_RENDER_TYPE);
        // The ambient label sits to the right of its box and takes the header width that remains.
        label(graphics, Component.translatable("combinedresourceloader.model_editor.field.ao"), R_AMBIENT.x() + R_AMBIENT.w() + 4, R_AMBIENT.y() + 2, Math.max(1, R_MODEL_HEADER.w() - R_AMBIENT.w() - 12), R_AMBIENT.h(), 0xFF898787);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.clear_rotation"), R_CLEAR_ROTATION, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.rescale"), R_RESCALE, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.validate"), R_VALIDATE, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.frame"), R_FRAME, 0xFFD0CECE);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.undo"), R_UNDO_PANEL, session.canUndo() ? 0xFFD0CECE : 0xFF898787);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.redo"), R_REDO_PANEL, session.canRedo() ? 0xFFD0CECE : 0xFF898787);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.info_button"), R_MORE_INFO, 0xFFD0CECE);
    }

    private void headerLabel(GuiGraphicsExtractor graphics, Component text, Rect header) {
        label(graphics, text, header.x() + 6, header.y() + 4, header.w() - 12, header.h() - 4, 0xFFAAA8A8);
    }

    private void fieldLabel(GuiGraphicsExtractor graphics, String key, Rect field) {
        MutableComponent component = Component.translatable("combinedresourceloader.model_editor.field." + key);
        // Labels take the width left of the field, less margins, and never less than 1 pixel; they
        // are centred vertically when the field is taller than a text line.
        label(graphics, component, R_INSPECTOR.x() + 7, field.y() + Math.max(0, (field.h() - font.lineHeight) / 2), Math.max(1, field.x() - R_INSPECTOR.x() - 11), field.h(), 0xFF898787);
    }

    private void drawSelectionStates(GuiGraphicsExtractor graphics) {
        outlineRect(graphics, R_TAB_MODEL, 0xFFD9A441);
        if (activeGridVisible()) {
            outlineRect(graphics, R_GRID, 0xFF7098C6);
        }
        if (solid) {
            outlineRect(graphics, R_SOLID, 0xFF7098C6);
        }
        if (checker) {
            outlineRect(graphics, R_CHECKER, 0xFF7098C6);
        }
        Rect activeTransform = switch (transformTool) {
            case NONE -> null;
            case MOVE -> R_TOOL_MOVE;
            case SCALE -> R_TOOL_SCALE;
            case ROTATE -> R_TOOL_ROTATE;
        };
        if (activeTransform != null) {
            outlineRect(graphics, activeTransform, 0xFFD9A441);
        }
        // The select tool is outlined only when no transform tool and no brush is active; a
        // transform tool with the select brush outlines just the transform button.
        if (transformTool == TransformTool.NONE && brushTool == BrushTool.SELECT) {
            outlineRect(graphics, R_TOOL_SELECT, 0xFFD9A441);
        } else if (brushTool != BrushTool.SELECT) {
            Rect activeBrush = switch (brushTool) {
                case SELECT -> R_TOOL_SELECT;
                case ADD -> R_BRUSH_ADD;
                case REPLACE -> R_BRUSH_REPLACE;
                case ERASE -> R_BRUSH_ERASE;
            };
            // Brush and rescale outlines are drawn only when the button overlaps the inspector
            // panel.
            if (intersects(activeBrush, R_INSPECTOR)) {
                outlineRect(graphics, activeBrush, 0xFFD9A441);
            }
        }
        CrlBlockModel.Element element = session.selectedElement();
        if (element != null && element.rotation() != null && element.rotation().rescale() && intersects(R_RESCALE, R_INSPECTOR)) {
            outlineRect(graphics, R_RESCALE, 0xFF79C96B);
        }
    }

    // ----- Utilities ------------------------------------------------------------------------
    private record Point(double x, double y, double depth) { }

    private record Rect(int x, int y, int w, int h) {
        boolean holds(double x, double y) {
            // The left and top edges are inside and the right and bottom edges are outside, so
            // rectangles that touch never both hold a point.
            return x >= this.x && x < this.x + w && y >= this.y && y < this.y + h;
        }
    }

}

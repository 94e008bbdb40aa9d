package com.solvara.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ModelEditorScreen extends Screen {
    private Rect R_OBJECT_LIST;
    private Rect R_NAME;
    private final Rect[] R_FROM = new Rect[3];
    private final Rect[] R_SIZE = new Rect[3];
    private final Rect[] R_ORIGIN = new Rect[3];
    private Rect R_INFLATE;
    private Rect R_ROTATION_AXIS;
    private Rect R_ROTATION_ANGLE;
    private Rect R_SHADE;
    private final Rect[] R_BRUSH_SIZE = new Rect[3];
    private Rect R_TEXTURE;
    private final Rect[] R_UV = new Rect[4];
    private Rect R_FACE;
    private Rect R_CULLFACE;
    private Rect R_TINT;
    private Rect R_FACE_ROTATION;
    private Rect R_PARENT;
    private Rect R_GUI_LIGHT;
    private Rect R_RENDER_TYPE;
    private Rect R_AMBIENT;
    private Rect R_TOOL_SELECT;
    private Rect R_TOOL_MOVE;
    private Rect R_TOOL_SCALE;
    private Rect R_TOOL_ROTATE;
    private Rect R_TOOL_ADD;
    private Rect R_TOOL_UNDO;
    private Rect R_TOOL_REDO;
    private Rect R_RESET_VIEW;
    private Rect R_FRAME_VIEW;
    private Rect R_FIT_VIEW;
    private Rect R_GRID;
    private Rect R_SOLID;
    private Rect R_CHECKER;
    private Rect R_VIEWPORT;

    private static final CrlBlockModel.Facing[] FACE_ORDER = {
        CrlBlockModel.Facing.NORTH, CrlBlockModel.Facing.EAST, CrlBlockModel.Facing.SOUTH,
        CrlBlockModel.Facing.WEST, CrlBlockModel.Facing.UP, CrlBlockModel.Facing.DOWN
    };

    private final CrlModelEditorSession session;

    private enum Field {
        NONE,
        NAME,
        FROM_X,
        FROM_Y,
        FROM_Z,
        SIZE_X,
        SIZE_Y,
        SIZE_Z,
        ORIGIN_X,
        ORIGIN_Y,
        ORIGIN_Z,
        INFLATE,
        TEXTURE,
        UV_0,
        UV_1,
        UV_2,
        UV_3,
        TINT,
        PARENT,
        RENDER_TYPE,
        BRUSH_X,
        BRUSH_Y,
        BRUSH_Z
    }

    private record Rect(int x, int y, int w, int h) {
        boolean holds(double x, double y) {
            return x >= this.x && x < this.x + w && y >= this.y && y < this.y + h;
        }
    }

    private record Point(double x, double y, double depth) {}

    private record ModelPoint(double x, double y, double z) {}

    private record ProjectedFace(int elementIndex, CrlBlockModel.Facing facing, List<Point> points,
            List<ModelPoint> modelPoints, double depth, String texture, boolean frontFacing, float[] uv,
            int textureRotation, boolean doubleSided, boolean shaded) {}

    private final List<ProjectedFace> projectedFaces = new ArrayList<>();
    private int objectScroll;
    private int paletteScroll;
    private double zoom = 1.0;
    private boolean solid = true;
    private boolean checker = true;

    private void drawToolbarIcons(GuiGraphicsExtractor graphics) {
        drawEditorIcon(graphics, CrlEditorIcons.Icon.SELECT, R_TOOL_SELECT);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.MOVE, R_TOOL_MOVE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.SCALE, R_TOOL_SCALE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.ROTATE, R_TOOL_ROTATE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.CUBE_ADD, R_TOOL_ADD);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.UNDO, R_TOOL_UNDO);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.REDO, R_TOOL_REDO);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.RECENTER, R_RESET_VIEW);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.FRAME, R_FRAME_VIEW);
        // The fit-view control reuses the same frame icon as frame view.
        drawEditorIcon(graphics, CrlEditorIcons.Icon.FRAME, R_FIT_VIEW);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.GRID, R_GRID);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.SOLID, R_SOLID);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.CHECKER, R_CHECKER);
    }

    /**
     * Draws one vector icon over its control's rectangle.
     */
    private void drawEditorIcon(GuiGraphicsExtractor graphics, CrlEditorIcons.Icon icon, Rect destination) {
        CrlEditorIcons.draw(graphics, icon,
                destination.x(), destination.y(), destination.w(), destination.h(), true);
    }

    private void drawChevron(GuiGraphicsExtractor graphics, Rect rect) {
        // Controls narrower than 12 or shorter than 8 pixels get no chevron, since the 4-pixel
        // mark placed 7 pixels from the right edge would not fit.
        if (rect.w() < 12 || rect.h() < 8) {
            return;
        }
        int x = rect.x() + rect.w() - 7;
        int y = rect.y() + (rect.h() / 2) - 1;
        drawLine(graphics, x - 2, y, x, y + 2, 0xFF898787);
        drawLine(graphics, x, y + 2, x + 2, y, 0xFF898787);
    }

    private void drawObjectList(GuiGraphicsExtractor graphics) {
        int rows = objectRows();
        for (int visible = 0; visible < rows; visible++) {
            int index = objectScroll + visible;
            // Scrolling can point past the end of the list after elements are removed, so rows
            // stop as soon as the index runs out.
            if (index >= session.model().elements().size()) {
                break;
            }
            // Rows are laid out 18 pixels apart but drawn 17 tall, leaving a one-pixel gap between
            // them.
            Rect row = new Rect(R_OBJECT_LIST.x() + 2, R_OBJECT_LIST.y() + visible * 18, R_OBJECT_LIST.w() - 4, 17);
            boolean selected = index == session.selectedElementIndex();
            if (selected) {
                // Faint translucent fill with a crisper outline.
                fillRect(graphics, row, 0x443F6FA8);
                outlineRect(graphics, row, 0xFFD9A441);
            }
            label(graphics, "\u25a1  " + elementName(index), 
                row.x() + 5, row.y() + 5, row.w() - 10, row.h() - 5, selected ? 0xFFFFFFFF : 0xFFD0CECE);
        }
        if (session.model().elements().isEmpty()) {
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.no_cubes"),
                R_OBJECT_LIST, 0xFF898787);
        }
    }

    private void drawTransformPanel(GuiGraphicsExtractor graphics) {
        CrlBlockModel.Element element = session.selectedElement();
        drawField(graphics, R_NAME, Field.NAME, element == null);
        for (int axis = 0; axis < 3; axis++) {
            // This relies on the X, Y and Z constants of each group being consecutive in Field;
            // reordering the enum would map the controls to the wrong fields.
            drawField(graphics, R_FROM[axis], Field.values()[Field.FROM_X.ordinal() + axis], element == null);
            drawField(graphics, R_SIZE[axis], Field.values()[Field.SIZE_X.ordinal() + axis], element == null);
            drawField(graphics, R_ORIGIN[axis], Field.values()[Field.ORIGIN_X.ordinal() + axis], element == null);
        }
        drawField(graphics, R_INFLATE, Field.INFLATE, element == null);
        if (element != null) {
            CrlBlockModel.Rotation rotation = element.rotation();
            labelCentred(graphics, rotation == null
                    ? Component.translatable("combinedresourceloader.model_editor.none")
                    : Component.literal(rotation.axis().toUpperCase(Locale.ROOT)), R_ROTATION_AXIS,
                0xFFD0CECE);
            labelCentred(graphics, rotation == null ? "0°" : format(rotation.angle()) + "°", R_ROTATION_ANGLE,
                0xFFD0CECE);
            Component shade = element.shade() == null
                    ? Component.translatable("combinedresourceloader.model_editor.inherited")
                    : CommonComponents.optionStatus(element.shade());
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.shade_value", shade),
                R_SHADE, 0xFFD0CECE);
        }
    }

    private void drawFacePanel(GuiGraphicsExtractor graphics) {
        boolean disabled = !hasElement();
        drawField(graphics, R_TEXTURE, Field.TEXTURE, disabled);
        for (int index = 0; index < 4; index++) {
            drawField(graphics, R_UV[index], Field.values()[Field.UV_0.ordinal() + index], disabled);
        }
        labelCentred(graphics, disabled ? "-" : ResourceNames.friendlyName(session.selectedFace().key()),
                R_FACE, disabled ? 0xFF898787 : 0xFFD0CECE);
        CrlBlockModel.Face face = session.selectedFaceValue();
        labelCentred(graphics, face != null && face.cullface() != null
                ? Component.literal(ResourceNames.friendlyName(face.cullface()))
                : Component.translatable("combinedresourceloader.model_editor.none"), R_CULLFACE,
                disabled ? 0xFF898787 : 0xFFD0CECE);
        drawField(graphics, R_TINT, Field.TINT, disabled);
        labelCentred(graphics, face == null ? "0°" : face.rotation() + "°", R_FACE_ROTATION,
                disabled ? 0xFF898787 : 0xFFD0CECE);
    }

    private void drawToolsPanel(GuiGraphicsExtractor graphics) {
        for (int axis = 0; axis < 3; axis++) {
            drawField(graphics, R_BRUSH_SIZE[axis], Field.values()[Field.BRUSH_X.ordinal() + axis], false);
        }
    }

    private void drawModelPanel(GuiGraphicsExtractor graphics) {
        drawField(graphics, R_PARENT, Field.PARENT, false);
        labelCentred(graphics, session.model().guiLight() == null
                ? Component.translatable("combinedresourceloader.model_editor.inherited")
                : Component.literal(ResourceNames.friendlyName(session.model().guiLight())), R_GUI_LIGHT, 0xFFD0CECE);
        drawField(graphics, R_RENDER_TYPE, Field.RENDER_TYPE, false);
        Boolean ambient = session.model().ambientOcclusion();
        CrlEditorTheme.CheckboxState state = ambient == null ? CrlEditorTheme.CheckboxState.MIXED :
            ambient ? CrlEditorTheme.CheckboxState.CHECKED : CrlEditorTheme.CheckboxState.UNCHECKED;
        // A null ambient occlusion setting shows as mixed, meaning it is inherited rather than set
        // either way.
        CrlEditorTheme.checkbox(graphics, R_AMBIENT.x(), R_AMBIENT.y(), Math.min(R_AMBIENT.w(), R_AMBIENT.h()), state);
    }

    private void drawTexturePalette(GuiGraphicsExtractor graphics) {
        List<Map.Entry<String, String>> textures = textureEntries();
        int rows = paletteRows();
        String selectedTexture = session.selectedFaceValue() == null ? null : session.selectedFaceValue().texture();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 1; column++) {
                // The palette has one column, so the index is simply the scrolled row; the loop
                // ends at the first index past the list, which leaves the remaining cells empty.
                int index = (paletteScroll + row) * 1 + column;
                if (index >= textures.size()) {
                    return;
                }
                Map.Entry<String, String> entry = textures.get(index);
                Rect cell = paletteCell(row, column);
                if (checker) {
                    drawChecker(graphics, cell);
                }
                Identifier preview = previewFor(entry.getValue());
                if (preview != null) {
                    // A texture that fails to draw falls back to a flat colour derived from its
                    // key, so a single broken preview cannot interrupt the palette.
                    try {
                        graphics.blit(preview, sx(cell.x()), sy(cell.y()), sx(cell.x() + cell.w()),
                            sy(cell.y() + cell.h()), 0.0F, 1.0F, 0.0F, 1.0F);
                    } catch (RuntimeException ignored) {
                        fillRect(graphics, cell, textureColor("#" + entry.getKey(), 0xFF));
                    }
                } else {
                    fillRect(graphics, cell, textureColor("#" + entry.getKey(), 0xFF));
                }
                outlineRect(graphics, cell, 
                    ("#" + entry.getKey()).equals(selectedTexture) ? 0xFFD9A441 : 0xFF555555);
            }
        }
    }

    private float lightFactor(CrlBlockModel.Facing facing) {
        // With front gui lighting every face except the top uses one moderate factor, instead of
        // the per-direction scheme below.
        if ("front".equals(session.model().guiLight())) {
            return facing == CrlBlockModel.Facing.UP ? 1.0F : 0.92F;
        }
        return switch (facing) {
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case EAST, WEST -> 0.6F;
            case DOWN -> 0.5F;
        };
    }

    /**
     * Alpha is taken with an unsigned shift so it keeps its full 0 to 255 range; only the colour
     * channels are scaled. For example 0xFF808080 on a north face at 0.8 gives each channel
     * round(128 * 0.8) = 102.
     */
    private int shadeForLight(int colour, CrlBlockModel.Facing facing) {
        float factor = lightFactor(facing);
        int alpha = colour >>> 24;
        int red = Math.round(((colour >> 16) & 0xFF) * factor);
        int green = Math.round(((colour >> 8) & 0xFF) * factor);
        int blue = Math.round((colour & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private double viewportScale() {
        // The model extent is floored at 1 so an empty or tiny model cannot divide by zero. For
        // example a 300 by 200 viewport with extent 16 and zoom 1 gives 200 / 16 * 0.47 = 5.875
        // pixels per unit.
        return Math.min(sx(R_VIEWPORT.w()), sy(R_VIEWPORT.h()))
            / Math.max(1.0, modelExtent()) * 0.47 * zoom;
    }

    private void drawGroundGrid(GuiGraphicsExtractor graphics, double scale) {
        final int half = 32;
        final int step = 4;
        final double base = 0.0;
        // Lines run from -32 to 32 in steps of 4 around an offset of 8, so they cover -24 to 40 in
        // each horizontal axis, the 16-unit block centred on 8 plus one block on every side. Lines
        // at multiples of 16 mark block edges and the line at 0 is drawn brightest.
        for (int line = -half; line <= half; line += step) {
            boolean axis = line == 0;
            boolean blockEdge = (line % 16) == 0;
            int colour = axis ? 0x90FFFFFF : blockEdge ? 0x55FFFFFF : 0x30FFFFFF;
            int thickness = axis || blockEdge ? 2 : 1;
            gridLine(graphics, project(-24.0, base, 8 + line, scale),
                project(40.0, base, 8 + line, scale), colour, thickness);
            gridLine(graphics, project(8 + line, base, -24.0, scale),
                project(8 + line, base, 40.0, scale), colour, thickness);
        }
    }

    private void gridLine(GuiGraphicsExtractor graphics, Point from, Point to, int colour, int thickness) {
        double left = sx(R_VIEWPORT.x());
        double top = sy(R_VIEWPORT.y());
        double right = sx(R_VIEWPORT.x() + R_VIEWPORT.w());
        double bottom = sy(R_VIEWPORT.y() + R_VIEWPORT.h());
        // Lines lying entirely to one side of the viewport are skipped; this is only a
        // bounding-box test, so lines that cross the viewport are still drawn and clipped by the
        // scissor.
        if (Math.max(from.x(), to.x()) < left || Math.min(from.x(), to.x()) > right
            || Math.max(from.y(), to.y()) < top || Math.min(from.y(), to.y()) > bottom) {
            return;
        }
        drawLine(graphics, (int) Math.round(from.x()), (int) Math.round(from.y()),
            (int) Math.round(to.x()), (int) Math.round(to.y()), colour, thickness);
    }

    private void drawViewport(GuiGraphicsExtractor graphics) {
        // The scissor keeps the grid and faces inside the viewport; the finally block makes sure
        // it is released even if drawing throws, otherwise later UI would stay clipped.
        graphics.enableScissor(sx(R_VIEWPORT.x()), sy(R_VIEWPORT.y()),
            sx(R_VIEWPORT.x() + R_VIEWPORT.w()), sy(R_VIEWPORT.y() + R_VIEWPORT.h()));
        try {
            drawViewportContents(graphics);
        } finally {
            graphics.disableScissor();
        }
    }

    private void drawViewportContents(GuiGraphicsExtractor graphics) {
        // Projected faces are rebuilt from scratch on every frame, so the list only ever holds
        // what was drawn last.
        projectedFaces.clear();
        if (activeGridVisible()) {
            drawGroundGrid(graphics, viewportScale());
        }
        if (session.model().elements().isEmpty()) {
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.viewport_empty"),
                R_VIEWPORT, 0xFF898787);
            return;
        }
        double baseScale = viewportScale();
        for (int index = 0; index < session.model().elements().size(); index++) {
            CrlBlockModel.Element element = session.model().elements().get(index);
            addProjectedFaces(index, element, baseScale);
        }
        // Painter's order: farthest faces first.
        projectedFaces.sort(Comparator.comparingDouble(ProjectedFace::depth).reversed());
        for (ProjectedFace face : projectedFaces) {
            // In solid mode back faces are skipped entirely; in wireframe mode every face is
            // outlined, including hidden ones, with a faint alpha.
            if (solid && !face.frontFacing()) {
                continue;
            }
            int alpha = solid ? 255 : 32;
            if (solid) {
                Identifier textureId = resolvedFaceTexture(face.texture());
                if (textureId != null) {
                    drawTexturedFace(graphics, face, textureId,
                        face.shaded() ? Math.round((1.0F - lightFactor(face.facing())) * 255.0F) : 0);
                } else {
                    int color = textureColor(face.texture(), alpha);
                    fillPolygon(graphics, face.points(), face.shaded() ? shadeForLight(color, face.facing()) : color);
                }
            }
            boolean selectedElement = face.elementIndex() == session.selectedElementIndex();
            // A double-sided face also counts as selected when the selected face is its opposite,
            // since both sides of the plane share this one projected polygon.
            boolean selectedFace = face.facing() == session.selectedFace()
                || face.doubleSided() && opposite(face.facing()) == session.selectedFace();
            int outline = selectedElement ? selectedFace ? 0xFFD9A441 : 0xFF8CB7E5 : 0xFF575B60;
            drawPolygonOutline(graphics, face.points(), outline, selectedElement ? 2 : 1);
        }
        drawGizmo(graphics);
        drawAxes(graphics);
    }


    static boolean isFrontFacing(double faceDepth, double elementDepth) {
        // Strict comparison with a small tolerance, so a face whose depth equals the element's
        // reference depth, to within rounding, counts as back-facing rather than flickering
        // between the two states.
        return faceDepth < elementDepth - 0.0000001;
    }

    static boolean isFrontFacing(double faceDepth, double elementDepth, double outwardProbeDepth) {
        // The face centre decides orientation unless it lies level with the element centre; that
        // happens for a flat element, where face and centre share one plane and the centre test
        // alone cannot tell front from back.
        if (Math.abs(faceDepth - elementDepth) > 0.0000001) {
            return isFrontFacing(faceDepth, elementDepth);
        }
        // The face centre is level with the element centre, so a probe along
        // the outward normal decides which way the face points.
        return isFrontFacing(outwardProbeDepth, elementDepth);
    }

    private void addProjectedFaces(int elementIndex, CrlBlockModel.Element element, double scale) {
        double[][] vertices = cubeVertices(element);
        float[] from = element.from();
        float[] to = element.to();
        // The element's reference depth uses its rotated centre rather than the unrotated cube centre.
        double[] transformedCentre = transformElementVertex(
            (from[0] + to[0]) / 2.0, (from[1] + to[1]) / 2.0, (from[2] + to[2]) / 2.0, element.rotation());
        double elementDepth = project(transformedCentre[0], transformedCentre[1], transformedCentre[2], scale).depth();
        int[][] faces = {
            {0, 1, 2, 3}, {1, 5, 6, 2}, {5, 4, 7, 6},
            {4, 0, 3, 7}, {3, 2, 6, 7}, {4, 5, 1, 0}
        };
        for (int faceIndex = 0; faceIndex < FACE_ORDER.length; faceIndex++) {
            CrlBlockModel.Facing facing = FACE_ORDER[faceIndex];
            CrlBlockModel.Face modelFace = element.face(facing);
            if (!shouldProjectFace(element, facing)) {
                continue;
            }
            boolean doubleSided = isDoubleSidedPlaneFace(element, facing);
            List<Point> points = new ArrayList<>(4);
            List<ModelPoint> modelPoints = new ArrayList<>(4);
            double depth = 0.0;
            for (int vertex : faces[faceIndex]) {
                double[] transformed = transformElementVertex(vertices[vertex][0], vertices[vertex][1], vertices[vertex][2],
                    element.rotation());
                Point point = project(transformed[0], transformed[1], transformed[2], scale);
                points.add(point);
                modelPoints.add(new ModelPoint(vertices[vertex][0], vertices[vertex][1], vertices[vertex][2]));
                depth += point.depth();
            }
            double faceDepth = depth / 4.0;
            // A probe one unit past the element centre along the face normal.
            double[] normal = faceNormal(facing);
            double[] outwardProbe = transformElementVertex(
                (from[0] + to[0]) / 2.0 + normal[0],
                (from[1] + to[1]) / 2.0 + normal[1],
                (from[2] + to[2]) / 2.0 + normal[2], element.rotation());
            double outwardProbeDepth = project(outwardProbe[0], outwardProbe[1], outwardProbe[2], scale).depth();
            // A double-sided plane face is always marked front-facing, so in solid mode it is
            // drawn from either side instead of vanishing when viewed from behind. Shading stays
            // on unless the element's shade is explicitly false, so a null (inherited) value
            // shades.
            projectedFaces.add(new ProjectedFace(elementIndex, facing, List.copyOf(points), List.copyOf(modelPoints),
                faceDepth, modelFace.texture(), doubleSided || isFrontFacing(faceDepth, elementDepth, outwardProbeDepth),
                normalisedUv(modelFace),
                modelFace.rotation(), doubleSided, !Boolean.FALSE.equals(element.shade())));
        }
    }

    /** Outward unit normal of each face in element space. */
    static double[] faceNormal(CrlBlockModel.Facing facing) {
        return switch (facing) {
            case NORTH -> new double[]{0, 0, -1};
            case EAST -> new double[]{1, 0, 0};
            case SOUTH -> new double[]{0, 0, 1};
            case WEST -> new double[]{-1, 0, 0};
            case UP -> new double[]{0, 1, 0};
            case DOWN -> new double[]{0, -1, 0};
        };
    }

    static boolean hasRenderableFace(CrlBlockModel.Face face) {
        return face != null;
    }

    /**
     * A face is double-sided only when the element is collapsed to a plane along this facing and
     * the face on the other side is equivalent, so both sides can be drawn as one polygon.
     */
    static boolean isDoubleSidedPlaneFace(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        CrlBlockModel.Facing opposite = collapsedOpposite(element, facing);
        return opposite != null && equivalentFaces(element.face(facing), element.face(opposite));
    }

}

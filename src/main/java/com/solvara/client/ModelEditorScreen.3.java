package com.solvara.client;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client-only screen for editing block models.
 */
public final class ModelEditorScreen extends Screen {

    private static final CrlBlockModel.Facing[] FACE_ORDER = {
            CrlBlockModel.Facing.NORTH, CrlBlockModel.Facing.EAST, CrlBlockModel.Facing.SOUTH,
            CrlBlockModel.Facing.WEST, CrlBlockModel.Facing.UP, CrlBlockModel.Facing.DOWN
    };
    private static final float[] ROTATION_ANGLES = {-45f, -22.5f, 0f, 22.5f, 45f};

    private final String sourceLabel;
    private final CrlModelEditorSession session;
    private final SaveHandler saveHandler;
    private Field focusedField = Field.NONE;
    private String fieldBuffer = "";
    // Caret position and selection anchor within fieldBuffer.
    private int fieldCursor;
    private int fieldAnchor;
    private boolean validationArmed;

    private enum TransformTool { NONE, MOVE, SCALE, ROTATE }
    private static final String[] AXIS_NAMES = {"x", "y", "z"};
    private static final float[] LEGAL_ANGLES = {-45f, -22.5f, 0f, 22.5f, 45f};
    private static final float[] SNAP_STEPS = {1f, 0.5f, 0.25f, 0f}; // 0 = free dragging
    private int snapIndex;
    private TransformTool transformTool = TransformTool.NONE;
    private int gizmoAxis = -1;
    private double gizmoGrabValue;
    private float gizmoStartFrom;
    private float gizmoStartSize;
    private BrushTool brushTool = BrushTool.SELECT;
    private final int[] brushSize = {1, 1, 1};
    private String brushTexture;

    private enum Field {
        NONE, NAME, FROM_X, FROM_Y, FROM_Z, SIZE_X, SIZE_Y, SIZE_Z, ORIGIN_X, ORIGIN_Y,
        ORIGIN_Z, INFLATE, TEXTURE, UV_0, UV_1, UV_2, UV_3, TINT, PARENT, RENDER_TYPE,
        BRUSH_X, BRUSH_Y, BRUSH_Z
    }

    private enum BrushTool { SELECT, ADD, REPLACE, ERASE }

    private record Point(double x, double y, double depth) {}

    private void cycleRotationAngle() {
        CrlBlockModel.Rotation existing = session.selectedElement().rotation();
        String axis = existing == null ? "y" : existing.axis();
        // The stored angle is first snapped to the nearest legal value, so the lookup below can
        // match it exactly. An angle that still fails to match leaves the index at 0, and the next
        // angle becomes -22.5.
        float current = existing == null ? 0f : nearestLegalAngle(existing.angle());
        int index = 0;
        for (int i = 0; i < ROTATION_ANGLES.length; i++) {
            if (Float.compare(ROTATION_ANGLES[i], current) == 0) {
                index = i;
                break;
            }
        }
        // The cycle wraps from 45 back to -45.
        float next = ROTATION_ANGLES[(index + 1) % ROTATION_ANGLES.length];
        float[] origin = existing == null ? new float[] {8f, 8f, 8f} : existing.origin();
        session.setRotation(axis, next, origin, existing != null && existing.rescale());
        validationArmed = false;
    }

    private void cycleShade() {
        Boolean current = session.selectedElement().shade();
        // This is a three-state cycle: unset, then true, then false, then unset again. Null means
        // the property is left out of the model.
        session.setShade(current == null ? Boolean.TRUE : current ? Boolean.FALSE : null);
        validationArmed = false;
    }

    private void clearRotation() {
        session.clearRotation();
        validationArmed = false;
    }

    private void toggleRescale() {
        CrlBlockModel.Rotation existing = session.selectedElement().rotation();
        if (existing == null) {
            session.setRotation("y", 0f, new float[] {8f, 8f, 8f}, true);
        } else {
            session.setRotation(existing.axis(), nearestLegalAngle(existing.angle()),
                    existing.origin(), !existing.rescale());
        }
        validationArmed = false;
    }

    private void cycleFace(int direction) {
        int current = 0;
        for (int i = 0; i < FACE_ORDER.length; i++) {
            if (FACE_ORDER[i] == session.selectedFace()) {
                current = i;
                break;
            }
        }
        session.selectFace(FACE_ORDER[Math.floorMod(current + direction, FACE_ORDER.length)]);
        setStatus(session.selectedFaceValue() == null
                ? Component.translatable("combinedresourceloader.model_editor.face_missing",
                session.selectedFace().key())
                : Component.translatable("combinedresourceloader.model_editor.face_selected",
                session.selectedFace().key()), 0xFF898787);
    }

    private void cycleCullface() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        String current = face == null ? null : face.cullface();
        int index = -1;
        for (int i = 0; i < FACE_ORDER.length; i++) {
            if (FACE_ORDER[i].key().equals(current)) {
                index = i;
                break;
            }
        }
        // The cycle runs from no cullface through north, east, south, west, up and down, then back
        // to none. Null matches no key, so the index stays -1 and the next value is the first
        // face.
        String next = index + 1 >= FACE_ORDER.length ? null : FACE_ORDER[index + 1].key();
        session.setFaceCullface(next);
        validationArmed = false;
    }

    private void cycleFaceRotation() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        int current = face == null ? 0 : face.rotation();
        // Face rotation steps by 90 degrees and wraps 270 back to 0.
        session.setFaceRotation((current + 90) % 360);
        validationArmed = false;
    }

    private void resetUv() {
        session.resetFaceUv();
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.uv_reset"), 0xFF79C96B);
    }

    private void detachTexture() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        if (face == null) {
            return;
        }
        String source = face.texture();
        // A texture given as a "#variable" reference is resolved to its path before detaching. An
        // unresolved or blank one falls back to the inferred path.
        if (source != null && source.startsWith("#")) {
            source = textureFor(source.substring(1));
        }
        if (source == null || source.isBlank()) {
            source = inferredTexturePath();
        }
        String variable = session.detachSelectedFaceTexture(source);
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.detached",
                variable), 0xFF79C96B);
    }

    private void removeFace() {
        session.removeSelectedFace();
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.face_removed",
                session.selectedFace().key()), 0xFF898787);
    }

    private void cycleGuiLight() {
        String current = session.model().guiLight();
        // The cycle runs from unset to "front", then "side", then back to unset. Any other stored
        // value also resets to unset.
        session.setGuiLight(current == null ? "front" : current.equals("front") ? "side" : null);
        validationArmed = false;
    }

    private void cycleAmbientOcclusion() {
        Boolean current = session.model().ambientOcclusion();
        session.setAmbientOcclusion(current == null ? Boolean.TRUE
                : current ? Boolean.FALSE : null);
        validationArmed = false;
    }

    private void validateModel() {
        List<CrlBlockModel.Problem> problems = session.model().validate();
        if (problems.isEmpty()) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.valid"), 0xFF79C96B);
        } else {
            setStatus(Component.translatable("combinedresourceloader.model_editor.invalid",
                    problems.size(), problems.getFirst().detail()), 0xFFE06060);
        }
    }

    private void showModelInfo() {
        setStatus(Component.translatable(
                "combinedresourceloader.model_editor.info", session.model().elements().size(),
                session.model().textures().size(), sourceLabel), 0xFF898787);
    }

    private void selectTransformTool(TransformTool tool) {
        // Choosing the active tool again turns it off. Turning a tool on forces the brush back to
        // SELECT so the two modes do not both act on clicks.
        transformTool = transformTool == tool ? TransformTool.NONE : tool;
        if (transformTool == TransformTool.NONE) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), 0xFF898787);
            return;
        }
        brushTool = BrushTool.SELECT;
        setStatus(Component.translatable(switch (transformTool) {
            case NONE -> "combinedresourceloader.model_editor.ready";
            case MOVE -> "combinedresourceloader.model_editor.gizmo_move";
            case SCALE -> "combinedresourceloader.model_editor.gizmo_scale";
            case ROTATE -> "combinedresourceloader.model_editor.gizmo_rotate";
        }), 0xFFD9A441);
    }

    private void explainSpace() {
        setStatus(Component.translatable("combinedresourceloader.model_editor.space_fixed"),
                0xFF898787);
    }

    private double[] gizmoCentre() {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return null;
        }
        float[] from = element.from();
        float[] to = element.to();
        return new double[] {(from[0] + to[0]) / 2d, (from[1] + to[1]) / 2d, (from[2] + to[2]) / 2d};
    }

    private Point gizmoHandle(int axis) {
        double[] centre = gizmoCentre();
        if (centre == null) {
            return null;
        }
        double[] tip = centre.clone();
        // This length must stay equal to the 6 used in gizmoUnitsPerPixel, or drag distances will
        // be mis-scaled.
        tip[axis] += 6d; // The modelled handle length along the axis, in model units.
        return project(tip[0], tip[1], tip[2], viewportScale());
    }

    private Point gizmoOrigin() {
        double[] centre = gizmoCentre();
        return centre == null ? null : project(centre[0], centre[1], centre[2], viewportScale());
    }

    private int gizmoAxisAt(double screenX, double screenY) {
        if (transformTool == TransformTool.NONE || session.selectedElement() == null) {
            return -1;
        }
        if (transformTool == TransformTool.ROTATE) {
            return rotationRingAxisAt(screenX, screenY);
        }
        double ix = imageX(screenX);
        double iy = imageY(screenY);
        int best = -1;
        // Only handles strictly closer than this radius are picked, and the nearest one wins.
        double bestDistance = 9d; // pick radius around a handle, in image pixels
        for (int axis = 0; axis < 3; axis++) {
            Point handle = gizmoHandle(axis);
            if (handle == null) {
                continue;
            }
            double distance = Math.hypot(imageX(handle.x()) - ix, imageY(handle.y()) - iy);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = axis;
            }
        }
        return best;
    }

    private int rotationRingAxisAt(double screenX, double screenY) {
        double[] centre = gizmoCentre();
        if (centre == null) {
            return -1;
        }
        double radius = rotationRingRadius();
        double threshold = Math.max(4d, 5.8500000000000005);
        int best = -1;
        double bestDistance = threshold;
        for (int axis = 0; axis < 3; axis++) {
            Point previous = projectRingPoint(centre, axis, 0d, radius);
            for (int segment = 1; segment <= 48; segment++) {
                double angle = Math.PI * 2d * segment / 48d;
                Point next = projectRingPoint(centre, axis, angle, radius);
                double distance = distanceToSegment(
                        screenX, screenY, previous.x(), previous.y(), next.x(), next.y());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = axis;
                }
                previous = next;
            }
        }
        return best;
    }

    private double rotationRingRadius() {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return 6d;
        }
        float[] size = element.size();
        double span = Math.max(Math.abs(size[0]), Math.max(Math.abs(size[1]), Math.abs(size[2])));
        // The ring clears the element's largest half-extent by 1.5 units and is never smaller than
        // 4. For example, a size of 16×2×2 gives a radius of 9.5.
        return Math.max(4d, span / 2d + 1.5d);
    }

    private Point projectRingPoint(double[] centre, int axis, double angle, double radius) {
        double[] point = rotationRingPoint(centre, axis, angle, radius);
        return project(point[0], point[1], point[2], viewportScale());
    }

    /** Point on the ring around {@code axis} through {@code centre}. */
    static double[] rotationRingPoint(
            double[] centre, int axis, double angle, double radius) {
        double a = Math.cos(angle) * radius;
        double b = Math.sin(angle) * radius;
        return switch (axis) {
            case 0 -> new double[] {centre[0], centre[1] + a, centre[2] + b};
            case 1 -> new double[] {centre[0] + a, centre[1], centre[2] + b};
            case 2 -> new double[] {centre[0] + a, centre[1] + b, centre[2]};
            default -> throw new IllegalArgumentException("Unknown rotation axis " + axis);
        };
    }

    static double distanceToSegment(double x, double y, double x0, double y0, double x1, double y1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = dx * dx + dy * dy;
        // A degenerate, near-zero-length segment is measured as a point to avoid dividing by zero.
        if (length < 1.0e-8) {
            return Math.hypot(x - x0, y - y0);
        }
        // The projection parameter is clamped to [0, 1] so the distance is measured to the segment
        // itself and not to its infinite line.
        double amount = clamp(((x - x0) * dx + (y - y0) * dy) / length, 0d, 1d);
        return Math.hypot(x - (x0 + amount * dx), y - (y0 + amount * dy));
    }

    /** Model units per screen pixel along an axis, or 0 when the axis is edge-on to the camera. */
    private double gizmoUnitsPerPixel(int axis) {
        Point origin = gizmoOrigin();
        Point handle = gizmoHandle(axis);
        if (origin == null || handle == null) {
            return 0d;
        }
        double pixels = Math.hypot(handle.x() - origin.x(), handle.y() - origin.y());
        // The handle is 6 model units long, so its projected pixel length gives the conversion
        // factor. Below one pixel the axis is treated as edge-on and 0 is returned, so callers can
        // refuse to divide.
        return pixels < 1d ? 0d : 6d / pixels;
    }

    /** Signed coordinate along an axis, measured from the handle origin, in model units. */
    private double gizmoValueAt(int axis, double screenX, double screenY) {
        Point origin = gizmoOrigin();
        Point handle = gizmoHandle(axis);
        double scale = gizmoUnitsPerPixel(axis);
        if (origin == null || handle == null || scale == 0d) {
            return 0d;
        }
        double ax = handle.x() - origin.x();
        // The distance along the handle is the dot product of the pointer offset with the
        // projected handle direction, divided by its pixel length. It is then converted by
        // units-per-pixel. For example, a handle that projects to 30 pixels gives 0.2 units per
        // pixel, so a pointer 15 pixels along the handle reads 3 model units.
        double ay = handle.y() - origin.y();
        double alongPixels = ((screenX - origin.x()) * ax + (screenY - origin.y()) * ay)
                / Math.hypot(ax, ay);
        return alongPixels * scale;
    }

    private void beginGizmoDrag(int axis, double screenX, double screenY) {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return;
        }
        gizmoAxis = axis;
        // The value under the pointer at grab time is stored, so later drags apply only the
        // relative travel. Without it, the element would jump so that its position matched the
        // pointer's absolute axis coordinate.
        gizmoGrabValue = gizmoValueAt(axis, screenX, screenY);
        gizmoStartFrom = element.from()[axis];
        gizmoStartSize = element.to()[axis] - element.from()[axis];
        // This opens one coalesced edit for the whole drag, so the many per-move changes that
        // follow become a single undo step.
        session.beginCoalescedEdit();
    }

    private void applyGizmoDrag(double screenX, double screenY) {
        if (gizmoAxis < 0 || session.selectedElement() == null) {
            return;
        }
        double travel = gizmoValueAt(gizmoAxis, screenX, screenY) - gizmoGrabValue;
        float step = snapStep();
        try {
            if (transformTool == TransformTool.SCALE) {
                float size = snap(gizmoStartSize + (float) travel, step);
                // The size is clamped to at least one snap step so scaling cannot collapse or
                // invert the element. In free mode the step is 0, so the floor is 0.
                session.setSize(gizmoAxis, Math.max(step, size));
            } else {
                // Drag the whole element: both faces of the axis move together.
                float target = snap(gizmoStartFrom + (float) travel, step);
                // Translation is computed against the element's current position rather than the
                // start, because each move event applies an incremental delta. Snapping the target
                // rather than the delta keeps the element on the grid.
                session.translate(gizmoAxis,
                        target - session.selectedElement().from()[gizmoAxis]);
            }
        } catch (RuntimeException exception) {
            // The exception is swallowed so the element keeps its last legal state while the
            // pointer moves on. validationArmed is left as it is.
            return; // an illegal drag target is ignored mid-drag
        }
        validationArmed = false;
    }

    /** Snap to the current step; zero snaps return the value unchanged (free dragging). */
    private static float snap(float value, float step) {
        // For example, 3.3 with step 0.25 gives round(13.2) × 0.25 = 3.25.
        return step <= 0f ? value : Math.round(value / step) * step;
    }

    private float snapStep() {
        return SNAP_STEPS[snapIndex];
    }

    /** Plain decimal text without an exponent or trailing zeros. */
    private static String formatNumber(float value) {
        // Whole values print with no decimal point, and others print without an exponent. For
        // example, 0.25 gives "0.25" and 1.0 gives "1".
        return value == Math.rint(value)
                ? Integer.toString((int) value)
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private void cycleSnapStep() {
        // The steps cycle 1, 0.5, 0.25, then free, then back to 1.
        snapIndex = (snapIndex + 1) % SNAP_STEPS.length;
        setStatus(Component.translatable("combinedresourceloader.model_editor.snap_set",
                formatNumber(snapStep())), 0xFF898787);
    }

    private void stepRotation(int axis) {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return;
        }
        CrlBlockModel.Rotation existing = element.rotation();
        float current = existing == null ? 0f : existing.angle();
        // Always land on a legal 22.5-degree step, and continue from the current axis/angle
        // when re-clicking the same axis; a different axis starts fresh.
        boolean sameAxis = existing != null && AXIS_NAMES[axis].equals(existing.axis());
        // When on the same axis, an angle that matches no legal value, within 0.001, falls back to
        // index 0. Stepping then yields -22.5.
        int index = 0;
        if (sameAxis) {
            for (int i = 0; i < LEGAL_ANGLES.length; i++) {
                if (Math.abs(LEGAL_ANGLES[i] - current) < 0.001f) {
                    index = i;
                    break;
                }
            }
            index = (index + 1) % LEGAL_ANGLES.length;
        } else {
            // Index 3 of LEGAL_ANGLES is +22.5.
            index = 3; // start at +22.5 on the new axis
        }
        double[] centre = gizmoCentre();
        // The rotation pivot is the element's centre, so the element turns in place. The block
        // centre (8, 8, 8) is used only when no element is selected.
        float[] origin = centre == null ? new float[] {8f, 8f, 8f}
                : new float[] {(float) centre[0], (float) centre[1], (float) centre[2]};
        try {
            session.setRotation(AXIS_NAMES[axis], LEGAL_ANGLES[index], origin,
                    existing != null && existing.rescale());
            setStatus(Component.translatable("combinedresourceloader.model_editor.rotated",
                    AXIS_NAMES[axis].toUpperCase(Locale.ROOT), LEGAL_ANGLES[index]), 0xFFD9A441);
        } catch (RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.rotate_failed",
                    message(exception)), 0xFFE06060);
        }
        validationArmed = false;
    }

    private void selectBrushTool(BrushTool tool) {
        brushTool = tool;
        setStatus(Component.translatable(switch (tool) {
            case SELECT -> "combinedresourceloader.model_editor.select_hint";
            case ADD -> "combinedresourceloader.model_editor.brush_add_selected";
            case REPLACE -> "combinedresourceloader.model_editor.brush_replace_selected";
            case ERASE -> "combinedresourceloader.model_editor.brush_erase_selected";
        }), tool == BrushTool.SELECT ? 0xFF898787 : 0xFFD9A441);
    }

    private void undo() {
        session.undo();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.undone"), 0xFF898787);
    }

    private void redo() {
        session.redo();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.redone"), 0xFF898787);
    }

    private void save() {
        // A pending text field is committed first so its value is included in the validation and
        // the JSON. If the commit fails, the save is aborted.
        if (!commitField()) {
            return;
        }
        List<CrlBlockModel.Problem> problems = session.model().validate();
        // The first save with problems only arms a warning and returns. A second save with nothing
        // edited in between writes anyway. Every edit method clears validationArmed, so any change
        // requires a fresh confirmation.
        if (!problems.isEmpty() && !validationArmed) {
            validationArmed = true;
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_invalid",
                    problems.size(), problems.getFirst().detail()), 0xFFE06060);
            return;
        }
        try {
            saveHandler.save(session.model().toJson());
            // The model is marked saved only after the handler returns without throwing.
            session.markSaved();
            setTransientStatus(Component.translatable("combinedresourceloader.model_editor.saved"),
                    0xFF79C96B, 2_000);
        } catch (IOException | RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_failed",
                    message(exception)), 0xFFE06060);
        }
    }

    private void beginField(Field field) {
        focusedField = field;
        fieldBuffer = fieldValue(field);
        // The caret starts at the end of the loaded value with an empty selection.
        fieldCursor = fieldBuffer.length();
        fieldAnchor = fieldCursor;
    }

    private boolean commitField() {
        if (focusedField == Field.NONE) {
            return true;
        }
        Field field = focusedField;
        String value = fieldBuffer.trim();
        try {
            switch (field) {
                case NAME -> session.setElementName(value);
                // These cases map field ordinals to an axis index, so each X/Y/Z and UV_0..UV_3
                // group must stay contiguous and in order in the Field enum.
                case FROM_X, FROM_Y, FROM_Z -> session.setFrom(
                        field.ordinal() - Field.FROM_X.ordinal(), parseFloat(value));
                case SIZE_X, SIZE_Y, SIZE_Z -> session.setSize(
                        field.ordinal() - Field.SIZE_X.ordinal(), parseFloat(value));
                case ORIGIN_X, ORIGIN_Y, ORIGIN_Z -> setOriginComponent(
                        field.ordinal() - Field.ORIGIN_X.ordinal(), parseFloat(value));
                case INFLATE -> session.inflate(parseFloat(value));
                case TEXTURE -> {
                    session.setFaceTexture(value);
                    // The brush picks up the newly set face texture so later brush strokes reuse
                    // it.
                    brushTexture = selectedTextureReference();
                }
                case UV_0, UV_1, UV_2, UV_3 -> session.setFaceUv(
                        field.ordinal() - Field.UV_0.ordinal(), parseFloat(value));
                // Empty text clears the tint index. Other input must be an integer, or it is
                // reported as a bad number.
                case TINT -> session.setFaceTintIndex(value.isEmpty() ? null : Integer.parseInt(value));
                case PARENT -> session.setParent(value);
                case RENDER_TYPE -> session.setRenderType(value);
                case BRUSH_X, BRUSH_Y, BRUSH_Z -> brushSize[
                        field.ordinal() - Field.BRUSH_X.ordinal()] = parseBrushSize(value);
                default -> { }
            }
            // Focus and buffer are cleared only on success. On failure the field stays open with
            // the user's text for correction.
            focusedField = Field.NONE;
            fieldBuffer = "";
            fieldCursor = 0;
            fieldAnchor = 0;
            validationArmed = false;
            setStatus(Component.translatable("combinedresourceloader.model_editor.value_applied"),
                    0xFF79C96B);
            return true;
        } catch (NumberFormatException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.bad_number"),
                    0xFFE06060);
        } catch (RuntimeException exception) {
            showError(exception);
        }
        return false;
    }

}

package com.solvara.client;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ModelEditorScreen extends Screen {
    private static final int MAX_FIELD_LENGTH = 128;

    private Rect R_INSPECTOR;
    private Rect R_OBJECT_LIST;

    private Rect R_VIEWPORT;
    private Rect R_PALETTE;

    private final CrlModelEditorSession session;
    private final boolean embedded;

    private final ViewportController viewportController;

    private enum Field {
        NONE, NAME,
        FROM_X, FROM_Y, FROM_Z,
        SIZE_X, SIZE_Y, SIZE_Z,
        ORIGIN_X, ORIGIN_Y, ORIGIN_Z,
        INFLATE, TEXTURE,
        UV_0, UV_1, UV_2, UV_3,
        TINT, PARENT, RENDER_TYPE,
        BRUSH_X, BRUSH_Y, BRUSH_Z
    }

    private enum BrushTool { SELECT, ADD, REPLACE, ERASE }

    private enum Drag { NONE, ORBIT, PAN, GIZMO }

    private record Hit(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) { }

    private record ModelPoint(double x, double y, double z) { }

    private record FaceCoordinate(double u, double v) { }

    private record ProjectedFace(
            int elementIndex, CrlBlockModel.Facing facing, List<Point> points,
            List<ModelPoint> modelPoints, double depth, String texture,
            boolean frontFacing, float[] uv, int textureRotation,
            boolean doubleSided, boolean shaded) { }

    private final List<Hit> hits = new ArrayList<>();
    private final List<ProjectedFace> projectedFaces = new ArrayList<>();
    private Field focusedField = Field.NONE;
    private String fieldBuffer = "";
    private int fieldCursor;
    private int fieldAnchor;
    private int objectScroll;
    private int paletteScroll;
    private int inspectorScroll;
    private int inspectorContentHeight;
    private Drag drag = Drag.NONE;
    private double zoom = 1.0D;

    private double panX;
    private double panY;

    private boolean noticeVisible;
    private boolean noticeDontShowAgain;
    private Rect noticeCheckbox;
    private Rect noticeOk;

    private boolean solid = true;
    private BrushTool brushTool = BrushTool.SELECT;

    private enum TransformTool { NONE, MOVE, SCALE, ROTATE }

    private TransformTool transformTool = TransformTool.NONE;

    // -1 while no gizmo axis is held
    private int gizmoAxis = -1;

    private final int[] brushSize = {
            1, 1, 1
    };

    private void setOriginComponent(int axis, float value) {
        CrlBlockModel.Rotation rotation = session.selectedElement().rotation();
        String rotationAxis = rotation == null ? "y" : rotation.axis();
        float angle = rotation == null ? 0.0F : nearestLegalAngle(rotation.angle());
        // The default origin is the block centre; the angle is snapped to a legal value so writing
        // only the origin still stores a valid rotation.
        float[] origin = rotation == null ? new float[]{8.0F, 8.0F, 8.0F} : rotation.origin();
        // When a rotation exists this writes into the array it returned before it is passed back
        // to setRotation.
        origin[axis] = value;
        session.setRotation(rotationAxis, angle, origin, rotation != null && rotation.rescale());
    }

    private String fieldValue(Field field) {
        CrlBlockModel.Element element = session.selectedElement();
        CrlBlockModel.Face face = session.selectedFaceValue();
        // model-wide and brush fields do not need a selected element
        if (element == null && field != Field.PARENT && field != Field.RENDER_TYPE && field != Field.BRUSH_X
                && field != Field.BRUSH_Y && field != Field.BRUSH_Z) return "";

        switch (field) {
            case NAME:
                return element.name() == null ? "" : element.name();
            case FROM_X:
            case FROM_Y:
            case FROM_Z:
                // FROM_X..FROM_Z are declared in x, y, z order, so the ordinal offset gives the
                // array index 0..2; reordering the enum breaks this and the SIZE, ORIGIN, UV and
                // BRUSH cases below.
                return format(element.from()[field.ordinal() - Field.FROM_X.ordinal()]);
            case SIZE_X:
            case SIZE_Y:
            case SIZE_Z:
                return format(element.size()[field.ordinal() - Field.SIZE_X.ordinal()]);
            case ORIGIN_X:
            case ORIGIN_Y:
            case ORIGIN_Z: {
                // With no rotation the origin shown is the block centre 8,8,8, matching the
                // default setOriginComponent writes.
                float[] origin = element.rotation() == null ? new float[]{8.0F, 8.0F, 8.0F} : element.rotation().origin();
                return format(origin[field.ordinal() - Field.ORIGIN_X.ordinal()]);
            }
            case INFLATE:
                return "0";
            case TEXTURE:
                return face != null && face.texture() != null ? face.texture() : "";
            case UV_0:
            case UV_1:
            case UV_2:
            case UV_3: {
                float[] uv = face == null ? null : face.uv();
                return uv == null ? "" : format(uv[field.ordinal() - Field.UV_0.ordinal()]);
            }
            case TINT:
                return face != null && face.tintIndex() != null ? Integer.toString(face.tintIndex().intValue()) : "";
            case PARENT:
                return session.model().parent() == null ? "" : session.model().parent();
            case RENDER_TYPE:
                return session.model().renderType() == null ? "" : session.model().renderType();
            case BRUSH_X:
            case BRUSH_Y:
            case BRUSH_Z:
                return Integer.toString(brushSize[field.ordinal() - Field.BRUSH_X.ordinal()]);
            default:
                return "";
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (focusedField == Field.NONE) return super.charTyped(event);

        replaceFieldSelection(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The notice is modal: only confirm or Escape act, and all other keys are swallowed.
        if (noticeVisible) {
            if (event.isConfirmation() || event.input() == InputConstants.KEY_ESCAPE) dismissNotice();
            return true;
        }

        if (focusedField != Field.NONE) {
            if (event.input() == InputConstants.KEY_A && event.hasControlDown()) {
                fieldAnchor = 0;
                fieldCursor = fieldBuffer.length();
                return true;
            }
            if (event.input() == InputConstants.KEY_C && event.hasControlDown()) {
                if (hasFieldSelection()) minecraft.keyboardHandler.setClipboard(selectedFieldText());
                return true;
            }
            if (event.input() == InputConstants.KEY_X && event.hasControlDown()) {
                if (hasFieldSelection()) {
                    minecraft.keyboardHandler.setClipboard(selectedFieldText());
                    deleteFieldSelection();
                }
                return true;
            }
            if (event.input() == InputConstants.KEY_V && event.hasControlDown()) {
                // Line breaks are stripped because fields hold a single line.
                replaceFieldSelection(minecraft.keyboardHandler.getClipboard().replace("\r", "").replace("\n", ""));
                return true;
            }
            if (event.input() == InputConstants.KEY_BACKSPACE) {
                if (!deleteFieldSelection() && fieldCursor > 0) {
                    // Backspace removes one char only when there is no selection to delete first;
                    // the cursor steps back and the selection collapses.
                    fieldBuffer = fieldBuffer.substring(0, fieldCursor - 1) + fieldBuffer.substring(fieldCursor);
                    fieldCursor--;
                    fieldAnchor = fieldCursor;
                }
                return true;
            }
            if (event.input() == InputConstants.KEY_DELETE) {
                if (!deleteFieldSelection() && fieldCursor < fieldBuffer.length()) {
                    // Forward delete keeps the cursor in place; only the anchor is reset.
                    fieldBuffer = fieldBuffer.substring(0, fieldCursor) + fieldBuffer.substring(fieldCursor + 1);
                    fieldAnchor = fieldCursor;
                }
                return true;
            }
            if (event.input() == InputConstants.KEY_LEFT) {
                moveFieldCursor(fieldCursor - 1, event.hasShiftDown());
                return true;
            }
            if (event.input() == InputConstants.KEY_RIGHT) {
                moveFieldCursor(fieldCursor + 1, event.hasShiftDown());
                return true;
            }
            if (event.input() == InputConstants.KEY_HOME) {
                moveFieldCursor(0, event.hasShiftDown());
                return true;
            }
            if (event.input() == InputConstants.KEY_END) {
                moveFieldCursor(fieldBuffer.length(), event.hasShiftDown());
                return true;
            }
            if (event.input() == InputConstants.KEY_RETURN || event.input() == InputConstants.KEY_NUMPADENTER) {
                commitField();
                return true;
            }
            if (event.input() == InputConstants.KEY_TAB) {
                Field current = focusedField;
                // The next field opens only if the commit succeeds, so a rejected value keeps
                // focus and its text.
                if (commitField()) beginField(nextEditableField(current));
                return true;
            }
            if (event.input() == InputConstants.KEY_ESCAPE) {
                focusedField = Field.NONE;
                fieldBuffer = "";
                fieldCursor = 0;
                fieldAnchor = 0;
                return true;
            }
            // While a field has focus every key is consumed, so editor shortcuts such as Ctrl+S or
            // Delete cannot fire during typing.
            return true;
        }

        if (event.input() == InputConstants.KEY_S && event.hasControlDown()) {
            save();
            return true;
        }
        if (event.input() == InputConstants.KEY_Z && event.hasControlDown() && !event.hasShiftDown()) {
            undo();
            return true;
        }
        if (event.input() == InputConstants.KEY_Y && event.hasControlDown()
                || event.input() == InputConstants.KEY_Z && event.hasControlDown() && event.hasShiftDown()) {
            redo();
            return true;
        }
        if (event.input() == InputConstants.KEY_D && event.hasControlDown()) {
            duplicateElement();
            return true;
        }
        if (event.input() == InputConstants.KEY_DELETE && hasElement()) {
            removeElement();
            return true;
        }
        return super.keyPressed(event);
    }

    private void replaceFieldSelection(String inserted) {
        if (inserted == null || inserted.isEmpty()) return;
        int start = Math.min(fieldCursor, fieldAnchor);
        int end = Math.max(fieldCursor, fieldAnchor);
        // Room left after the selected span is removed, so replacing a selection never pushes the
        // buffer past MAX_FIELD_LENGTH. With 128 chars and 5 selected, available is 5, and a
        // longer paste is cut to its first 5 chars.
        int available = MAX_FIELD_LENGTH - (fieldBuffer.length() - (end - start));
        // A full buffer with no selection leaves zero room; the insert is dropped rather than
        // truncating existing text.
        if (available <= 0) return;

        String replacement = inserted.length() <= available ? inserted : inserted.substring(0, available);
        fieldBuffer = fieldBuffer.substring(0, start) + replacement + fieldBuffer.substring(end);
        // Cursor lands after the inserted text and the selection collapses there.
        fieldCursor = start + replacement.length();
        fieldAnchor = fieldCursor;
    }

    private boolean deleteFieldSelection() {
        if (!hasFieldSelection()) return false;
        int start = Math.min(fieldCursor, fieldAnchor);
        int end = Math.max(fieldCursor, fieldAnchor);
        fieldBuffer = fieldBuffer.substring(0, start) + fieldBuffer.substring(end);
        fieldCursor = start;
        fieldAnchor = start;
        return true;
    }

    private boolean hasFieldSelection() {
        return fieldCursor != fieldAnchor;
    }

    private String selectedFieldText() {
        int start = Math.min(fieldCursor, fieldAnchor);
        int end = Math.max(fieldCursor, fieldAnchor);
        return fieldBuffer.substring(start, end);
    }

    private void moveFieldCursor(int target, boolean keepSelection) {
        fieldCursor = clamp(target, 0, fieldBuffer.length());
        if (!keepSelection) fieldAnchor = fieldCursor;
    }

    /**
     * Tab order for inspector fields. A field not in the list, such as NONE, restarts at NAME; the
     * last entry wraps to the first.
     */
    private Field nextEditableField(Field field) {
        Field[] order = {
                Field.NAME, Field.FROM_X, Field.FROM_Y, Field.FROM_Z,
                Field.SIZE_X, Field.SIZE_Y, Field.SIZE_Z,
                Field.ORIGIN_X, Field.ORIGIN_Y, Field.ORIGIN_Z,
                Field.INFLATE, Field.BRUSH_X, Field.BRUSH_Y, Field.BRUSH_Z, Field.TEXTURE,
                Field.UV_0, Field.UV_1, Field.UV_2, Field.UV_3,
                Field.TINT, Field.PARENT, Field.RENDER_TYPE
        };
        for (int index = 0; index < order.length; index++) {
            if (order[index] == field) return order[(index + 1) % order.length];
        }
        return Field.NAME;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks outside the checkbox and OK button are consumed while the notice shows.
        if (noticeVisible) {
            if (noticeCheckbox != null && noticeCheckbox.holds(event.x(), event.y())) {
                noticeDontShowAgain = !noticeDontShowAgain;
            } else if (noticeOk != null && noticeOk.holds(event.x(), event.y())) {
                dismissNotice();
            }
            return true;
        }

        double ix = imageX(event.x());
        double iy = imageY(event.y());
        // A field that fails to commit keeps focus and blocks the click, so invalid input is not
        // lost by clicking elsewhere.
        if (focusedField != Field.NONE && !commitField()) return true;

        // Embedded and standalone viewports differ only in double-click: one frames the active
        // viewport, the other frames the view.
        if (embedded && R_VIEWPORT.holds(ix, iy)) {
            if (doubleClick) {
                frameActiveViewport();
                return true;
            }
            if (event.button() == 0) {
                int axis = gizmoAxisAt(event.x(), event.y());
                // A gizmo hit wins over face picking. The rotate tool steps the angle once per
                // click, while move and scale start a drag.
                if (axis >= 0) {
                    if (transformTool == TransformTool.ROTATE) {
                        stepRotation(axis);
                    } else {
                        drag = Drag.GIZMO;
                        beginGizmoDrag(axis, event.x(), event.y());
                    }
                    return true;
                }
                selectProjectedFace(event.x(), event.y());
                return true;
            } else if (event.button() == 1) {
                drag = Drag.ORBIT;
                return true;
            } else if (event.button() == 2) {
                drag = Drag.PAN;
                return true;
            }
        }

        if (!embedded && R_VIEWPORT.holds(ix, iy)) {
            if (doubleClick) {
                frameView();
                return true;
            }
            if (event.button() == 1) {
                drag = Drag.ORBIT;
                return true;
            } else if (event.button() == 2) {
                drag = Drag.PAN;
                return true;
            } else if (event.button() == 0) {
                int axis = gizmoAxisAt(event.x(), event.y());
                if (axis >= 0) {
                    if (transformTool == TransformTool.ROTATE) {
                        stepRotation(axis);
                    } else {
                        drag = Drag.GIZMO;
                        beginGizmoDrag(axis, event.x(), event.y());
                    }
                    return true;
                }
                selectProjectedFace(event.x(), event.y());
                return true;
            }
        }

        if (event.button() != 0) return super.mouseClicked(event, doubleClick);

        if (R_INSPECTOR.holds(ix, iy) && R_OBJECT_LIST.holds(ix, iy)) {
            // Object rows are 18 px tall; the row under the cursor is offset by the scroll. For
            // example, 40 px down with scroll 3 gives index 5.
            int index = objectScroll + (int) ((iy - R_OBJECT_LIST.y()) / 18.0D);
            if (index >= 0 && index < session.model().elements().size()) {
                session.selectElement(index);
                revealSelection();
                setStatus(Component.translatable("combinedresourceloader.model_editor.object_selected", elementName(index)), 0xFF898787);
            }
            return true;
        }
        if (R_PALETTE.holds(ix, iy)) {
            selectPaletteTexture(ix, iy);
            return true;
        }
        // The first hit that contains the point consumes the click even when disabled, so
        // overlapping hits behind it never run.
        for (Hit hit : hits) {
            if (hit.rect().holds(ix, iy)) {
                if (hit.enabled().getAsBoolean()) {
                    AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
                    hit.action().run();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (drag == Drag.ORBIT) {
            orbit(dragX, dragY);
            return true;
        }
        if (drag == Drag.PAN) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        if (drag == Drag.GIZMO) {
            applyGizmoDrag(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (drag != Drag.NONE) {
            if (drag == Drag.GIZMO) {
                // One gizmo drag ends as a single coalesced edit, so undo reverts the whole drag
                // at once.
                session.endCoalescedEdit();
                gizmoAxis = -1;
                revealSelection();
            }
            drag = Drag.NONE;
            return true;
        }

        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        if (verticalScroll == 0.0D) return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
        double ix = imageX(mouseX);
        double iy = imageY(mouseY);
        // Only the wheel's sign is used, so one event moves one step whatever its magnitude.
        int direction = (int) Math.signum(verticalScroll);

		// The object list sits inside the inspector, so it is checked before the general inspector
		// scroll.
		if (R_INSPECTOR.holds(ix, iy) && R_OBJECT_LIST.holds(ix, iy)) {
			objectScroll = clamp(objectScroll - direction, 0, Math.max(0, session.model().elements().size() - objectRows()));
			return true;
		}
		if (R_PALETTE.holds(ix, iy)) {
			paletteScroll = clamp(paletteScroll - direction, 0, Math.max(0, paletteRowCount() - paletteRows()));
			return true;
		}
		if (R_VIEWPORT.holds(ix, iy)) {
			// Zoom steps by 12% in and 11% out and stays within 0.15 to 8.
			zoom = clamp(zoom * (direction > 0 ? 1.12D : 0.89D), 0.15D, 8.0D);
			return true;
		}
		if (R_INSPECTOR.holds(ix, iy)) {
			int previous = inspectorScroll;
			// The inspector scrolls 24 px per step, limited so the content bottom stays no higher
			// than the panel bottom; layout and hit boxes are rebuilt only when the offset
			// changes.
			inspectorScroll = clamp(inspectorScroll - direction * 24, 0, Math.max(0, inspectorContentHeight - R_INSPECTOR.h()));
            if (inspectorScroll != previous) {
                layoutControls();
                rebuildHits();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    private void selectProjectedFace(double screenX, double screenY) {
        ProjectedFace face = projectedFaceAt(screenX, screenY);
        if (face == null) return;

        if (brushTool == BrushTool.SELECT) {
            selectFace(face.elementIndex(), face.facing());
            return;
        }
        ModelPoint point = modelPointAt(face, screenX, screenY);
        if (point != null) applyBrushAt(face.elementIndex(), face.facing(), (float) point.x(), (float) point.y(), (float) point.z());
    }

    private ProjectedFace projectedFaceAt(double screenX, double screenY) {
        // Scanned from last to first so the face drawn last, the one on top, is picked first. In
        // solid mode back faces are skipped.
        for (int index = projectedFaces.size() - 1; index >= 0; index--) {
            ProjectedFace face = projectedFaces.get(index);
            if (solid && !face.frontFacing()) continue;
            if (insidePolygon(screenX, screenY, face.points())) return face;
        }
        return null;
    }

    Texture3DViewport.PaintHit pickPaintSurface(double screenX, double screenY,
                                                String paintTextureResourceId,
                                                int frameWidth, int frameHeight) {
        ProjectedFace face = paintFaceAt(screenX, screenY, paintTextureResourceId);
        FaceCoordinate faceCoordinate = face == null ? null : faceCoordinateAt(face, screenX, screenY);
        if (faceCoordinate == null) return null;
        TexturePaintModel.UvPoint uv = textureUv(face, faceCoordinate.u(), faceCoordinate.v());
        return new Texture3DViewport.PaintHit(
                Texture3DViewport.pixelForUv((float) uv.u(), (float) uv.v(), frameWidth, frameHeight),
                "model/" + face.elementIndex() + "/" + face.facing().key());
    }

    List<TexturePaintModel.UvPoint> paintFaceUv(double screenX, double screenY, String paintTextureResourceId) {
        ProjectedFace face = paintFaceAt(screenX, screenY, paintTextureResourceId);
        if (face == null) return List.of();
        // UVs of the face corners in order (0,0), (1,0), (1,1), (0,1).
        return List.of(
                textureUv(face, 0.0D, 0.0D),
                textureUv(face, 1.0D, 0.0D),
                textureUv(face, 1.0D, 1.0D),
                textureUv(face, 0.0D, 1.0D));
    }

    private ProjectedFace paintFaceAt(double screenX, double screenY, String paintTextureResourceId) {
        ProjectedFace face = projectedFaceAt(screenX, screenY);
        // A face counts for painting only when its texture resolves to the same PNG resource being
        // painted.
        if (face == null || paintTextureResourceId == null) return null;
        String resolved = textureReferenceToPng(resolvedTextureReference(face.texture()));
        return paintTextureResourceId.equals(resolved) ? face : null;
    }

    private boolean selectEmbeddedModelFace(double screenX, double screenY) {
        if (viewportController == null) return false;
        Texture3DViewport.ModelHit hit = viewportController.pickModelSurface(screenX, screenY);
        if (hit == null) return false;

        int elementIndex = elementAt(hit);
        if (elementIndex < 0) return false;
        // The select tool only selects; any other tool paints at the hit's model coordinates.
        if (brushTool == BrushTool.SELECT) selectFace(elementIndex, hit.facing());
        else applyBrushAt(elementIndex, hit.facing(), hit.x(), hit.y(), hit.z());
        return true;
    }

    private int elementAt(Texture3DViewport.ModelHit hit) {
        int nearest = -1;
        float nearestDistance = Float.POSITIVE_INFINITY;
        for (int index = 0; index < session.model().elements().size(); index++) {
            CrlBlockModel.Element element = session.model().elements().get(index);
            float[] from = element.from();
            float[] to = element.to();
            if (!containsModelPoint(from, to, hit.x(), hit.y(), hit.z())) continue;
            float distance = faceDistance(from, to, hit);
            if (distance < nearestDistance) {
                nearest = index;
                nearestDistance = distance;
            }
        }
        // Among boxes holding the hit point the one with the nearest face wins. If none holds it,
        // the current selection is used, which may be -1 when nothing is selected.
        return nearest >= 0 ? nearest : session.selectedElementIndex();
    }

    private static boolean containsModelPoint(float[] from, float[] to, float x, float y, float z) {
        // A box is grown by 0.35 units on each side so hits lying on a face, or just past it due
        // to rounding, still count as inside.
        float tolerance = 0.35F;
        // Min and max allow from and to in either order on each axis.
        return x >= Math.min(from[0], to[0]) - tolerance && x <= Math.max(from[0], to[0]) + tolerance
                && y >= Math.min(from[1], to[1]) - tolerance && y <= Math.max(from[1], to[1]) + tolerance
                && z >= Math.min(from[2], to[2]) - tolerance && z <= Math.max(from[2], to[2]) + tolerance;
    }
}

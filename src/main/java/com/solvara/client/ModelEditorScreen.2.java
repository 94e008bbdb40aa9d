package com.solvara.client;

import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModelEditorScreen extends Screen {
    private Rect R_TAB_BROWSE;
    private Rect R_TAB_MODEL;
    private Rect R_INSPECTOR;
    private Rect R_OBJECT_HEADER;
    private Rect R_OBJECT_LIST;
    private Rect R_ADD_CUBE;
    private Rect R_ADD_GROUP;
    private Rect R_DUPLICATE;
    private Rect R_DELETE;
    private Rect R_COPY;
    private Rect R_PASTE;
    private Rect R_TRANSFORM_HEADER;
    private Rect R_NAME;
    private final Rect[] R_FROM = new Rect[3];
    private final Rect[] R_SIZE = new Rect[3];
    private final Rect[] R_ORIGIN = new Rect[3];
    private Rect R_INFLATE_MINUS;
    private Rect R_INFLATE;
    private Rect R_INFLATE_PLUS;
    private Rect R_ROTATION_AXIS;
    private Rect R_ROTATION_ANGLE;
    private Rect R_SHADE;
    private Rect R_CLEAR_ROTATION;
    private Rect R_RESCALE;
    private Rect R_TOOLS_HEADER;
    private Rect R_BRUSH_ADD;
    private Rect R_BRUSH_REPLACE;
    private Rect R_BRUSH_ERASE;
    private final Rect[] R_BRUSH_SIZE = new Rect[3];
    private Rect R_FACE_HEADER;
    private Rect R_TEXTURE;
    private final Rect[] R_UV = new Rect[4];
    private Rect R_FACE;
    private Rect R_CULLFACE;
    private Rect R_TINT;
    private Rect R_FACE_ROTATION;
    private Rect R_UV_RESET;
    private Rect R_DETACH;
    private Rect R_FACE_PREVIOUS;
    private Rect R_FACE_DELETE;
    private Rect R_FACE_NEXT;
    private Rect R_MODEL_HEADER;
    private Rect R_PARENT;
    private Rect R_GUI_LIGHT;
    private Rect R_RENDER_TYPE;
    private Rect R_AMBIENT;
    private Rect R_VALIDATE;
    private Rect R_FRAME;
    private Rect R_UNDO_PANEL;
    private Rect R_REDO_PANEL;
    private Rect R_MORE_INFO;
    private Rect R_SAVE;
    private Rect R_CANCEL;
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
    private Rect R_PROJECTION;
    private Rect R_SPACE;
    private Rect R_SNAP;
    private Rect R_GRID;
    private Rect R_SOLID;
    private Rect R_CHECKER;
    private Rect R_VIEWPORT;
    private Rect R_PALETTE;
    private Rect R_STATUS;
    private final CrlModelEditorSession session;

    private enum Field {
        NONE, NAME, FROM_X, FROM_Y, FROM_Z, SIZE_X, SIZE_Y, SIZE_Z, ORIGIN_X, ORIGIN_Y, ORIGIN_Z, INFLATE, TEXTURE,
        UV_0, UV_1, UV_2, UV_3, TINT, PARENT, RENDER_TYPE, BRUSH_X, BRUSH_Y, BRUSH_Z
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * Right and bottom edges are excluded, so two adjacent rects never both hold the same
         * point.
         */
        boolean holds(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    private CrlBlockModel.Element copiedElement;
    private int inspectorScroll;
    private int inspectorContentHeight;
    private CrlEditorLayout editorLayout;
    private boolean validationArmed;

    private static boolean intersects(Rect a, Rect b) {
        // This is a strict overlap test: rects that only touch along an edge do not intersect.
        return a.x() < b.x() + b.w() && a.x() + a.w() > b.x()
                && a.y() < b.y() + b.h() && a.y() + a.h() > b.y();
    }

    private void addField(Rect rect, Field field) {
        // Fields added without an explicit condition are enabled only while an element is
        // selected.
        addField(rect, field, this::hasElement);
    }

    private void addField(Rect rect, Field field, BooleanSupplier enabled) {
        add(rect, () -> beginField(field), null, enabled);
    }

    private void layoutControls() {
        CrlEditorLayout.Bounds browse = editorLayout.editorTab();
        CrlEditorLayout.Bounds model = editorLayout.modelTab();
        CrlEditorLayout.Bounds inspector = editorLayout.inspector();
        CrlEditorLayout.Bounds footer = editorLayout.inspectorFooter();
        CrlEditorLayout.Bounds toolbar = editorLayout.toolbar();
        CrlEditorLayout.Bounds viewport = editorLayout.viewport();
        CrlEditorLayout.Bounds palette = editorLayout.palette();
        CrlEditorLayout.Bounds status = editorLayout.status();

        R_TAB_BROWSE = rect(browse);
        R_TAB_MODEL = rect(model);
        R_INSPECTOR = rect(inspector);
        R_VIEWPORT = rect(viewport);
        R_PALETTE = rect(palette);
        R_STATUS = rect(status);

        int actionGap = 3;
        // Action buttons are capped at 22 px and centred vertically in the footer. Integer
        // division rounds any odd leftover space toward the top.
        int actionHeight = Math.min(22, footer.height());
        Rect actions = new Rect(footer.x(),
                footer.y() + (footer.height() - actionHeight) / 2,
                footer.width(), actionHeight);
        R_SAVE = split(actions, 2, actionGap, 0);
        R_CANCEL = split(actions, 2, actionGap, 1);

        layoutToolbar(toolbar);
        layoutInspector(inspector);
    }

    private void layoutToolbar(CrlEditorLayout.Bounds toolbar) {
        int rows = editorLayout.toolbarRows();
        // With four rows the gap shrinks to 2, presumably because the toolbar is narrowest then.
        int gap = rows == 4 ? 2 : 3;
        int size = Math.min(20, toolbar.height());
        int row = toolbar.y();
        int rowStep = size + editorLayout.gap();
        int x = toolbar.x() + 1;
        R_TOOL_SELECT = new Rect(x, row, size, size);
        R_TOOL_MOVE = new Rect(R_TOOL_SELECT.x() + size + gap, row, size, size);
        R_TOOL_SCALE = new Rect(R_TOOL_MOVE.x() + size + gap, row, size, size);
        R_TOOL_ROTATE = new Rect(R_TOOL_SCALE.x() + size + gap, row, size, size);
        int rightX = toolbar.x() + toolbar.width() - 1;
        int selectorY;
        int leftRange;
        int rightRange;
        // With one or two rows, tools, actions and display toggles share the first row. View
        // buttons and selectors follow on the same row when there is one row, and on the next row
        // when there are two.
        if (rows <= 2) {
            x = R_TOOL_ROTATE.x() + size + gap + 4;
            R_TOOL_ADD = new Rect(x, row, size, size);
            R_TOOL_UNDO = new Rect(R_TOOL_ADD.x() + size + gap, row, size, size);
            R_TOOL_REDO = new Rect(R_TOOL_UNDO.x() + size + gap, row, size, size);
            R_CHECKER = new Rect(rightX - size, row, size, size);
            R_SOLID = new Rect(R_CHECKER.x() - gap - size, row, size, size);
            R_GRID = new Rect(R_SOLID.x() - gap - size, row, size, size);
            // With a single row, the view group continues after the redo button, and the selectors
            // must stop short of the grid toggle (rightRange below). With two rows, the view group
            // restarts at the left edge and the selectors can run to the right edge.
            row = rows == 1 ? row : row + rowStep;
            x = rows == 1 ? R_TOOL_REDO.x() + size + gap + 5 : toolbar.x() + 1;
            R_RESET_VIEW = new Rect(x, row, size, size);
            R_FRAME_VIEW = new Rect(R_RESET_VIEW.x() + size + gap, row, size, size);
            R_FIT_VIEW = new Rect(R_FRAME_VIEW.x() + size + gap, row, size, size);
            leftRange = R_FIT_VIEW.x() + size + gap + 4;
            rightRange = rows == 1 ? R_GRID.x() - gap - 4 : rightX;
            selectorY = row;
        } else {
            int actions = row + rowStep;
            R_TOOL_ADD = new Rect(toolbar.x() + 1, actions, size, size);
            R_TOOL_UNDO = new Rect(R_TOOL_ADD.x() + size + gap, actions, size, size);
            R_TOOL_REDO = new Rect(R_TOOL_UNDO.x() + size + gap, actions, size, size);
            if (rows == 3) {
                R_CHECKER = new Rect(rightX - size, actions, size, size);
                R_SOLID = new Rect(R_CHECKER.x() - gap - size, actions, size, size);
                R_GRID = new Rect(R_SOLID.x() - gap - size, actions, size, size);
                selectorY = row + rowStep * 2;
            } else {
                R_GRID = new Rect(R_TOOL_REDO.x() + size + gap, actions, size, size);
                int viewY = row + rowStep * 2;
                R_CHECKER = new Rect(rightX - size, viewY, size, size);
                R_SOLID = new Rect(R_CHECKER.x() - gap - size, viewY, size, size);
                selectorY = row + rowStep * 3;
            }
            // With four rows selectorY is the fourth row, so the view buttons stay on the third
            // row beside solid and checker.
            int visibleViewY = rows == 3 ? selectorY : row + rowStep * 2;
            R_RESET_VIEW = new Rect(toolbar.x() + 1, visibleViewY, size, size);
            R_FRAME_VIEW = new Rect(R_RESET_VIEW.x() + size + gap, visibleViewY, size, size);
            R_FIT_VIEW = new Rect(R_FRAME_VIEW.x() + size + gap, visibleViewY, size, size);
            leftRange = rows == 3 ? R_FIT_VIEW.x() + size + gap + 4 : toolbar.x() + 1;
            rightRange = rightX;
        }
        // The selector row is split 45% projection, 28% space, and the rest (after two gaps) snap.
        // Example: width 200, gap 3 gives 90, 56 and 48. The max() calls keep every width at least
        // 1 when the range is tiny or negative.
        int selectorWidth = Math.max(3, rightRange - leftRange);
        int projection = Math.max(1, selectorWidth * 45 / 100);
        int space = Math.max(1, selectorWidth * 28 / 100);
        int snap = Math.max(1, selectorWidth - projection - space - gap * 2);
        R_PROJECTION = new Rect(leftRange, selectorY, projection, size);
        R_SPACE = new Rect(R_PROJECTION.x() + projection + gap, selectorY, space, size);
        R_SNAP = new Rect(R_SPACE.x() + space + gap, selectorY, snap, size);
    }

    private void layoutInspector(CrlEditorLayout.Bounds inspector) {
        int pad = 3;
        int x = inspector.x() + pad;
        int width = Math.max(1, inspector.width() - pad * 2);
        // Every inspector rect is offset by the scroll amount. Rects above the panel get negative
        // y, and R_INSPECTOR is the bound to test against.
        int y = inspector.y() + 2 - inspectorScroll;
        int header = 16;
        int field = 16;
        int gap = 3;
        // Labels take a quarter of the width, held between 42 and 58 px. The value column fills
        // the rest, which is at least 1 px wide.
        int labelWidth = clamp(width / 4, 42, 58);
        int valueX = x + labelWidth;
        int valueWidth = Math.max(1, width - labelWidth);

        R_OBJECT_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        R_OBJECT_LIST = new Rect(x + 2, y, Math.max(1, width - 4), 62);
        y += R_OBJECT_LIST.h() + gap;
        Rect outlinerButtons = new Rect(x, y, width, 18);
        R_ADD_CUBE = split(outlinerButtons, 6, 2, 0);
        R_ADD_GROUP = split(outlinerButtons, 6, 2, 1);
        R_DUPLICATE = split(outlinerButtons, 6, 2, 2);
        R_DELETE = split(outlinerButtons, 6, 2, 3);
        R_COPY = split(outlinerButtons, 6, 2, 4);
        R_PASTE = split(outlinerButtons, 6, 2, 5);
        y += outlinerButtons.h() + gap;

        R_TRANSFORM_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        R_NAME = new Rect(valueX, y, valueWidth, field);
        // The extra 8 px leave room above the From/Size/Origin rows, probably for per-axis
        // captions.
        y += field + gap + 8;
        for (int row = 0; row < 3; row++) {
            R_FROM[row] = split(new Rect(valueX, y, valueWidth, field), 3, 2, row);
        }
        y += field + gap;
        for (int row = 0; row < 3; row++) {
            R_SIZE[row] = split(new Rect(valueX, y, valueWidth, field), 3, 2, row);
        }
        y += field + gap;
        for (int row = 0; row < 3; row++) {
            R_ORIGIN[row] = split(new Rect(valueX, y, valueWidth, field), 3, 2, row);
        }
        y += field + gap;
        int stepWidth = Math.min(18, valueWidth / 4);
        R_INFLATE_MINUS = new Rect(valueX, y, stepWidth, field);
        R_INFLATE_PLUS = new Rect(valueX + valueWidth - stepWidth, y, stepWidth, field);
        R_INFLATE = new Rect(R_INFLATE_MINUS.x() + stepWidth + 2, y,
                Math.max(1, valueWidth - stepWidth * 2 - 4), field);
        y += field + gap;

        Rect rotationRow = new Rect(valueX, y, valueWidth, field);
        R_ROTATION_AXIS = split(rotationRow, 2, 3, 0);
        R_ROTATION_ANGLE = split(rotationRow, 2, 3, 1);
        y += field + gap;
        R_SHADE = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        Rect transform = new Rect(x, y, width, 18);
        R_CLEAR_ROTATION = split(transform, 2, 3, 0);
        R_RESCALE = split(transform, 2, 3, 1);
        y += transform.h() + gap;

        R_TOOLS_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        Rect tools = new Rect(x, y, width, 18);
        R_BRUSH_ADD = split(tools, 3, 2, 0);
        R_BRUSH_REPLACE = split(tools, 3, 2, 1);
        R_BRUSH_ERASE = split(tools, 3, 2, 2);
        y += tools.h() + gap;
        // The extra 8 px here match the spacing above the From row, before the brush size row.
        y += 8;
        Rect brush = new Rect(valueX, y, valueWidth, field);
        for (int axis = 0; axis < 3; axis++) {
            R_BRUSH_SIZE[axis] = split(brush, 3, 2, axis);
        }
        y += field + gap;

        R_FACE_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        R_TEXTURE = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        for (int corner = 0; corner < 4; corner++) {
            R_UV[corner] = split(new Rect(valueX, y, valueWidth, field), 4, 2, corner);
        }
        y += field + gap;
        R_FACE = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        R_CULLFACE = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        R_TINT = new Rect(valueX, y, Math.max(1, valueWidth / 4), field);
        R_FACE_ROTATION = new Rect(R_TINT.x() + R_TINT.w() + 3, y,
                Math.max(1, valueWidth - R_TINT.w() - 3), field);
        y += field + gap;
        Rect faceButtons = new Rect(x, y, width, 20);
        R_UV_RESET = split(faceButtons, 5, 2, 0);
        R_DETACH = split(faceButtons, 5, 2, 1);
        R_FACE_PREVIOUS = split(faceButtons, 5, 2, 2);
        R_FACE_DELETE = split(faceButtons, 5, 2, 3);
        R_FACE_NEXT = split(faceButtons, 5, 2, 4);
        y += faceButtons.h() + gap;

        R_MODEL_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        R_PARENT = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        R_GUI_LIGHT = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        R_RENDER_TYPE = new Rect(valueX, y, valueWidth, field);
        y += field + gap;
        // The ambient control is a fixed 12x12 checkbox, but the row still advances by a full
        // field height so spacing stays regular.
        R_AMBIENT = new Rect(valueX, y, 12, 12);
        y += field + gap;
        Rect modelButtons = new Rect(x, y, width, 20);
        R_VALIDATE = split(modelButtons, 5, 2, 0);
        R_FRAME = split(modelButtons, 5, 2, 1);
        R_UNDO_PANEL = split(modelButtons, 5, 2, 2);
        R_REDO_PANEL = split(modelButtons, 5, 2, 3);
        R_MORE_INFO = split(modelButtons, 5, 2, 4);
        y += modelButtons.h() + 2;
        // Content height is measured as if unscrolled: adding inspectorScroll back cancels the
        // offset applied to the starting y, so the result does not depend on the current scroll.
        inspectorContentHeight = y + inspectorScroll - inspector.y();
        int maximumScroll = Math.max(0, inspectorContentHeight - inspector.height());
        int clampedScroll = clamp(inspectorScroll, 0, maximumScroll);
        // When the scroll is out of range (content shrank or the panel grew), it is clamped and
        // the whole inspector is laid out again so every rect uses the corrected offset. The
        // second pass always finds the scroll in range, so the recursion stops after one call.
        if (clampedScroll != inspectorScroll) {
            inspectorScroll = clampedScroll;
            layoutInspector(inspector);
        }
    }

    private static Rect rect(CrlEditorLayout.Bounds bounds) {
        return new Rect(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    private static Rect split(Rect rect, int count, int gap, int index) {
        // The gaps are removed first and the rest is shared out. Total is at least count, so every
        // slot gets a base width of at least 1 even when the row is narrower than its gaps.
        // Example: width 100, count 3, gap 2 gives total 96, base 32, remainder 0.
        int total = Math.max(count, rect.w() - gap * (count - 1));
        int base = total / count;
        int remainder = total % count;
        int x = rect.x();
        // The first remainder slots each get one extra pixel, so the widths add up to total
        // exactly. Example: total 98, count 3 gives widths 33, 33, 32.
        for (int i = 0; i < index; i++) {
            x += base + (i < remainder ? 1 : 0) + gap;
        }
        int w = base + (index < remainder ? 1 : 0);
        return new Rect(x, rect.y(), Math.max(1, w), rect.h());
    }

    // Image coordinates map one-to-one to screen coordinates.
    private int sx(int x) { return x; }
    private int sy(int y) { return y; }
    private double imageX(double mouseX) { return mouseX; }
    private double imageY(double mouseY) { return mouseY; }
    private boolean hasElement() { return session.selectedElement() != null; }
    private boolean hasFace() { return session.selectedFaceValue() != null; }

    private void addCube() {
        session.addCube();
        // Any change to the model disarms validation, so a previous validation result never
        // carries over to edited content.
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.added_cube"), 0xff799c6b);
    }

    private void duplicateElement() {
        session.duplicateSelected();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.duplicated"), 0xff799c6b);
    }

    private void removeElement() {
        session.removeSelected();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.removed_cube"), 0xff898787);
    }

    private void copyElement() {
        copiedElement = session.copySelected();
        setStatus(Component.translatable("combinedresourceloader.model_editor.copied"), 0xff799c6b);
    }

    private void pasteElement() {
        // copiedElement is null until something has been copied. It is passed through as is, and
        // the session decides what a null paste does.
        session.pasteElement(copiedElement);
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.pasted"), 0xff799c6b);
    }

    /**
     * Group actions are not performed here. The status message only reports that existing groups
     * are preserved.
     */
    private void groupsUnavailable() {
        setStatus(Component.translatable("combinedresourceloader.model_editor.groups_preserved"), 0xff898787);
    }

    private void applyInflate(float size) {
        // Inflate can throw for a value the session rejects. The error is shown in the status bar
        // and validation stays armed, because nothing changed.
        try {
            session.inflate(size);
            validationArmed = false;
            setStatus(Component.translatable("combinedresourceloader.model_editor.inflated", format(size)), 0xff799c6b);
        } catch (RuntimeException e) {
            showError(e);
        }
    }

    private void cycleRotationAxis() {
        // This assumes an element is selected. Nothing here handles a null selectedElement().
        CrlBlockModel.Rotation current = session.selectedElement().rotation();
        // The axis cycles x, y, z, none and back to x. An unknown axis string is treated like none
        // and restarts at x.
        String next = switch (current == null ? "none" : current.axis()) {
            case "x" -> "y";
            case "y" -> "z";
            case "z" -> "none";
            default -> "x";
        };
        if (next.equals("none")) {
            session.clearRotation();
        } else {
            // A new rotation starts at angle 0 about the centre (8, 8, 8) with rescale off.
            // Otherwise the origin and rescale are kept and the angle is snapped to the nearest
            // legal value.
            float angle = current == null ? 0.0f : nearestLegalAngle(current.angle());
            float[] origin = current == null ? new float[] {8.0f, 8.0f, 8.0f} : current.origin();
            boolean rescale = current != null && current.rescale();
            session.setRotation(next, angle, origin, rescale);
        }
        validationArmed = false;
    }
}

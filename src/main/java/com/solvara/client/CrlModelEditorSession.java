/*
 * Keeps an editing session over one block model parsed from JSON: the current model, the selected
 * element and face, and undo and redo stacks of JSON snapshots. Every edit goes through mutate,
 * which snapshots model JSON plus selection, runs the change, and records the snapshot only if the
 * JSON differs afterwards; beginCoalescedEdit and endCoalescedEdit fold a run of edits into one
 * entry. The three brush modes rebuild the hit element as a set of axis-aligned pieces, using the
 * private Box and Span geometry. isDirty compares the current JSON with a baseline taken at
 * construction, in adoptElements and in markSaved. Undo and redo reparse stored JSON into a new
 * model object, so element or model references taken earlier no longer belong to the live model.
 */
package com.solvara.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class CrlModelEditorSession {
    /**
     * Maximum entries kept in each of the undo and redo deques; trim drops the oldest entries from
     * the front once this is exceeded.
     */
    private static final int HISTORY_LIMIT = 100;
    /**
     * Lower and upper model-space limits, used only by outsideSpan to clamp how far an added brush
     * cube may reach beyond the clicked face.
     */
    private static final float MIN_MODEL_COORDINATE = -16.0F;
    private static final float MAX_MODEL_COORDINATE = 32.0F;
    /**
     * Tolerance below which an extent counts as zero, so slivers left over from float arithmetic
     * are not treated as boxes with volume.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Compared with Float.compare, so an angle passes only if it equals one of these values
     * exactly; -0.0F does not match 0.0F under that comparison.
     */
    private static final float[] LEGAL_ELEMENT_ANGLES = new float[]{-45.0F, -22.5F, 0.0F, 22.5F, 45.0F};
    private static final int[] LEGAL_FACE_ROTATIONS = new int[]{0, 90, 180, 270};

    /**
     * Parsed as an Identifier by inferredTexturePath when a default texture variable has to be
     * created.
     */
    private final String resourceId;
    /**
     * Saved baseline JSON, always produced by toJson rather than taken from raw input, so
     * formatting differences in the source file never make the session look dirty.
     */
    private String originalJson;

    public enum BrushMode {
        ADD,
        REPLACE,
        ERASE
    }

    /**
     * Brush extent in model pixels along each axis; the compact constructor rejects any dimension
     * outside 1 to 48, so the span helpers can rely on a positive integer length.
     */
    public record BrushSize(int x, int y, int z) {
        public BrushSize {
            if (x < 1 || y < 1 || z < 1 || x > 48 || y > 48 || z > 48) {
                throw new IllegalArgumentException(
                        "Brush dimensions must be between 1 and 48 model pixels.");
            }
        }
    }
    /**
     * Both deques keep the oldest state at the front and the newest at the back; undo and redo
     * move states between their back ends.
     */
    private final Deque<State> undo = new ArrayDeque<>();
    private final Deque<State> redo = new ArrayDeque<>();

    /**
     * Not final, because restore replaces it with a freshly parsed model on every undo and redo.
     */
    private CrlBlockModel model;
    /**
     * -1 means no element is selected; the value can be out of range after some edits, which is
     * why selectedElement checks bounds.
     */
    private int selectedElementIndex;
    private CrlBlockModel.Facing selectedFace = CrlBlockModel.Facing.NORTH;
    /**
     * While coalescing is true, mutate runs changes without snapshots, and coalescedBefore holds
     * the single state that endCoalescedEdit will push.
     */
    private boolean coalescing;
    private State coalescedBefore;

    /**
     * The JSON is parsed and then serialized back, so the baseline is in the same normalized form
     * that isDirty compares against.
     */
    public CrlModelEditorSession(String resourceId, String json) {
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.model = CrlBlockModel.parse(json);
        this.originalJson = this.model.toJson();
        this.selectedElementIndex = this.model.elements().isEmpty() ? -1 : 0;
        this.selectFirstAvailableFace();
    }

    /**
     * After undo or redo this returns a different object, so callers should fetch it again instead
     * of caching it.
     */
    public CrlBlockModel model() { return this.model; }

    /**
     * Installs the given elements only when the model has no geometry of its
     * own. The result becomes the saved baseline.
     */
    public void adoptElements(List<CrlBlockModel.Element> elements) {
        // No history entry is recorded here, because the change bypasses mutate and the baseline
        // is reset, so the adopted geometry cannot be undone and does not count as unsaved.
        if (elements == null || elements.isEmpty() || this.model.hasOwnGeometry()) {
            return;
        }
        elements.forEach(this.model::addElement);
        this.selectedElementIndex = this.model.elements().isEmpty() ? -1 : 0;
        this.selectFirstAvailableFace();
        this.originalJson = this.model.toJson();
    }
    public String resourceId() { return this.resourceId; }
    public int selectedElementIndex() { return this.selectedElementIndex; }
    /**
     * Returns null both for -1 and for an index that no longer fits the element list.
     */
    public CrlBlockModel.Element selectedElement() {
        return this.selectedElementIndex >= 0 && this.selectedElementIndex < this.model.elements().size()
                ? this.model.elements().get(this.selectedElementIndex) : null;
    }
    public CrlBlockModel.Facing selectedFace() { return this.selectedFace; }
    /**
     * Null when no element is selected or when the selected element has no face on the selected
     * side.
     */
    public CrlBlockModel.Face selectedFaceValue() {
        CrlBlockModel.Element element = this.selectedElement();
        return element == null ? null : element.face(this.selectedFace);
    }

    /**
     * An out-of-range index clears the selection but leaves selectedFace unchanged; a valid index
     * keeps the current face if the element has it, otherwise moves to one the element does have.
     */
    public void selectElement(int index) {
        if (index < 0 || index >= this.model.elements().size()) {
            this.selectedElementIndex = -1;
            return;
        }
        this.selectedElementIndex = index;
        this.selectFirstAvailableFace();
    }
    /**
     * Only changes the selection; a missing face is created later, when a face edit calls
     * ensureSelectedFaceWithoutHistory.
     */
    public void selectFace(CrlBlockModel.Facing facing) {
        this.selectedFace = Objects.requireNonNull(facing, "facing");
    }

    /**
     * Serializes the whole model on every call.
     */
    public boolean isDirty() { return !this.originalJson.equals(this.model.toJson()); }
    public void markSaved() { this.originalJson = this.model.toJson(); }

    public boolean canUndo() { return !this.undo.isEmpty(); }
    public boolean canRedo() { return !this.redo.isEmpty(); }
    /**
     * The current state, including selection, is saved onto redo before the popped state replaces
     * the model, so redo can return to exactly this point.
     */
    public void undo() {
        if (this.undo.isEmpty()) {
            return;
        }
        State current = this.state();
        this.restore(this.undo.removeLast());
        this.redo.addLast(current);
        trim(this.redo);
    }
    /**
     * Mirrors undo; the redo stack is cleared only when a new edit is recorded by mutate or
     * endCoalescedEdit.
     */
    public void redo() {
        if (this.redo.isEmpty()) {
            return;
        }
        State current = this.state();
        this.restore(this.redo.removeLast());
        this.undo.addLast(current);
        trim(this.undo);
    }

    /**
     * Runs as a single mutate, so the new element and any texture variable that
     * defaultTextureReference creates are undone together.
     */
    public void addCube() {
        this.mutate(() -> {
            CrlBlockModel.Element element = new CrlBlockModel.Element();
            element.setName(this.nextCubeName());
            String texture = this.defaultTextureReference();
            for (CrlBlockModel.Facing facing : CrlBlockModel.Facing.values()) {
                CrlBlockModel.Face face = new CrlBlockModel.Face();
                // Every face maps the full 0 to 16 texture square.
                face.setUv(new float[]{0.0F, 0.0F, 16.0F, 16.0F});
                face.setTexture(texture);
                element.faces().put(facing, face);
            }
            this.model.addElement(element);
            this.selectedElementIndex = this.model.elements().size() - 1;
            this.selectedFace = CrlBlockModel.Facing.NORTH;
        });
    }

    /**
     * The copy is taken to be the last element, so the selection moves to the end of the list; the
     * selected face is kept.
     */
    public void duplicateSelected() {
        if (this.selectedElement() == null) {
            return;
        }
        this.mutate(() -> {
            this.model.duplicateElement(this.selectedElementIndex);
            this.selectedElementIndex = this.model.elements().size() - 1;
        });
    }

    /** Copies the current element without entering editor undo history. */
    public CrlBlockModel.Element copySelected() {
        CrlBlockModel.Element element = this.selectedElement();
        return element == null ? null : element.copy();
    }

    /**
     * The argument is copied again before adding, so one clipboard element can be pasted several
     * times without the pasted elements sharing state.
     */
    public void pasteElement(CrlBlockModel.Element copied) {
        if (copied == null) {
            return;
        }
        this.mutate(() -> {
            this.model.addElement(copied.copy());
            this.selectedElementIndex = this.model.elements().size() - 1;
            this.selectFirstAvailableFace();
        });
    }

    /**
     * Does nothing when no element is selected.
     */
    public void removeSelected() {
        if (this.selectedElement() == null) {
            return;
        }
        this.mutate(() -> {
            this.model.removeElement(this.selectedElementIndex);
            // Keeps the same index unless it now points past the end; for example, removing index
            // 2 of 3 selects index 1, and removing the only element gives -1.
            this.selectedElementIndex = Math.min(this.selectedElementIndex, this.model.elements().size() - 1);
            this.selectFirstAvailableFace();
        });
    }

    /**
     * Applies one brush stroke at the hit position as a single undoable step.
     * Returns whether the model was changed.
     */
    public boolean applyBrush(int elementIndex,
                              CrlBlockModel.Facing facing,
                              float hitX,
                              float hitY,
                              float hitZ,
                              BrushMode mode,
                              BrushSize brushSize,
                              String textureReference) {
        // An invalid index returns false before the null checks, so null arguments are only
        // rejected for a valid element.
        if (elementIndex < 0 || elementIndex >= this.model.elements().size()) {
            return false;
        }

        Objects.requireNonNull(facing, "facing");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(brushSize, "brushSize");

        // A one-slot array lets the lambda report its result, since a captured local cannot be
        // assigned. When the brush returns false the JSON is unchanged, so mutate records nothing.
        boolean[] changed = new boolean[]{false};
        this.mutate(() -> {
            changed[0] = switch (mode) {
                case ADD -> this.addBrush(elementIndex, facing, hitX, hitY, hitZ, brushSize, textureReference);
                case REPLACE -> this.replaceBrush(
                        elementIndex, facing, hitX, hitY, hitZ, brushSize, textureReference);
                case ERASE -> this.eraseBrush(elementIndex, facing, hitX, hitY, hitZ, brushSize);
            };
        });
        return changed[0];
    }

    /**
     * Blank or whitespace-only names are stored as null; requireElement throws before any history
     * is touched.
     */
    public void setElementName(String name) {
        CrlBlockModel.Element element = this.requireElement();
        String normalized = blankToNull(name);
        this.mutate(() -> element.setName(normalized));
    }
    /**
     * Axis 0, 1, 2 index x, y, z of the from array; only the minimum corner changes, and nothing
     * here checks that from stays at or below to.
     */
    public void setFrom(int axis, float value) {
        checkAxis(axis);
        checkFinite(value);
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> {
            float[] from = element.from();
            from[axis] = value;
            element.setFrom(from);
        });
    }
    /** Moves an element without resizing it by offsetting both bounds by the same amount. */
    public void translate(int axis, float delta) {
        checkAxis(axis);
        checkFinite(delta);
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> {
            float[] from = element.from();
            float[] to = element.to();
            // Both corners shift by the same delta; for example, delta 2 on axis 0 moves x from
            // 4..8 to 6..10.
            from[axis] += delta;
            to[axis] += delta;
            element.setFrom(from);
            element.setTo(to);
        });
    }
    /**
     * Size is measured from the current from corner; for example, from 4 with value 3 sets to 7. A
     * size of 0 is allowed and gives a flat element.
     */
    public void setSize(int axis, float value) {
        checkAxis(axis);
        checkFinite(value);
        if (value < 0.0F) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> {
            float[] to = element.to();
            to[axis] = element.from()[axis] + value;
            element.setTo(to);
        });
    }
    /**
     * Only finiteness is checked here; the effect of the amount on the bounds is left to the
     * element.
     */
    public void inflate(float amount) {
        checkFinite(amount);
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> element.inflate(amount));
    }
    /**
     * Null is accepted and passed through unchanged.
     */
    public void setShade(Boolean shade) {
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> element.setShade(shade));
    }
    /**
     * Validation runs in order: angle, then axis, then origin. Any failure throws before history
     * is touched, and the axis is lowercased so "X" is accepted as "x".
     */
    public void setRotation(String axis,
                            float angle,
                            float[] origin,
                            boolean rescale) {
        if (!isLegalElementAngle(angle)) {
            throw new IllegalArgumentException(
                    "Unsupported element rotation angle: " + angle);
        }
        String normalizedAxis = axis == null ? null : axis.toLowerCase(Locale.ROOT);
        if (normalizedAxis == null
                || !(normalizedAxis.equals("x")
                || normalizedAxis.equals("y")
                || normalizedAxis.equals("z"))) {
            throw new IllegalArgumentException("Rotation axis must be x, y, or z.");
        }
        if (origin == null || origin.length != 3) {
            throw new IllegalArgumentException("Rotation origin must contain x, y, and z.");
        }
        for (float value : origin) {
            checkFinite(value);
        }
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> element.setRotation(new CrlBlockModel.Rotation(
                angle, normalizedAxis, origin, rescale)));
    }

    /**
     * Removes the rotation by setting it to null as one undoable step.
     */
    public void clearRotation() {
        CrlBlockModel.Element element = this.requireElement();
        this.mutate(() -> element.setRotation(null));
    }
    /**
     * An existing face is returned without any history entry; only creating a missing face is
     * recorded.
     */
    public CrlBlockModel.Face ensureSelectedFace() {
        CrlBlockModel.Element element = this.requireElement();
        CrlBlockModel.Face existing = element.face(this.selectedFace);
        if (existing != null) {
            return existing;
        }
        this.mutate(this::ensureSelectedFaceWithoutHistory);
        return element.face(this.selectedFace);
    }
    /**
     * Records a step only when the face exists; selectedFace still names the removed side
     * afterwards.
     */
    public void removeSelectedFace() {
        CrlBlockModel.Element element = this.requireElement();
        if (element.face(this.selectedFace) != null) {
            this.mutate(() -> element.faces().remove(this.selectedFace));
        }
    }
    /**
     * Components 0 to 3 index the four UV values. Creating a missing face and setting the value
     * happen in one mutate, so they undo together; with no element selected, requireElement throws
     * from inside mutate before anything is pushed.
     */
    public void setFaceUv(int component, float value) {
        if (component < 0 || component > 3) {
            throw new IllegalArgumentException("UV component must be between 0 and 3.");
        }
        checkFinite(value);
        this.mutate(() -> {
            CrlBlockModel.Face face = this.ensureSelectedFaceWithoutHistory();
            float[] uv = face.uv();
            // A face without UVs starts from the full 0, 0, 16, 16 square before the single
            // component is overwritten.
            if (uv == null) {
                uv = new float[]{0.0F, 0.0F, 16.0F, 16.0F};
            }
            uv[component] = value;
            face.setUv(uv);
        });
    }
    public void resetFaceUv() {
        this.mutate(() -> this.ensureSelectedFaceWithoutHistory().setUv(new float[]{0.0F, 0.0F, 16.0F, 16.0F}));
    }
    /**
     * A bare name that matches a texture variable of the model gets a "#" prefix; for example,
     * "side" becomes "#side" when textures has a "side" key, while any other value is stored
     * trimmed but otherwise as given.
     */
    public void setFaceTexture(String texture) {
        String normalized = texture == null ? "" : texture.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Texture cannot be blank.");
        }
        if (!normalized.startsWith("#") && this.model.textures().containsKey(normalized)) {
            normalized = "#" + normalized;
        }
        String value = normalized;
        this.mutate(() -> this.ensureSelectedFaceWithoutHistory().setTexture(value));
    }
    /**
     * Blank clears the cullface; any other value must be recognised by Facing.byKey.
     */
    public void setFaceCullface(String cullface) {
        String normalized = blankToNull(cullface);
        if (normalized != null && CrlBlockModel.Facing.byKey(normalized) == null) {
            throw new IllegalArgumentException("Cullface must be a block face.");
        }
        this.mutate(() -> this.ensureSelectedFaceWithoutHistory().setCullface(normalized));
    }
    public void setFaceRotation(int rotation) {
        if (!isLegalFaceRotation(rotation)) {
            throw new IllegalArgumentException("Face rotation must be 0, 90, 180, or 270.");
        }
        this.mutate(() -> this.ensureSelectedFaceWithoutHistory().setRotation(rotation));
    }
    /**
     * Null clears the tint index; zero and positive values are stored.
     */
    public void setFaceTintIndex(Integer tintIndex) {
        if (tintIndex != null && tintIndex < 0) {
            throw new IllegalArgumentException("Tint index cannot be negative.");
        }
        this.mutate(() -> this.ensureSelectedFaceWithoutHistory().setTintIndex(tintIndex));
    }

    /**
     * Detaches the selected face's texture through the model, creating the
     * face first if it does not exist yet, and returns the model's result.
     */
    public String detachSelectedFaceTexture(String textureReference) {
        // Throws before anything changes when no element is selected.
        this.requireElement();
        if (this.selectedFaceValue() == null) {
            // A missing face is created in its own history step, so outside a coalesced edit the
            // detach that follows becomes a second, separate undo entry.
            this.ensureSelectedFace();
        }
        String[] result = new String[1];
        this.mutate(() -> result[0] = this.model.detachFaceTexture(
                this.selectedElementIndex, this.selectedFace, textureReference));
        return result[0];
    }
    /**
     * Blank parent strings are stored as null.
     */
    public void setParent(String parent) {
        String normalized = blankToNull(parent);
        this.mutate(() -> this.model.setParent(normalized));
    }
    public void setAmbientOcclusion(Boolean ambientOcclusion) {
        this.mutate(() -> this.model.setAmbientOcclusion(ambientOcclusion));
    }
    /**
     * Accepts only "front", "side" or blank, which is stored as null.
     */
    public void setGuiLight(String guiLight) {
        String normalized = blankToNull(guiLight);
        if (normalized != null && !normalized.equals("front") && !normalized.equals("side")) {
            throw new IllegalArgumentException("GUI light must be front, side, or inherited.");
        }
        this.mutate(() -> this.model.setGuiLight(normalized));
    }
    /**
     * Any non-blank value is stored trimmed, without validation.
     */
    public void setRenderType(String renderType) {
        String normalized = blankToNull(renderType);
        this.mutate(() -> this.model.setRenderType(normalized));
    }

    /** Starts grouping the following edits into one history entry. */
    public void beginCoalescedEdit() {
        // Nested calls are ignored, so the first call's snapshot stays the single before-state for
        // the whole group.
        if (this.coalescing) {
            return;
        }
        this.coalescing = true;
        this.coalescedBefore = this.state();
    }

    /**
     * Ending without a matching begin is a no-op.
     */
    public void endCoalescedEdit() {
        if (!this.coalescing) {
            return;
        }
        this.coalescing = false;

        State before = this.coalescedBefore;
        this.coalescedBefore = null;
        // A group that left the JSON unchanged records nothing and keeps the redo stack.
        if (before == null || before.json().equals(this.model.toJson())) {
            return;
        }

        this.undo.addLast(before);
        trim(this.undo);
        this.redo.clear();
    }

    /**
     * Change detection compares JSON only, so a mutation that changes just the selection is not
     * recorded, and the pre-change selection saved in the snapshot matters only when the model
     * also changed.
     */
    private void mutate(Runnable mutation) {
        if (this.coalescing) {
            mutation.run();
            return;
        }
        // The snapshot must be taken before the mutation runs, because restore relies on it to
        // bring back the earlier JSON and selection.
        State before = this.state();
        mutation.run();
        if (before.json().equals(this.model.toJson())) {
            return;
        }
        this.undo.addLast(before);
        trim(this.undo);
        // Any new recorded change makes the redo states unreachable, so they are discarded.
        this.redo.clear();
    }

    /**
     * Builds a cube outside the clicked face, then cuts a slab of the source under that cube so
     * the source's clicked face can be dropped only where the cube touches it. The source is
     * replaced in order by its remaining pieces, then the slab, then the new cube. For example, a
     * 0..16 source hit on UP at (8.3, 16, 8.7) with a 2x2x2 brush gives the addition x 7..9, y
     * 16..18, z 7..9 and the anchor x 7..9, y 15..16, z 7..9.
     */
    private boolean addBrush(int elementIndex,
                             CrlBlockModel.Facing facing,
                             float hitX,
                             float hitY,
                             float hitZ,
                             BrushSize brushSize,
                             String textureReference) {
        CrlBlockModel.Element source = this.model.elements().get(elementIndex);
        Box sourceBounds = Box.of(source);
        Box addition = outsideBrushBounds(sourceBounds, facing, hitX, hitY, hitZ, brushSize);
        if (addition == null) {
            return false;
        }

        String texture = normaliseBrushTexture(textureReference);
        Box anchor = insideAnchorBounds(sourceBounds, addition, facing);
        if (anchor == null) {
            return false;
        }
        List<CrlBlockModel.Element> replacements = copiedSegments(
                source, subtract(sourceBounds, anchor));

        // The slice of the source under the addition loses its clicked face,
        // which now lies against the added cube.
        CrlBlockModel.Element attachedSource = segment(source, anchor);
        attachedSource.faces().remove(facing);
        replacements.add(attachedSource);

        CrlBlockModel.Element additionElement = texturedBrushElement(
                source, addition, texture, "Added pixel");

        // The added cube's face toward the source is dropped as well, so the
        // shared plane has no quads on either cube.
        additionElement.faces().remove(opposite(facing));
        replacements.add(additionElement);
        this.model.replaceElement(elementIndex, replacements);
        // The added cube is last in the replacement list, so this index selects it.
        this.selectedElementIndex = elementIndex + replacements.size() - 1;
        this.selectedFace = facing;
        return true;
    }

    /**
     * Cuts the brush box out of the source and puts a new fully textured element in its place; the
     * new element has six fresh faces, so the source's face settings are not carried into the
     * replaced region.
     */
    private boolean replaceBrush(int elementIndex,
                                 CrlBlockModel.Facing facing,
                                 float hitX,
                                 float hitY,
                                 float hitZ,
                                 BrushSize brushSize,
                                 String textureReference) {
        CrlBlockModel.Element source = this.model.elements().get(elementIndex);
        Box sourceBounds = Box.of(source);
        Box replacementBounds = insideBrushBounds(sourceBounds, facing, hitX, hitY, hitZ, brushSize);
        if (replacementBounds == null) {
            return false;
        }
        String texture = normaliseBrushTexture(textureReference);
        List<CrlBlockModel.Element> replacements = copiedSegments(
                source, subtract(sourceBounds, replacementBounds));

        replacements.add(texturedBrushElement(source, replacementBounds, texture, "Replaced pixel"));

        this.model.replaceElement(elementIndex, replacements);
        this.selectedElementIndex = elementIndex + replacements.size() - 1;
        this.selectedFace = facing;
        return true;
    }

    /**
     * Cuts the brush box out of the source and discards it; if the box covers the whole source,
     * the list is empty and the element disappears.
     */
    private boolean eraseBrush(int elementIndex,
                               CrlBlockModel.Facing facing,
                               float hitX,
                               float hitY,
                               float hitZ,
                               BrushSize brushSize) {
        CrlBlockModel.Element source = this.model.elements().get(elementIndex);
        Box sourceBounds = Box.of(source);
        Box removalBounds = insideBrushBounds(sourceBounds, facing, hitX, hitY, hitZ, brushSize);
        if (removalBounds == null) {
            return false;
        }

        List<CrlBlockModel.Element> replacements = copiedSegments(
                source, subtract(sourceBounds, removalBounds));
        this.model.replaceElement(elementIndex, replacements);
        // When the element vanished, the index is clamped to the new list, giving -1 for an empty
        // model; otherwise the first remaining piece, which now sits at the same index, stays
        // selected.
        this.selectedElementIndex = replacements.isEmpty()
                ? Math.min(elementIndex, this.model.elements().size() - 1) : elementIndex;
        this.selectFirstAvailableFace();
        return true;
    }

    /**
     * One copy of the source per box, in the same order as the boxes.
     */
    private static List<CrlBlockModel.Element> copiedSegments(CrlBlockModel.Element source,
                                                              List<Box> boxes) {
        List<CrlBlockModel.Element> segments = new ArrayList<>(boxes.size());
        for (Box box : boxes) {
            segments.add(segment(source, box));
        }
        return segments;
    }

    /**
     * Only the bounds change; faces and other settings come over from the copy as they are.
     */
    private static CrlBlockModel.Element segment(CrlBlockModel.Element source, Box bounds) {
        CrlBlockModel.Element segment = source.copy();
        segment.setFrom(bounds.from());
        segment.setTo(bounds.to());
        return segment;
    }

    /**
     * The name comes from the source when it has one; for example, source "Base" with fallback
     * "Added pixel" gives "Base added pixel", and an unnamed source gives "Added pixel". Shade and
     * rotation come from the source, and all six faces map the whole texture.
     */
    private static CrlBlockModel.Element texturedBrushElement(CrlBlockModel.Element source,
                                                              Box bounds,
                                                              String texture,
                                                              String fallbackName) {
        CrlBlockModel.Element element = new CrlBlockModel.Element();
        element.setName(source.name() == null || source.name().isBlank()
                ? fallbackName : source.name() + " " + fallbackName.toLowerCase(Locale.ROOT));
        element.setFrom(bounds.from());
        element.setTo(bounds.to());
        element.setShade(source.shade());
        if (source.rotation() != null) {
            CrlBlockModel.Rotation rotation = source.rotation();
            element.setRotation(new CrlBlockModel.Rotation(
                    rotation.angle(), rotation.axis(), rotation.origin(), rotation.rescale()));
        }
        for (CrlBlockModel.Facing facing : CrlBlockModel.Facing.values()) {
            CrlBlockModel.Face face = new CrlBlockModel.Face();
            face.setUv(new float[]{0.0F, 0.0F, 16.0F, 16.0F});
            face.setTexture(texture);
            element.faces().put(facing, face);
        }
        return element;
    }

    /**
     * Splits source minus removal into up to six boxes that do not overlap. Full slabs are taken
     * on both X sides of the overlap, then Y slabs within the overlap's X range, then Z slabs
     * within its X and Y range. For example, a 0..16 cube minus x 7..9, y 15..16, z 7..9 gives
     * five pieces, because the slab above y 16 has no volume.
     */
    private static List<Box> subtract(Box source, Box removal) {
        Box overlap = source.intersection(removal);
        if (overlap == null) {
            // With no overlap, the source comes back whole as a single box.
            return List.of(source);
        }
        List<Box> result = new ArrayList<>(6);
        addIfVolume(result, new Box(source.minX, overlap.minX, source.minY, source.maxY, source.minZ, source.maxZ));
        addIfVolume(result, new Box(overlap.maxX, source.maxX, source.minY, source.maxY, source.minZ, source.maxZ));
        addIfVolume(result, new Box(overlap.minX, overlap.maxX, source.minY, overlap.minY, source.minZ, source.maxZ));
        addIfVolume(result, new Box(overlap.minX, overlap.maxX, overlap.maxY, source.maxY, source.minZ, source.maxZ));
        addIfVolume(result, new Box(overlap.minX, overlap.maxX, overlap.minY, overlap.maxY, source.minZ, overlap.minZ));
        addIfVolume(result, new Box(overlap.minX, overlap.maxX, overlap.minY, overlap.maxY, overlap.maxZ, source.maxZ));
        return result;
    }

    /**
     * Drops slabs that are empty or thinner than EPSILON, such as one on a side where the removal
     * touches the source edge.
     */
    private static void addIfVolume(List<Box> boxes, Box candidate) {
        if (candidate.isVolume()) {
            boxes.add(candidate);
        }
    }

    /**
     * Finds the region inside the source that the brush covers: every axis is centred on the hit
     * and clamped to the source, then the clicked axis is pushed to the clicked side. For example,
     * source z 0..16 with brush z 3 hit on NORTH takes z 0..3. Returns null when the source is
     * flat on any axis.
     */
    private static Box insideBrushBounds(Box source,
                                         CrlBlockModel.Facing facing,
                                         float hitX,
                                         float hitY,
                                         float hitZ,
                                         BrushSize brushSize) {
        Span x = insideSpan(source.minX, source.maxX, brushSize.x(), hitX);
        Span y = insideSpan(source.minY, source.maxY, brushSize.y(), hitY);
        Span z = insideSpan(source.minZ, source.maxZ, brushSize.z(), hitZ);
        if (x == null || y == null || z == null) {
            return null;
        }
        // The brush is anchored on the clicked side: north takes the
        // northernmost Z pixels, up takes the highest Y pixels, and so on.
        switch (facing) {
            case SOUTH -> z = new Span(Math.max(source.minZ, source.maxZ - z.length()), source.maxZ);
            case NORTH -> z = new Span(source.minZ, Math.min(source.maxZ, source.minZ + z.length()));
            case EAST -> x = new Span(Math.max(source.minX, source.maxX - x.length()), source.maxX);
            case WEST -> x = new Span(source.minX, Math.min(source.maxX, source.minX + x.length()));
            case UP -> y = new Span(Math.max(source.minY, source.maxY - y.length()), source.maxY);
            case DOWN -> y = new Span(source.minY, Math.min(source.maxY, source.minY + y.length()));
            default -> {
            }
        }
        Box result = new Box(x.start, x.end, y.start, y.end, z.start, z.end);
        return result.isVolume() ? result : null;
    }

    /**
     * Because the inside spans are computed first, a source that is flat on any axis, including
     * the clicked one, gives null and receives no addition. The other two axes stay clamped to the
     * source, so the addition is never wider than the clicked face.
     */
    private static Box outsideBrushBounds(Box source,
                                          CrlBlockModel.Facing facing,
                                          float hitX,
                                          float hitY,
                                          float hitZ,
                                          BrushSize brushSize) {
        Span x = insideSpan(source.minX, source.maxX, brushSize.x(), hitX);
        Span y = insideSpan(source.minY, source.maxY, brushSize.y(), hitY);
        Span z = insideSpan(source.minZ, source.maxZ, brushSize.z(), hitZ);
        if (x == null || y == null || z == null) {
            return null;
        }

        // Unlike replacement, addition extends outward from the source's clicked
        // face. The addition is clamped to the model-space limits, and nothing is
        // added when the face already lies on a limit.
        switch (facing) {
            case SOUTH -> z = outsideSpan(source.maxZ, brushSize.z(), true);
            case NORTH -> z = outsideSpan(source.minZ, brushSize.z(), false);
            case EAST -> x = outsideSpan(source.maxX, brushSize.x(), true);
            case WEST -> x = outsideSpan(source.minX, brushSize.x(), false);
            case UP -> y = outsideSpan(source.maxY, brushSize.y(), true);
            case DOWN -> y = outsideSpan(source.minY, brushSize.y(), false);
            default -> {
            }
        }
        if (x == null || y == null || z == null) {
            return null;
        }
        Box result = new Box(x.start, x.end, y.start, y.end, z.start, z.end);
        return result.isVolume() ? result : null;
    }

    /**
     * The slab on the clicked side has the addition's cross-section and is one pixel thick, or the
     * full source thickness when the source is thinner than that. For example, a source with y
     * 0..0.5 hit on UP gets a slab with y 0..0.5.
     */
    private static Box insideAnchorBounds(Box source, Box addition, CrlBlockModel.Facing facing) {
        return switch (facing) {
            case SOUTH -> {
                float thickness = Math.min(1.0F, source.maxZ - source.minZ);
                yield new Box(addition.minX, addition.maxX, addition.minY,
                        addition.maxY, source.maxZ - thickness, source.maxZ);
            }
            case NORTH -> {
                float thickness = Math.min(1.0F, source.maxZ - source.minZ);
                yield new Box(addition.minX, addition.maxX, addition.minY,
                        addition.maxY, source.minZ, source.minZ + thickness);
            }
            case EAST -> {
                float thickness = Math.min(1.0F, source.maxX - source.minX);
                yield new Box(source.maxX - thickness, source.maxX, addition.minY,
                        addition.maxY, addition.minZ, addition.maxZ);
            }
            case WEST -> {
                float thickness = Math.min(1.0F, source.maxX - source.minX);
                yield new Box(source.minX, source.minX + thickness, addition.minY,
                        addition.maxY, addition.minZ, addition.maxZ);
            }
            case UP -> {
                float thickness = Math.min(1.0F, source.maxY - source.minY);
                yield new Box(addition.minX, addition.maxX, source.maxY - thickness,
                        source.maxY, addition.minZ, addition.maxZ);
            }
            case DOWN -> {
                float thickness = Math.min(1.0F, source.maxY - source.minY);
                yield new Box(addition.minX, addition.maxX, source.minY,
                        source.minY + thickness, addition.minZ, addition.maxZ);
            }
        };
    }

    /** Returns a clamped brush span inside the original bounds. */
    private static Span insideSpan(float minimum, float maximum, int requestedLength, float hit) {
        float available = maximum - minimum;
        // A flat or inverted source extent has no room for a brush.
        if (available <= EPSILON) {
            return null;
        }
        float length = Math.min(requestedLength, available);
        // Integer division centres the brush; for example, length 3 at hit 5.7 gives floor 5 minus
        // 1, so 4..7. At hit 15.2 on 0..16, preferred 14 is clamped to 13, so 13..16.
        float preferred = (float) Math.floor(hit) - requestedLength / 2;
        float start = clamp(preferred, minimum, maximum - length);
        return new Span(start, start + length);
    }

    /**
     * Extends away from the face edge by the brush length and stops at the model limits; for
     * example, edge 31 with length 4 upward gives 31..32, and edge 32 gives null because nothing
     * is left to add.
     */
    private static Span outsideSpan(float edge, int requestedLength, boolean positive) {
        if (positive) {
            float end = Math.min(MAX_MODEL_COORDINATE, edge + requestedLength);
            return end - edge > EPSILON ? new Span(edge, end) : null;
        }
        float start = Math.max(MIN_MODEL_COORDINATE, edge - requestedLength);
        return edge - start > EPSILON ? new Span(start, edge) : null;
    }

    /**
     * Used by addBrush to drop the added cube's face that points back into the source.
     */
    private static CrlBlockModel.Facing opposite(CrlBlockModel.Facing facing) {
        return switch (facing) {
            case SOUTH -> CrlBlockModel.Facing.NORTH;
            case NORTH -> CrlBlockModel.Facing.SOUTH;
            case EAST -> CrlBlockModel.Facing.WEST;
            case WEST -> CrlBlockModel.Facing.EAST;
            case UP -> CrlBlockModel.Facing.DOWN;
            case DOWN -> CrlBlockModel.Facing.UP;
        };
    }

    /**
     * Blank falls back to the default variable, which may create one in the model. Otherwise this
     * uses the same "#" prefixing rule as setFaceTexture.
     */
    private String normaliseBrushTexture(String textureReference) {
        if (textureReference == null || textureReference.isBlank()) {
            return this.defaultTextureReference();
        }
        String normalized = textureReference.trim();
        return normalized.startsWith("#") || !this.model.textures().containsKey(normalized)
                ? normalized : "#" + normalized;
    }

    /**
     * Half-open style start and end along one axis; length is end minus start.
     */
    private record Span(float start, float end) {
        float length() {
            return this.end - this.start;
        }
    }

    /**
     * from is taken as the minimum and to as the maximum without reordering, so an element whose
     * from exceeds to on an axis gets a negative extent that insideSpan rejects.
     */
    private record Box(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        static Box of(CrlBlockModel.Element element) {
            float[] from = element.from();
            float[] to = element.to();
            return new Box(from[0], to[0], from[1], to[1], from[2], to[2]);
        }

        /**
         * Fresh arrays on each call, so elements given these bounds do not share an array with
         * each other.
         */
        float[] from() { return new float[]{this.minX, this.minY, this.minZ}; }
        float[] to() { return new float[]{this.maxX, this.maxY, this.maxZ}; }

        boolean isVolume() {
            return this.maxX - this.minX > EPSILON
                    && this.maxY - this.minY > EPSILON
                    && this.maxZ - this.minZ > EPSILON;
        }

        /**
         * Null when the boxes only touch or miss each other, which subtract treats as nothing to
         * cut.
         */
        Box intersection(Box other) {
            Box intersection = new Box(
                    Math.max(this.minX, other.minX), Math.min(this.maxX, other.maxX),
                    Math.max(this.minY, other.minY), Math.min(this.maxY, other.maxY),
                    Math.max(this.minZ, other.minZ), Math.min(this.maxZ, other.maxZ));
            return intersection.isVolume() ? intersection : null;
        }
    }

    /**
     * Captures the JSON and selection that undo and redo restore together.
     */
    private State state() {
        return new State(this.model.toJson(), this.selectedElementIndex, this.selectedFace);
    }

    private void restore(State state) {
        // Parses a new model instead of editing the old one, so the restored model shares no
        // objects with the previous one.
        this.model = CrlBlockModel.parse(state.json());
        // The saved index is clamped to the restored list; for example, 5 with three elements
        // becomes 2, and a saved -1 becomes 0 whenever elements exist.
        this.selectedElementIndex = this.model.elements().isEmpty()
                ? -1 : Math.max(0, Math.min(state.selectedElementIndex(), this.model.elements().size() - 1));
        this.selectedFace = state.selectedFace();
    }

    /**
     * Removes from the front, which holds the oldest states.
     */
    private static void trim(java.util.Deque<State> history) {
        while (history.size() > HISTORY_LIMIT) {
            history.removeFirst();
        }
    }

    private CrlBlockModel.Element requireElement() {
        CrlBlockModel.Element element = this.selectedElement();
        if (element == null) {
            throw new IllegalStateException("Select or add a cube first.");
        }
        return element;
    }

    /**
     * Creates the selected face with the full UV square and the default texture. It records no
     * history itself, so it must run inside mutate for the creation to be undoable.
     */
    private CrlBlockModel.Face ensureSelectedFaceWithoutHistory() {
        CrlBlockModel.Element element = this.requireElement();
        CrlBlockModel.Face face = element.face(this.selectedFace);
        if (face == null) {
            face = new CrlBlockModel.Face();
            face.setUv(new float[]{0.0F, 0.0F, 16.0F, 16.0F});
            face.setTexture(this.defaultTextureReference());
            element.faces().put(this.selectedFace, face);
        }
        return face;
    }

    /**
     * Keeps the current face if the element has it; otherwise takes the first key in the faces
     * map's iteration order, or NORTH when the element has no faces.
     */
    private void selectFirstAvailableFace() {
        CrlBlockModel.Element element = this.selectedElement();
        if (element == null || element.faces().containsKey(this.selectedFace)) {
            return;
        }
        this.selectedFace = element.faces().keySet().stream().findFirst()
                .orElse(CrlBlockModel.Facing.NORTH);
    }

    /**
     * Starts at element count plus one and counts up past taken names, comparing
     * case-insensitively; for example, elements "Cube 1" and "Cube 3" give "Cube 4".
     */
    private String nextCubeName() {
        int suffix = this.model.elements().size() + 1;
        String name = "Cube " + suffix;
        while (this.hasElementNamed(name)) {
            name = "Cube " + (++suffix);
        }
        return name;
    }

    private boolean hasElementNamed(String name) {
        for (CrlBlockModel.Element element : this.model.elements()) {
            if (name.equalsIgnoreCase(element.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first texture variable other than "particle", in the textures map's iteration
     * order. If there is none, it adds "all", or "all_2", "all_3" and so on if those are taken,
     * pointing at the inferred path. This adds to the model, so callers run it inside mutate.
     */
    private String defaultTextureReference() {
        String variable = this.model.textures().keySet().stream()
                .filter(name -> !name.equals("particle"))
                .findFirst()
                .orElseGet(() -> {
                    String name = "all";
                    int suffix = 2;
                    while (this.model.textures().containsKey(name)) {
                        name = "all_" + suffix++;
                    }
                    this.model.textures().put(name, this.inferredTexturePath());
                    return name;
                });
        return "#" + variable;
    }

    /**
     * Strips a leading "models/" and a trailing ".json"; for example,
     * "mymod:models/block/lamp.json" becomes "mymod:block/lamp".
     */
    private String inferredTexturePath() {
        Identifier id = Identifier.parse(this.resourceId);
        String path = id.getPath();
        if (path.startsWith("models/")) {
            path = path.substring("models/".length());
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }
        return id.getNamespace() + ":" + path;
    }

    /**
     * NaN matches none of the listed values, so it is rejected.
     */
    private static boolean isLegalElementAngle(float angle) {
        for (float legal : LEGAL_ELEMENT_ANGLES) {
            if (Float.compare(angle, legal) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLegalFaceRotation(int rotation) {
        for (int legal : LEGAL_FACE_ROTATIONS) {
            if (rotation == legal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Axis indices follow from and to arrays: 0 is x, 1 is y, 2 is z.
     */
    private static void checkAxis(int axis) {
        if (axis < 0 || axis > 2) {
            throw new IllegalArgumentException("Axis must be between 0 and 2.");
        }
    }

    /**
     * Rejects NaN and both infinities before they can reach the model.
     */
    private static void checkFinite(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Value must be finite.");
        }
    }

    /**
     * If minimum exceeds maximum the result is minimum; insideSpan avoids that because its length
     * never exceeds the available extent.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Trims the value and turns empty results into null, which the setters store as an unset
     * property.
     */
    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Selection is stored with the JSON so that undo puts the user back on the element and face
     * they were editing.
     */
    private record State(String json, int selectedElementIndex, CrlBlockModel.Facing selectedFace) {
    }
}

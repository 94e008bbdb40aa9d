/*
 * Edits one block model inside a Minecraft screen: a CrlModelEditorSession holds the model,
 * selection, undo history and dirty flag, and most buttons, text fields, brushes and gizmo drags
 * turn into calls on it. Layout runs in a fixed order: CrlEditorLayout bounds first, then
 * layoutControls fills the Rect fields, then rebuildHits records each clickable Rect with its
 * action, so both must run again together after a resize or an inspector scroll. Each viewport
 * frame projects every element in software, sorts the faces far to near into projectedFaces and
 * paints them, and clicks and the paint-host queries later pick from that same list. Text fields
 * buffer typed characters until commitField parses and applies them, and save, close, Tab and any
 * click first try that commit. In embedded mode a host ViewportController handles reset, framing,
 * grid and surface picking, and the package-level methods near the end let the host drive the
 * shared camera.
 */
package com.solvara.client;
import com.mojang.blaze3d.platform.InputConstants;
import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Client-only screen for editing block models.
 */
public final class ModelEditorScreen extends Screen {
    /**
     * ARGB text colours for labels. TEXT_DIM, GREEN and RED hold the same values as
     * COLOR_STATUS_INFO, COLOR_STATUS_SUCCESS and COLOR_STATUS_ERROR further down, so status
     * messages and labels share one palette.
     */
    private static final int TEXT = -3092786;
    private static final int TEXT_BRIGHT = 0xFFFFFFFF;
    private static final int TEXT_DIM = -7764089;
    private static final int GREEN = -8795797;
    private static final int RED = -2072480;
    private static final int GOLD = -2513855;
    /**
     * Fill drawn behind the selected row of the object list, under its GOLD outline.
     */
    private static final int SELECT_FILL = 1145008040;
    /**
     * How long the saved message stays up: setTransientStatus stamps an expiry this far ahead, and
     * expireStatus, run each tick, then replaces the message with the ready text.
     */
    private static final long SAVED_STATUS_MS = 2000L;
    /**
     * Vertical pitch of one object list row in pixels. Click mapping, drawing and objectRows all
     * divide by it; with the 62 pixel list from layoutInspector, 62 / 18 gives 3 visible rows.
     */
    private static final int OBJECT_ROW_HEIGHT = 18;
    /**
     * The palette is a single column; drawTexturePalette and paletteCell use this count, while
     * selectPaletteTexture measures the grid as one cell wide.
     */
    private static final int PALETTE_COLUMNS = 1;
    /**
     * Spacing between palette cells and the inset above the first cell, both in pixels;
     * paletteRows, paletteCell and selectPaletteTexture use the same pair, so drawn cells and
     * clickable cells line up.
     */
    private static final int PALETTE_GAP = 3;
    private static final int PALETTE_MARGIN = 3;
    /**
     * Length of a move or scale handle in model units. gizmoUnitsPerPixel divides it by the
     * handle's on-screen length, so a handle that projects to 30 pixels gives 6 / 30 = 0.2 units
     * per pixel of drag.
     */
    private static final double GIZMO_ARM = 6.0D;
    /**
     * Pick radius in pixels around each handle tip. The rotation rings use a tighter band of
     * max(4, 9 * 0.65) = 5.85 pixels from the ring.
     */
    private static final double GIZMO_GRAB = 9.0D;
    /**
     * Pixel widths of gizmo strokes and of the outline around faces of the selected element; faces
     * of other elements get a 1 pixel outline.
     */
    private static final int GIZMO_THICKNESS = 3;
    private static final int SELECTION_THICKNESS = 2;
    /**
     * Starting camera angles, 38 and -24 degrees converted to radians. resetView and
     * recenterSharedViewport restore them.
     */
    private static final double DEFAULT_YAW = Math.toRadians(38.0);
    private static final double DEFAULT_PITCH = Math.toRadians(-24.0);
    /**
     * Each rotation ring is approximated by 48 straight segments of 7.5 degrees; drawing and
     * hit-testing walk the same segments, so the ring that is seen is the ring that is grabbed.
     */
    private static final int ROTATION_RING_SEGMENTS = 48;
    /**
     * In perspective mode a textured face is cut into a 4 by 4 grid of 16 affine patches, which
     * approximates foreshortening that one affine blit cannot show; orthographic mode uses a
     * single patch.
     */
    private static final int PERSPECTIVE_SUBDIVISIONS = 4;
    /**
     * Smallest scale a label may shrink to before drawFittedText starts cutting characters off
     * instead.
     */
    private static final float MIN_LABEL_SCALE = 0.62F;

    /**
     * Screen rectangles for each control, all set by layoutControls and null until init runs.
     * Inspector rectangles move with inspectorScroll, and the Hit list keeps the Rect objects
     * current when rebuildHits ran, so every layout pass must be followed by rebuildHits.
     */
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
    /**
     * Position, size and rotation-origin fields, one Rect per axis, indexed 0 for x to 2 for z
     * like Field.FROM_X plus the axis.
     */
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
    /**
     * Brush size fields per axis, in the same x, y, z order as brushSize.
     */
    private final Rect[] R_BRUSH_SIZE = new Rect[3];
    private Rect R_FACE_HEADER;
    private Rect R_TEXTURE;
    /**
     * The four uv number boxes, indexed like Field.UV_0 to UV_3 and like the face's uv array.
     */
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
    /**
     * Inspector undo and redo run the same methods with the same enabled checks as the toolbar's
     * R_TOOL_UNDO and R_TOOL_REDO.
     */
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
    /**
     * Viewport, palette and status areas come straight from CrlEditorLayout bounds; the viewport
     * is the target of project, and in embedded mode the host's controller picks inside it too.
     */
    private Rect R_VIEWPORT;
    private Rect R_PALETTE;
    private Rect R_STATUS;

    /**
     * Order in which the face buttons cycle, and also the row order of the vertex index table in
     * addProjectedFaces, where index 0 is the north face, so the two must stay aligned.
     */
    private static final CrlBlockModel.Facing[] FACE_ORDER = {CrlBlockModel.Facing.NORTH, CrlBlockModel.Facing.EAST, CrlBlockModel.Facing.SOUTH, CrlBlockModel.Facing.WEST, CrlBlockModel.Facing.UP, CrlBlockModel.Facing.DOWN};
    /**
     * These are the five allowed element rotation angles, in 22.5 degree steps between -45 and 45.
     * LEGAL_ANGLES holds the same values. These are the only element rotation angles that
     * snapping accepts.
     */
    private static final float[] ROTATION_ANGLES = {-45F, -22.5F, 0F, 22.5F, 45F};

    /**
     * Screen that finish returns to when no closeHandler was given.
     */
    private final Screen parent;
    private final String friendlyName;
    /**
     * Passed as the last argument of the info message in showModelInfo.
     */
    private final String sourceLabel;
    /**
     * Holds the model, selection, undo history and dirty flag; the screen reads it every frame and
     * writes to it through each edit.
     */
    private final CrlModelEditorSession session;
    /**
     * Called with the model JSON by save, and by onClose when the model is dirty.
     */
    private final SaveHandler saveHandler;
    /**
     * Maps a resolved texture reference to a drawable Identifier, or null when none is available;
     * a null resolver passed to the constructor becomes one that always returns null, so every
     * face and palette cell falls back to a flat colour.
     */
    private final Function<String, Identifier> previewResolver;
    /**
     * True when a host screen supplies the 3D view: extractBackground then skips drawViewport, the
     * projection toggle is disabled, and viewport clicks try the host's picker first.
     */
    private final boolean embedded;
    /**
     * When set, finish runs it instead of returning to parent.
     */
    private final Runnable closeHandler;
    /**
     * Host viewport used only when embedded is true; each delegating method also checks it for
     * null and otherwise falls back to this screen's own camera state.
     */
    private final ViewportController viewportController;
    /**
     * Clickable regions in the order rebuildHits added them. mouseClicked and drawHover both take
     * the first Rect that contains the point, so an earlier entry wins on overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Faces from the latest viewport draw, sorted far to near. Picking for clicks and for the
     * paint host reads this list, so before anything has been drawn it is empty and those picks
     * find nothing.
     */
    private final List<ProjectedFace> projectedFaces = new ArrayList<>();
    /**
     * Element held by Copy for Paste; it lives only as long as this screen and enables the Paste
     * button while set.
     */
    private CrlBlockModel.Element copiedElement;

    /**
     * Text field being edited; NONE means keys go to the shortcuts in keyPressed. fieldBuffer
     * holds the typed text until commitField applies it or Escape discards it.
     */
    private Field focusedField = Field.NONE;
    private String fieldBuffer = "";
    // Caret position and selection anchor within fieldBuffer.
    private int fieldCursor;
    private int fieldAnchor;

    /**
     * Message in the status bar and its colour. statusUntil is a wall-clock expiry in
     * milliseconds, and 0 when the message stays until replaced.
     */
    private Component status;
    private int statusColor = TEXT_DIM;
    private long statusUntil;
    /**
     * Rect under the mouse from the last drawHover call, read by drawStatus to show that control's
     * tip.
     */
    private Rect hovered;
    /**
     * Index of the first object list row shown.
     */
    private int objectScroll;
    /**
     * Palette row index of the first visible cell.
     */
    private int paletteScroll;
    /**
     * Inspector content offset in pixels, clamped by layoutInspector; inspectorContentHeight is
     * the full unscrolled height it measured.
     */
    private int inspectorScroll;
    private int inspectorContentHeight;
    /**
     * Layout bounds recomputed from width and height on init and on resize.
     */
    private CrlEditorLayout editorLayout;
    /**
     * Drag mode chosen when a button went down in the viewport; mouseDragged dispatches on it and
     * mouseReleased ends it.
     */
    private Drag drag = Drag.NONE;
    /**
     * Camera state read by project: yaw and pitch in radians, zoom as a multiplier on
     * viewportScale kept within 0.15 to 8, and panX and panY as a pixel offset of the view centre.
     */
    private double yaw = DEFAULT_YAW;
    private double pitch = DEFAULT_PITCH;
    private double zoom = 1.0;
    private double panX;
    private double panY;
    /**
     * Perspective on or off for project and drawTexturedFace; showGrid is this screen's own grid
     * flag, used unless a host controller takes over.
     */
    private boolean perspective = true;
    private boolean showGrid = true;
    /**
     * While the first-run notice is up, keyPressed and mouseClicked send every event to it and to
     * nothing else.
     */
    private boolean noticeVisible;
    /**
     * Set by the notice checkbox; dismissNotice saves the preference only when this is true.
     */
    private boolean noticeDontShowAgain;
    /**
     * Notice rectangles, set by layoutNotice on init and on resize.
     */
    private Rect noticePanel;
    private Rect noticeCheckbox;
    private Rect noticeOk;

    /**
     * View toggles: solid fills front faces and hides back faces, otherwise only outlines are
     * drawn; checker draws a checker backdrop behind palette cells.
     */
    private boolean solid = true;
    private boolean checker = true;
    /**
     * Two-step save guard. save sets it after reporting validation problems so the next save
     * writes anyway; every model edit clears it, so the warning comes back after further changes.
     */
    private boolean validationArmed;
    /**
     * Active brush. SELECT makes viewport clicks select faces; the others edit geometry through
     * session.applyBrush at the clicked point.
     */
    private BrushTool brushTool = BrushTool.SELECT;
    /**
     * Axis colours in ARGB, indexed 0 for X, 1 for Y and 2 for Z; gizmo handles, rings and the
     * triad use the same index.
     * AXIS_COLOURS and AXIS_NAMES are indexed 0, 1 and 2 for x, y and z, matching the
     * three-element R_FROM, R_SIZE and R_ORIGIN arrays.
     */
    private static final int[] AXIS_COLOURS = {-1811883, -9383061, -10246162};
    /**
     * Axis names as passed to the session in rotations and compared against the stored axis in
     * stepRotation.
     */
    private static final String[] AXIS_NAMES = {"x", "y", "z"};

    /**
     * Angle list walked by stepRotation; index 3 is +22.5, where a newly chosen axis starts.
     */
    private static final float[] LEGAL_ANGLES = {-45F, -22.5F, 0F, 22.5F, 45F};
    private static final float[] SNAP_STEPS = {1F, 0.5F, 0.25F, 0F}; // 0 = free dragging
    /**
     * Index into SNAP_STEPS; it starts at 0, a 1 unit step.
     */
    private int snapIndex;
    /**
     * Active gizmo. NONE hides it; MOVE and SCALE drag handles, and ROTATE steps the angle on each
     * ring click.
     */
    private TransformTool transformTool = TransformTool.NONE;
    /**
     * Axis being dragged, 0 to 2, or -1 between drags; applyGizmoDrag does nothing while it is -1.
     */
    private int gizmoAxis = -1;
    /**
     * Axis coordinate under the pointer when the drag began, subtracted from later readings so the
     * element does not jump by the grab offset.
     */
    private double gizmoGrabValue;
    /**
     * Element from and size along gizmoAxis at drag start; each drag event recomputes from these
     * instead of adding to the previous result.
     */
    private float gizmoStartFrom;
    private float gizmoStartSize;
    /**
     * Brush extent per axis, each kept within 1 to 48 by parseBrushSize.
     */
    private final int[] brushSize = {1, 1, 1};
    /**
     * Texture reference the painting brushes apply; set from the selected face on construction, on
     * a texture commit and on a palette click, and it may be null.
     */
    private String brushTexture;
    /**
     * Texture variables from the parent chain, read once at construction from the model as loaded.
     */
    private final Map<String, String> inheritedTextures;

    /**
     * Standalone screen: not embedded, no close handler and no host viewport, so it draws and
     * picks its own view and finish returns to parent.
     */
    public ModelEditorScreen(Screen parent, String resourceId, String friendlyName, String sourceLabel, String json, SaveHandler saveHandler, Function<String, Identifier> previewResolver) {
        this(parent, resourceId, friendlyName, sourceLabel, json, saveHandler, previewResolver, false, null, null);
    }

    /**
     * Receives the whole model JSON. A thrown IOException or runtime exception is shown in the
     * status bar and leaves the session dirty, because markSaved is not reached.
     */
    @FunctionalInterface
    public interface SaveHandler {
        void save(String json) throws IOException;
    }

    /**
     * Host-side 3D view for embedded mode; pickModelSurface returns the model point and facing
     * under the pointer, or null for a miss.
     */
    interface ViewportController {
        void resetView();

        void frameView();

        void toggleGrid();

        boolean gridVisible();

        Texture3DViewport.ModelHit pickModelSurface(double x, double y);
    }

    /**
     * Order matters: the session must exist before inheritedTextures and adoptInheritedGeometry
     * read it, and adoptInheritedGeometry may swap in parent or generated elements, so
     * brushTexture is taken only after that.
     */
    ModelEditorScreen(Screen parent, String resourceId, String friendlyName, String sourceLabel, String json, SaveHandler saveHandler, Function<String, Identifier> previewResolver, boolean embedded, Runnable closeHandler, ViewportController viewportController) {
        super(Component.translatable("combinedresourceloader.model_editor.title", friendlyName));
        this.parent = parent;
        this.friendlyName = friendlyName;
        this.sourceLabel = sourceLabel;
        this.session = new CrlModelEditorSession(resourceId, json);
        this.saveHandler = saveHandler;
        this.previewResolver = previewResolver == null ? id -> null : previewResolver;
        this.embedded = embedded;
        this.closeHandler = closeHandler;
        this.viewportController = viewportController;
        this.inheritedTextures = CrlModelInheritance.inheritedTextures(session.model());
        this.status = adoptInheritedGeometry();
        this.brushTexture = selectedTextureReference();
    }

    /**
     * Makes inherited geometry editable. When the elements come from a parent or are generated,
     * they are copied into the session; the returned component becomes the opening status message,
     * and for UNRESOLVED only a hint is shown and nothing is adopted.
     */
    private Component adoptInheritedGeometry() {
        CrlModelInheritance.Resolved resolved = CrlModelInheritance.resolve(session.model());
        return switch (resolved.origin()) {
            case OWN -> Component.translatable("combinedresourceloader.model_editor.ready");
            case INHERITED -> {
                session.adoptElements(resolved.elements());
                yield Component.translatable("combinedresourceloader.model_editor.adopted_parent", resolved.sourceModel(), resolved.elements().size());
            }
            case GENERATED -> {
                session.adoptElements(resolved.elements());
                yield Component.translatable("combinedresourceloader.model_editor.adopted_generated");
            }
            case UNRESOLVED -> Component.translatable("combinedresourceloader.model_editor.inherited_hint");
        };
    }

    /**
     * First layout for the current size; the notice shows unless the config records it as seen.
     */
    @Override protected void init() {
        this.editorLayout = CrlEditorLayout.calculateModelEditor(width, height);
        layoutControls();
        rebuildHits();
        this.noticeVisible = !OverrideManager.config().modelToolsNoticeSeen();
        layoutNotice();
    }

    /**
     * Centres a 132 pixel tall notice whose width is the screen width less 60, kept within 220 to
     * 340; a width of 300 gives max(220, 240) = 240. The checkbox sits 54 pixels above the panel
     * bottom and OK 32 above it.
     */
    private void layoutNotice() {
        int panelWidth = Math.min(340, Math.max(220, width - 60));
        int panelHeight = 132;
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        this.noticePanel = new Rect(left, top, panelWidth, panelHeight);
        this.noticeCheckbox = new Rect(left + 16, top + panelHeight - 54, 12, 12);
        this.noticeOk = new Rect(left + panelWidth - 76, top + panelHeight - 32, 60, 20);
    }

    /**
     * Always hides the notice; the preference is written only when the checkbox is ticked, and a
     * write failure is just logged so the editor stays usable.
     */
    private void dismissNotice() {
        this.noticeVisible = false;
        if (!noticeDontShowAgain) {
            return;
        }
        try {
            OverrideManager.saveModelToolsNoticeSeen();
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not remember the model tools notice preference", exception);
        }
    }

    /**
     * Resize: the same steps as init, except that notice visibility is left as it is.
     */
    @Override protected void repositionElements() {
        this.editorLayout = CrlEditorLayout.calculateModelEditor(width, height);
        layoutControls();
        rebuildHits();
        layoutNotice();
    }

    /**
     * Rebuilds the clickable list from the current Rect fields. The enabled suppliers run at click
     * time, so buttons follow selection changes without a rebuild; text fields get a null hint
     * key.
     */
    private void rebuildHits() {
        hits.clear();
        // The browse tab closes the editor, so it can also auto-save through onClose.
        add(R_TAB_BROWSE, this::onClose, "combinedresourceloader.model_editor.tip.browse");
        add(R_TAB_MODEL, () -> setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), TEXT_DIM), "combinedresourceloader.model_editor.tip.model");
        add(R_ADD_CUBE, this::addCube, "combinedresourceloader.model_editor.tip.add_cube");
        add(R_ADD_GROUP, this::groupsUnavailable, "combinedresourceloader.model_editor.tip.groups");
        add(R_DUPLICATE, this::duplicateElement, "combinedresourceloader.model_editor.tip.duplicate", this::hasElement);
        add(R_DELETE, this::removeElement, "combinedresourceloader.model_editor.tip.delete", this::hasElement);
        add(R_COPY, this::copyElement, "combinedresourceloader.model_editor.tip.copy", this::hasElement);
        add(R_PASTE, this::pasteElement, "combinedresourceloader.model_editor.tip.paste", () -> copiedElement != null);
        addField(R_NAME, Field.NAME);
        for (int axis = 0; axis < 3; axis++) {
            // Field.values()[FROM_X.ordinal() + axis] relies on the X, Y and Z constants of each
            // group being consecutive in Field.
            addField(R_FROM[axis], Field.values()[Field.FROM_X.ordinal() + axis]);
            addField(R_SIZE[axis], Field.values()[Field.SIZE_X.ordinal() + axis]);
            addField(R_ORIGIN[axis], Field.values()[Field.ORIGIN_X.ordinal() + axis]);
        }
        add(R_INFLATE_MINUS, () -> applyInflate(-0.25F), "combinedresourceloader.model_editor.tip.inflate_down", this::hasElement);
        addField(R_INFLATE, Field.INFLATE);
        add(R_INFLATE_PLUS, () -> applyInflate(0.25F), "combinedresourceloader.model_editor.tip.inflate_up", this::hasElement);
        add(R_ROTATION_AXIS, this::cycleRotationAxis, "combinedresourceloader.model_editor.tip.rotation_axis", this::hasElement);
        add(R_ROTATION_ANGLE, this::cycleRotationAngle, "combinedresourceloader.model_editor.tip.rotation_angle", this::hasElement);
        add(R_SHADE, this::cycleShade, "combinedresourceloader.model_editor.tip.shade", this::hasElement);
        add(R_CLEAR_ROTATION, this::clearRotation, "combinedresourceloader.model_editor.tip.clear_rotation", this::hasElement);
        add(R_RESCALE, this::toggleRescale, "combinedresourceloader.model_editor.tip.rescale", this::hasElement);
        add(R_BRUSH_ADD, () -> selectBrushTool(BrushTool.ADD), "combinedresourceloader.model_editor.tip.brush_add");
        add(R_BRUSH_REPLACE, () -> selectBrushTool(BrushTool.REPLACE), "combinedresourceloader.model_editor.tip.brush_replace");
        add(R_BRUSH_ERASE, () -> selectBrushTool(BrushTool.ERASE), "combinedresourceloader.model_editor.tip.brush_erase");
        for (int axis = 0; axis < 3; axis++) {
            // Brush size is a tool setting, editable without a selection.
            addField(R_BRUSH_SIZE[axis], Field.values()[Field.BRUSH_X.ordinal() + axis], () -> true);
        }
        addField(R_TEXTURE, Field.TEXTURE);
        for (int index = 0; index < 4; index++) {
            addField(R_UV[index], Field.values()[Field.UV_0.ordinal() + index]);
        }
        add(R_FACE, () -> cycleFace(1), "combinedresourceloader.model_editor.tip.face", this::hasElement);
        add(R_CULLFACE, this::cycleCullface, "combinedresourceloader.model_editor.tip.cullface", this::hasElement);
        addField(R_TINT, Field.TINT);
        add(R_FACE_ROTATION, this::cycleFaceRotation, "combinedresourceloader.model_editor.tip.face_rotation", this::hasElement);
        add(R_UV_RESET, this::resetUv, "combinedresourceloader.model_editor.tip.reset_uv", this::hasElement);
        add(R_DETACH, this::detachTexture, "combinedresourceloader.model_editor.tip.detach", this::hasFace);
        add(R_FACE_PREVIOUS, () -> cycleFace(-1), "combinedresourceloader.model_editor.tip.previous_face", this::hasElement);
        add(R_FACE_DELETE, this::removeFace, "combinedresourceloader.model_editor.tip.delete_face", this::hasFace);
        add(R_FACE_NEXT, () -> cycleFace(1), "combinedresourceloader.model_editor.tip.next_face", this::hasElement);
        // Parent and render type are model-wide, so they stay enabled without a selected element.
        addField(R_PARENT, Field.PARENT, () -> true);
        add(R_GUI_LIGHT, this::cycleGuiLight, "combinedresourceloader.model_editor.tip.gui_light");
        addField(R_RENDER_TYPE, Field.RENDER_TYPE, () -> true);
        add(R_AMBIENT, this::cycleAmbientOcclusion, "combinedresourceloader.model_editor.tip.ambient");
        add(R_VALIDATE, this::validateModel, "combinedresourceloader.model_editor.tip.validate");
        add(R_FRAME, this::frameView, "combinedresourceloader.model_editor.tip.frame");
        add(R_UNDO_PANEL, this::undo, "combinedresourceloader.model_editor.tip.undo", session::canUndo);
        add(R_REDO_PANEL, this::redo, "combinedresourceloader.model_editor.tip.redo", session::canRedo);
        add(R_MORE_INFO, this::showModelInfo, "combinedresourceloader.model_editor.tip.info");
        add(R_SAVE, this::save, "combinedresourceloader.model_editor.tip.save");
        add(R_CANCEL, this::onClose, "combinedresourceloader.model_editor.tip.cancel");
        add(R_TOOL_SELECT, () -> { transformTool = TransformTool.NONE; selectBrushTool(BrushTool.SELECT); }, "combinedresourceloader.model_editor.tip.select");
        add(R_TOOL_MOVE, () -> selectTransformTool(TransformTool.MOVE), "combinedresourceloader.model_editor.tip.move", this::hasElement);
        add(R_TOOL_SCALE, () -> selectTransformTool(TransformTool.SCALE), "combinedresourceloader.model_editor.tip.scale", this::hasElement);
        add(R_TOOL_ROTATE, () -> selectTransformTool(TransformTool.ROTATE), "combinedresourceloader.model_editor.tip.rotate", this::hasElement);
        add(R_TOOL_ADD, this::addCube, "combinedresourceloader.model_editor.tip.add_cube");
        add(R_TOOL_UNDO, this::undo, "combinedresourceloader.model_editor.tip.undo", session::canUndo);
        add(R_TOOL_REDO, this::redo, "combinedresourceloader.model_editor.tip.redo", session::canRedo);
        add(R_RESET_VIEW, this::resetActiveViewport, "combinedresourceloader.model_editor.tip.reset_view");
        add(R_FRAME_VIEW, this::frameActiveViewport, "combinedresourceloader.model_editor.tip.frame");
        add(R_FIT_VIEW, this::frameActiveViewport, "combinedresourceloader.model_editor.tip.fit");
        // Projection changes only this screen's own projection, so it is disabled when a host
        // draws the view.
        add(R_PROJECTION, this::toggleProjection, "combinedresourceloader.model_editor.tip.projection", () -> !embedded);
        add(R_SPACE, this::explainSpace, "combinedresourceloader.model_editor.tip.space");
        add(R_SNAP, this::cycleSnapStep, "combinedresourceloader.model_editor.tip.snap");
        add(R_GRID, this::toggleActiveGrid, "combinedresourceloader.model_editor.tip.grid");
        // Solid and checker flip at once; drawViewportContents and drawTexturePalette read them on
        // the next frame.
        add(R_SOLID, () -> solid = !solid, "combinedresourceloader.model_editor.tip.solid");
        add(R_CHECKER, () -> checker = !checker, "combinedresourceloader.model_editor.tip.checker");
    }

    private void add(Rect rect, Runnable action, String hintKey) {
        add(rect, action, hintKey, () -> true);
    }

    /**
     * Registers one region. Inspector controls that have scrolled fully outside the inspector are
     * skipped, so a click outside the panel cannot trigger a control that is out of view.
     */
    private void add(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) {
        // Inspector controls scrolled out of the visible inspector area get no hit region.
        if (!isScrolledInspectorControl(rect) || intersects(rect, R_INSPECTOR)) {
            hits.add(new Hit(rect, action, hintKey, enabled));
        }
    }

    // True for controls inside the inspector column, except the tabs and the save/cancel buttons.
    private boolean isScrolledInspectorControl(Rect rect) {
        // Membership is decided by horizontal span alone; the tabs and footer buttons are excluded
        // by value because layoutControls places them from fixed bounds that do not move with
        // inspectorScroll.
        return R_INSPECTOR != null
            && !rect.equals(R_TAB_BROWSE)
            && !rect.equals(R_TAB_MODEL)
            && !rect.equals(R_SAVE)
            && !rect.equals(R_CANCEL)
            && rect.x() >= R_INSPECTOR.x()
            && rect.x() + rect.w() <= R_INSPECTOR.x() + R_INSPECTOR.w();
    }

    /**
     * Editable text fields. Several methods add an offset to the FROM_X, SIZE_X, ORIGIN_X, UV_0 or
     * BRUSH_X ordinal, so the members of each group must stay consecutive and in axis or corner
     * order.
     */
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

    private enum BrushTool {
        SELECT,
        ADD,
        REPLACE,
        ERASE
    }

    /**
     * NONE, or the drag started by a viewport press: right button orbits, middle pans, and left on
     * a handle moves or scales.
     */
    private enum Drag {
        NONE,
        ORBIT,
        PAN,
        GIZMO
    }

    private record Rect(int x, int y, int w, int h) {
        boolean holds(double mx, double my) {
            // Bounds are half-open. Rect(10, 10, 5, 5) holds x from 10 up to but not including 15,
            // so adjacent rectangles never both claim the same edge pixel. A zero or negative
            // width or height holds nothing.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Clickable region; hintKey is null for text fields, which leaves the status text unchanged
     * while hovering them.
     */
    private record Hit(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) {
    }

    /**
     * Projected point: screen x and y plus view depth, where a larger depth is farther from the
     * camera.
     */
    private record Point(double x, double y, double depth) {
    }

    /**
     * Point in element space before the element's rotation, used as the brush hit position.
     */
    private record ModelPoint(double x, double y, double z) {
    }

    /**
     * Position across a face, 0 to 1 on each side, with (0, 0) at the face's first corner.
     */
    private record FaceCoordinate(double u, double v) {
    }

    /**
     * One piece of a subdivided textured face: four screen corners matched to the UV range they
     * show.
     */
    private record TexturePatch(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, float minimumU, float maximumU, float minimumV, float maximumV) {
    }

    /**
     * One face ready to draw and pick. points and modelPoints list the same four corners in the
     * same order; uv is the face uv divided by 16, or null; frontFacing decides culling in solid
     * mode.
     */
    private record ProjectedFace(int elementIndex, CrlBlockModel.Facing facing, List<Point> points, List<ModelPoint> modelPoints, double depth, String texture, boolean frontFacing, float[] uv, int textureRotation, boolean doubleSided, boolean shaded) {
    }

    private enum TransformTool {
        NONE,
        MOVE,
        SCALE,
        ROTATE
    }

    /**
     * Overlap test with strict bounds, so rectangles that only touch share no area: Rect(0, 0, 10,
     * 10) and Rect(10, 0, 5, 5) give 10 > 10, false.
     */
    private static boolean intersects(Rect a, Rect b) {
        return a.x() < b.x() + b.w() && a.x() + a.w() > b.x()
                && a.y() < b.y() + b.h() && a.y() + a.h() > b.y();
    }

    /**
     * Most fields edit the selected element or face, so by default they need a selection.
     */
    private void addField(Rect rect, Field field) {
        addField(rect, field, this::hasElement);
    }

    private void addField(Rect rect, Field field, BooleanSupplier enabled) {
        add(rect, () -> beginField(field), null, enabled);
    }

    /**
     * Sets every Rect from the layout bounds. Save and Cancel split the footer in half, at most 22
     * pixels tall and centred vertically, so a 30 pixel footer puts them 4 pixels down.
     */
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
        int actionHeight = Math.min(22, footer.height());
        Rect actions = new Rect(footer.x(),
                footer.y() + (footer.height() - actionHeight) / 2,
                footer.width(), actionHeight);
        R_SAVE = split(actions, 2, actionGap, 0);
        R_CANCEL = split(actions, 2, actionGap, 1);

        layoutToolbar(toolbar);
        layoutInspector(inspector);
    }

    /**
     * Places toolbar buttons for 1 to 4 rows. Select, move, scale and rotate always start the
     * first row. With 1 or 2 rows add, undo and redo follow on that row and grid, solid and
     * checker sit right-aligned; with 3 or 4 rows those actions move to a second row. The
     * projection, space and snap selectors then share whatever horizontal range is left.
     */
    private void layoutToolbar(CrlEditorLayout.Bounds toolbar) {
        int rows = editorLayout.toolbarRows();
        // Four rows get tighter 2 pixel gaps.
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
        if (rows <= 2) {
            x = R_TOOL_ROTATE.x() + size + gap + 4;
            R_TOOL_ADD = new Rect(x, row, size, size);
            R_TOOL_UNDO = new Rect(R_TOOL_ADD.x() + size + gap, row, size, size);
            R_TOOL_REDO = new Rect(R_TOOL_UNDO.x() + size + gap, row, size, size);
            R_CHECKER = new Rect(rightX - size, row, size, size);
            R_SOLID = new Rect(R_CHECKER.x() - gap - size, row, size, size);
            R_GRID = new Rect(R_SOLID.x() - gap - size, row, size, size);
            // With one row the view buttons stay on the first line after redo; with two they start
            // at the left of the second row.
            row = rows == 1 ? row : row + rowStep;
            x = rows == 1 ? R_TOOL_REDO.x() + size + gap + 5 : toolbar.x() + 1;
            R_RESET_VIEW = new Rect(x, row, size, size);
            R_FRAME_VIEW = new Rect(R_RESET_VIEW.x() + size + gap, row, size, size);
            R_FIT_VIEW = new Rect(R_FRAME_VIEW.x() + size + gap, row, size, size);
            leftRange = R_FIT_VIEW.x() + size + gap + 4;
            // On one row the selectors must stop short of the grid button; on two rows they can
            // run to the right edge.
            rightRange = rows == 1 ? R_GRID.x() - gap - 4 : rightX;
            selectorY = row;
        } else {
            int actionsY = row + rowStep;
            R_TOOL_ADD = new Rect(toolbar.x() + 1, actionsY, size, size);
            R_TOOL_UNDO = new Rect(R_TOOL_ADD.x() + size + gap, actionsY, size, size);
            R_TOOL_REDO = new Rect(R_TOOL_UNDO.x() + size + gap, actionsY, size, size);
            // Three rows put the view toggles on the action row and share the third row between
            // view buttons and selectors. Four rows put grid beside redo, solid and checker on row
            // three with the view buttons, and the selectors alone on row four.
            if (rows == 3) {
                R_CHECKER = new Rect(rightX - size, actionsY, size, size);
                R_SOLID = new Rect(R_CHECKER.x() - gap - size, actionsY, size, size);
                R_GRID = new Rect(R_SOLID.x() - gap - size, actionsY, size, size);
                selectorY = row + rowStep * 2;
            } else {
                R_GRID = new Rect(R_TOOL_REDO.x() + size + gap, actionsY, size, size);
                int viewY = row + rowStep * 2;
                R_CHECKER = new Rect(rightX - size, viewY, size, size);
                R_SOLID = new Rect(R_CHECKER.x() - gap - size, viewY, size, size);
                selectorY = row + rowStep * 3;
            }
            int visibleViewY = rows == 3 ? selectorY : row + rowStep * 2;
            R_RESET_VIEW = new Rect(toolbar.x() + 1, visibleViewY, size, size);
            R_FRAME_VIEW = new Rect(R_RESET_VIEW.x() + size + gap, visibleViewY, size, size);
            R_FIT_VIEW = new Rect(R_FRAME_VIEW.x() + size + gap, visibleViewY, size, size);
            leftRange = rows == 3 ? R_FIT_VIEW.x() + size + gap + 4 : toolbar.x() + 1;
            rightRange = rightX;
        }
        // Selectors get 45 and 28 percent of the free width and snap takes the rest after two
        // gaps. With 200 pixels and gap 3: projection 90, space 56, snap 200 - 146 - 6 = 48. Each
        // is at least 1 pixel.
        int selectorWidth = Math.max(3, rightRange - leftRange);
        int projection = Math.max(1, selectorWidth * 45 / 100);
        int space = Math.max(1, selectorWidth * 28 / 100);
        int snap = Math.max(1, selectorWidth - projection - space - gap * 2);
        R_PROJECTION = new Rect(leftRange, selectorY, projection, size);
        R_SPACE = new Rect(R_PROJECTION.x() + projection + gap, selectorY, space, size);
        R_SNAP = new Rect(R_SPACE.x() + space + gap, selectorY, snap, size);
    }

    /**
     * Stacks the inspector top to bottom, shifted up by inspectorScroll: outliner, transform,
     * tools, face and model sections, each a header then rows. It measures the unscrolled content
     * height, and if the stored scroll now exceeds the largest valid offset it clamps and lays out
     * once more; the second pass already has a valid scroll, so the recursion stops there.
     */
    private void layoutInspector(CrlEditorLayout.Bounds inspector) {
        int pad = 3;
        int x = inspector.x() + pad;
        int width = Math.max(1, inspector.width() - pad * 2);
        int y = inspector.y() + 2 - inspectorScroll;
        int header = 16;
        int field = 16;
        int gap = 3;
        // Labels take a quarter of the width within 42 to 58 pixels and values take the rest: a
        // 200 pixel column gives 50 and 150.
        int labelWidth = clamp(width / 4, 42, 58);
        int valueX = x + labelWidth;
        int valueWidth = Math.max(1, width - labelWidth);

        R_OBJECT_HEADER = new Rect(x, y, width, header);
        y += header + 2;
        // Fixed 62 pixel list, room for three 18 pixel rows; longer lists scroll.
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
        // The extra 8 pixels leave room for the X, Y and Z captions that drawStaticLabels puts
        // just above the position row.
        y += field + gap + 8;
        for (int axis = 0; axis < 3; axis++) {
            R_FROM[axis] = split(new Rect(valueX, y, valueWidth, field), 3, 2, axis);
        }
        y += field + gap;
        for (int axis = 0; axis < 3; axis++) {
            R_SIZE[axis] = split(new Rect(valueX, y, valueWidth, field), 3, 2, axis);
        }
        y += field + gap;
        for (int axis = 0; axis < 3; axis++) {
            R_ORIGIN[axis] = split(new Rect(valueX, y, valueWidth, field), 3, 2, axis);
        }
        y += field + gap;
        // Inflate steppers are at most 18 pixels wide, with the value field between them 2 pixels
        // from each.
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
        // Again 8 pixels for the axis captions above the brush size row.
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
        // Tint takes a quarter of the value width and face rotation fills the rest after a 3 pixel
        // gap.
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
        // Ambient occlusion is a 12 pixel checkbox, but the row still advances by a full field
        // height.
        R_AMBIENT = new Rect(valueX, y, 12, 12);
        y += field + gap;
        Rect modelButtons = new Rect(x, y, width, 20);
        R_VALIDATE = split(modelButtons, 5, 2, 0);
        R_FRAME = split(modelButtons, 5, 2, 1);
        R_UNDO_PANEL = split(modelButtons, 5, 2, 2);
        R_REDO_PANEL = split(modelButtons, 5, 2, 3);
        R_MORE_INFO = split(modelButtons, 5, 2, 4);
        y += modelButtons.h() + 2;
        // Adding inspectorScroll back gives a height that does not depend on the current scroll.
        inspectorContentHeight = y + inspectorScroll - inspector.y();
        int maximumScroll = Math.max(0, inspectorContentHeight - inspector.height());
        int clampedScroll = clamp(inspectorScroll, 0, maximumScroll);
        if (clampedScroll != inspectorScroll) {
            inspectorScroll = clampedScroll;
            layoutInspector(inspector);
        }
    }

    private static Rect rect(CrlEditorLayout.Bounds bounds) {
        return new Rect(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    /**
     * Cuts rect into count cells separated by gap pixels and returns cell index. Spare pixels go
     * one each to the first cells: width 101, count 3, gap 2 gives total 97, base 32 and one left
     * over, so cells start at 0, 35 and 69 with widths 33, 32 and 32. total is at least count, so
     * every cell is at least 1 pixel.
     */
    private static Rect split(Rect rect, int count, int gap, int index) {
        int total = Math.max(count, rect.w() - gap * (count - 1));
        int base = total / count;
        int remainder = total % count;
        int x = rect.x();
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
    /**
     * Enabled checks shared by the Hit suppliers and by button drawing.
     */
    private boolean hasElement() { return session.selectedElement() != null; }
    private boolean hasFace() { return session.selectedFaceValue() != null; }

    /**
     * The edit handlers below share a pattern: change the session, clear validationArmed so the
     * next save validates again, scroll the list to the selection where it may have moved, then
     * report in the status bar.
     */
    private void addCube() {
        session.addCube();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.added_cube"), COLOR_STATUS_SUCCESS);
    }

    private void duplicateElement() {
        session.duplicateSelected();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.duplicated"), COLOR_STATUS_SUCCESS);
    }

    private void removeElement() {
        session.removeSelected();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.removed_cube"), COLOR_STATUS_INFO);
    }

    /**
     * Copy leaves the model unchanged, so the save guard is kept.
     */
    private void copyElement() {
        copiedElement = session.copySelected();
        setStatus(Component.translatable("combinedresourceloader.model_editor.copied"), COLOR_STATUS_SUCCESS);
    }

    private void pasteElement() {
        session.pasteElement(copiedElement);
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.pasted"), COLOR_STATUS_SUCCESS);
    }

    /**
     * Groups cannot be created here; the button only reports the groups message.
     */
    private void groupsUnavailable() {
        setStatus(Component.translatable("combinedresourceloader.model_editor.groups_preserved"), COLOR_STATUS_INFO);
    }

    /**
     * Grows or shrinks the element by a fixed delta, 0.25 either way from the buttons. Failures
     * thrown by the session become an error status.
     */
    private void applyInflate(float size) {
        try {
            session.inflate(size);
            validationArmed = false;
            setStatus(Component.translatable("combinedresourceloader.model_editor.inflated", format(size)), COLOR_STATUS_SUCCESS);
        } catch (RuntimeException e) {
            showError(e);
        }
    }

    /**
     * Cycles x, y, z, then none, then x again. An existing rotation keeps its origin and rescale,
     * with its angle pulled to the nearest legal step; a new one starts at 0 degrees around (8, 8,
     * 8).
     */
    private void cycleRotationAxis() {
        CrlBlockModel.Rotation current = session.selectedElement().rotation();
        String next = switch (current == null ? "none" : current.axis()) {
            case "x" -> "y";
            case "y" -> "z";
            case "z" -> "none";
            default -> "x";
        };
        if (next.equals("none")) {
            session.clearRotation();
        } else {
            float angle = current == null ? 0.0f : nearestLegalAngle(current.angle());
            float[] origin = current == null ? new float[] {8.0f, 8.0f, 8.0f} : current.origin();
            boolean rescale = current != null && current.rescale();
            session.setRotation(next, angle, origin, rescale);
        }
        validationArmed = false;
    }

    /**
     * Steps to the next legal angle, wrapping from 45 back to -45; with no rotation it starts on y
     * at 0 and lands on 22.5. Exact Float.compare works because nearestLegalAngle returns a value
     * taken from ROTATION_ANGLES itself.
     */
    private void cycleRotationAngle() {
        CrlBlockModel.Rotation existing = session.selectedElement().rotation();
        String axis = existing == null ? "y" : existing.axis();
        float current = existing == null ? 0f : nearestLegalAngle(existing.angle());
        int index = 0;
        for (int i = 0; i < ROTATION_ANGLES.length; i++) {
            if (Float.compare(ROTATION_ANGLES[i], current) == 0) {
                index = i;
                break;
            }
        }
        float next = ROTATION_ANGLES[(index + 1) % ROTATION_ANGLES.length];
        float[] origin = existing == null ? new float[] {8f, 8f, 8f} : existing.origin();
        session.setRotation(axis, next, origin, existing != null && existing.rescale());
        validationArmed = false;
    }

    /**
     * Cycles shade through unset, true, false and back to unset; unset is shown as inherited.
     */
    private void cycleShade() {
        Boolean current = session.selectedElement().shade();
        session.setShade(current == null ? Boolean.TRUE : current ? Boolean.FALSE : null);
        validationArmed = false;
    }

    private void clearRotation() {
        session.clearRotation();
        validationArmed = false;
    }

    /**
     * Flips rescale. With no rotation it creates one on y at 0 degrees around (8, 8, 8) with
     * rescale on, so the toggle has a rotation to hold it.
     */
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

    /**
     * Moves the selected face by direction through FACE_ORDER, wrapping with floorMod: from DOWN
     * at index 5, +1 gives NORTH, and from NORTH, -1 gives DOWN. A face not found in the list
     * counts as index 0. The status says whether the new face exists on the element.
     */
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
                session.selectedFace().key()), COLOR_STATUS_INFO);
    }

    /**
     * Cycles cullface through none, then each FACE_ORDER key, then none. No cullface leaves index
     * at -1, so the next choice is index 0, north; after the last key next becomes null.
     */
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
        String next = index + 1 >= FACE_ORDER.length ? null : FACE_ORDER[index + 1].key();
        session.setFaceCullface(next);
        validationArmed = false;
    }

    /**
     * Steps face rotation 0, 90, 180, 270 and back to 0; a missing face counts as 0.
     */
    private void cycleFaceRotation() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        int current = face == null ? 0 : face.rotation();
        session.setFaceRotation((current + 90) % 360);
        validationArmed = false;
    }

    private void resetUv() {
        session.resetFaceUv();
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.uv_reset"), COLOR_STATUS_SUCCESS);
    }

    /**
     * Gives the selected face its own texture variable. A #variable reference is resolved one
     * step, own textures before inherited; if nothing usable is found, a path is inferred from the
     * model's resource id. The session returns the new variable name, which is reported.
     */
    private void detachTexture() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        if (face == null) {
            return;
        }
        String source = face.texture();
        if (source != null && source.startsWith("#")) {
            source = textureFor(source.substring(1));
        }
        if (source == null || source.isBlank()) {
            source = inferredTexturePath();
        }
        String variable = session.detachSelectedFaceTexture(source);
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.detached",
                variable), COLOR_STATUS_SUCCESS);
    }

    private void removeFace() {
        session.removeSelectedFace();
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.face_removed",
                session.selectedFace().key()), COLOR_STATUS_INFO);
    }

    /**
     * Cycles gui light unset, front, side, then unset; any value other than front goes back to
     * unset.
     */
    private void cycleGuiLight() {
        String current = session.model().guiLight();
        session.setGuiLight(current == null ? "front" : current.equals("front") ? "side" : null);
        validationArmed = false;
    }

    /**
     * Same three-state cycle for ambient occlusion: unset, true, false, unset.
     */
    private void cycleAmbientOcclusion() {
        Boolean current = session.model().ambientOcclusion();
        session.setAmbientOcclusion(current == null ? Boolean.TRUE
                : current ? Boolean.FALSE : null);
        validationArmed = false;
    }

    /**
     * Reports the problem count and the first problem's detail without arming the save guard.
     */
    private void validateModel() {
        List<CrlBlockModel.Problem> problems = session.model().validate();
        if (problems.isEmpty()) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.valid"), COLOR_STATUS_SUCCESS);
        } else {
            setStatus(Component.translatable("combinedresourceloader.model_editor.invalid",
                    problems.size(), problems.getFirst().detail()), COLOR_STATUS_ERROR);
        }
    }

    private void showModelInfo() {
        setStatus(Component.translatable(
                "combinedresourceloader.model_editor.info", session.model().elements().size(),
                session.model().textures().size(), sourceLabel), COLOR_STATUS_INFO);
    }

    /**
     * Clicking the active tool turns it off. Picking a tool resets the brush to SELECT, so a left
     * click in the viewport that misses the handles selects a face rather than painting.
     */
    private void selectTransformTool(TransformTool tool) {
        transformTool = transformTool == tool ? TransformTool.NONE : tool;
        if (transformTool == TransformTool.NONE) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), COLOR_STATUS_INFO);
            return;
        }
        brushTool = BrushTool.SELECT;
        setStatus(Component.translatable(switch (transformTool) {
            case NONE -> "combinedresourceloader.model_editor.ready";
            case MOVE -> "combinedresourceloader.model_editor.gizmo_move";
            case SCALE -> "combinedresourceloader.model_editor.gizmo_scale";
            case ROTATE -> "combinedresourceloader.model_editor.gizmo_rotate";
        }), GOLD);
    }

    private void explainSpace() {
        setStatus(Component.translatable("combinedresourceloader.model_editor.space_fixed"),
                COLOR_STATUS_INFO);
    }

    /**
     * Centre of the selected element's from/to box, before any element rotation; null without a
     * selection.
     */
    private double[] gizmoCentre() {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return null;
        }
        float[] from = element.from();
        float[] to = element.to();
        return new double[] {(from[0] + to[0]) / 2d, (from[1] + to[1]) / 2d, (from[2] + to[2]) / 2d};
    }

    /**
     * Screen position of the handle tip GIZMO_ARM units along axis from the centre.
     */
    private Point gizmoHandle(int axis) {
        double[] centre = gizmoCentre();
        if (centre == null) {
            return null;
        }
        double[] tip = centre.clone();
        tip[axis] += GIZMO_ARM; // The modelled handle length along the axis, in model units.
        return project(tip[0], tip[1], tip[2], viewportScale());
    }

    private Point gizmoOrigin() {
        double[] centre = gizmoCentre();
        return centre == null ? null : project(centre[0], centre[1], centre[2], viewportScale());
    }

    /**
     * Returns the axis whose handle or ring is under the point, or -1. For move and scale the
     * nearest handle tip within GIZMO_GRAB pixels wins; a tip exactly at the radius does not
     * count.
     */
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
        double bestDistance = GIZMO_GRAB; // pick radius around a handle, in image pixels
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

    /**
     * Tests the point against every segment of all three rings and returns the axis of the closest
     * within the threshold; a later ring wins only when strictly closer.
     */
    private int rotationRingAxisAt(double screenX, double screenY) {
        double[] centre = gizmoCentre();
        if (centre == null) {
            return -1;
        }
        double radius = rotationRingRadius();
        double threshold = Math.max(4d, GIZMO_GRAB * 0.65);
        int best = -1;
        double bestDistance = threshold;
        for (int axis = 0; axis < 3; axis++) {
            Point previous = projectRingPoint(centre, axis, 0d, radius);
            for (int segment = 1; segment <= ROTATION_RING_SEGMENTS; segment++) {
                double angle = Math.PI * 2d * segment / ROTATION_RING_SEGMENTS;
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

    /**
     * Ring size in model units: half the largest element side plus 1.5, at least 4. A 16 by 4 by 2
     * element gives 9.5, and no selection gives 6.
     */
    private double rotationRingRadius() {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return 6d;
        }
        float[] size = element.size();
        double span = Math.max(Math.abs(size[0]), Math.max(Math.abs(size[1]), Math.abs(size[2])));
        return Math.max(4d, span / 2d + 1.5d);
    }

    private Point projectRingPoint(double[] centre, int axis, double angle, double radius) {
        double[] point = rotationRingPoint(centre, axis, angle, radius);
        return project(point[0], point[1], point[2], viewportScale());
    }

    /** Point on the ring around {@code axis} through {@code centre}. */
    static double[] rotationRingPoint(
            double[] centre, int axis, double angle, double radius) {
        // The ring lies in the plane across axis, so for x it sweeps y and z. Angle 0 points along
        // the first of those two axes; cos feeds that one and sin the second.
        double a = Math.cos(angle) * radius;
        double b = Math.sin(angle) * radius;
        return switch (axis) {
            case 0 -> new double[] {centre[0], centre[1] + a, centre[2] + b};
            case 1 -> new double[] {centre[0] + a, centre[1], centre[2] + b};
            case 2 -> new double[] {centre[0] + a, centre[1] + b, centre[2]};
            default -> throw new IllegalArgumentException("Unknown rotation axis " + axis);
        };
    }

    /**
     * Distance from (x, y) to the segment: the point is projected onto the line and the parameter
     * clamped to the ends. Segment (0,0)-(10,0) and point (15,3) give amount 1.5, clamped to 1, so
     * the result is the distance to (10,0), about 5.83. A segment of almost zero length is treated
     * as its start point.
     */
    static double distanceToSegment(double x, double y, double x0, double y0, double x1, double y1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = dx * dx + dy * dy;
        if (length < 1.0e-8) {
            return Math.hypot(x - x0, y - y0);
        }
        double amount = clamp(((x - x0) * dx + (y - y0) * dy) / length, 0d, 1d);
        return Math.hypot(x - (x0 + amount * dx), y - (y0 + amount * dy));
    }

    /** Model units per screen pixel along an axis, or 0 when the axis is edge-on to the camera. */
    private double gizmoUnitsPerPixel(int axis) {
        // Below one pixel the axis points almost straight at the camera; returning 0 there stops
        // tiny pointer moves from turning into huge model moves.
        Point origin = gizmoOrigin();
        Point handle = gizmoHandle(axis);
        if (origin == null || handle == null) {
            return 0d;
        }
        double pixels = Math.hypot(handle.x() - origin.x(), handle.y() - origin.y());
        return pixels < 1d ? 0d : GIZMO_ARM / pixels;
    }

    /** Signed coordinate along an axis, measured from the handle origin, in model units. */
    private double gizmoValueAt(int axis, double screenX, double screenY) {
        // Projects the pointer's offset from the origin onto the on-screen handle direction, then
        // converts pixels to units. Handle 30 pixels to the right, pointer 15 right and 10 down:
        // 15 pixels along, times 0.2, gives 3 units. An edge-on axis gives 0.
        Point origin = gizmoOrigin();
        Point handle = gizmoHandle(axis);
        double scale = gizmoUnitsPerPixel(axis);
        if (origin == null || handle == null || scale == 0d) {
            return 0d;
        }
        double ax = handle.x() - origin.x();
        double ay = handle.y() - origin.y();
        double alongPixels = ((screenX - origin.x()) * ax + (screenY - origin.y()) * ay)
                / Math.hypot(ax, ay);
        return alongPixels * scale;
    }

    /**
     * Records where the drag started and opens a coalesced edit, so all session changes of one
     * drag become a single undo step; mouseReleased closes it.
     */
    private void beginGizmoDrag(int axis, double screenX, double screenY) {
        CrlBlockModel.Element element = session.selectedElement();
        if (element == null) {
            return;
        }
        gizmoAxis = axis;
        gizmoGrabValue = gizmoValueAt(axis, screenX, screenY);
        gizmoStartFrom = element.from()[axis];
        gizmoStartSize = element.to()[axis] - element.from()[axis];
        session.beginCoalescedEdit();
    }

    /**
     * Turns pointer travel along gizmoAxis into a snapped edit. Scale sets the size to the start
     * size plus travel, never below the step. Move snaps the new from value and translates by its
     * difference to the current from, so repeated events reach the same target instead of
     * stacking: start 4, travel 2.3, step 0.5 gives target 6.5.
     */
    private void applyGizmoDrag(double screenX, double screenY) {
        if (gizmoAxis < 0 || session.selectedElement() == null) {
            return;
        }
        double travel = gizmoValueAt(gizmoAxis, screenX, screenY) - gizmoGrabValue;
        float step = snapStep();
        try {
            if (transformTool == TransformTool.SCALE) {
                float size = snap(gizmoStartSize + (float) travel, step);
                session.setSize(gizmoAxis, Math.max(step, size));
            } else {
                // Drag the whole element: both faces of the axis move together.
                float target = snap(gizmoStartFrom + (float) travel, step);
                session.translate(gizmoAxis,
                        target - session.selectedElement().from()[gizmoAxis]);
            }
        } catch (RuntimeException exception) {
            return; // an illegal drag target is ignored mid-drag
        }
        validationArmed = false;
    }

    /** Snap to the current step; zero snaps return the value unchanged (free dragging). */
    private static float snap(float value, float step) {
        // 6.3 with step 0.5 gives round(12.6) * 0.5 = 6.5, and with step 0.25 gives round(25.2) *
        // 0.25 = 6.25.
        return step <= 0f ? value : Math.round(value / step) * step;
    }

    private float snapStep() {
        return SNAP_STEPS[snapIndex];
    }

    /** Plain decimal text without an exponent or trailing zeros. */
    private static String formatNumber(float value) {
        // Whole values print as integers, so a step of 1 shows as 1; others go through BigDecimal,
        // so 0.25 shows as 0.25.
        return value == Math.rint(value)
                ? Integer.toString((int) value)
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Cycles 1, 0.5, 0.25, then 0 for free dragging, then back to 1.
     */
    private void cycleSnapStep() {
        snapIndex = (snapIndex + 1) % SNAP_STEPS.length;
        setStatus(Component.translatable("combinedresourceloader.model_editor.snap_set",
                formatNumber(snapStep())), COLOR_STATUS_INFO);
    }

    /**
     * Handles a click on a rotation ring. The rotation origin is set to the element's box centre,
     * and a rejection by the session is shown as an error.
     */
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
        // A y rotation at 22.5 clicked on the y ring finds index 3 and moves to 45, and the next
        // click wraps to -45. An angle not in the list leaves index 0 and steps to -22.5.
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
            index = 3; // start at +22.5 on the new axis
        }
        double[] centre = gizmoCentre();
        // Unlike the inspector cycle buttons, which keep the existing origin, a ring click pivots
        // the element about its own centre.
        float[] origin = centre == null ? new float[] {8f, 8f, 8f}
                : new float[] {(float) centre[0], (float) centre[1], (float) centre[2]};
        try {
            session.setRotation(AXIS_NAMES[axis], LEGAL_ANGLES[index], origin,
                    existing != null && existing.rescale());
            setStatus(Component.translatable("combinedresourceloader.model_editor.rotated",
                    AXIS_NAMES[axis].toUpperCase(Locale.ROOT), LEGAL_ANGLES[index]), GOLD);
        } catch (RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.rotate_failed",
                    message(exception)), COLOR_STATUS_ERROR);
        }
        validationArmed = false;
    }

    /**
     * Sets the brush and reports it. transformTool is left as it is, so a click on a visible gizmo
     * handle is still taken by the gizmo before the brush.
     */
    private void selectBrushTool(BrushTool tool) {
        brushTool = tool;
        setStatus(Component.translatable(switch (tool) {
            case SELECT -> "combinedresourceloader.model_editor.select_hint";
            case ADD -> "combinedresourceloader.model_editor.brush_add_selected";
            case REPLACE -> "combinedresourceloader.model_editor.brush_replace_selected";
            case ERASE -> "combinedresourceloader.model_editor.brush_erase_selected";
        }), tool == BrushTool.SELECT ? COLOR_STATUS_INFO : GOLD);
    }

    /**
     * Undo and redo can change the selection, hence revealSelection.
     */
    private void undo() {
        session.undo();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.undone"), COLOR_STATUS_INFO);
    }

    private void redo() {
        session.redo();
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.redone"), COLOR_STATUS_INFO);
    }

    /**
     * Commits any open field first and stops if that fails. When validation finds problems and the
     * guard is not armed, the first press only warns and arms it; a second press with no edit in
     * between writes anyway. After a successful write markSaved clears the dirty flag and the
     * saved message shows for two seconds.
     */
    private void save() {
        if (!commitField()) {
            return;
        }
        List<CrlBlockModel.Problem> problems = session.model().validate();
        if (!problems.isEmpty() && !validationArmed) {
            validationArmed = true;
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_invalid",
                    problems.size(), problems.getFirst().detail()), COLOR_STATUS_ERROR);
            return;
        }
        try {
            saveHandler.save(session.model().toJson());
            session.markSaved();
            setTransientStatus(Component.translatable("combinedresourceloader.model_editor.saved"),
                    COLOR_STATUS_SUCCESS, SAVED_STATUS_MS);
        } catch (IOException | RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_failed",
                    message(exception)), COLOR_STATUS_ERROR);
        }
    }

    /**
     * Starts editing with the current value, the caret at the end and no selection.
     */
    private void beginField(Field field) {
        focusedField = field;
        fieldBuffer = fieldValue(field);
        fieldCursor = fieldBuffer.length();
        fieldAnchor = fieldCursor;
    }

    /**
     * Parses and applies the open field. On success the field closes and the save guard clears. On
     * failure the field stays open with the typed text so it can be corrected, and false tells
     * save, onClose, Tab and mouse clicks to stop. An empty number field fails as a bad number,
     * while an empty tint clears the tint index.
     */
    private boolean commitField() {
        if (focusedField == Field.NONE) {
            return true;
        }
        Field field = focusedField;
        String value = fieldBuffer.trim();
        try {
            switch (field) {
                case NAME -> session.setElementName(value);
                case FROM_X, FROM_Y, FROM_Z -> session.setFrom(
                        field.ordinal() - Field.FROM_X.ordinal(), parseFloat(value));
                case SIZE_X, SIZE_Y, SIZE_Z -> session.setSize(
                        field.ordinal() - Field.SIZE_X.ordinal(), parseFloat(value));
                case ORIGIN_X, ORIGIN_Y, ORIGIN_Z -> setOriginComponent(
                        field.ordinal() - Field.ORIGIN_X.ordinal(), parseFloat(value));
                // Inflate applies the typed value as a delta; the field always reopens as 0.
                case INFLATE -> session.inflate(parseFloat(value));
                case TEXTURE -> {
                    session.setFaceTexture(value);
                    // Keeps the brush texture in step with the face just retextured.
                    brushTexture = selectedTextureReference();
                }
                case UV_0, UV_1, UV_2, UV_3 -> session.setFaceUv(
                        field.ordinal() - Field.UV_0.ordinal(), parseFloat(value));
                case TINT -> session.setFaceTintIndex(value.isEmpty() ? null : Integer.parseInt(value));
                case PARENT -> session.setParent(value);
                case RENDER_TYPE -> session.setRenderType(value);
                // Brush sizes are screen state and never touch the model, but still pass through
                // the same parse-and-report path.
                case BRUSH_X, BRUSH_Y, BRUSH_Z -> brushSize[
                        field.ordinal() - Field.BRUSH_X.ordinal()] = parseBrushSize(value);
                default -> { }
            }
            focusedField = Field.NONE;
            fieldBuffer = "";
            fieldCursor = 0;
            fieldAnchor = 0;
            validationArmed = false;
            setStatus(Component.translatable("combinedresourceloader.model_editor.value_applied"),
                    COLOR_STATUS_SUCCESS);
            return true;
        } catch (NumberFormatException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.bad_number"),
                    COLOR_STATUS_ERROR);
        } catch (RuntimeException exception) {
            showError(exception);
        }
        return false;
    }

    /**
     * Upper bound on field text length, enforced on typing and pasting in replaceFieldSelection.
     */
    private static final int MAX_FIELD_LENGTH = 128;

    /**
     * Sets one axis of the rotation origin while keeping axis, snapped angle and rescale. With no
     * rotation it creates a y rotation at 0 degrees from (8, 8, 8) with that one axis changed.
     */
    private void setOriginComponent(int axis, float value) {
        CrlBlockModel.Rotation rotation = session.selectedElement().rotation();
        String rotationAxis = rotation == null ? "y" : rotation.axis();
        float angle = rotation == null ? 0.0F : nearestLegalAngle(rotation.angle());
        float[] origin = rotation == null ? new float[]{8.0F, 8.0F, 8.0F} : rotation.origin();
        origin[axis] = value;
        session.setRotation(rotationAxis, angle, origin, rotation != null && rotation.rescale());
    }

    /**
     * Text a field shows when not being edited, and its starting text when it opens.
     */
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
                return format(element.from()[field.ordinal() - Field.FROM_X.ordinal()]);
            case SIZE_X:
            case SIZE_Y:
            case SIZE_Z:
                return format(element.size()[field.ordinal() - Field.SIZE_X.ordinal()]);
            case ORIGIN_X:
            case ORIGIN_Y:
            case ORIGIN_Z: {
                // With no rotation the pivot shows the default (8, 8, 8).
                float[] origin = element.rotation() == null ? new float[]{8.0F, 8.0F, 8.0F} : element.rotation().origin();
                return format(origin[field.ordinal() - Field.ORIGIN_X.ordinal()]);
            }
            case INFLATE:
                // Inflate is entered as a change, not a stored size, so it always starts at 0.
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

    /**
     * With a field focused each typed code point replaces the selection or inserts at the caret;
     * otherwise the event goes to Screen.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (focusedField == Field.NONE) return super.charTyped(event);

        replaceFieldSelection(event.codepointAsString());
        return true;
    }

    /**
     * Three layers in order: the notice swallows every key and closes on confirm or Escape; an
     * open field consumes every key, including ones it does not handle; otherwise editor shortcuts
     * run and anything left goes to Screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (noticeVisible) {
            if (event.isConfirmation() || event.input() == InputConstants.KEY_ESCAPE) dismissNotice();
            return true;
        }

        if (focusedField != Field.NONE) {
            // Ctrl+A puts the anchor at 0 and the caret at the end.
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
                // Line breaks are removed, so a pasted block becomes one line.
                replaceFieldSelection(minecraft.keyboardHandler.getClipboard().replace("\r", "").replace("\n", ""));
                return true;
            }
            if (event.input() == InputConstants.KEY_BACKSPACE) {
                // Backspace removes the selection if there is one, else the character before the
                // caret.
                if (!deleteFieldSelection() && fieldCursor > 0) {
                    fieldBuffer = fieldBuffer.substring(0, fieldCursor - 1) + fieldBuffer.substring(fieldCursor);
                    fieldCursor--;
                    fieldAnchor = fieldCursor;
                }
                return true;
            }
            if (event.input() == InputConstants.KEY_DELETE) {
                // Delete removes the selection, else the character after the caret, which stays in
                // place.
                if (!deleteFieldSelection() && fieldCursor < fieldBuffer.length()) {
                    fieldBuffer = fieldBuffer.substring(0, fieldCursor) + fieldBuffer.substring(fieldCursor + 1);
                    fieldAnchor = fieldCursor;
                }
                return true;
            }
            if (event.input() == InputConstants.KEY_LEFT) {
                // Shift keeps the anchor, so arrow, Home and End keys extend the selection.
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
            // Tab moves on only if the commit succeeds; on failure the same field stays open.
            if (event.input() == InputConstants.KEY_TAB) {
                Field current = focusedField;
                if (commitField()) beginField(nextEditableField(current));
                return true;
            }
            // Escape drops the typed text without applying it, and is consumed so it does not
            // close the screen.
            if (event.input() == InputConstants.KEY_ESCAPE) {
                focusedField = Field.NONE;
                fieldBuffer = "";
                fieldCursor = 0;
                fieldAnchor = 0;
                return true;
            }
            // Every other key is consumed while a field is open, so Ctrl+S, Delete and the other
            // shortcuts do not run mid-edit.
            return true;
        }

        // Editor shortcuts: Ctrl+S save, Ctrl+Z undo, Ctrl+Y or Ctrl+Shift+Z redo, Ctrl+D
        // duplicate.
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
        // Delete removes the selected element only when there is one; without a selection it falls
        // through to Screen.
        if (event.input() == InputConstants.KEY_DELETE && hasElement()) {
            removeElement();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Replaces the selected range, or inserts at the caret, keeping the buffer within
     * MAX_FIELD_LENGTH. With 126 characters and no selection, pasting five characters keeps only
     * the first two. Null or empty input does nothing.
     */
    private void replaceFieldSelection(String inserted) {
        if (inserted == null || inserted.isEmpty()) return;
        int start = Math.min(fieldCursor, fieldAnchor);
        int end = Math.max(fieldCursor, fieldAnchor);
        int available = MAX_FIELD_LENGTH - (fieldBuffer.length() - (end - start));
        if (available <= 0) return;

        String replacement = inserted.length() <= available ? inserted : inserted.substring(0, available);
        fieldBuffer = fieldBuffer.substring(0, start) + replacement + fieldBuffer.substring(end);
        fieldCursor = start + replacement.length();
        fieldAnchor = fieldCursor;
    }

    /**
     * Removes the selected range and collapses caret and anchor to its start; returns false when
     * nothing is selected.
     */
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

    /**
     * Clamps the caret into the buffer. Without keepSelection the anchor follows it, clearing any
     * selection.
     */
    private void moveFieldCursor(int target, boolean keepSelection) {
        fieldCursor = clamp(target, 0, fieldBuffer.length());
        if (!keepSelection) fieldAnchor = fieldCursor;
    }

    /**
     * Tab order through the fields, wrapping from RENDER_TYPE back to NAME; a field not in the
     * list, such as NONE, goes to NAME.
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

    /**
     * Routes a press in priority order: the notice if shown; commit of an open field, whose
     * failure swallows the click; the viewport; then, for the left button only, the object list,
     * the palette and finally the Hit regions.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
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
        // Committing here means a click anywhere applies the field being edited, provided its
        // value parses.
        if (focusedField != Field.NONE && !commitField()) return true;

        // Embedded and standalone viewports differ in double-click (one frames the active
        // viewport, the other frames the view) and in how a face is picked.
        if (embedded && R_VIEWPORT.holds(ix, iy)) {
            if (doubleClick) {
                frameActiveViewport();
                return true;
            }
            // A handle under the pointer takes priority over face picking; with the rotate tool a
            // ring click steps the angle at once and starts no drag.
            if (event.button() == 0) {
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
                // The host draws its own 3D view here, so a face is picked through it first.
                if (!selectEmbeddedModelFace(event.x(), event.y())) selectProjectedFace(event.x(), event.y());
                return true;
            } else if (event.button() == 1) {
                drag = Drag.ORBIT;
                return true;
            } else if (event.button() == 2) {
                drag = Drag.PAN;
                return true;
            }
        }

        // Standalone viewport: the same button bindings, but picking uses only this screen's
        // projected faces.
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

        // Outside the viewport only the left button has editor actions.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);

        if (R_INSPECTOR.holds(ix, iy) && R_OBJECT_LIST.holds(ix, iy)) {
            // Maps the click to a row: 40 pixels below the list top with objectScroll 2 gives 2 +
            // 40 / 18 = 4. Clicks below the last element select nothing but are still consumed.
            int index = objectScroll + (int) ((iy - R_OBJECT_LIST.y()) / OBJECT_ROW_HEIGHT);
            if (index >= 0 && index < session.model().elements().size()) {
                session.selectElement(index);
                revealSelection();
                setStatus(Component.translatable("combinedresourceloader.model_editor.object_selected", elementName(index)), COLOR_STATUS_INFO);
            }
            return true;
        }
        if (R_PALETTE.holds(ix, iy)) {
            selectPaletteTexture(ix, iy);
            return true;
        }
        // The first Rect containing the point wins; a disabled control still swallows the click,
        // without sound or action.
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

    /**
     * Continues the drag chosen at press time; pan moves the view by the raw mouse deltas.
     */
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

    /**
     * Ends any drag. A gizmo drag closes its coalesced undo step and clears gizmoAxis so stray
     * drag events do nothing.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (drag != Drag.NONE) {
            if (drag == Drag.GIZMO) {
                session.endCoalescedEdit();
                gizmoAxis = -1;
                revealSelection();
            }
            drag = Drag.NONE;
            return true;
        }

        return super.mouseReleased(event);
    }

    /**
     * Scroll priority: object list, palette, viewport zoom, then the inspector. Only the sign of
     * the wheel delta is used, one step per event.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        if (verticalScroll == 0.0D) return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
        double ix = imageX(mouseX);
        double iy = imageY(mouseY);
        int direction = (int) Math.signum(verticalScroll);

        if (R_INSPECTOR.holds(ix, iy) && R_OBJECT_LIST.holds(ix, iy)) {
            // Scrolling up moves toward the first row; the limit keeps the last page full, so 5
            // elements and 3 rows allow at most 2.
            objectScroll = clamp(objectScroll - direction, 0, Math.max(0, session.model().elements().size() - objectRows()));
            return true;
        }
        if (R_PALETTE.holds(ix, iy)) {
            paletteScroll = clamp(paletteScroll - direction, 0, Math.max(0, paletteRowCount() - paletteRows()));
            return true;
        }
        if (R_VIEWPORT.holds(ix, iy)) {
            // Each notch zooms in by 12 percent or out by 11 percent, within 0.15 to 8.
            zoom = clamp(zoom * (direction > 0 ? 1.12D : 0.89D), 0.15D, 8.0D);
            return true;
        }
        if (R_INSPECTOR.holds(ix, iy)) {
            int previous = inspectorScroll;
            // The inspector moves 24 pixels per notch. The Rects move with it, so layout and hits
            // are rebuilt, but only when the offset actually changed.
            inspectorScroll = clamp(inspectorScroll - direction * 24, 0, Math.max(0, inspectorContentHeight - R_INSPECTOR.h()));
            if (inspectorScroll != previous) {
                layoutControls();
                rebuildHits();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    /**
     * With the SELECT brush a viewport click selects the face; otherwise the face's unrotated
     * model point under the pointer goes to the brush.
     */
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

    /**
     * Walks from the end of the far-to-near list, so the nearest face under the point wins. In
     * solid mode back faces are skipped because they are not drawn.
     */
    private ProjectedFace projectedFaceAt(double screenX, double screenY) {
        for (int index = projectedFaces.size() - 1; index >= 0; index--) {
            ProjectedFace face = projectedFaces.get(index);
            if (solid && !face.frontFacing()) continue;
            if (insidePolygon(screenX, screenY, face.points())) return face;
        }
        return null;
    }

    /**
     * Paint host query: finds the face under the point whose resolved texture is the one being
     * painted, converts the point to a face coordinate, then through the face's uv and rotation to
     * texture UV, then to a frame pixel. The surface key names the element index and facing.
     * Returns null on a miss.
     */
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

    /**
     * Texture UVs of the painted face's four corners in face order (0,0), (1,0), (1,1), (0,1);
     * empty on a miss.
     */
    List<TexturePaintModel.UvPoint> paintFaceUv(double screenX, double screenY, String paintTextureResourceId) {
        ProjectedFace face = paintFaceAt(screenX, screenY, paintTextureResourceId);
        if (face == null) return List.of();
        return List.of(
                textureUv(face, 0.0D, 0.0D),
                textureUv(face, 1.0D, 0.0D),
                textureUv(face, 1.0D, 1.0D),
                textureUv(face, 0.0D, 1.0D));
    }

    /**
     * The face's reference is resolved through texture variables and turned into a textures/...png
     * id before comparing, so a face counts only when it shows that exact image.
     */
    private ProjectedFace paintFaceAt(double screenX, double screenY, String paintTextureResourceId) {
        ProjectedFace face = projectedFaceAt(screenX, screenY);
        if (face == null || paintTextureResourceId == null) return null;
        String resolved = textureReferenceToPng(resolvedTextureReference(face.texture()));
        return paintTextureResourceId.equals(resolved) ? face : null;
    }

    /**
     * Asks the host for a surface hit and maps it to an element. Returns false when there is no
     * controller, no hit or no element, so the caller falls back to the projected faces.
     */
    private boolean selectEmbeddedModelFace(double screenX, double screenY) {
        if (viewportController == null) return false;
        Texture3DViewport.ModelHit hit = viewportController.pickModelSurface(screenX, screenY);
        if (hit == null) return false;

        int elementIndex = elementAt(hit);
        if (elementIndex < 0) return false;
        if (brushTool == BrushTool.SELECT) selectFace(elementIndex, hit.facing());
        else applyBrushAt(elementIndex, hit.facing(), hit.x(), hit.y(), hit.z());
        return true;
    }

    /**
     * Of the elements whose box, grown by 0.35 units, holds the hit point, picks the one whose
     * face on the hit side lies closest to it, which separates touching boxes. Boxes are tested
     * unrotated. With no match it keeps the current selection index.
     */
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
        return nearest >= 0 ? nearest : session.selectedElementIndex();
    }

    private static boolean containsModelPoint(float[] from, float[] to, float x, float y, float z) {
        float tolerance = 0.35F;
        return x >= Math.min(from[0], to[0]) - tolerance && x <= Math.max(from[0], to[0]) + tolerance
                && y >= Math.min(from[1], to[1]) - tolerance && y <= Math.max(from[1], to[1]) + tolerance
                && z >= Math.min(from[2], to[2]) - tolerance && z <= Math.max(from[2], to[2]) + tolerance;
    }

    private static final int COLOR_STATUS_INFO = -7764089;
    private static final int COLOR_STATUS_SUCCESS = -8795797;
    private static final int COLOR_STATUS_ERROR = -2072480;

    /**
     * Distance from the hit to the element's plane on the facing side: the larger x bound for
     * EAST, the smaller for WEST, and likewise for the other axes.
     */
    private static float faceDistance(float[] from, float[] to, Texture3DViewport.ModelHit hit) {
        return switch (hit.facing()) {
            case EAST -> Math.abs(hit.x() - Math.max(from[0], to[0]));
            case WEST -> Math.abs(hit.x() - Math.min(from[0], to[0]));
            case UP -> Math.abs(hit.y() - Math.max(from[1], to[1]));
            case DOWN -> Math.abs(hit.y() - Math.min(from[1], to[1]));
            case SOUTH -> Math.abs(hit.z() - Math.max(from[2], to[2]));
            case NORTH -> Math.abs(hit.z() - Math.min(from[2], to[2]));
        };
    }

    /**
     * Selects element and face together and scrolls the list to show them.
     */
    private void selectFace(int elementIndex, CrlBlockModel.Facing facing) {
        session.selectElement(elementIndex);
        session.selectFace(facing);
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.face_selected", facing.key()),
            COLOR_STATUS_INFO);
    }

    /**
     * Runs a painting brush at a model point. A null brushTexture falls back to the selected
     * face's texture. When the session reports no change, the no-room message shows and the save
     * guard is kept.
     */
    private void applyBrushAt(int elementIndex, CrlBlockModel.Facing facing, float x, float y, float z) {
        CrlModelEditorSession.BrushMode mode = switch (brushTool) {
            case SELECT -> null;
            case ADD -> CrlModelEditorSession.BrushMode.ADD;
            case REPLACE -> CrlModelEditorSession.BrushMode.REPLACE;
            case ERASE -> CrlModelEditorSession.BrushMode.ERASE;
        };
        if (mode == null) {
            selectFace(elementIndex, facing);
            return;
        }
        String texture = brushTexture == null ? selectedTextureReference() : brushTexture;
        boolean changed = session.applyBrush(elementIndex, facing, x, y, z, mode,
            new CrlModelEditorSession.BrushSize(brushSize[0], brushSize[1], brushSize[2]), texture);
        if (!changed) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.brush_no_room"), COLOR_STATUS_ERROR);
            return;
        }
        validationArmed = false;
        revealSelection();
        setStatus(Component.translatable("combinedresourceloader.model_editor.brush_applied"), COLOR_STATUS_SUCCESS);
    }

    /**
     * Maps a palette click to a texture variable and assigns it as #key to the selected face and
     * to the brush. Clicks in the gaps are rejected: with 28 pixel cells and a 31 pixel pitch, a
     * point 29 pixels below the grid top lands in row 0 but past its 28 pixel cell. Nothing
     * happens without a selected element.
     */
    private void selectPaletteTexture(double imageX, double imageY) {
        List<Map.Entry<String, String>> textures = textureEntries();
        int cellSize = paletteCellSize();
        // One column of cells, 3 pixels apart and 3 pixels below the palette top.
        int cellPitch = cellSize + PALETTE_GAP;
        int gridWidth = cellSize;
        int gridLeft = R_PALETTE.x() + Math.max(0, (R_PALETTE.w() - gridWidth) / 2);
        int gridTop = R_PALETTE.y() + PALETTE_MARGIN;
        int column = (int) ((imageX - gridLeft) / cellPitch);
        int row = (int) ((imageY - gridTop) / cellPitch);
        if (imageX < gridLeft || imageY < gridTop || column < 0 || column >= PALETTE_COLUMNS || row < 0
            || row >= paletteRows() || imageX >= gridLeft + column * cellPitch + cellSize
            || imageY >= gridTop + row * cellPitch + cellSize) {
            return;
        }
        // With one column, paletteScroll + row + column equals the row-major index
        // drawTexturePalette uses.
        int index = paletteScroll + row + column;
        if (index < 0 || index >= textures.size() || !hasElement()) {
            return;
        }
        Map.Entry<String, String> entry = textures.get(index);
        session.setFaceTexture("#" + entry.getKey());
        brushTexture = "#" + entry.getKey();
        validationArmed = false;
        setStatus(Component.translatable("combinedresourceloader.model_editor.texture_selected",
            entry.getKey(), entry.getValue()), COLOR_STATUS_SUCCESS);
    }

    /**
     * Restores the default angles, then fits the model.
     */
    private void resetView() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        frameView();
    }

    /**
     * Fits the whole model into the viewport. Bounds are taken at zoom 1 with no pan, a zoom is
     * fitted to them with padding and clamped to the zoom range, and the pan is then computed for
     * that clamped zoom so the model stays centred even when the clamp changed it. Tiny viewports
     * and empty models just reset zoom and pan.
     */
    private void frameView() {
        panX = 0.0;
        panY = 0.0;
        if (R_VIEWPORT != null && R_VIEWPORT.w() > 4 && R_VIEWPORT.h() > 4 && !session.model().elements().isEmpty()) {
            CrlViewportFit.Bounds projected = projectedModelBoundsAtUnitZoom();
            CrlViewportFit.Result fit = CrlViewportFit.fit(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(),
                R_VIEWPORT.h(), framePadding(), projected);
            zoom = clamp(fit.zoom(), 0.15, 8.0);
            fit = CrlViewportFit.center(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(), R_VIEWPORT.h(), projected, zoom);
            panX = fit.panX();
            panY = fit.panY();
            return;
        }
        zoom = 1.0;
    }

    /**
     * Padding is a twelfth of the shorter viewport side within 8 to 24 pixels, so 180 gives 15.
     */
    private int framePadding() {
        return Math.max(8, Math.min(24, Math.min(R_VIEWPORT.w(), R_VIEWPORT.h()) / 12));
    }

    /**
     * Screen extent of every rotated element corner at zoom 1 and zero pan, using the same scale
     * formula as viewportScale, as input to CrlViewportFit.
     */
    private CrlViewportFit.Bounds projectedModelBoundsAtUnitZoom() {
        CrlViewportFit.Bounds projected = new CrlViewportFit.Bounds();
        double maximumExtent = modelExtent();
        double scale = Math.min(sx(R_VIEWPORT.w()), sy(R_VIEWPORT.h())) / Math.max(1.0, maximumExtent) * 0.47;
        for (CrlBlockModel.Element element : session.model().elements()) {
            for (double[] vertex : cubeVertices(element)) {
                double[] transformed = transformElementVertex(vertex[0], vertex[1], vertex[2], element.rotation());
                Point point = project(transformed[0], transformed[1], transformed[2], scale, 0.0, 0.0);
                projected.include(point.x(), point.y());
            }
        }
        return projected;
    }

    /**
     * Changes only this screen's projection.
     */
    private void toggleProjection() {
        perspective = !perspective;
        setStatus(Component.translatable(perspective ? "combinedresourceloader.model_editor.perspective"
            : "combinedresourceloader.model_editor.orthographic"), COLOR_STATUS_INFO);
    }

    /**
     * The view commands go to the host viewport when embedded with a controller, and otherwise to
     * this screen's camera.
     */
    private void resetActiveViewport() {
        if (embedded && viewportController != null) {
            viewportController.resetView();
        } else {
            resetView();
        }
    }

    private void frameActiveViewport() {
        if (embedded && viewportController != null) {
            viewportController.frameView();
        } else {
            frameView();
        }
    }

    private void toggleActiveGrid() {
        if (embedded && viewportController != null) {
            viewportController.toggleGrid();
        } else {
            showGrid = !showGrid;
        }
    }

    private boolean activeGridVisible() {
        return embedded && viewportController != null ? viewportController.gridVisible() : showGrid;
    }

    /**
     * Draws the whole editor. Standalone mode draws its own viewport here; embedded mode leaves it
     * to the host, which can call drawEmbeddedViewport. Inspector content is drawn under a scissor
     * so scrolled controls are clipped to the panel, and hover and status come last because
     * drawStatus reads the Rect drawHover has just found.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CrlEditorTheme.screen(graphics, width, height);
        drawChrome(graphics, mouseX, mouseY);
        if (!embedded) {
            if (!showGrid) {
                // Without the grid the viewport gets a plain backdrop.
                fillRect(graphics, R_VIEWPORT, CrlEditorTheme.VIEWPORT);
            }
            drawViewport(graphics);
        }
        graphics.enableScissor(R_INSPECTOR.x(), R_INSPECTOR.y(), R_INSPECTOR.x() + R_INSPECTOR.w(),
            R_INSPECTOR.y() + R_INSPECTOR.h());
        drawObjectList(graphics);
        drawTransformPanel(graphics);
        drawToolsPanel(graphics);
        drawFacePanel(graphics);
        drawModelPanel(graphics);
        drawStaticLabels(graphics);
        graphics.disableScissor();
        drawChromeLabels(graphics);
        drawTexturePalette(graphics);
        drawSelectionStates(graphics);
        drawHover(graphics, mouseX, mouseY);
        drawStatus(graphics);
    }

    /**
     * The notice is drawn after everything from the superclass, so it covers the editor.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        drawNotice(graphics);
    }

    /**
     * Paints panels, button backgrounds and icons. The enabled flags mirror the checks in
     * rebuildHits, so a button looks disabled when a click on it would do nothing.
     */
    private void drawChrome(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        CrlEditorTheme.tab(graphics, R_TAB_BROWSE.x(), R_TAB_BROWSE.y(), R_TAB_BROWSE.w(), R_TAB_BROWSE.h(), false);
        CrlEditorTheme.tab(graphics, R_TAB_MODEL.x(), R_TAB_MODEL.y(), R_TAB_MODEL.w(), R_TAB_MODEL.h(), true);
        CrlEditorTheme.panel(graphics, R_INSPECTOR.x(), R_INSPECTOR.y(), R_INSPECTOR.w(), R_INSPECTOR.h());
        CrlEditorTheme.panel(graphics, R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(), R_VIEWPORT.h());
        CrlEditorTheme.panel(graphics, R_PALETTE.x(), R_PALETTE.y(), R_PALETTE.w(), R_PALETTE.h());
        CrlEditorTheme.panel(graphics, R_STATUS.x(), R_STATUS.y(), R_STATUS.w(), R_STATUS.h());
        drawButtonChrome(graphics, R_SAVE, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_CANCEL, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_TOOL_SELECT, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_TOOL_MOVE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_TOOL_SCALE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_TOOL_ROTATE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_TOOL_ADD, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_TOOL_UNDO, mouseX, mouseY, session.canUndo());
        drawButtonChrome(graphics, R_TOOL_REDO, mouseX, mouseY, session.canRedo());
        drawButtonChrome(graphics, R_RESET_VIEW, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_FRAME_VIEW, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_FIT_VIEW, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_PROJECTION, mouseX, mouseY, !embedded);
        drawButtonChrome(graphics, R_SPACE, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_SNAP, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_GRID, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_SOLID, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_CHECKER, mouseX, mouseY, true);
        drawToolbarIcons(graphics);
        // Inspector chrome is clipped so scrolled sections cannot spill outside the panel.
        graphics.enableScissor(R_INSPECTOR.x(), R_INSPECTOR.y(), R_INSPECTOR.x() + R_INSPECTOR.w(),
            R_INSPECTOR.y() + R_INSPECTOR.h());
        CrlEditorTheme.sectionHeader(graphics, R_OBJECT_HEADER.x(), R_OBJECT_HEADER.y(), R_OBJECT_HEADER.w(),
            R_OBJECT_HEADER.h());
        CrlEditorTheme.field(graphics, R_OBJECT_LIST.x(), R_OBJECT_LIST.y(), R_OBJECT_LIST.w(), R_OBJECT_LIST.h(),
            false);
        drawButtonChrome(graphics, R_ADD_CUBE, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_ADD_GROUP, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_DUPLICATE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_DELETE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_COPY, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_PASTE, mouseX, mouseY, copiedElement != null);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.CUBE_ADD, R_ADD_CUBE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.FOLDER_ADD, R_ADD_GROUP);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.DUPLICATE, R_DUPLICATE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.DELETE, R_DELETE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.COPY, R_COPY);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.PASTE, R_PASTE);
        CrlEditorTheme.sectionHeader(graphics, R_TRANSFORM_HEADER.x(), R_TRANSFORM_HEADER.y(), R_TRANSFORM_HEADER.w(),
            R_TRANSFORM_HEADER.h());
        drawButtonChrome(graphics, R_INFLATE_MINUS, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_INFLATE_PLUS, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_ROTATION_AXIS, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_ROTATION_ANGLE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_SHADE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_CLEAR_ROTATION, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_RESCALE, mouseX, mouseY, hasElement());
        CrlEditorTheme.sectionHeader(graphics, R_TOOLS_HEADER.x(), R_TOOLS_HEADER.y(), R_TOOLS_HEADER.w(),
            R_TOOLS_HEADER.h());
        drawButtonChrome(graphics, R_BRUSH_ADD, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_BRUSH_REPLACE, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_BRUSH_ERASE, mouseX, mouseY, true);
        CrlEditorTheme.sectionHeader(graphics, R_FACE_HEADER.x(), R_FACE_HEADER.y(), R_FACE_HEADER.w(),
            R_FACE_HEADER.h());
        drawButtonChrome(graphics, R_FACE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_CULLFACE, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_FACE_ROTATION, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_UV_RESET, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_DETACH, mouseX, mouseY, hasFace());
        drawButtonChrome(graphics, R_FACE_PREVIOUS, mouseX, mouseY, hasElement());
        drawButtonChrome(graphics, R_FACE_DELETE, mouseX, mouseY, hasFace());
        drawButtonChrome(graphics, R_FACE_NEXT, mouseX, mouseY, hasElement());
        drawEditorIcon(graphics, CrlEditorIcons.Icon.GRID, R_UV_RESET);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.DETACH, R_DETACH);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.PREVIOUS, R_FACE_PREVIOUS);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.DELETE, R_FACE_DELETE);
        drawEditorIcon(graphics, CrlEditorIcons.Icon.NEXT, R_FACE_NEXT);
        CrlEditorTheme.sectionHeader(graphics, R_MODEL_HEADER.x(), R_MODEL_HEADER.y(), R_MODEL_HEADER.w(),
            R_MODEL_HEADER.h());
        drawButtonChrome(graphics, R_GUI_LIGHT, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_VALIDATE, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_FRAME, mouseX, mouseY, true);
        drawButtonChrome(graphics, R_UNDO_PANEL, mouseX, mouseY, session.canUndo());
        drawButtonChrome(graphics, R_REDO_PANEL, mouseX, mouseY, session.canRedo());
        drawButtonChrome(graphics, R_MORE_INFO, mouseX, mouseY, true);
        drawChevron(graphics, R_ROTATION_AXIS);
        drawChevron(graphics, R_ROTATION_ANGLE);
        drawChevron(graphics, R_SHADE);
        drawChevron(graphics, R_FACE);
        drawChevron(graphics, R_CULLFACE);
        drawChevron(graphics, R_FACE_ROTATION);
        drawChevron(graphics, R_GUI_LIGHT);
        graphics.disableScissor();
        // Toolbar selector chevrons are drawn after the scissor is lifted.
        drawChevron(graphics, R_PROJECTION);
        drawChevron(graphics, R_SPACE);
        drawChevron(graphics, R_SNAP);
    }

    /**
     * Disabled takes precedence over hover.
     */
    private void drawButtonChrome(GuiGraphicsExtractor graphics, Rect rect, int mouseX, int mouseY, boolean enabled) {
        CrlEditorTheme.ButtonState state = !enabled ? CrlEditorTheme.ButtonState.DISABLED
            : rect.holds(mouseX, mouseY) ? CrlEditorTheme.ButtonState.HOVERED : CrlEditorTheme.ButtonState.NORMAL;
        CrlEditorTheme.button(graphics, rect.x(), rect.y(), rect.w(), rect.h(), state);
    }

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

    /**
     * Draws a small downward V 7 pixels from the right edge; rects under 12 by 8 pixels get none.
     */
    private void drawChevron(GuiGraphicsExtractor graphics, Rect rect) {
        if (rect.w() < 12 || rect.h() < 8) {
            return;
        }
        int x = rect.x() + rect.w() - 7;
        int y = rect.y() + (rect.h() / 2) - 1;
        drawLine(graphics, x - 2, y, x, y + 2, TEXT_DIM);
        drawLine(graphics, x, y + 2, x + 2, y, TEXT_DIM);
    }

    /**
     * Draws only the rows that fit, starting at objectScroll, and highlights the selected element.
     */
    private void drawObjectList(GuiGraphicsExtractor graphics) {
        int rows = objectRows();
        for (int visible = 0; visible < rows; visible++) {
            int index = objectScroll + visible;
            if (index >= session.model().elements().size()) {
                break;
            }
            Rect row = new Rect(R_OBJECT_LIST.x() + 2, R_OBJECT_LIST.y() + visible * OBJECT_ROW_HEIGHT, R_OBJECT_LIST.w() - 4, 17);
            boolean selected = index == session.selectedElementIndex();
            if (selected) {
                // Faint translucent fill with a crisper outline.
                fillRect(graphics, row, SELECT_FILL);
                outlineRect(graphics, row, GOLD);
            }
            label(graphics, "\u25a1  " + elementName(index), 
                row.x() + 5, row.y() + 5, row.w() - 10, row.h() - 5, selected ? TEXT_BRIGHT : TEXT);
        }
        if (session.model().elements().isEmpty()) {
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.no_cubes"),
                R_OBJECT_LIST, TEXT_DIM);
        }
    }

    /**
     * Fields show a darkened, empty box when nothing is selected; the rotation and shade buttons
     * get text only with a selection.
     */
    private void drawTransformPanel(GuiGraphicsExtractor graphics) {
        CrlBlockModel.Element element = session.selectedElement();
        drawField(graphics, R_NAME, Field.NAME, element == null);
        for (int axis = 0; axis < 3; axis++) {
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
                TEXT);
            labelCentred(graphics, rotation == null ? "0°" : format(rotation.angle()) + "°", R_ROTATION_ANGLE,
                TEXT);
            Component shade = element.shade() == null
                    ? Component.translatable("combinedresourceloader.model_editor.inherited")
                    : CommonComponents.optionStatus(element.shade());
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.shade_value", shade),
                R_SHADE, TEXT);
        }
    }

    /**
     * Face fields follow the selected element; cullface and rotation show their defaults, none and
     * 0 degrees, when the selected face does not exist.
     */
    private void drawFacePanel(GuiGraphicsExtractor graphics) {
        boolean disabled = !hasElement();
        drawField(graphics, R_TEXTURE, Field.TEXTURE, disabled);
        for (int index = 0; index < 4; index++) {
            drawField(graphics, R_UV[index], Field.values()[Field.UV_0.ordinal() + index], disabled);
        }
        labelCentred(graphics, disabled ? "-" : ResourceNames.friendlyName(session.selectedFace().key()),
                R_FACE, disabled ? TEXT_DIM : TEXT);
        CrlBlockModel.Face face = session.selectedFaceValue();
        labelCentred(graphics, face != null && face.cullface() != null
                ? Component.literal(ResourceNames.friendlyName(face.cullface()))
                : Component.translatable("combinedresourceloader.model_editor.none"), R_CULLFACE,
                disabled ? TEXT_DIM : TEXT);
        drawField(graphics, R_TINT, Field.TINT, disabled);
        labelCentred(graphics, face == null ? "0°" : face.rotation() + "°", R_FACE_ROTATION,
                disabled ? TEXT_DIM : TEXT);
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
                : Component.literal(ResourceNames.friendlyName(session.model().guiLight())), R_GUI_LIGHT, TEXT);
        drawField(graphics, R_RENDER_TYPE, Field.RENDER_TYPE, false);
        Boolean ambient = session.model().ambientOcclusion();
        CrlEditorTheme.CheckboxState state = ambient == null ? CrlEditorTheme.CheckboxState.MIXED :
            ambient ? CrlEditorTheme.CheckboxState.CHECKED : CrlEditorTheme.CheckboxState.UNCHECKED;
        CrlEditorTheme.checkbox(graphics, R_AMBIENT.x(), R_AMBIENT.y(), Math.min(R_AMBIENT.w(), R_AMBIENT.h()), state);
    }

    /**
     * Draws the visible palette rows; the return at the first index past the list ends both loops.
     * A texture with a preview is blitted, and a colour swatch stands in when the blit throws or
     * there is no preview; the cell matching the selected face's reference gets a gold outline.
     */
    private void drawTexturePalette(GuiGraphicsExtractor graphics) {
        List<Map.Entry<String, String>> textures = textureEntries();
        int rows = paletteRows();
        String selectedTexture = session.selectedFaceValue() == null ? null : session.selectedFaceValue().texture();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < PALETTE_COLUMNS; column++) {
                int index = (paletteScroll + row) * PALETTE_COLUMNS + column;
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
                    ("#" + entry.getKey()).equals(selectedTexture) ? GOLD : 0xFF555555);
            }
        }
    }

    /**
     * Per-face brightness for flat shading. Front GUI light keeps every face but the top at 0.92;
     * otherwise top 1.0, north and south 0.8, east and west 0.6, bottom 0.5.
     */
    private float lightFactor(CrlBlockModel.Facing facing) {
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
     * Scales each colour channel by the face's light and keeps alpha: a channel of 200 on an east
     * face becomes 120.
     */
    private int shadeForLight(int colour, CrlBlockModel.Facing facing) {
        float factor = lightFactor(facing);
        int alpha = colour >>> 24;
        int red = Math.round(((colour >> 16) & 0xFF) * factor);
        int green = Math.round(((colour >> 8) & 0xFF) * factor);
        int blue = Math.round((colour & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Pixels per model unit: the shorter viewport side over the model extent, times 0.47 and zoom.
     * A 300 by 200 viewport with extent 16 at zoom 1 gives 200 / 16 * 0.47 = 5.875.
     */
    private double viewportScale() {
        return Math.min(sx(R_VIEWPORT.w()), sy(R_VIEWPORT.h()))
            / Math.max(1.0, modelExtent()) * 0.47 * zoom;
    }

    /**
     * Draws a floor grid at y = 0 from -24 to 40 on x and z, a line every 4 units around the block
     * centre at 8. The centre lines are brightest, and lines a multiple of 16 units from the
     * centre are brighter and thicker than the rest.
     */
    private void drawGroundGrid(GuiGraphicsExtractor graphics, double scale) {
        final int half = 32;
        final int step = 4;
        final double base = 0.0;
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

    /**
     * Skips a line whose bounding box lies entirely outside the viewport; partly visible lines are
     * clipped by the scissor from drawViewport.
     */
    private void gridLine(GuiGraphicsExtractor graphics, Point from, Point to, int colour, int thickness) {
        double left = sx(R_VIEWPORT.x());
        double top = sy(R_VIEWPORT.y());
        double right = sx(R_VIEWPORT.x() + R_VIEWPORT.w());
        double bottom = sy(R_VIEWPORT.y() + R_VIEWPORT.h());
        if (Math.max(from.x(), to.x()) < left || Math.min(from.x(), to.x()) > right
            || Math.max(from.y(), to.y()) < top || Math.min(from.y(), to.y()) > bottom) {
            return;
        }
        drawLine(graphics, (int) Math.round(from.x()), (int) Math.round(from.y()),
            (int) Math.round(to.x()), (int) Math.round(to.y()), colour, thickness);
    }

    /**
     * Clips drawing to the viewport; the finally block lifts the scissor even if drawing throws,
     * so later panels are not clipped.
     */
    private void drawViewport(GuiGraphicsExtractor graphics) {
        graphics.enableScissor(sx(R_VIEWPORT.x()), sy(R_VIEWPORT.y()),
            sx(R_VIEWPORT.x() + R_VIEWPORT.w()), sy(R_VIEWPORT.y() + R_VIEWPORT.h()));
        try {
            drawViewportContents(graphics);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Rebuilds projectedFaces and paints them far to near; later clicks pick from the same list.
     * Solid mode fills front faces, textured when the reference resolves to a preview and
     * flat-coloured otherwise, and every face that is kept gets an outline. An empty model shows a
     * hint and leaves the list empty.
     */
    private void drawViewportContents(GuiGraphicsExtractor graphics) {
        projectedFaces.clear();
        if (activeGridVisible()) {
            drawGroundGrid(graphics, viewportScale());
        }
        if (session.model().elements().isEmpty()) {
            labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.viewport_empty"),
                R_VIEWPORT, TEXT_DIM);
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
            if (solid && !face.frontFacing()) {
                continue;
            }
            int alpha = solid ? 255 : 32;
            if (solid) {
                Identifier textureId = resolvedFaceTexture(face.texture());
                if (textureId != null) {
                    // Shaded textured faces get a black overlay of alpha (1 - light) * 255, so an
                    // east face at 0.6 gives 102.
                    drawTexturedFace(graphics, face, textureId,
                        face.shaded() ? Math.round((1.0F - lightFactor(face.facing())) * 255.0F) : 0);
                } else {
                    int color = textureColor(face.texture(), alpha);
                    fillPolygon(graphics, face.points(), face.shaded() ? shadeForLight(color, face.facing()) : color);
                }
            }
            boolean selectedElement = face.elementIndex() == session.selectedElementIndex();
            // A flat face drawn once for both sides is highlighted when either side is selected.
            boolean selectedFace = face.facing() == session.selectedFace()
                || face.doubleSided() && opposite(face.facing()) == session.selectedFace();
            // Gold for the selected face, light blue for the rest of the selected element, grey
            // for other elements.
            int outline = selectedElement ? selectedFace ? GOLD : 0xFF8CB7E5 : 0xFF575B60;
            drawPolygonOutline(graphics, face.points(), outline, selectedElement ? SELECTION_THICKNESS : 1);
        }
        drawGizmo(graphics);
        drawAxes(graphics);
    }


    /**
     * A face is toward the camera when its depth is smaller than the element centre's by more than
     * a tiny epsilon.
     */
    static boolean isFrontFacing(double faceDepth, double elementDepth) {
        return faceDepth < elementDepth - 0.0000001;
    }

    /**
     * Uses the face centre when it differs from the element centre; a flat face lies level with
     * the centre, so the probe one unit along its outward normal decides instead.
     */
    static boolean isFrontFacing(double faceDepth, double elementDepth, double outwardProbeDepth) {
        if (Math.abs(faceDepth - elementDepth) > 0.0000001) {
            return isFrontFacing(faceDepth, elementDepth);
        }
        // The face centre is level with the element centre, so a probe along
        // the outward normal decides which way the face points.
        return isFrontFacing(outwardProbeDepth, elementDepth);
    }

    /**
     * Builds a ProjectedFace for each face the element has. The table lists cubeVertices indices
     * per face in FACE_ORDER: north uses the four corners at from z, east those at to x, and so
     * on. Screen points are rotated and projected, while modelPoints keep the unrotated corners
     * for brush positions. Face depth is the mean of the four corner depths.
     */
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
            // A double-sided flat face always counts as front facing, so solid mode never culls
            // it. Shading is on unless the element's shade is explicitly false.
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

    /**
     * A face is drawn whenever the element defines it.
     */
    static boolean hasRenderableFace(CrlBlockModel.Face face) {
        return face != null;
    }

    /**
     * True when the element is flat on this face's axis and the opposite face is identical; the
     * single face then drawn stands for both sides.
     */
    static boolean isDoubleSidedPlaneFace(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        CrlBlockModel.Facing opposite = collapsedOpposite(element, facing);
        return opposite != null && equivalentFaces(element.face(facing), element.face(opposite));
    }

    // ----- The 3D projection ----------------------------------------------------------------
    //
    // Projection spins the model about the block centre at (8, 8, 8): yaw around Y, pitch
    // around X, then an optional perspective factor applied together with the scale.

    /** Whether a face of the element should be projected; of two identical faces on a flat element only one is kept. */
    static boolean shouldProjectFace(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        if (!hasRenderableFace(element.face(facing))) {
            return false;
        }
        // Flat with identical sides: only the facing with the lower Facing ordinal is drawn, so
        // the plane is not drawn twice. Flat with different faces: both are drawn.
        CrlBlockModel.Facing opposite = collapsedOpposite(element, facing);
        // Two identical faces on a flat element share a plane; only the lower-ordinal one is drawn.
        return opposite == null
                || !equivalentFaces(element.face(facing), element.face(opposite))
                || facing.ordinal() < opposite.ordinal();
    }

    /** The opposite facing when this element is flat on that axis, otherwise {@code null}. */
    private static CrlBlockModel.Facing collapsedOpposite(CrlBlockModel.Element element, CrlBlockModel.Facing facing) {
        // Flatness is judged per axis by comparing from and to with nearlyEqual.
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
     * Faces match when uv arrays, texture, cullface, rotation and tint index are all equal; two
     * null uv arrays count as equal, and a null face never matches.
     */
    private static boolean equivalentFaces(CrlBlockModel.Face first, CrlBlockModel.Face second) {
        return first != null && second != null
                && Arrays.equals(first.uv(), second.uv())
                && Objects.equals(first.texture(), second.texture())
                && Objects.equals(first.cullface(), second.cullface())
                && first.rotation() == second.rotation()
                && Objects.equals(first.tintIndex(), second.tintIndex());
    }

    /**
     * Tolerance of one millionth of a unit.
     */
    private static boolean nearlyEqual(float first, float second) {
        return Math.abs(first - second) <= 0.000001f;
    }

    /** The eight corners of {@code element}'s box. */
    private static double[][] cubeVertices(CrlBlockModel.Element element) {
        // Corners 0 to 3 lie at from z and 4 to 7 at to z, each group going from-from, to-from,
        // to-to, from-to in x and y. The face table in addProjectedFaces depends on this order.
        float[] from = element.from();
        float[] to = element.to();
        return new double[][] {
                {from[0], from[1], from[2]}, {to[0], from[1], from[2]},
                {to[0], to[1], from[2]}, {from[0], to[1], from[2]},
                {from[0], from[1], to[2]}, {to[0], from[1], to[2]},
                {to[0], to[1], to[2]}, {from[0], to[1], to[2]},
        };
    }

    /** Applies the element's rotation, with its optional rescale, to a vertex. */
    static double[] transformElementVertex(double x, double y, double z, CrlBlockModel.Rotation rotation) {
        // Rotates a point about the rotation origin. With rescale, the two axes across the
        // rotation axis are first stretched by 1 / |cos|, about 1.414 at 45 degrees. A null
        // rotation, a null axis or a 0 angle returns the point unchanged, and so does an unknown
        // axis name.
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
        if (rotation.rescale()) {
            // The floor of 1.0E-6 keeps the divisor above zero when the cosine is 0.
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
        return new double[] {rotatedX + origin[0], rotatedY + origin[1], rotatedZ + origin[2]};
    }

    /**
     * Projects with the live pan.
     */
    private Point project(double x, double y, double z, double scale) {
        return project(x, y, z, scale, panX, panY);
    }

    /** As {@link #project} but with the screen pan supplied explicitly. */
    private Point project(double x, double y, double z, double scale, double screenPanX, double screenPanY) {
        // Centres on the block at (8, 8, 8), yaws about Y, then pitches about X, with screen y
        // pointing down. Perspective scales by 64 / (64 + depth) within 0.55 to 1.75: depth 0
        // gives 1, depth -20 about 1.45, and depth 64 would give 0.5 but is held at 0.55. The pan
        // arguments let frameView measure bounds without the current pan.
        x -= 8.0;
        y -= 8.0;
        z -= 8.0;
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double rotatedX = cosYaw * x + sinYaw * z;
        double yawDepth = -sinYaw * x + cosYaw * z;
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double rotatedY = cosPitch * y - sinPitch * yawDepth;
        double depth = viewDepth(x, y, z, yaw, pitch);
        double perspectiveFactor = perspective ? clamp(64.0 / (64.0 + depth), 0.55, 1.75) : 1.0;
        double centreX = sx(R_VIEWPORT.x() + R_VIEWPORT.w() / 2) + screenPanX;
        double centreY = sy(R_VIEWPORT.y() + R_VIEWPORT.h() / 2) + screenPanY;
        return new Point(centreX + rotatedX * scale * perspectiveFactor, centreY - rotatedY * scale * perspectiveFactor, depth);
    }

    /**
     * Depth along the view direction after yaw and pitch, matching project; larger is farther
     * away.
     */
    static double viewDepth(double x, double y, double z, double yaw, double pitch) {
        double yawDepth = -Math.sin(yaw) * x + Math.cos(yaw) * z;
        return Math.sin(pitch) * y + Math.cos(pitch) * yawDepth;
    }

    /** Draws the move/scale handles of the selected element, or the rotation rings for the rotate tool. */
    private void drawGizmo(GuiGraphicsExtractor graphics) {
        // Move and scale handles: a dark 5 pixel underlay then the axis colour, with the held axis
        // drawn white and its tip square enlarged.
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
        int originX = (int) Math.round(origin.x());
        int originY = (int) Math.round(origin.y());
        for (int axis = 0; axis < 3; axis++) {
            Point handle = gizmoHandle(axis);
            if (handle == null) {
                continue;
            }
            int tipX = (int) Math.round(handle.x());
            int tipY = (int) Math.round(handle.y());
            boolean held = drag == Drag.GIZMO && gizmoAxis == axis;
            int colour = held ? 0xFFFFFFFF : AXIS_COLOURS[axis];
            drawLine(graphics, originX, originY, tipX, tipY, 0xC0101010, 5);
            drawLine(graphics, originX, originY, tipX, tipY, colour, GIZMO_THICKNESS);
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
        for (boolean rear : new boolean[] {true, false}) {
            for (int axis = 0; axis < 3; axis++) {
                Point previous = projectRingPoint(centre, axis, 0.0, radius);
                for (int segment = 1; segment <= ROTATION_RING_SEGMENTS; segment++) {
                    double angle = Math.PI * 2.0 * segment / ROTATION_RING_SEGMENTS;
                    Point current = projectRingPoint(centre, axis, angle, radius);
                    boolean segmentRear = (previous.depth() + current.depth()) * 0.5 > origin.depth();
                    if (segmentRear == rear) {
                        int colour = rear ? dimAxisColour(AXIS_COLOURS[axis]) : AXIS_COLOURS[axis];
                        drawLine(graphics, (int) Math.round(previous.x()), (int) Math.round(previous.y()),
                                (int) Math.round(current.x()), (int) Math.round(current.y()), colour, rear ? 2 : GIZMO_THICKNESS);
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

    /**
     * Keeps 40 percent of each channel and forces full alpha: a channel of 200 becomes 80.
     */
    private static int dimAxisColour(int colour) {
        int red = ((colour >> 16) & 0xFF) * 2 / 5;
        int green = ((colour >> 8) & 0xFF) * 2 / 5;
        int blue = (colour & 0xFF) * 2 / 5;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /** Draws the fixed X/Y/Z axis triad in the viewport's bottom-right corner. */
    private void drawAxes(GuiGraphicsExtractor graphics) {
        // The triad uses fixed screen directions and does not follow the camera: X right, Y up, Z
        // down and to the left.
        int originX = sx(R_VIEWPORT.x() + R_VIEWPORT.w() - 34);
        int originY = sy(R_VIEWPORT.y() + R_VIEWPORT.h() - 28);
        drawLine(graphics, originX, originY, originX + 12, originY, AXIS_COLOURS[0], 2);
        drawLine(graphics, originX, originY, originX, originY - 12, AXIS_COLOURS[1], 2);
        drawLine(graphics, originX, originY, originX - 8, originY + 7, AXIS_COLOURS[2], 2);
        graphics.text(font, Component.literal("X"), originX + 14, originY - 4, AXIS_COLOURS[0]);
        graphics.text(font, Component.literal("Y"), originX - 3, originY - 21, AXIS_COLOURS[1]);
        graphics.text(font, Component.literal("Z"), originX - 16, originY + 5, AXIS_COLOURS[2]);
    }

    /**
     * Tab, footer and selector texts; the snap label shows the current step through formatNumber.
     */
    private void drawChromeLabels(GuiGraphicsExtractor graphics) {
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.tab.editor"), R_TAB_BROWSE, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.tab.model"), R_TAB_MODEL, TEXT_BRIGHT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.save"), R_SAVE, TEXT_BRIGHT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.paint_editor.cancel"), R_CANCEL, TEXT);
        labelCentred(graphics, perspective
                ? Component.translatable("combinedresourceloader.model_editor.projection.perspective")
                : Component.translatable("combinedresourceloader.model_editor.projection.orthographic"), R_PROJECTION, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.local"), R_SPACE, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.snap", formatNumber(snapStep())), R_SNAP, TEXT);
    }

    /**
     * Inspector captions, drawn inside the inspector scissor set by extractBackground.
     */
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
            // X, Y and Z captions sit in the 8 pixel strip reserved above the position row.
            labelCentred(graphics, Character.toString("XYZ".charAt(axis)), new Rect(R_FROM[axis].x(), R_FROM[axis].y() - 8, R_FROM[axis].w(), 8), TEXT_DIM);
        }
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_add"), R_BRUSH_ADD, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_replace"), R_BRUSH_REPLACE, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.brush_erase"), R_BRUSH_ERASE, TEXT);
        fieldLabel(graphics, "brush_size", R_BRUSH_SIZE[0]);
        for (int axis = 0; axis < 3; axis++) {
            labelCentred(graphics, Character.toString("XYZ".charAt(axis)), new Rect(R_BRUSH_SIZE[axis].x(), R_BRUSH_SIZE[axis].y() - 8, R_BRUSH_SIZE[axis].w(), 8), TEXT_DIM);
        }
        fieldLabel(graphics, "texture", R_TEXTURE);
        fieldLabel(graphics, "uv", R_UV[0]);
        fieldLabel(graphics, "face", R_FACE);
        fieldLabel(graphics, "cull", R_CULLFACE);
        fieldLabel(graphics, "tint", R_TINT);
        fieldLabel(graphics, "parent", R_PARENT);
        fieldLabel(graphics, "gui_light", R_GUI_LIGHT);
        fieldLabel(graphics, "render", R_RENDER_TYPE);
        label(graphics, Component.translatable("combinedresourceloader.model_editor.field.ao"), R_AMBIENT.x() + R_AMBIENT.w() + 4, R_AMBIENT.y() + 2, Math.max(1, R_MODEL_HEADER.w() - R_AMBIENT.w() - 12), R_AMBIENT.h(), TEXT_DIM);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.clear_rotation"), R_CLEAR_ROTATION, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.rescale"), R_RESCALE, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.validate"), R_VALIDATE, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.frame"), R_FRAME, TEXT);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.undo"), R_UNDO_PANEL, session.canUndo() ? TEXT : TEXT_DIM);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.redo"), R_REDO_PANEL, session.canRedo() ? TEXT : TEXT_DIM);
        labelCentred(graphics, Component.translatable("combinedresourceloader.model_editor.info_button"), R_MORE_INFO, TEXT);
    }

    /**
     * Header text inset 6 pixels on each side.
     */
    private void headerLabel(GuiGraphicsExtractor graphics, Component text, Rect header) {
        label(graphics, text, header.x() + 6, header.y() + 4, header.w() - 12, header.h() - 4, CrlEditorTheme.HEADER);
    }

    /**
     * Places the caption in the label column, from 7 pixels inside the inspector to 4 pixels
     * before the field, centred on the field's height.
     */
    private void fieldLabel(GuiGraphicsExtractor graphics, String key, Rect field) {
        MutableComponent component = Component.translatable("combinedresourceloader.model_editor.field." + key);
        label(graphics, component, R_INSPECTOR.x() + 7, field.y() + Math.max(0, (field.h() - font.lineHeight) / 2), Math.max(1, field.x() - R_INSPECTOR.x() - 11), field.h(), TEXT_DIM);
    }

    /**
     * Outlines active toggles and tools. The select button is marked only when neither a gizmo nor
     * a painting brush is active. The brush outline and the green rescale marker are drawn only
     * while their button overlaps the inspector, because this runs outside the inspector scissor.
     */
    private void drawSelectionStates(GuiGraphicsExtractor graphics) {
        outlineRect(graphics, R_TAB_MODEL, GOLD);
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
            outlineRect(graphics, activeTransform, GOLD);
        }
        if (transformTool == TransformTool.NONE && brushTool == BrushTool.SELECT) {
            outlineRect(graphics, R_TOOL_SELECT, GOLD);
        } else if (brushTool != BrushTool.SELECT) {
            Rect activeBrush = switch (brushTool) {
                case SELECT -> R_TOOL_SELECT;
                case ADD -> R_BRUSH_ADD;
                case REPLACE -> R_BRUSH_REPLACE;
                case ERASE -> R_BRUSH_ERASE;
            };
            if (intersects(activeBrush, R_INSPECTOR)) {
                outlineRect(graphics, activeBrush, GOLD);
            }
        }
        CrlBlockModel.Element element = session.selectedElement();
        if (element != null && element.rotation() != null && element.rotation().rescale() && intersects(R_RESCALE, R_INSPECTOR)) {
            outlineRect(graphics, R_RESCALE, GREEN);
        }
    }

    /**
     * Draws a field box. Disabled fields are darkened and show no text; the focused field shows
     * its buffer with an underscore at the caret and a grey outline.
     */
    private void drawField(GuiGraphicsExtractor graphics, Rect rect, Field field, boolean disabled) {
        CrlEditorTheme.field(graphics, rect.x(), rect.y(), rect.w(), rect.h(), focusedField == field);
        if (disabled) {
            fillRect(graphics, rect, 0x88101010);
            return;
        }
        String value = focusedField == field
                ? fieldBuffer.substring(0, fieldCursor) + "_" + fieldBuffer.substring(fieldCursor)
                : fieldValue(field);
        int color = focusedField == field ? TEXT_BRIGHT : TEXT;
        if (focusedField == field) {
            outlineRect(graphics, rect, 0xFF8A8A8A);
        }
        label(graphics, value, rect.x() + 5, rect.y() + 5, rect.w() - 10, rect.h() - 8, color);
    }

    /**
     * Draws nothing: it records which Rect is under the mouse for drawStatus, preferring Hit
     * regions, then the object list, then the palette.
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

    /**
     * Lets a host draw this screen's notice on top of its own frame.
     */
    void drawNoticeOverlay(GuiGraphicsExtractor graphics) {
        drawNotice(graphics);
    }

    /**
     * Dims the whole screen, then draws the panel, the wrapped body text, the checkbox and OK. It
     * uses the Rects from layoutNotice, and the null check covers a call before init.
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
        graphics.centeredText(font, CommonComponents.GUI_OK, noticeOk.x() + noticeOk.w() / 2, noticeOk.y() + (noticeOk.h() - font.lineHeight) / 2 + 1, TEXT_BRIGHT);
    }

    /**
     * Shows the hovered control's tip instead of the status while the mouse is over it; the stored
     * status is unchanged and returns when the mouse moves off.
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

    /**
     * Outline at least 1 pixel wide and tall.
     */
    private void outlineRect(GuiGraphicsExtractor graphics, Rect rect, int color) {
        graphics.outline(sx(rect.x()), sy(rect.y()), Math.max(1, sx(rect.x() + rect.w()) - sx(rect.x())), Math.max(1, sy(rect.y() + rect.h()) - sy(rect.y())), color);
    }

    /**
     * Fills the rect with 6 pixel alternating tiles, cutting the last row and column at the rect
     * edge.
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

    /**
     * Draws text, shrinking it when it is too wide. The scale is the fit ratio but not below
     * MIN_LABEL_SCALE, and text still too wide at that scale is cut. A 200 pixel text in 150
     * pixels draws at 0.75; a 300 pixel text drops to 0.62 and is cut to about 242 unscaled
     * pixels. The y offset keeps a 9 pixel line centred after scaling.
     */
    private void drawFittedText(GuiGraphicsExtractor graphics, String text, int x, int y, int maxWidth, int color) {
        int fullWidth = font.width(text);
        if (fullWidth <= maxWidth || fullWidth <= 0) {
            graphics.text(font, Component.literal(text), x, y, color);
            return;
        }
        float scale = Math.max(MIN_LABEL_SCALE, (float) maxWidth / fullWidth);
        String drawn = text;
        if (font.width(text) * scale > maxWidth) {
            drawn = font.plainSubstrByWidth(text, Math.max(1, Math.round(maxWidth / scale)));
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, Component.literal(drawn), 0, Math.round((9.0f * (1.0f - scale) / 2.0f) / scale), color);
        pose.popMatrix();
    }

    /**
     * Centres the text vertically in the given height; null or empty text draws nothing.
     */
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

    /**
     * Centres horizontally with 3 pixels spare on each side; text too wide is scaled or cut by
     * drawFittedText and placed by its scaled width.
     */
    private void labelCentred(GuiGraphicsExtractor graphics, String text, Rect rect, int color) {
        int available = Math.max(1, rect.w() - 6);
        int fullWidth = font.width(text);
        int y = rect.y() + Math.max(0, (rect.h() - font.lineHeight) / 2);
        if (fullWidth <= available) {
            graphics.text(font, Component.literal(text), rect.x() + (rect.w() - fullWidth) / 2, y, color);
            return;
        }
        float scale = Math.max(MIN_LABEL_SCALE, (float) available / fullWidth);
        int drawnWidth = Math.min(available, Math.round(fullWidth * scale));
        drawFittedText(graphics, text, rect.x() + Math.max(0, (rect.w() - drawnWidth) / 2), y, available, color);
    }

    /**
     * Scanline fill: each pixel row is sampled at its centre, edge crossings are sorted and the
     * spans between pairs filled. An edge counts when one end is at or above the sample and the
     * other below, so a vertex on the sample line is not counted twice. Rows and spans are clipped
     * to the viewport.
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
                if ((first.y() <= sampleY && second.y() > sampleY) || (second.y() <= sampleY && first.y() > sampleY)) {
                    double fraction = (sampleY - first.y()) / (second.y() - first.y());
                    intersections.add(first.x() + fraction * (second.x() - first.x()));
                }
            }
            intersections.sort(Double::compareTo);
            for (int index = 0; index + 1 < intersections.size(); index += 2) {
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

    /**
     * Closes the outline by joining the last point back to the first.
     */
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
     * Draws a straight line by walking its longer axis and filling each run that keeps the same
     * minor coordinate as one rectangle. Thickness is centred: 3 gives back = 1, one pixel on each
     * side. Endpoints are swapped so the walk always goes forward, and a single point becomes a
     * width by width square.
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
     * Splits the quad into triangles 0-1-2 and 0-2-3 and interpolates the unrotated corners of
     * whichever holds the point; null when neither does.
     */
    private static ModelPoint modelPointAt(ProjectedFace face, double x, double y) {
        ModelPoint point = interpolateProjectedTriangle(face, 0, 1, 2, x, y);
        return point != null ? point : interpolateProjectedTriangle(face, 0, 2, 3, x, y);
    }

    private static FaceCoordinate faceCoordinateAt(ProjectedFace face, double x, double y) {
        FaceCoordinate point = interpolateFaceCoordinateTriangle(face, 0, 1, 2, x, y);
        return point != null ? point : interpolateFaceCoordinateTriangle(face, 0, 2, 3, x, y);
    }

    /**
     * The same triangle split, interpolating the unit square corners to give a 0 to 1 face
     * coordinate.
     */
    private static FaceCoordinate interpolateFaceCoordinateTriangle(ProjectedFace face,
            int first, int second, int third, double x, double y) {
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
     * Barycentric weights of (x, y) in screen triangle a, b, c. A near-zero denominator means the
     * triangle is edge-on and gives null. Weights down to -0.001 are accepted, so points on the
     * shared diagonal are not lost between the two triangles.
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
        double cWeight = 1.0 - aWeight - bWeight;
        if (aWeight < -0.001 || bWeight < -0.001 || cWeight < -0.001) {
            return null;
        }
        return new double[]{aWeight, bWeight, cWeight};
    }

    /**
     * Even-odd ray test: each edge crossed by a horizontal ray to the right of the point flips the
     * result.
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
     * Scrolls the object list just enough to show the selected row: selected 5 with scroll 0 and 3
     * rows sets scroll to 3. A selection of -1 scrolls to the top.
     */
    private void revealSelection() {
        int selected = session.selectedElementIndex();
        if (selected < objectScroll) {
            objectScroll = Math.max(0, selected);
        } else if (selected >= objectScroll + objectRows()) {
            objectScroll = Math.max(0, selected - objectRows() + 1);
        }
    }

    /**
     * At least one row, even for a very short list.
     */
    private int objectRows() {
        return Math.max(1, R_OBJECT_LIST.h() / OBJECT_ROW_HEIGHT);
    }

    /**
     * Rows that fit: 200 pixels high with 28 pixel cells gives (200 - 6 + 3) / 31 = 6.
     */
    private int paletteRows() {
        return Math.max(1, (R_PALETTE.h() - PALETTE_MARGIN * 2 + PALETTE_GAP) / (paletteCellSize() + PALETTE_GAP));
    }

    /**
     * Rows needed for every texture, rounding up.
     */
    private int paletteRowCount() {
        return Math.max(0, (textureEntries().size() + PALETTE_COLUMNS - 1) / PALETTE_COLUMNS);
    }

    /**
     * Cell size from the palette width less margins, held within 12 to 28 pixels.
     */
    private int paletteCellSize() {
        int available = Math.max(1, R_PALETTE.w() - PALETTE_MARGIN * 2 - (PALETTE_COLUMNS - 1) * PALETTE_GAP);
        return clamp(available / PALETTE_COLUMNS, 12, 28);
    }

    /**
     * Rect for a visible row and column, with the grid centred horizontally.
     */
    private Rect paletteCell(int row, int column) {
        int size = paletteCellSize();
        int gridWidth = PALETTE_COLUMNS * size + (PALETTE_COLUMNS - 1) * PALETTE_GAP;
        int left = R_PALETTE.x() + Math.max(0, (R_PALETTE.w() - gridWidth) / 2);
        return new Rect(left + column * (size + PALETTE_GAP), R_PALETTE.y() + PALETTE_MARGIN + row * (size + PALETTE_GAP), size, size);
    }

    /**
     * Snapshot of the model's texture map in its iteration order; palette drawing and clicking
     * both index into this order.
     */
    private List<Map.Entry<String, String>> textureEntries() {
        return new ArrayList<>(session.model().textures().entrySet());
    }

    /**
     * Variable references cannot be previewed directly and give null; resolvedFaceTexture resolves
     * them first.
     */
    private Identifier previewFor(String textureReference) {
        return textureReference == null || textureReference.startsWith("#") ? null
                : previewResolver.apply(textureReference);
    }

    /**
     * Blank names show as a 1-based cube number.
     */
    private String elementName(int index) {
        String name = session.model().elements().get(index).name();
        return name == null || name.isBlank()
                ? Component.translatable("combinedresourceloader.model_editor.cube_number", index + 1).getString()
                : name;
    }

    /**
     * Twice the largest distance of any coordinate from the block centre, at least 16: an element
     * reaching 24 gives 32, halving the default scale.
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

    /**
     * Follows #variable references, own textures before inherited, for at most 8 hops: #side
     * pointing to #all pointing to block/stone yields block/stone. A missing variable, or a chain
     * still on a variable after 8 hops such as a loop, yields null.
     */
    static String resolveTextureReference(String reference, Map<String, String> own, Map<String, String> inherited) {
        String current = reference;
        for (int hop = 0; hop < 8 && current != null && current.startsWith("#"); hop++) {
            String variable = current.substring(1);
            String next = own.get(variable);
            current = next != null ? next : inherited.get(variable);
        }
        return current == null || current.startsWith("#") ? null : current;
    }

    /**
     * One lookup, own textures first, without following further references.
     */
    private String textureFor(String variable) {
        String own = session.model().textures().get(variable);
        return own != null ? own : inheritedTextures.get(variable);
    }

    private Identifier resolvedFaceTexture(String reference) {
        String resolved = resolvedTextureReference(reference);
        return resolved == null ? null : previewFor(resolved);
    }

    /**
     * Turns a texture reference into a textures/...png id, defaulting the namespace: block/stone
     * becomes minecraft:textures/block/stone.png. Variables, blanks and ids that fail to parse
     * give null.
     */
    private static String textureReferenceToPng(String textureReference) {
        if (textureReference == null || textureReference.isBlank() || textureReference.startsWith("#")) {
            return null;
        }
        try {
            Identifier reference = textureReference.indexOf(':') >= 0
                    ? Identifier.parse(textureReference)
                    : Identifier.fromNamespaceAndPath("minecraft", textureReference);
            String path = reference.getPath();
            if (!path.startsWith("textures/")) {
                path = "textures/" + path;
            }
            if (!path.endsWith(".png")) {
                path = path + ".png";
            }
            return Identifier.fromNamespaceAndPath(reference.getNamespace(), path).toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Draws a textured face as steps by steps patches. Each patch's unit square is mapped by an
     * affine matrix onto the parallelogram through its top-left, top-right and bottom-left corners
     * and blitted with the patch's UV range. The black shade overlay is filled over the whole face
     * afterwards.
     */
    private void drawTexturedFace(GuiGraphicsExtractor graphics, ProjectedFace face, Identifier texture, int shade) {
        List<Point> corners = face.points();
        int steps = perspective ? PERSPECTIVE_SUBDIVISIONS : 1;
        Matrix3x2fStack pose = graphics.pose();

        for (int row = 0; row < steps; row++) {
            for (int column = 0; column < steps; column++) {
                double u0 = column / (double) steps;
                double u1 = (column + 1) / (double) steps;
                double v0 = row / (double) steps;
                double v1 = (row + 1) / (double) steps;
                TexturePatch patch = texturePatch(face, corners, u0, u1, v0, v1);
                Point topLeft = patch.topLeft();
                Point topRight = patch.topRight();
                Point bottomLeft = patch.bottomLeft();
                float textureU0 = patch.minimumU();
                float textureU1 = patch.maximumU();
                // When a patch is mirrored on screen, left and right corners and the U range are
                // swapped so the quad keeps the winding reversesGuiWinding tests for.
                if (reversesGuiWinding(topLeft, topRight, bottomLeft)) {
                    Point swap = topLeft;
                    topLeft = topRight;
                    topRight = swap;
                    bottomLeft = patch.bottomRight();
                    float swapU = textureU0;
                    textureU0 = textureU1;
                    textureU1 = swapU;
                }

                pose.pushMatrix();
                // Columns are topRight - topLeft and bottomLeft - topLeft, with topLeft as
                // translation, so blitting (0, 0) to (1, 1) lands on the patch.
                pose.mul(new Matrix3x2f(
                        (float) (topRight.x() - topLeft.x()),
                        (float) (topRight.y() - topLeft.y()),
                        (float) (bottomLeft.x() - topLeft.x()),
                        (float) (bottomLeft.y() - topLeft.y()),
                        (float) topLeft.x(),
                        (float) topLeft.y()
                ));
                graphics.blit(texture, 0, 0, 1, 1, textureU0, textureU1,
                        patch.minimumV(), patch.maximumV());
                pose.popMatrix();
            }
        }

        // Shade the whole face with a translucent overlay on top of the texture.
        if (shade > 0) {
            fillPolygon(graphics, corners, shade << 24);
        }
    }

    /**
     * Builds one patch: screen corners by bilinear interpolation, source UVs after face uv and
     * rotation. The UV range is the min and max over the four, and each screen corner is matched
     * to the UV extreme it is nearest, so a rotated face still puts each texture corner on the
     * right screen corner.
     */
    private static TexturePatch texturePatch(ProjectedFace face, List<Point> corners,
            double u0, double u1, double v0, double v1) {
        List<Point> destinations = List.of(
                bilinear(corners, u0, v0),
                bilinear(corners, u1, v0),
                bilinear(corners, u1, v1),
                bilinear(corners, u0, v1)
        );
        List<TexturePaintModel.UvPoint> source = List.of(
                textureUv(face, u0, v0),
                textureUv(face, u1, v0),
                textureUv(face, u1, v1),
                textureUv(face, u0, v1)
        );
        double minimumU = source.stream().mapToDouble(TexturePaintModel.UvPoint::u).min().orElse(0.0D);
        double maximumU = source.stream().mapToDouble(TexturePaintModel.UvPoint::u).max().orElse(1.0D);
        double minimumV = source.stream().mapToDouble(TexturePaintModel.UvPoint::v).min().orElse(0.0D);
        double maximumV = source.stream().mapToDouble(TexturePaintModel.UvPoint::v).max().orElse(1.0D);

        return new TexturePatch(
                destinations.get(nearestUvCorner(source, minimumU, minimumV)),
                destinations.get(nearestUvCorner(source, maximumU, minimumV)),
                destinations.get(nearestUvCorner(source, minimumU, maximumV)),
                destinations.get(nearestUvCorner(source, maximumU, maximumV)),
                (float) minimumU,
                (float) maximumU,
                (float) minimumV,
                (float) maximumV
        );
    }

    private static boolean reversesGuiWinding(Point topLeft, Point topRight, Point bottomLeft) {
        return reversesGuiWinding(
                topLeft.x(), topLeft.y(),
                topRight.x(), topRight.y(),
                bottomLeft.x(), bottomLeft.y()
        );
    }

    /**
     * Sign of the 2D cross product of the top edge and left edge; negative means mirrored. (0,0),
     * (1,0), (0,1) gives 1, not reversed.
     */
    static boolean reversesGuiWinding(double topLeftX, double topLeftY,
            double topRightX, double topRightY,
            double bottomLeftX, double bottomLeftY) {
        double uX = topRightX - topLeftX;
        double uY = topRightY - topLeftY;
        double vX = bottomLeftX - topLeftX;
        double vY = bottomLeftY - topLeftY;
        return uX * vY - uY * vX < 0.0D;
    }

    /**
     * Index of the corner nearest the target UV; on ties the first one stays.
     */
    private static int nearestUvCorner(List<TexturePaintModel.UvPoint> corners, double targetU, double targetV) {
        int nearest = 0;
        double distance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < corners.size(); index++) {
            TexturePaintModel.UvPoint corner = corners.get(index);
            double deltaU = corner.u() - targetU;
            double deltaV = corner.v() - targetV;
            double candidate = deltaU * deltaU + deltaV * deltaV;
            if (candidate < distance) {
                distance = candidate;
                nearest = index;
            }
        }
        return nearest;
    }

    /**
     * Face uv in 0 to 16 texture units scaled to 0 to 1, so (0, 0, 16, 16) becomes (0, 0, 1, 1).
     * Missing or not four values gives null, which faceUv later treats as the full texture.
     */
    private static float[] normalisedUv(CrlBlockModel.Face face) {
        float[] uv = face == null ? null : face.uv();
        return uv == null || uv.length != 4
                ? null
                : new float[]{uv[0] / 16.0F, uv[1] / 16.0F, uv[2] / 16.0F, uv[3] / 16.0F};
    }

    private static float[] faceUv(ProjectedFace face) {
        return face.uv() == null ? new float[]{0.0F, 0.0F, 1.0F, 1.0F} : face.uv();
    }

    private static TexturePaintModel.UvPoint textureUv(ProjectedFace face, double localU, double localV) {
        float[] uv = rotatedFaceUv(faceUv(face), face.textureRotation(), localU, localV);
        return new TexturePaintModel.UvPoint(uv[0], uv[1]);
    }

    /**
     * Maps a face coordinate to texture UV. Rotation in whole quarter turns reorients the
     * coordinate before the uv box is applied, and integer division drops any remainder, so 45
     * acts as 0. With uv (0, 0, 0.5, 0.5) and rotation 90, face corner (0, 0) becomes u = 1, v = 0
     * and lands at (0.5, 0).
     */
    static float[] rotatedFaceUv(float[] uv, int rotation, double localU, double localV) {
        float[] bounds = uv == null || uv.length != 4
                ? new float[]{0.0F, 0.0F, 1.0F, 1.0F}
                : uv;
        double u = clamp(localU, 0.0D, 1.0D);
        double v = clamp(localV, 0.0D, 1.0D);
        switch (Math.floorMod(rotation / 90, 4)) {
            case 1 -> {
                double previousU = u;
                u = 1.0D - v;
                v = previousU;
            }
            case 2 -> {
                u = 1.0D - u;
                v = 1.0D - v;
            }
            case 3 -> {
                double previousU = u;
                u = v;
                v = 1.0D - previousU;
            }
            default -> {
            }
        }
        return new float[]{
                (float) lerp(bounds[0], bounds[2], u),
                (float) lerp(bounds[1], bounds[3], v)
        };
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * Bilinear blend of corners 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left; the
     * result carries no depth, so it is set to 0.
     */
    private static Point bilinear(List<Point> corners, double u, double v) {
        Point first = corners.get(0);
        Point second = corners.get(1);
        Point third = corners.get(2);
        Point fourth = corners.get(3);
        double topX = lerp(first.x(), second.x(), u);
        double topY = lerp(first.y(), second.y(), u);
        double bottomX = lerp(fourth.x(), third.x(), u);
        double bottomY = lerp(fourth.y(), third.y(), u);
        return new Point(lerp(topX, bottomX, v), lerp(topY, bottomY, v), 0.0D);
    }

    /**
     * Placeholder colour that stays the same for a reference: hue from its hash mod 360 with fixed
     * saturation and brightness. floorMod keeps negative hashes in range, and a null reference
     * uses a fixed hue.
     */
    private int textureColor(String texture, int alpha) {
        int hash = texture == null ? 0x777777 : texture.hashCode();
        float hue = Math.floorMod(hash, 360) / 360.0F;
        int rgb = Color.HSBtoRGB(hue, 0.45F, 0.78F) & 0x00FFFFFF;
        return (alpha << 24) | rgb;
    }

    /**
     * Derives a texture path from the model's id by dropping models/ and .json, so
     * mymod:models/block/lamp.json gives mymod:block/lamp.
     */
    private String inferredTexturePath() {
        Identifier id = Identifier.parse(session.resourceId());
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
     * Selected face's texture, or null when missing or blank.
     */
    private String selectedTextureReference() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        if (face == null || face.texture() == null || face.texture().isBlank()) {
            return null;
        }
        return face.texture();
    }

    /**
     * NaN and infinity are rejected as NumberFormatException so commitField reports them as bad
     * numbers.
     */
    private static float parseFloat(String value) {
        float parsed = Float.parseFloat(value);
        if (!Float.isFinite(parsed)) {
            throw new NumberFormatException("Value must be finite.");
        }
        return parsed;
    }

    /**
     * Brush sizes outside 1 to 48 fail the same way as unparsable input.
     */
    private static int parseBrushSize(String value) {
        int parsed = Integer.parseInt(value);
        if (parsed < 1 || parsed > 48) {
            throw new NumberFormatException("Brush dimensions must be between 1 and 48.");
        }
        return parsed;
    }

    /**
     * Closest of the five legal angles; ties keep the earlier, lower one, so 11.25 gives 0 and 30
     * gives 22.5.
     */
    private static float nearestLegalAngle(float angle) {
        float nearest = ROTATION_ANGLES[0];
        float distance = Math.abs(angle - nearest);
        for (float candidate : ROTATION_ANGLES) {
            float candidateDistance = Math.abs(angle - candidate);
            if (candidateDistance < distance) {
                nearest = candidate;
                distance = candidateDistance;
            }
        }
        return nearest;
    }

    /**
     * Whole values print without a decimal point; others are rounded to three decimals with
     * trailing zeros and a bare point removed, so 1.5 becomes 1.500 and then 1.5, and 0.33333
     * gives 0.333.
     */
    private static String format(float value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * Exception message, or the class name when there is none.
     */
    private static String message(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A plain status stays until replaced; setting one cancels any pending expiry.
     */
    private void setStatus(Component status, int color) {
        this.status = status;
        statusColor = color;
        statusUntil = 0L;
    }

    /**
     * Status that expireStatus swaps for the ready message once millis have passed.
     */
    private void setTransientStatus(Component status, int color, long millis) {
        setStatus(status, color);
        statusUntil = System.currentTimeMillis() + millis;
    }

    @Override
    public void tick() {
        super.tick();
        expireStatus();
    }

    /**
     * Turns an expired transient message back into ready; plain messages have statusUntil 0 and
     * are left alone.
     */
    void expireStatus() {
        if (statusUntil > 0L && System.currentTimeMillis() > statusUntil) {
            statusUntil = 0L;
            setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), COLOR_STATUS_INFO);
        }
    }

    private void showError(RuntimeException exception) {
        setStatus(Component.translatable("combinedresourceloader.model_editor.error", message(exception)), COLOR_STATUS_ERROR);
    }

    /**
     * Closes after committing any open field. A clean session closes at once; a dirty one is saved
     * without the validation guard, and a save failure keeps the editor open with the error shown.
     */
    @Override
    public void onClose() {
        if (!commitField()) {
            return;
        }
        if (!session.isDirty()) {
            finish();
            return;
        }
        try {
            saveHandler.save(session.model().toJson());
            session.markSaved();
        } catch (IOException | RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_failed", message(exception)), COLOR_STATUS_ERROR);
            return;
        }
        finish();
    }

    /**
     * Hands control back to the host's close handler or to the parent screen.
     */
    private void finish() {
        if (closeHandler != null) {
            closeHandler.run();
        } else {
            minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Viewport bounds for the host to draw and pick in.
     */
    Texture3DViewport.Bounds embeddedViewportBounds() {
        return new Texture3DViewport.Bounds(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(), R_VIEWPORT.h());
    }

    /**
     * Host-facing draw of this screen's projected model, with a dark backdrop when the grid is
     * off. It also refills projectedFaces, which face picking and the paint queries read.
     */
    void drawEmbeddedViewport(GuiGraphicsExtractor graphics) {
        if (!activeGridVisible()) {
            fillRect(graphics, R_VIEWPORT, 0xFF171819);
        }
        drawViewport(graphics);
    }

    /**
     * Host-driven orbit; false when the pointer is outside the embedded viewport, so the host can
     * handle the drag itself.
     */
    boolean orbitSharedViewport(double mouseX, double mouseY, double dragX, double dragY) {
        if (!embeddedViewportContains(mouseX, mouseY)) {
            return false;
        }
        orbit(dragX, dragY);
        return true;
    }

    /**
     * 0.012 radians per pixel of drag, so 100 pixels turns 1.2 radians; pitch stops at straight up
     * or straight down.
     */
    private void orbit(double dragX, double dragY) {
        yaw -= dragX * 0.012D;
        pitch = clamp(pitch - dragY * 0.012D, -Math.PI / 2.0D, Math.PI / 2.0D);
    }

    /**
     * Host-driven pan in raw pixels, with the same bounds rule as orbit.
     */
    boolean panSharedViewport(double mouseX, double mouseY, double dragX, double dragY) {
        if (!embeddedViewportContains(mouseX, mouseY)) {
            return false;
        }
        panX += dragX;
        panY += dragY;
        return true;
    }

    /**
     * Host-driven zoom with the same 1.12 and 0.89 factors and limits as mouseScrolled.
     */
    boolean scrollSharedViewport(double mouseX, double mouseY, double verticalScroll) {
        if (!embeddedViewportContains(mouseX, mouseY) || verticalScroll == 0.0D) {
            return false;
        }
        zoom = clamp(zoom * (verticalScroll > 0.0D ? 1.12D : 0.89D), 0.15D, 8.0D);
        return true;
    }

    /**
     * Resets angles and pan but, unlike resetView, leaves zoom as it is.
     */
    void recenterSharedViewport() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        panX = 0.0D;
        panY = 0.0D;
    }

    void frameSharedViewport() {
        frameView();
    }

    /**
     * Flips only this screen's own grid flag.
     */
    void toggleSharedGrid() {
        showGrid = !showGrid;
    }

    boolean sharedGridVisible() {
        return showGrid;
    }

    boolean hasUnsavedModelChanges() {
        return session.isDirty();
    }

    /**
     * Always false for a standalone screen.
     */
    boolean embeddedViewportContains(double x, double y) {
        return embedded && R_VIEWPORT.holds(x, y);
    }

}

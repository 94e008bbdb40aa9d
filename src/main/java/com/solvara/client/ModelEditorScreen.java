package com.solvara.client;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ModelEditorScreen extends Screen {
    private static final int TEXT = -3092786;
    /**
     * 0xFFFFFFFF is opaque white in ARGB. The other colour constants are also ARGB ints written in
     * signed decimal.
     */
    private static final int TEXT_BRIGHT = 0xFFFFFFFF;
    private static final int TEXT_DIM = -7764089;
    private static final int GREEN = -8795797;
    private static final int RED = -2072480;
    private static final int GOLD = -2513855;
    private static final int SELECT_FILL = 1145008040;
    /**
     * A saved-status message stays visible for 2000 ms, which is two seconds.
     */
    private static final long SAVED_STATUS_MS = 2000L;
    private static final int OBJECT_ROW_HEIGHT = 18;
    private static final int PALETTE_COLUMNS = 1;
    private static final int PALETTE_GAP = 3;
    private static final int PALETTE_MARGIN = 3;
    private static final double GIZMO_ARM = 6.0D;
    private static final double GIZMO_GRAB = 9.0D;
    private static final int GIZMO_THICKNESS = 3;
    private static final int SELECTION_THICKNESS = 2;
    /**
     * The default view angles are stored in radians. They are converted from 38 and -24 degrees.
     */
    private static final double DEFAULT_YAW = Math.toRadians(38.0);
    private static final double DEFAULT_PITCH = Math.toRadians(-24.0);
    private static final int ROTATION_RING_SEGMENTS = 48;
    private static final int PERSPECTIVE_SUBDIVISIONS = 4;
    private static final float MIN_LABEL_SCALE = 0.62F;

    /**
     * These rectangles stay null until init or repositionElements lays out the controls.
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

    /**
     * Faces are visited in this fixed order: the four sides, then up and down.
     */
    private static final CrlBlockModel.Facing[] FACE_ORDER = {CrlBlockModel.Facing.NORTH, CrlBlockModel.Facing.EAST, CrlBlockModel.Facing.SOUTH, CrlBlockModel.Facing.WEST, CrlBlockModel.Facing.UP, CrlBlockModel.Facing.DOWN};
    /**
     * These are the five allowed element rotation angles, in 22.5 degree steps between -45 and 45.
     * LEGAL_ANGLES holds the same values.
     */
    private static final float[] ROTATION_ANGLES = {-45F, -22.5F, 0F, 22.5F, 45F};

    private final Screen parent;
    private final String friendlyName;
    private final String sourceLabel;
    private final CrlModelEditorSession session;
    private final SaveHandler saveHandler;
    private final Function<String, Identifier> previewResolver;
    private final boolean embedded;
    private final Runnable closeHandler;
    private final ViewportController viewportController;
    private final List<Hit> hits = new ArrayList<>();
    private final List<ProjectedFace> projectedFaces = new ArrayList<>();
    private CrlBlockModel.Element copiedElement;

    private Field focusedField = Field.NONE;
    private String fieldBuffer = "";
    private int fieldCursor;
    private int fieldAnchor;

    private Component status;
    private int statusColor = TEXT_DIM;
    private long statusUntil;
    private Rect hovered;
    private int objectScroll;
    private int paletteScroll;
    private int inspectorScroll;
    private int inspectorContentHeight;
    private CrlEditorLayout editorLayout;
    private Drag drag = Drag.NONE;
    private double yaw = DEFAULT_YAW;
    private double pitch = DEFAULT_PITCH;
    private double zoom = 1.0;
    private double panX;
    private double panY;
    private boolean perspective = true;
    private boolean showGrid = true;
    private boolean noticeVisible;
    private boolean noticeDontShowAgain;
    private Rect noticePanel;
    private Rect noticeCheckbox;
    private Rect noticeOk;

    private boolean solid = true;
    private boolean checker = true;
    private boolean validationArmed;
    private BrushTool brushTool = BrushTool.SELECT;
    /**
     * AXIS_COLOURS and AXIS_NAMES are indexed 0, 1 and 2 for x, y and z, matching the
     * three-element R_FROM, R_SIZE and R_ORIGIN arrays.
     */
    private static final int[] AXIS_COLOURS = {-1811883, -9383061, -10246162};
    private static final String[] AXIS_NAMES = {"x", "y", "z"};

    private static final float[] LEGAL_ANGLES = {-45F, -22.5F, 0F, 22.5F, 45F};
    /**
     * snapIndex indexes this array and starts at 0, so the first step is 1.
     */
    private static final float[] SNAP_STEPS = {1F, 0.5F, 0.25F, 0F};
    private int snapIndex;
    private TransformTool transformTool = TransformTool.NONE;
    /**
     * A value of -1 means no gizmo axis is grabbed. Otherwise it is an axis index 0..2.
     */
    private int gizmoAxis = -1;
    private double gizmoGrabValue;
    private float gizmoStartFrom;
    private float gizmoStartSize;
    /**
     * The brush measures one unit along each axis until the user changes it.
     */
    private final int[] brushSize = {1, 1, 1};
    private String brushTexture;
    private final Map<String, String> inheritedTextures;

    public ModelEditorScreen(Screen parent, String resourceId, String friendlyName, String sourceLabel, String json, SaveHandler saveHandler, Function<String, Identifier> previewResolver) {
        this(parent, resourceId, friendlyName, sourceLabel, json, saveHandler, previewResolver, false, null, null);
    }

    @FunctionalInterface
    public interface SaveHandler {
        /**
         * Implementations may throw IOException, so the caller decides how a failed write is
         * reported.
         */
        void save(String json) throws IOException;
    }

    interface ViewportController {
        void resetView();

        void frameView();

        void toggleGrid();

        boolean gridVisible();

        Texture3DViewport.ModelHit pickModelSurface(double x, double y);
    }

    /**
     * The public constructor calls this with embedded false and no close handler or viewport
     * controller. Only callers in this package can supply those.
     */
    ModelEditorScreen(Screen parent, String resourceId, String friendlyName, String sourceLabel, String json, SaveHandler saveHandler, Function<String, Identifier> previewResolver, boolean embedded, Runnable closeHandler, ViewportController viewportController) {
        super(Component.translatable("combinedresourceloader.model_editor.title", friendlyName));
        this.parent = parent;
        this.friendlyName = friendlyName;
        this.sourceLabel = sourceLabel;
        this.session = new CrlModelEditorSession(resourceId, json);
        this.saveHandler = saveHandler;
        // A null resolver becomes one that always answers null, so later lookups never need to
        // check the resolver itself for null.
        this.previewResolver = previewResolver == null ? id -> null : previewResolver;
        this.embedded = embedded;
        this.closeHandler = closeHandler;
        this.viewportController = viewportController;
        // This reads the session model before adoptInheritedGeometry runs below, so it sees the
        // model as loaded from the JSON.
        this.inheritedTextures = CrlModelInheritance.inheritedTextures(session.model());
        // The status shown on first open comes from whichever inheritance branch was taken. The
        // INHERITED and GENERATED branches also copy elements into the session as a side effect.
        this.status = adoptInheritedGeometry();
        // This runs after geometry adoption, so the brush texture is read from the model after any
        // adopted elements have been added.
        this.brushTexture = selectedTextureReference();
    }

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

    @Override protected void init() {
        // Layout is computed first because layoutControls and rebuildHits both read the rectangles
        // it produces.
        this.editorLayout = CrlEditorLayout.calculateModelEditor(width, height);
        layoutControls();
        rebuildHits();
        // The notice flag is re-read from config on every init, so reopening the screen shows it
        // again until the preference is saved.
        this.noticeVisible = !OverrideManager.config().modelToolsNoticeSeen();
        layoutNotice();
    }

    private void layoutNotice() {
        // The panel width is the screen width minus 60, clamped to 220..340. For example, a 300
        // wide screen gives 240, and a 500 wide screen gives 340. Below a 280 wide screen it stays
        // 220 even when that exceeds the screen.
        int panelWidth = Math.min(340, Math.max(220, width - 60));
        int panelHeight = 132;
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        this.noticePanel = new Rect(left, top, panelWidth, panelHeight);
        // The checkbox sits 54 px above the panel's bottom edge and the OK button 32 px above it.
        // Both are anchored to the bottom so they track panelHeight.
        this.noticeCheckbox = new Rect(left + 16, top + panelHeight - 54, 12, 12);
        this.noticeOk = new Rect(left + panelWidth - 76, top + panelHeight - 32, 60, 20);
    }

    /**
     * The notice is hidden even when saving the preference fails. The IOException is only logged,
     * so it never reaches the caller.
     */
    private void dismissNotice() {
        this.noticeVisible = false;
        // The preference is only persisted when the checkbox is ticked. Otherwise the notice just
        // closes for this session.
        if (!noticeDontShowAgain) {
            return;
        }
        try {
            OverrideManager.saveModelToolsNoticeSeen();
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not remember the model tools notice preference", exception);
        }
    }

    @Override protected void repositionElements() {
        this.editorLayout = CrlEditorLayout.calculateModelEditor(width, height);
        layoutControls();
        rebuildHits();
        layoutNotice();
    }

    /**
     * Hits are rebuilt from the current Rect fields, so this must run after layoutControls.
     * Otherwise the regions still use the old or null geometry.
     */
    private void rebuildHits() {
        hits.clear();
        add(R_TAB_BROWSE, this::onClose, "combinedresourceloader.model_editor.tip.browse");
        add(R_TAB_MODEL, () -> setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), TEXT_DIM), "combinedresourceloader.model_editor.tip.model");
        add(R_ADD_CUBE, this::addCube, "combinedresourceloader.model_editor.tip.add_cube");
        add(R_ADD_GROUP, this::groupsUnavailable, "combinedresourceloader.model_editor.tip.groups");
        add(R_DUPLICATE, this::duplicateElement, "combinedresourceloader.model_editor.tip.duplicate", this::hasElement);
        add(R_DELETE, this::removeElement, "combinedresourceloader.model_editor.tip.delete", this::hasElement);
        add(R_COPY, this::copyElement, "combinedresourceloader.model_editor.tip.copy", this::hasElement);
        // Paste is only enabled once an element has been copied into copiedElement.
        add(R_PASTE, this::pasteElement, "combinedresourceloader.model_editor.tip.paste", () -> copiedElement != null);
        addField(R_NAME, Field.NAME);
        for (int axis = 0; axis < 3; axis++) {
            // This relies on FROM_X..FROM_Z, SIZE_X..SIZE_Z and ORIGIN_X..ORIGIN_Z being
            // consecutive in Field. Reordering or inserting constants there would bind boxes to
            // the wrong fields.
            addField(R_FROM[axis], Field.values()[Field.FROM_X.ordinal() + axis]);
            addField(R_SIZE[axis], Field.values()[Field.SIZE_X.ordinal() + axis]);
            addField(R_ORIGIN[axis], Field.values()[Field.ORIGIN_X.ordinal() + axis]);
        }
        // Inflate changes in steps of 0.25 in either direction.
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
            // This relies on BRUSH_X..BRUSH_Z being consecutive. The brush size fields are always
            // enabled because they do not depend on a selected element.
            addField(R_BRUSH_SIZE[axis], Field.values()[Field.BRUSH_X.ordinal() + axis], () -> true);
        }
        addField(R_TEXTURE, Field.TEXTURE);
        for (int index = 0; index < 4; index++) {
            // This relies on UV_0..UV_3 being consecutive in Field, in the same order as R_UV.
            addField(R_UV[index], Field.values()[Field.UV_0.ordinal() + index]);
        }
        // Clicking the face selector steps forward, the same as the next-face button.
        add(R_FACE, () -> cycleFace(1), "combinedresourceloader.model_editor.tip.face", this::hasElement);
        add(R_CULLFACE, this::cycleCullface, "combinedresourceloader.model_editor.tip.cullface", this::hasElement);
        addField(R_TINT, Field.TINT);
        add(R_FACE_ROTATION, this::cycleFaceRotation, "combinedresourceloader.model_editor.tip.face_rotation", this::hasElement);
        add(R_UV_RESET, this::resetUv, "combinedresourceloader.model_editor.tip.reset_uv", this::hasElement);
        add(R_DETACH, this::detachTexture, "combinedresourceloader.model_editor.tip.detach", this::hasFace);
        add(R_FACE_PREVIOUS, () -> cycleFace(-1), "combinedresourceloader.model_editor.tip.previous_face", this::hasElement);
        add(R_FACE_DELETE, this::removeFace, "combinedresourceloader.model_editor.tip.delete_face", this::hasFace);
        add(R_FACE_NEXT, () -> cycleFace(1), "combinedresourceloader.model_editor.tip.next_face", this::hasElement);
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
        // Choosing Select also clears the transform tool, so no move, scale or rotate gizmo stays
        // active.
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
        // Projection switching is disabled when the screen is embedded.
        add(R_PROJECTION, this::toggleProjection, "combinedresourceloader.model_editor.tip.projection", () -> !embedded);
        add(R_SPACE, this::explainSpace, "combinedresourceloader.model_editor.tip.space");
        add(R_SNAP, this::cycleSnapStep, "combinedresourceloader.model_editor.tip.snap");
        add(R_GRID, this::toggleActiveGrid, "combinedresourceloader.model_editor.tip.grid");
        add(R_SOLID, () -> solid = !solid, "combinedresourceloader.model_editor.tip.solid");
        add(R_CHECKER, () -> checker = !checker, "combinedresourceloader.model_editor.tip.checker");
    }

    private void add(Rect rect, Runnable action, String hintKey) {
        add(rect, action, hintKey, () -> true);
    }

    private void add(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) {
        // Inspector controls scrolled out of the visible inspector area get no hit region.
        if (!isScrolledInspectorControl(rect) || intersects(rect, R_INSPECTOR)) {
            hits.add(new Hit(rect, action, hintKey, enabled));
        }
    }

    // True for controls inside the inspector column, except the tabs and the save/cancel buttons.
    private boolean isScrolledInspectorControl(Rect rect) {
        // Before layout, R_INSPECTOR is null, so no control counts as scrolled and every rectangle
        // gets a hit region.
        return R_INSPECTOR != null
            && !rect.equals(R_TAB_BROWSE)
            && !rect.equals(R_TAB_MODEL)
            && !rect.equals(R_SAVE)
            && !rect.equals(R_CANCEL)
            && rect.x() >= R_INSPECTOR.x()
            && rect.x() + rect.w() <= R_INSPECTOR.x() + R_INSPECTOR.w();
    }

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

    private enum Drag {
        NONE,
        ORBIT,
        PAN,
        GIZMO
    }

    private record Rect(int x, int y, int w, int h) {
        boolean holds(double mx, double my) {
            // Bounds are half-open. Rect(10, 10, 5, 5) holds x from 10 up to but not including 15,
            // so adjacent rectangles never both claim the same edge pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record Hit(Rect rect, Runnable action, String hintKey, BooleanSupplier enabled) {
    }

    private record Point(double x, double y, double depth) {
    }

    private record ModelPoint(double x, double y, double z) {
    }

    private record FaceCoordinate(double u, double v) {
    }

    private record TexturePatch(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, float minimumU, float maximumU, float minimumV, float maximumV) {
    }

    private record ProjectedFace(int elementIndex, CrlBlockModel.Facing facing, List<Point> points, List<ModelPoint> modelPoints, double depth, String texture, boolean frontFacing, float[] uv, int textureRotation, boolean doubleSided, boolean shaded) {
    }

    private enum TransformTool {
        NONE,
        MOVE,
        SCALE,
        ROTATE
    }

}

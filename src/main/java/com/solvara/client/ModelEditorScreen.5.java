package com.solvara.client;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModelEditorScreen extends Screen {
	private static final double DEFAULT_YAW = Math.toRadians(38.0);
	private static final double DEFAULT_PITCH = Math.toRadians(-24.0);
	private static final int COLOR_STATUS_INFO = -7764089;
	private static final int COLOR_STATUS_SUCCESS = -8795797;
	private static final int COLOR_STATUS_ERROR = -2072480;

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
	private Rect R_INFLATE_MINUS;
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
	private Rect R_FACE_HEADER;
	private Rect R_FACE;
	private Rect R_CULLFACE;
	private Rect R_FACE_ROTATION;
	private Rect R_UV_RESET;
	private Rect R_DETACH;
	private Rect R_FACE_PREVIOUS;
	private Rect R_FACE_DELETE;
	private Rect R_FACE_NEXT;
	private Rect R_MODEL_HEADER;
	private Rect R_GUI_LIGHT;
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
	private final boolean embedded;
	private final ViewportController viewportController;

	private record Rect(int x, int y, int w, int h) {
		boolean holds(double px, double py) {
			// Half-open bounds: the left and top edges are inside, the right and bottom edges are
			// not, so adjacent rects sharing an edge never both claim a point. A zero or negative
			// width or height holds nothing.
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	private record Point(double x, double y, double depth) {}

	private CrlBlockModel.Element copiedElement;
	private int paletteScroll;
	private double yaw = DEFAULT_YAW;
	private double pitch = DEFAULT_PITCH;
	private double zoom = 1.0;
	private double panX;
	private double panY;
	private boolean perspective = true;
	private boolean showGrid = true;
	private boolean validationArmed;
	private BrushTool brushTool = BrushTool.SELECT;
	private final int[] brushSize = {1, 1, 1};
	private String brushTexture;

	/**
	 * Distance along the hit face's normal axis from the hit point to that face's plane. Max and
	 * min make the result independent of whether from or to holds the larger corner, so elements
	 * with inverted bounds still measure the correct face.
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

	private void selectFace(int elementIndex, CrlBlockModel.Facing facing) {
		session.selectElement(elementIndex);
		session.selectFace(facing);
		revealSelection();
		setStatus(Component.translatable("combinedresourceloader.model_editor.face_selected", facing.key()),
			COLOR_STATUS_INFO);
	}

	private void applyBrushAt(int elementIndex, CrlBlockModel.Facing facing, float x, float y, float z) {
		// SELECT maps to no brush mode, which turns a click into plain face selection instead of
		// an edit.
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
		// An explicit palette pick wins; otherwise the brush paints with whatever texture the
		// selected face already references.
		String texture = brushTexture == null ? selectedTextureReference() : brushTexture;
		boolean changed = session.applyBrush(elementIndex, facing, x, y, z, mode,
			new CrlModelEditorSession.BrushSize(brushSize[0], brushSize[1], brushSize[2]), texture);
		// A false return means the session changed nothing, so validation stays armed and the view
		// is not moved to a selection.
		if (!changed) {
			setStatus(Component.translatable("combinedresourceloader.model_editor.brush_no_room"), COLOR_STATUS_ERROR);
			return;
		}
		// Any successful edit disarms validation so the next validate click starts over instead of
		// acting on a stale confirmation.
		validationArmed = false;
		revealSelection();
		setStatus(Component.translatable("combinedresourceloader.model_editor.brush_applied"), COLOR_STATUS_SUCCESS);
	}

	private void selectPaletteTexture(double imageX, double imageY) {
		List<Map.Entry<String, String>> textures = textureEntries();
		int cellSize = paletteCellSize();
		// One column of cells, 3 pixels apart and 3 pixels below the palette top.
		int cellPitch = cellSize + 3;
		int gridWidth = cellSize;
		int gridLeft = R_PALETTE.x() + Math.max(0, (R_PALETTE.w() - gridWidth) / 2);
		int gridTop = R_PALETTE.y() + 3;
		// The casts truncate toward zero, so a point slightly left of or above the grid yields
		// column or row 0; the explicit imageX and imageY checks below reject those points.
		int column = (int) ((imageX - gridLeft) / cellPitch);
		int row = (int) ((imageY - gridTop) / cellPitch);
		// With one column, only column 0 is accepted. The last two checks reject clicks in the
		// 3-pixel gap after a cell: with cellSize 16, pitch 19, and imageY 17 past gridTop lands
		// in row 0 but beyond the cell, so it is ignored.
		if (imageX < gridLeft || imageY < gridTop || column < 0 || column >= 1 || row < 0
			|| row >= paletteRows() || imageX >= gridLeft + column * cellPitch + cellSize
			|| imageY >= gridTop + row * cellPitch + cellSize) {
			return;
		}
		// The row is offset by the scroll position; column is always 0 here, so it adds nothing.
		int index = paletteScroll + row + column;
		// A palette click needs a selected element, because the texture is written onto its
		// current face; clicks past the last texture are ignored.
		if (index < 0 || index >= textures.size() || !hasElement()) {
			return;
		}
		Map.Entry<String, String> entry = textures.get(index);
		session.setFaceTexture("#" + entry.getKey());
		// The same reference becomes the brush texture, so later brush strokes paint with the
		// picked texture.
		brushTexture = "#" + entry.getKey();
		validationArmed = false;
		setStatus(Component.translatable("combinedresourceloader.model_editor.texture_selected",
			entry.getKey(), entry.getValue()), COLOR_STATUS_SUCCESS);
	}

	private void resetView() {
		yaw = DEFAULT_YAW;
		pitch = DEFAULT_PITCH;
		// Resetting the angles alone would leave the old zoom and pan, so the view is reframed for
		// the new orientation.
		frameView();
	}

	private void frameView() {
		panX = 0.0;
		panY = 0.0;
		// Viewports of 4 pixels or less and empty models are not fitted; they fall back to zoom 1
		// with no pan.
		if (R_VIEWPORT != null && R_VIEWPORT.w() > 4 && R_VIEWPORT.h() > 4 && !session.model().elements().isEmpty()) {
			CrlViewportFit.Bounds projected = projectedModelBoundsAtUnitZoom();
			CrlViewportFit.Result fit = CrlViewportFit.fit(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(),
				R_VIEWPORT.h(), framePadding(), projected);
			// Fit zoom is clamped to 0.15..8, and centering is computed after the clamp so the pan
			// matches the zoom that is actually used.
			zoom = clamp(fit.zoom(), 0.15, 8.0);
			fit = CrlViewportFit.center(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(), R_VIEWPORT.h(), projected, zoom);
			panX = fit.panX();
			panY = fit.panY();
			return;
		}
		zoom = 1.0;
	}

	private int framePadding() {
		// Padding is one twelfth of the viewport's shorter side, kept within 8..24. For a 240×180
		// viewport it is 180 / 12 = 15.
		return Math.max(8, Math.min(24, Math.min(R_VIEWPORT.w(), R_VIEWPORT.h()) / 12));
	}

	private CrlViewportFit.Bounds projectedModelBoundsAtUnitZoom() {
		CrlViewportFit.Bounds projected = new CrlViewportFit.Bounds();
		double maximumExtent = modelExtent();
		// Bounds are measured at zoom 1 with no pan, so the fit result can scale them directly.
		// The model extent is floored at 1 to avoid dividing by zero. The 0.47 factor makes the
		// largest extent span just under half of the shorter viewport side.
		double scale = Math.min(sx(R_VIEWPORT.w()), sy(R_VIEWPORT.h())) / Math.max(1.0, maximumExtent) * 0.47;
		for (CrlBlockModel.Element element : session.model().elements()) {
			for (double[] vertex : cubeVertices(element)) {
				// The element's own rotation is applied before projecting, so rotated cubes are
				// framed by their visible corners.
				double[] transformed = transformElementVertex(vertex[0], vertex[1], vertex[2], element.rotation());
				Point point = project(transformed[0], transformed[1], transformed[2], scale, 0.0, 0.0);
				projected.include(point.x(), point.y());
			}
		}
		return projected;
	}

	private void toggleProjection() {
		perspective = !perspective;
		setStatus(Component.translatable(perspective ? "combinedresourceloader.model_editor.perspective"
			: "combinedresourceloader.model_editor.orthographic"), COLOR_STATUS_INFO);
	}

	private void resetActiveViewport() {
		// An embedded screen with a controller leaves view state to the controller; this screen's
		// own yaw, pitch, zoom and pan are used only otherwise.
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
	 * Drawing order sets the stacking: chrome, then the viewport, then inspector panels clipped to
	 * the inspector rect, then the palette, selection states, hover and status on top.
	 */
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		CrlEditorTheme.screen(graphics, width, height);
		drawChrome(graphics, mouseX, mouseY);
		// When embedded, this screen does not draw the viewport itself.
		if (!embedded) {
			if (!showGrid) {
				fillRect(graphics, R_VIEWPORT, -15263718);
			}
			drawViewport(graphics);
		}
		// The clip keeps inspector content that runs past the panel from drawing over neighboring
		// areas. The clip is released before the palette and labels are drawn outside it.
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

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The notice is drawn after the superclass render state so that it sits above the screen's
		// other content.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		drawNotice(graphics);
	}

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
		// Projection can only be changed in the standalone editor, so its button is shown disabled
		// when embedded.
		drawButtonChrome(graphics, R_PROJECTION, mouseX, mouseY, !embedded);
		drawButtonChrome(graphics, R_SPACE, mouseX, mouseY, true);
		drawButtonChrome(graphics, R_SNAP, mouseX, mouseY, true);
		drawButtonChrome(graphics, R_GRID, mouseX, mouseY, true);
		drawButtonChrome(graphics, R_SOLID, mouseX, mouseY, true);
		drawButtonChrome(graphics, R_CHECKER, mouseX, mouseY, true);
		drawToolbarIcons(graphics);
		// Inspector chrome is clipped the same way as inspector content; the scissor must be
		// disabled again before the toolbar chevrons below are drawn.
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
		drawChevron(graphics, R_PROJECTION);
		drawChevron(graphics, R_SPACE);
		drawChevron(graphics, R_SNAP);
	}

	private void drawButtonChrome(GuiGraphicsExtractor graphics, Rect rect, int mouseX, int mouseY, boolean enabled) {
		// A disabled state takes precedence over hover, so disabled buttons never show a hover
		// highlight.
		CrlEditorTheme.ButtonState state = !enabled ? CrlEditorTheme.ButtonState.DISABLED
			: rect.holds(mouseX, mouseY) ? CrlEditorTheme.ButtonState.HOVERED : CrlEditorTheme.ButtonState.NORMAL;
		CrlEditorTheme.button(graphics, rect.x(), rect.y(), rect.w(), rect.h(), state);
	}
}

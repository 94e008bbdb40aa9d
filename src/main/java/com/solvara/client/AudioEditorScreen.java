/*
 * Runs a full-screen audio editor whose whole layout lives in the pixel space of a 1448 by 1086
 * backdrop image. Every control is a Rect in image pixels: pointer positions are divided back into
 * that space by imageX/imageY, and drawing multiplies out through sx/sy. A left browser lists
 * scanned pack sounds merged with the editable sound library. The centre combiner stacks one lane
 * per CrlAudioTrack on a shared timeline, and the right panel edits the active track. The field
 * clip is the active track's working buffer, written back by syncActive before mixing, drawing or
 * switching lanes, and edits push whole-track snapshots onto a size-capped undo stack.
 */
package com.solvara.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.sounds.SoundSource;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Audio editor drawn over a fixed backdrop image, with a sound browser and a multi-track combiner. */
public final class AudioEditorScreen extends Screen {
	/**
	 * Single texture stretched over the whole screen; every Rect constant below is measured in its
	 * pixels, so the art and these numbers change together.
	 */
	private static final Identifier BACKDROP = Identifier.parse("combinedresourceloader:textures/gui/audio_editor.png");
	private static final Identifier CATEGORY_ICONS = Identifier.parse("combinedresourceloader:textures/gui/audio_categories.png");
	private static final int CATEGORY_ICON_COLUMNS = 8;
	/**
	 * Image-space size that all Rect coordinates use; factorX and factorY map it onto the real
	 * screen size separately per axis, so the layout stretches with the window rather than keeping
	 * its aspect ratio.
	 */
	private static final int IMG_W = 1448;
	private static final int IMG_H = 1086;
	private static final int TEXT_PX = 15;
	private static final int SMALL_TEXT_PX = 13;
	/**
	 * Peak level passed to CrlAudioClip.normalize, both by the Normalize tool and by
	 * normalize-on-export in renderForOutput.
	 */
	private static final float NORMALIZE_TARGET = 0.98F;
	/**
	 * Full-scale value of the two fade sliders: a knob at the far right sets a 5 s fade, halfway
	 * sets 2.5 s.
	 */
	private static final float MAX_FADE_SECONDS = 5.0F;
	/**
	 * Budget for pushHistory in samples (frames times channels) of each snapshot's active clip. At
	 * 48 kHz stereo that is 96,000 samples per second, so about 250 seconds of audio stay
	 * undoable.
	 */
	private static final long MAX_HISTORY_SAMPLES = 24_000_000L;

	/**
	 * Colours are packed ARGB values stored as signed ints and passed straight to the fill,
	 * outline and text calls.
	 */
	private static final int PANEL_FILL = -15330027;
	private static final int LIST_FILL = -14671840;
	private static final int FIELD_FILL = -15000806;
	private static final int WELL_FILL = -15460844;
	private static final int WAVE_CANVAS = -16119286;
	private static final int TEXT_MAIN = -3619130;
	private static final int TEXT_DIM = -7698296;
	private static final int TEXT_VALUE = -1513754;
	private static final int WAVE_COLOR = -9596496;
	private static final int WAVE_SELECTED = -5715744;
	private static final int GREEN = -10508209;
	private static final int ORANGE = -2061781;
	private static final int PLAYHEAD = -999360;
	private static final int SELECT_ROW = -13804914;

	// ---- Image-pixel rectangles on the backdrop. ----
	private record Rect(int x, int y, int w, int h) {
		/**
		 * Half-open test: the left and top edges are inside, the right and bottom edges are not,
		 * so two Rects sharing an edge never both claim a point. Example: Rect(26, 93, 296, 33)
		 * holds x from 26 up to, but not including, 322.
		 */
		boolean holds(double px, double py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/**
	 * A clickable button: mouseClicked runs the action when the rect holds the pointer, and
	 * drawHoverHighlight outlines it on hover. The tooltip key is stored alongside and may be
	 * null.
	 */
	private record Hit(Rect rect, Runnable action, String tooltipKey) {}

	// Left sound browser, preview, and tool buttons.
	private static final Rect R_SEARCH = new Rect(26, 93, 296, 33);
	/**
	 * Seven fixed folder rows (CATEGORY_ROWS) share this height, so each row is 207 / 7, about
	 * 29.6 image pixels, tall.
	 */
	private static final Rect R_CATEGORIES = new Rect(26, 133, 296, 207);
	/**
	 * Sound rows are a fixed 30 image pixels, so this 270-pixel list shows nine rows at a time.
	 */
	private static final Rect R_SOUNDS = new Rect(26, 348, 296, 270);
	/** Scrollbar track on the right edge of the category list. */
	private static final Rect R_CAT_SCROLL = new Rect(313, 145, 10, 184);
	/**
	 * Strip just below the category scrollbar track that drawBrowser repaints every frame and
	 * covers with the sound list's down arrow.
	 */
	private static final Rect R_CAT_SCROLL_DOWN = new Rect(313, 330, 10, 8);
	/** Backdrop region holding the sound list's down arrow, reused below the category track. */
	private static final Rect SOUND_SCROLL_DOWN_ARROW = new Rect(313, 601, 10, 8);
	/**
	 * Track for the sound list scrollbar; both a press and a drag map the pointer's fraction down
	 * this height onto soundScroll.
	 */
	private static final Rect R_SOUND_SCROLL = new Rect(313, 356, 10, 245);
	/** Smallest thumb height, so a thumb stays grabbable in a long list. */
	private static final int MIN_THUMB_IMAGE_PX = 28;
	private static final Rect R_PREVIEW_NAME = new Rect(26, 678, 296, 22);
	private static final Rect R_PREVIEW_PLAY = new Rect(33, 707, 52, 46);
	private static final Rect R_PREVIEW_VOL = new Rect(128, 722, 162, 16);
	/**
	 * Tool pads; each is registered as a Hit in init, and labelStrip places its caption along the
	 * bottom 26 pixels of the pad.
	 */
	private static final Rect R_CUT = new Rect(26, 800, 66, 68);
	private static final Rect R_COPY = new Rect(103, 800, 66, 68);
	private static final Rect R_PASTE = new Rect(180, 800, 66, 68);
	private static final Rect R_DELETE = new Rect(257, 800, 66, 68);
	private static final Rect R_SILENCE = new Rect(26, 875, 66, 67);
	private static final Rect R_NORMALIZE = new Rect(103, 875, 66, 67);
	private static final Rect R_REVERSE = new Rect(180, 875, 66, 67);
	private static final Rect R_EFFECTS = new Rect(257, 875, 66, 67);
	private static final Rect R_IMPORT = new Rect(22, 962, 303, 46);

	// Centre editing region.
	private static final Rect R_OVERVIEW = new Rect(350, 92, 746, 68);
	/**
	 * Tick marks and time labels for the visible span are drawn in this strip by drawCombiner.
	 */
	private static final Rect R_RULER = new Rect(350, 205, 746, 25);
	/**
	 * Whole combiner area; lanesRect, timelineRect and both combiner scrollbars are carved out of
	 * it using LANE_HEADER_W and COMBINER_BAR.
	 */
	private static final Rect R_WAVE = new Rect(350, 232, 746, 533);
	private static final Rect R_PLAY = new Rect(352, 785, 75, 68);
	private static final Rect R_PAUSE = new Rect(429, 785, 73, 68);
	private static final Rect R_STOP = new Rect(504, 785, 73, 68);
	private static final Rect R_LOOP_BTN = new Rect(588, 785, 74, 68);
	private static final Rect R_UNDO = new Rect(676, 785, 74, 68);
	private static final Rect R_REDO = new Rect(752, 785, 74, 68);
	private static final Rect R_ZOOM_OUT = new Rect(903, 810, 47, 37);
	private static final Rect R_ZOOM_FIELD = new Rect(955, 810, 77, 37);
	private static final Rect R_ZOOM_IN = new Rect(1037, 810, 45, 37);
	/**
	 * Shows the playhead time and the active clip's length in drawReadouts.
	 */
	private static final Rect R_TIME_PANEL = new Rect(352, 875, 428, 75);
	private static final Rect R_SEL_PANEL = new Rect(788, 875, 308, 75);
	private static final Rect R_STATUS = new Rect(352, 975, 744, 30);

	// Right property panel.
	private static final Rect R_VOL_SLIDER = new Rect(1210, 103, 120, 16);
	private static final Rect R_VOL_FIELD = new Rect(1345, 98, 80, 26);
	/**
	 * The Pitch slider actually sets the active track's speed, over 0.25 to 4.0 (see applySlider).
	 */
	private static final Rect R_PITCH_SLIDER = new Rect(1210, 133, 120, 16);
	private static final Rect R_PITCH_FIELD = new Rect(1345, 128, 80, 26);
	/**
	 * Fade sliders cover 0 to MAX_FADE_SECONDS, with their numeric readouts in the fields to the
	 * right.
	 */
	private static final Rect R_FADEIN_SLIDER = new Rect(1210, 175, 120, 16);
	private static final Rect R_FADEIN_FIELD = new Rect(1345, 170, 80, 26);
	private static final Rect R_FADEOUT_SLIDER = new Rect(1210, 206, 120, 16);
	private static final Rect R_FADEOUT_FIELD = new Rect(1345, 201, 80, 26);
	private static final Rect R_NORM_OFF = new Rect(1222, 234, 55, 26);
	private static final Rect R_NORM_ON = new Rect(1283, 234, 55, 26);
	/**
	 * Time fields show seconds with three decimals; clicking one starts a text edit that
	 * commitField converts back to frames.
	 */
	private static final Rect R_TRIM_START = new Rect(1218, 287, 152, 27);
	private static final Rect R_TRIM_START_RESET = new Rect(1385, 287, 33, 27);
	private static final Rect R_TRIM_END = new Rect(1218, 322, 152, 27);
	private static final Rect R_TRIM_END_RESET = new Rect(1385, 322, 33, 27);
	/**
	 * Shows the selection length and also acts as the Trim button through trimApplyRect.
	 */
	private static final Rect R_LENGTH = new Rect(1218, 357, 152, 27);
	private static final Rect R_LOOP_OFF = new Rect(1252, 405, 53, 27);
	private static final Rect R_LOOP_ON = new Rect(1313, 405, 54, 27);
	private static final Rect R_LOOP_START = new Rect(1218, 442, 152, 27);
	private static final Rect R_LOOP_START_RESET = new Rect(1385, 442, 33, 27);
	private static final Rect R_LOOP_END = new Rect(1218, 478, 152, 27);
	private static final Rect R_LOOP_END_RESET = new Rect(1385, 478, 33, 27);
	/**
	 * Both format fields are read-only readouts; the Convert To field only reports that no Ogg
	 * encoder exists.
	 */
	private static final Rect R_SRC_FORMAT = new Rect(1125, 575, 263, 27);
	private static final Rect R_CONVERT_TO = new Rect(1125, 629, 263, 27);
	private static final Rect R_CONVERT_INFO = new Rect(1396, 629, 26, 27);
	private static final Rect R_CONVERT_NOTE = new Rect(1122, 660, 302, 40);
	private static final Rect R_FILE_INFO = new Rect(1122, 745, 302, 132);
	/**
	 * Shows the name of the sound event target the editor was opened for.
	 */
	private static final Rect R_TARGET_EVENT = new Rect(1238, 917, 184, 27);
	private static final Rect R_FIND_REFS = new Rect(1125, 955, 297, 33);

	// Bottom actions.
	private static final Rect R_REPLACE = new Rect(872, 1022, 188, 43);
	/**
	 * Save keeps the editor open, while Replace (above) saves and returns to the parent screen.
	 */
	private static final Rect R_SAVE = new Rect(1072, 1022, 162, 43);
	private static final Rect R_DONE = new Rect(1245, 1022, 180, 43);

	/** Pointer travel (image pixels) before a press on a sound row turns into a drag. */
	private static final double DRAG_THRESHOLD = 4.0;

	/**
	 * Which gesture owns the current mouse press: mouseClicked sets it, mouseDragged continues it,
	 * and mouseReleased resets it to NONE. Only one gesture is live at a time, so a slider drag
	 * can never also move the selection.
	 */
	private enum Drag {
		NONE, SELECT, OVERVIEW, TRIM_START, TRIM_END, LOOP_START, LOOP_END,
		VOLUME, PITCH, FADE_IN, FADE_OUT, PREVIEW_VOL, CAT_SCROLL, SOUND_SCROLL,
		PAN, LANE_SCROLL, TIME_SCROLL, SOUND_TO_LANE, TRACK_MOVE, TRACK_TRIM_START, TRACK_TRIM_END
	}

	/**
	 * Upload sits left of Replace on the bottom bar and is painted each frame by drawUploadButton.
	 */
	private static final Rect R_UPLOAD = new Rect(672, 1022, 188, 43);
	/**
	 * Screen shown again by Replace and Done.
	 */
	private final Screen parent;
	/**
	 * The sound being edited; its friendly name titles the screen and the first track, and its
	 * event ids feed Find References.
	 */
	private final SoundCatalog.SoundInfo target;
	private final String sourceLabel;
	/**
	 * Receives the id CustomSoundStore returns for the saved WAV, on both Save and Replace; it is
	 * not called when storing fails.
	 */
	private final Consumer<String> onSaved;

	/**
	 * Which text target owns keyboard input. All targets share fieldBuffer, and commitField
	 * decides what the buffer means from this value.
	 */
	private enum Field { NONE, SEARCH, TRIM_START, TRIM_END, LOOP_START, LOOP_END, RENAME, NEW_FOLDER, NEW_TRACK }

	/** One row of a right-click menu: its label and the action behind it. */
	private record MenuItem(Component label, Runnable action) {}

	/**
	 * Rebuilt by init on every initialisation and scanned in insertion order, so the first
	 * registered rect holding a point wins both the click and the hover highlight.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Newest snapshot sits at the head (push/pop); pushHistory trims old snapshots from the tail
	 * by sample budget.
	 */
	private final Deque<EditState> undoStack = new ArrayDeque<>();
	private final Deque<EditState> redoStack = new ArrayDeque<>();
	/**
	 * Never empty: the constructor adds the target as track 0, and removeTrack refuses to remove
	 * the last track.
	 */
	private final List<CrlAudioTrack> tracks = new ArrayList<>();
	/**
	 * Index into tracks of the lane the property panel and the clip field refer to; active()
	 * clamps it before use.
	 */
	private int activeTrack;
	private CrlAudioClip clip; // active (selected) track's edited buffer
	/**
	 * Holds frames copied by Copy or Cut; null until the first copy, which also dims the Paste
	 * caption.
	 */
	private CrlAudioClip clipboard;
	/**
	 * Selection in frames of clip; clampAll keeps 0 <= trimStart <= trimEnd <= frame count. A
	 * selection covering the whole clip counts as no selection in hasSelection.
	 */
	private int trimStart;
	private int trimEnd;
	/**
	 * Visible frame window of the timeline; clampAll keeps viewEnd at least one frame past
	 * viewStart so the visible span is never empty.
	 */
	private int viewStart;
	private int viewEnd;
	/**
	 * Loop window in frames, used for playback and the orange markers only while loopEnabled is
	 * set.
	 */
	private boolean loopEnabled;
	private int loopStart;
	private int loopEnd;
	/**
	 * When set, renderForOutput normalizes the mixed result before preview and save.
	 */
	private boolean normalizeOnExport;
	/**
	 * Fraction 0 to 1 multiplied with the master volume for both combiner and browser previews.
	 */
	private float previewVolume = 0.75F;
	private Drag drag = Drag.NONE;
	/**
	 * Row index in visibleSounds() of the sound armed for a drag; -1 when none is armed.
	 */
	private int soundDragIndex = -1;
	private String soundDragName = "";
	/**
	 * Turns true only after the pointer passes DRAG_THRESHOLD, so a plain click on a row previews
	 * the sound without dropping it anywhere.
	 */
	private boolean soundDragActive;
	private double soundDragX;
	private double soundDragY;
	private double soundDragOriginX;
	private double soundDragOriginY;
	/**
	 * Lane being moved or trimmed, with the pointer time, offset and trim start captured at press
	 * so each drag event recomputes from that origin instead of accumulating.
	 */
	private int dragTrack = -1;
	private double dragGrabSeconds;
	private double dragStartOffsetSeconds;
	private int dragStartTrim;
	/** Cached resize cursor shown while hovering a track block's edge handles. */
	private long resizeCursor;
	/**
	 * Whether the resize cursor is currently applied; setResizeCursor skips GLFW calls when the
	 * wanted state already matches.
	 */
	private boolean resizeCursorShown;
	/**
	 * Frame where a SELECT drag began; dragging either way keeps it as one end of the selection.
	 */
	private int selectionAnchor;
	// Combiner scrolling: the first visible lane, and the anchors of a right-drag pan.
	private int laneScroll;
	/**
	 * Pointer position, view start and lane scroll captured when a right-drag pan begins;
	 * mouseDragged offsets from these.
	 */
	private double panAnchorX;
	private double panAnchorY;
	private int panStartView;
	private int panStartLane;
	/**
	 * NONE means keyboard input goes to the screen's own shortcuts; anything else routes typed
	 * characters into fieldBuffer.
	 */
	private Field focusedField = Field.NONE;
	private String fieldBuffer = "";
	// The sound browser searches the live catalog, including newly uploaded files.
	private String searchQuery = "";
	/**
	 * Null until loadBrowserAsync completes; while null the browser shows the scanning message and
	 * library copies cannot resolve their source audio.
	 */
	private SoundCatalog browserCatalog;
	/** Durations resolved off the render thread for sounds whose pack supplies none. */
	private final Map<String, Long> durations = new HashMap<>();
	/**
	 * Resource ids already handed to durationAsync; the set is only added to, so each missing
	 * duration is requested at most once per screen, even if it never resolves.
	 */
	private final Set<String> durationRequests = new LinkedHashSet<>();
	/**
	 * Scanned pack sounds before the library overlay; allSounds merges in library entries on every
	 * call.
	 */
	private List<SoundCatalog.SoundInfo> browserSounds = List.of();
	/**
	 * Folder names shown in the category column; refreshFolders rebuilds it from the library and
	 * the scanned sound types.
	 */
	private List<String> categories = new ArrayList<>();
	/**
	 * Selected folder; "all" disables the folder filter in visibleSounds.
	 */
	private String category = "all";
	/**
	 * Scroll values are indexes of the first visible row; soundSelection indexes visibleSounds(),
	 * so changing the folder or committing a search resets it to -1.
	 */
	private int categoryScroll;
	private int soundScroll;
	private int soundSelection = -1;
	private Rect hovered;
	/**
	 * Set by the first init so that later re-initialisations, such as on resize, do not stop game
	 * sounds again.
	 */
	private boolean silencedGameAudio;
	private Component status;
	private int statusColor = TEXT_DIM;
	/**
	 * Loaded synchronously when the screen is built. Each change swaps in a new Snapshot, and
	 * applyLibrary treats a returned reference equal to the current one as no change.
	 */
	private CrlSoundLibrary.Snapshot library = CrlSoundLibrary.load();
	private List<String> catalogFolders = new ArrayList<>(List.of("all"));
	/**
	 * An empty list means no menu is open; drawMenu and menuClicked both test for that.
	 */
	private List<MenuItem> menuItems = List.of();
	private int menuImageX;
	private int menuImageY;
	/** The resource the open track menu operates on. */
	private String menuResourceId;

	/**
	 * Folder the New Track prompt targets; null when the folder menu was opened on "all".
	 */
	private String menuFolder;
	/**
	 * Floor for fitScale, so very long text may overflow its box rather than shrink below about a
	 * third of normal size.
	 */
	private static final float MIN_TEXT_SCALE = 0.34F;
	private static final int DEFAULT_ROW_PX = 22;
	/**
	 * Width of the lane header column, left of the shared timeline.
	 */
	private static final int LANE_HEADER_W = 132;
	/**
	 * Fixed lane height in image pixels; the 522-pixel lane stack fits five whole lanes.
	 */
	private static final int LANE_H = 104;
	private static final int ACCENT_LANE = -11565370;
	/**
	 * Thickness reserved along the right and bottom of R_WAVE for the two combiner scrollbars.
	 */
	private static final int COMBINER_BAR = 11;
	/**
	 * Image-pixel reach of a block's trim handles; laneGesture shrinks it to half the block width
	 * for narrow blocks so the two handles meet at most in the middle.
	 */
	private static final int EDGE_GRAB = 7;
	/**
	 * The top third of a block is its move strip; laneGesture and drawLane both divide by this, so
	 * the drawn strip and the grab area line up.
	 */
	private static final int MOVE_STRIP_DIVISOR = 3;
	/**
	 * Column of the speaker icon on the icon sheet, after the seven category icons.
	 */
	private static final int SPEAKER_ICON = 7;
	private static final int CATEGORY_ROWS = 7;

	/**
	 * The clip arrives already decoded; its frame count sets the initial trim, view and loop
	 * ranges to the whole clip.
	 */
	public AudioEditorScreen(
		Screen parent,
		SoundCatalog.SoundInfo target,
		CrlAudioClip clip,
		String sourceLabel,
		Consumer<String> onSaved
	) {
		super(Component.translatable("combinedresourceloader.audio_editor.title", target.friendlyName()));
		this.parent = parent;
		this.target = target;
		this.clip = clip;
		// The edited sound becomes track 0, the active track, sharing this clip reference with the
		// clip field.
		this.tracks.add(new CrlAudioTrack(target.friendlyName(), clip));
		this.sourceLabel = sourceLabel;
		this.onSaved = onSaved;
		this.trimEnd = clip.frameCount();
		this.viewEnd = clip.frameCount();
		this.loopEnd = clip.frameCount();
		this.status = Component.translatable("combinedresourceloader.audio_editor.hint");
		this.categories.add("all");
		// Scanning every selected pack is slow, so it runs on a worker thread.
		loadBrowserAsync();
	}

	/**
	 * Screen pixels per image pixel on each axis; the two factors differ whenever the window's
	 * aspect ratio differs from the image's.
	 */
	private float factorX() { return width / (float) IMG_W; }
	private float factorY() { return height / (float) IMG_H; }
	/**
	 * Image to screen, rounded to whole pixels; rects are drawn between rounded corners so
	 * neighbouring rects stay flush.
	 */
	private int sx(int ix) { return Math.round(ix * factorX()); }
	private int sy(int iy) { return Math.round(iy * factorY()); }
	/**
	 * Screen to image, the inverse of sx without rounding; Math.max guards against a zero-size
	 * screen.
	 */
	private double imageX(double screenX) { return screenX * IMG_W / Math.max(1, width); }
	private double imageY(double screenY) { return screenY * IMG_H / Math.max(1, height); }

	private void fillRect(GuiGraphicsExtractor graphics, Rect rect, int colour) {
		graphics.fill(sx(rect.x()), sy(rect.y()), sx(rect.x() + rect.w()), sy(rect.y() + rect.h()), colour);
	}

	/** Largest fitting scale for real game text (9 px glyphs), limited by both width and height. */
	private float fitScale(String text, int availableImageWidth, int availableImageHeight) {
		if (text == null || text.isEmpty()) {
			return 1.0F;
		}

		// Width bound: available image width in screen pixels over the text's font width; height
		// bound: available height over a 9-pixel line. The smaller wins, capped at 1 and floored
		// at MIN_TEXT_SCALE. Example: 100 image pixels at factorX 0.5 is 50 screen pixels, so text
		// 100 pixels wide gets scale 0.5.
		float byWidth = Math.max(1, availableImageWidth) * factorX() / Math.max(1.0F, font.width(text));
		float byHeight = Math.max(1, availableImageHeight) * factorY() / 9.0F;
		return Math.max(MIN_TEXT_SCALE, Math.min(1.0F, Math.min(byWidth, byHeight)));
	}

	/** Draws game-font text at the given screen position and scale. */
	private void drawScaled(GuiGraphicsExtractor graphics, String text, float screenX, float screenY, float scale, int colour) {
		// Scaling happens inside a pushed pose, so the text is drawn at 0,0 in scaled space;
		// popMatrix restores the transform for the next draw.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(screenX, screenY);
		pose.scale(scale, scale);
		graphics.text(font, Component.literal(text), 0, 0, colour);
		pose.popMatrix();
	}

	/**
	 * Left-aligned text with its top at the image point, fitted to the given width and a 22-pixel
	 * row.
	 */
	private void label(GuiGraphicsExtractor graphics, String text, int imageX, int imageY, int availableImageWidth, int colour) {
		label(graphics, text, imageX, imageY, availableImageWidth, DEFAULT_ROW_PX, colour);
	}

	private void label(GuiGraphicsExtractor graphics, String text, int imageX, int imageY, int availableImageWidth, int availableImageHeight, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}

		float scale = fitScale(text, availableImageWidth, availableImageHeight);
		drawScaled(graphics, text, imageX * factorX(), imageY * factorY(), scale, colour);
	}

	/**
	 * Right-aligned variant: the scaled text width is subtracted from the right edge in screen
	 * pixels.
	 */
	private void labelRight(GuiGraphicsExtractor graphics, String text, int imageRight, int imageY, int availableImageWidth, int colour) {
		labelRight(graphics, text, imageRight, imageY, availableImageWidth, DEFAULT_ROW_PX, colour);
	}

	private void labelRight(GuiGraphicsExtractor graphics, String text, int imageRight, int imageY, int availableImageWidth, int availableImageHeight, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}

		float scale = fitScale(text, availableImageWidth, availableImageHeight);
		float screenWidth = font.width(text) * scale;
		drawScaled(graphics, text, imageRight * factorX() - screenWidth, imageY * factorY(), scale, colour);
	}

	/**
	 * Inset 6 image pixels from the left and vertically centred: half of the box's screen height
	 * minus the scaled 9-pixel line.
	 */
	private void labelInField(GuiGraphicsExtractor graphics, String text, Rect rect, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}

		float scale = fitScale(text, rect.w() - 12, rect.h() - 6);
		float y = rect.y() * factorY() + (rect.h() * factorY() - 9.0F * scale) / 2.0F;
		drawScaled(graphics, text, (rect.x() + 6) * factorX(), y, scale, colour);
	}

	/**
	 * Flush right inside the rect and vertically centred; used for the counts and durations in
	 * list rows.
	 */
	private void labelRightInField(GuiGraphicsExtractor graphics, String text, Rect rect, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}

		float scale = fitScale(text, rect.w() - 8, rect.h() - 6);
		float screenWidth = font.width(text) * scale;
		float x = (rect.x() + rect.w()) * factorX() - screenWidth;
		float y = rect.y() * factorY() + (rect.h() * factorY() - 9.0F * scale) / 2.0F;
		drawScaled(graphics, text, x, y, scale, colour);
	}

	/** Ghost of a browser sound being dragged; the combiner is outlined while the pointer is over it. */
	private void drawSoundDrag(GuiGraphicsExtractor graphics) {
		if (!soundDragActive) {
			return;
		}

		// Uses R_WAVE for the over-combiner test, as finishSoundDrag does, but outlines only the
		// lane stack.
		boolean overCombiner = R_WAVE.holds(soundDragX, soundDragY);
		if (overCombiner) {
			Rect lanes = lanesRect();
			graphics.outline(sx(lanes.x()), sy(lanes.y()), sx(lanes.x() + lanes.w()) - sx(lanes.x()), sy(lanes.y() + lanes.h()) - sy(lanes.y()), -8403728);
		}

		// Chip width follows the name plus 16 pixels of padding, kept between 60 and 220 image
		// pixels, and the chip sits 8 pixels right of and 10 pixels above the pointer.
		int chipWidth = Math.max(60, Math.min(220, font.width(soundDragName) + 16));
		Rect chip = new Rect((int) soundDragX + 8, (int) soundDragY - 10, chipWidth, 22);
		fillRect(graphics, chip, overCombiner ? -535088056 : -535422433);
		graphics.outline(sx(chip.x()), sy(chip.y()), sx(chip.x() + chip.w()) - sx(chip.x()), sy(chip.y() + chip.h()) - sy(chip.y()), overCombiner ? -8403728 : -12958896);
		labelInField(graphics, soundDragName, new Rect(chip.x() + 6, chip.y(), chip.w() - 12, chip.h()), 0xFFFFFFFF);
	}

	/** Blits a region of the backdrop image into another image rectangle. */
	private void blitBackdropRegion(GuiGraphicsExtractor graphics, Rect source, Rect destination) {
		// UVs are the source rect divided by the image size, so the source region is stretched to
		// fill the destination rect.
		graphics.blit(
			BACKDROP,
			sx(destination.x()), sy(destination.y()),
			sx(destination.x() + destination.w()), sy(destination.y() + destination.h()),
			source.x() / (float) IMG_W,
			(source.x() + source.w()) / (float) IMG_W,
			source.y() / (float) IMG_H,
			(source.y() + source.h()) / (float) IMG_H
		);
	}

	private void labelCentred(GuiGraphicsExtractor graphics, String text, Rect rect, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}

		float scale = fitScale(text, rect.w() - 6, rect.h() - 4);
		float screenWidth = font.width(text) * scale;
		float x = rect.x() * factorX() + (rect.w() * factorX() - screenWidth) / 2.0F;
		float y = rect.y() * factorY() + (rect.h() * factorY() - 9.0F * scale) / 2.0F;
		drawScaled(graphics, text, x, y, scale, colour);
	}

	/**
	 * Runs on first open and again whenever the screen is resized. Each run applies the music
	 * setting and rebuilds the button list, while silencedGameAudio limits the stop of game sounds
	 * to the first run.
	 */
	protected void init() {
		if (!silencedGameAudio) {
			minecraft.getSoundManager().stop();
			silencedGameAudio = true;
		}

		// Music is suspended or resumed on every init according to the current config value.
		if (!OverrideManager.config().audioEditorMusic()) {
			CrlMusicSuspension.suspend();
		} else {
			CrlMusicSuspension.resume();
		}

		// Without this clear every resize would append another copy of each button.
		hits.clear();

		add(R_PREVIEW_PLAY, this::playSelectedOrClip, "play");
		add(R_CUT, this::cutSelection, "cut");
		add(R_COPY, this::copySelection, "copy");
		add(R_PASTE, this::pasteClipboard, "paste");
		add(R_DELETE, this::deleteSelection, "delete");
		add(R_SILENCE, this::silenceSelection, "silence");
		// Normalize and Reverse act on the selection, or on the whole clip when there is none,
		// through rangeStart and rangeEnd.
		add(R_NORMALIZE, () -> edit(clip -> clip.normalize(rangeStart(), rangeEnd(), NORMALIZE_TARGET), "normalize"), "normalize");
		add(R_REVERSE, () -> edit(clip -> clip.reverse(rangeStart(), rangeEnd()), "reverse"), "reverse");
		// Effects and both convert controls only post a status message.
		add(R_EFFECTS, () -> setStatus(Component.translatable("combinedresourceloader.audio_editor.effects_unavailable"), -2056144), "effects");
		add(R_IMPORT, this::importClipFromFile, "import");
		add(R_PLAY, this::playPreview, "play");
		add(R_PAUSE, this::togglePause, "pause");
		add(R_STOP, CrlAudioPlayback::stop, "stop");
		add(R_LOOP_BTN, this::toggleLoop, "loop");
		add(R_UNDO, this::undo, "undo");
		add(R_REDO, this::redo, "redo");
		add(R_ZOOM_OUT, () -> zoom(2.0F), "zoom_out");
		add(R_ZOOM_IN, () -> zoom(0.5F), "zoom_in");
		// The Off/On halves set their flags directly; drawToggleStates shows which half is
		// selected.
		add(R_NORM_OFF, () -> normalizeOnExport = false, "normalize_toggle");
		add(R_NORM_ON, () -> normalizeOnExport = true, "normalize_toggle");
		add(R_LOOP_OFF, () -> loopEnabled = false, "loop");
		add(R_LOOP_ON, () -> {
			loopEnabled = true;
			// An empty loop window falls back to the whole clip.
			if (loopEnd <= loopStart) {
				loopStart = 0;
				loopEnd = clip.frameCount();
			}
		}, "loop");
		// Clicking a time field starts an edit whose buffer holds the current value in seconds.
		add(R_TRIM_START, () -> beginEdit(Field.TRIM_START, seconds(trimStart)), null);
		add(R_TRIM_END, () -> beginEdit(Field.TRIM_END, seconds(trimEnd)), null);
		add(R_LOOP_START, () -> beginEdit(Field.LOOP_START, seconds(loopStart)), null);
		add(R_LOOP_END, () -> beginEdit(Field.LOOP_END, seconds(loopEnd)), null);
		add(R_SEARCH, () -> beginEdit(Field.SEARCH, searchQuery), null);

		// Reset buttons restore the full-clip bound, then clampAll keeps each start at or below
		// its end.
		add(R_TRIM_START_RESET, () -> { trimStart = 0; clampAll(); }, null);
		add(R_TRIM_END_RESET, () -> { trimEnd = clip.frameCount(); clampAll(); }, null);
		add(R_LOOP_START_RESET, () -> { loopStart = 0; clampAll(); }, null);
		add(R_LOOP_END_RESET, () -> { loopEnd = clip.frameCount(); clampAll(); }, null);
		// The Length readout doubles as the Trim button.
		add(trimApplyRect(), this::applyTrim, "trim");
		// There is no Ogg encoder, so the conversion controls only explain that.
		add(R_CONVERT_INFO, () -> setStatus(Component.translatable("combinedresourceloader.audio_editor.no_ogg_encoder"), -2056144), null);
		add(R_CONVERT_TO, () -> setStatus(Component.translatable("combinedresourceloader.audio_editor.no_ogg_encoder"), -2056144), null);
		add(R_FIND_REFS, this::showReferences, "find_references");
		// Upload adds a playable track to the browser. Save separately to replace the selected event.
		add(R_UPLOAD, this::uploadTrack, "import");
		// Replace saves and closes; Save saves and stays open.
		add(R_REPLACE, () -> save(true), "save");
		add(R_SAVE, () -> save(false), "save");
		add(R_DONE, this::onClose, null);
		clampAll();
	}

	private Rect trimApplyRect() {
		return R_LENGTH;
	}

	private void add(Rect rect, Runnable action, String tooltipKey) {
		hits.add(new Hit(rect, action, tooltipKey));
	}

	/**
	 * Range for the whole-clip-or-selection tools: without a selection they span 0 to the frame
	 * count.
	 */
	private int rangeStart() { return hasSelection() ? trimStart : 0; }
	private int rangeEnd() { return hasSelection() ? trimEnd : clip.frameCount(); }
	/**
	 * A selection exists only if it is non-empty and smaller than the whole clip. Example: with
	 * 1,000 frames, 0..1000 and 300..300 are no selection, while 0..999 is one.
	 */
	private boolean hasSelection() { return trimEnd > trimStart && (trimStart > 0 || trimEnd < clip.frameCount()); }

	/**
	 * Applies a clip-to-clip operation and records history only when a different object comes
	 * back; an operation returning the same clip is a no-op that leaves undo and the status line
	 * untouched.
	 */
	private void edit(UnaryOperator<CrlAudioClip> operation, String statusKey) {
		CrlAudioClip edited = operation.apply(clip);
		if (edited == clip) {
			return;
		}

		// The snapshot must be taken before clip is replaced, because captureState reads the
		// current clip.
		pushHistory();
		clip = edited;
		clampAll();
		setStatus(Component.translatable("combinedresourceloader.audio_editor.applied", Component.translatable("combinedresourceloader.audio_editor." + statusKey)), GREEN);
	}

	/**
	 * Looser than hasSelection: any non-empty range passes, including the whole clip.
	 */
	private boolean requireSelection() {
		if (trimEnd > trimStart) {
			return true;
		}

		setStatus(Component.translatable("combinedresourceloader.audio_editor.needs_selection"), -2072480);
		return false;
	}

	/**
	 * Copying records no history; the clipboard is not part of EditState.
	 */
	private void copySelection() {
		if (requireSelection()) {
			clipboard = clip.trim(trimStart, trimEnd);
			setStatus(Component.translatable("combinedresourceloader.audio_editor.applied", Component.translatable("combinedresourceloader.audio_editor.copy")), GREEN);
		}
	}

	/**
	 * Copies first, then deletes; if the delete is refused because the whole clip is selected, the
	 * clipboard still holds the copy.
	 */
	private void cutSelection() {
		if (requireSelection()) {
			clipboard = clip.trim(trimStart, trimEnd);
			deleteSelection();
		}
	}

	/**
	 * The clipboard reference is kept in a local for the lambda, and trimStart is passed to insert
	 * as the position.
	 */
	private void pasteClipboard() {
		if (clipboard == null) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.clipboard_empty"), -2072480);
			return;
		}

		CrlAudioClip pasted = clipboard;
		edit(current -> current.insert(trimStart, pasted), "paste");
	}

	/**
	 * Silence applies a gain of 0 over the selected frames through edit, so it gets its own undo
	 * step.
	 */
	private void silenceSelection() {
		if (requireSelection()) {
			edit(clip -> clip.gain(trimStart, trimEnd, 0.0F), "silence");
		}
	}

	/**
	 * Unlike the edit() tools, delete refuses a range covering the whole clip and then resets the
	 * selection.
	 */
	private void deleteSelection() {
		if (!requireSelection()) {
			return;
		}

		// Deleting the whole clip would leave no audio at all, so refuse.
		if (trimEnd - trimStart >= clip.frameCount()) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.needs_audio"), -2072480);
			return;
		}

		// Remove the samples and let the surrounding audio close the gap.
		pushHistory();
		clip = clip.delete(trimStart, trimEnd);
		// The old range no longer exists; select the whole remaining clip.
		trimStart = 0;
		trimEnd = clip.frameCount();
		clampAll();
		setStatus(Component.translatable(
			"combinedresourceloader.audio_editor.applied",
			Component.translatable("combinedresourceloader.audio_editor.delete")
		), GREEN);
	}

	private void applyTrim() {
		if (!requireSelection()) {
			return;
		}

		// Unlike edit(), this shrinks the clip to the selection.
		pushHistory();
		clip = clip.trim(trimStart, trimEnd);
		// As in deleteSelection: the clip shrank under the range, so reset it to the whole result.
		trimStart = 0;
		trimEnd = clip.frameCount();
		viewStart = 0;
		viewEnd = clip.frameCount();
		clampAll();
		setStatus(Component.translatable("combinedresourceloader.audio_editor.applied", Component.translatable("combinedresourceloader.audio_editor.trim")), GREEN);
	}
	/**
	 * One undo step: the active clip, every lane's clip, offset and trim, and the sound library,
	 * so undo also reverts lane moves and library changes.
	 */
	private record EditState(CrlAudioClip activeClip, List<LaneState> lanes, CrlSoundLibrary.Snapshot library) {
		/**
		 * Counts only the active clip (frames times channels) for the history budget; the long
		 * cast keeps the product from overflowing int.
		 */
		private long sampleCount() { return (long) activeClip.frameCount() * activeClip.channels(); }
	}

	/**
	 * Stores the track object itself as identity, so applyState restores values onto the same
	 * track even if lanes were reordered.
	 */
	private record LaneState(
		CrlAudioTrack track,
		CrlAudioClip clip,
		float offsetSeconds,
		int trimStart,
		int trimEnd
	) {}

	/** Captures all cross-track work, not just the currently selected buffer. */
	private EditState captureState() {
		List<LaneState> lanes = new ArrayList<>(tracks.size());
		for (CrlAudioTrack track : tracks) {
			// Only clip, offset and trim are recorded per lane; volume, speed, mute and fade
			// values are left as they are when a snapshot is applied.
			lanes.add(new LaneState(track, track.clip(), track.offsetSeconds(), track.trimStartFrames(), track.trimEndFrames()));
		}
		return new EditState(clip, lanes, library);
	}

	/**
	 * Lanes removed since the snapshot are skipped by the contains check. The library is written
	 * back to disk only when it differs, and resetRanges then selects and shows the whole restored
	 * clip.
	 */
	private void applyState(EditState state) {
		for (LaneState lane : state.lanes()) {
			if (tracks.contains(lane.track())) {
				lane.track().setClip(lane.clip());
				lane.track().setOffsetSeconds(lane.offsetSeconds());
				lane.track().setTrim(lane.trimStart(), lane.trimEnd());
			}
		}
		if (!library.equals(state.library())) {
			library = state.library();
			refreshFolders();
			saveLibrary();
		}
		clip = state.activeClip();
		resetRanges();
	}

	/**
	 * Any new edit discards the redo branch. Snapshots are then kept newest to oldest until their
	 * summed sample count passes MAX_HISTORY_SAMPLES, and the newest always stays. Example: three
	 * 10,000,000-sample snapshots keep the first two (20 M) and drop the third at 30 M.
	 */
	private void pushHistory() {
		redoStack.clear();

		undoStack.push(captureState());
		long retained = 0L;
		Deque<EditState> kept = new ArrayDeque<>();
		// ArrayDeque iterates from head to tail, newest first, so it is the oldest snapshots that
		// fall off.
		for (EditState snapshot : undoStack) {
			retained += snapshot.sampleCount();
			if (retained > MAX_HISTORY_SAMPLES && !kept.isEmpty()) {
				break;
			}

			kept.addLast(snapshot);
		}

		undoStack.clear();
		undoStack.addAll(kept);
	}

	/**
	 * Saves the present state for redo before restoring, so undo followed by redo returns to the
	 * same point.
	 */
	private void undo() {
		if (undoStack.isEmpty()) {
			return;
		}

		redoStack.push(captureState());
		applyState(undoStack.pop());
		setStatus(Component.translatable("combinedresourceloader.audio_editor.undone"), TEXT_DIM);
	}

	/**
	 * Mirror of undo; unlike undo it leaves the status line alone.
	 */
	private void redo() {
		if (redoStack.isEmpty()) {
			return;
		}

		undoStack.push(captureState());
		applyState(redoStack.pop());
	}

	/**
	 * Switching lanes clears both history stacks, because older snapshots hold the previous lane's
	 * clip as activeClip and applyState would make it this lane's working buffer.
	 */
	private void selectTrack(int index) {
		if (index < 0 || index >= tracks.size() || index == activeTrack) {
			return;
		}

		// Commits the working buffer into the old track before clip is pointed at the new one;
		// otherwise its edits would be lost.
		syncActive();
		activeTrack = index;
		clip = active().clip();
		undoStack.clear();
		redoStack.clear();
		resetRanges();
		setStatus(Component.translatable("combinedresourceloader.audio_editor.track_selected", active().name()), TEXT_MAIN);
	}

	/**
	 * The new track is appended and becomes active; history is cleared for the same reason as in
	 * selectTrack.
	 */
	private void addTrack(String name, CrlAudioClip added) {
		syncActive();
		tracks.add(new CrlAudioTrack(name, added));
		activeTrack = tracks.size() - 1;
		clip = added;
		undoStack.clear();
		redoStack.clear();
		resetRanges();
		setStatus(Component.translatable("combinedresourceloader.audio_editor.track_added", name), GREEN);
	}

	/**
	 * Removing a lane above the active one shifts the index down; removing the active lane leaves
	 * the index on its successor, or on the new last lane through clamp. Example: tracks A, B, C
	 * with C active: removing A keeps C active at index 1, removing C makes B active.
	 */
	private void removeTrack(int index) {
		if (tracks.size() <= 1 || index < 0 || index >= tracks.size()) {
			return;
		}

		String name = tracks.get(index).name();
		tracks.remove(index);
		if (index < activeTrack) {
			activeTrack--;
		}
		activeTrack = clamp(activeTrack, 0, tracks.size() - 1);
		clip = active().clip();
		undoStack.clear();
		redoStack.clear();
		resetRanges();
		setStatus(Component.translatable("combinedresourceloader.audio_editor.track_removed", name), TEXT_MAIN);
	}

	/**
	 * Selects, shows and loops the whole current clip; called whenever clip is swapped for a
	 * different track or snapshot.
	 */
	private void resetRanges() {
		trimStart = 0;
		trimEnd = clip.frameCount();
		viewStart = 0;
		viewEnd = clip.frameCount();
		loopStart = 0;
		loopEnd = clip.frameCount();
		clampAll();
	}

	/**
	 * Orders each pair inside 0..frames, with frames at least 1 so an empty clip still has a
	 * one-frame view. viewStart stops one frame short of the end so viewEnd can sit at least one
	 * frame after it. Call it after anything that changes clip or a range.
	 */
	private void clampAll() {
		int frames = Math.max(1, clip.frameCount());
		trimStart = clamp(trimStart, 0, frames);
		trimEnd = clamp(trimEnd, trimStart, frames);
		viewStart = clamp(viewStart, 0, frames - 1);
		viewEnd = clamp(viewEnd, viewStart + 1, frames);
		loopStart = clamp(loopStart, 0, frames);
		loopEnd = clamp(loopEnd, loopStart, frames);
	}

	/**
	 * Stops game sounds, refuses when the master volume is zero, then plays the full mix, not just
	 * the active clip, over the loop window or from start to end.
	 */
	private void playPreview() {
		minecraft.getSoundManager().stop();
		float master = minecraft.options.getFinalSoundSourceVolume(SoundSource.MASTER);
		if (master <= 0.0F) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.muted"), -2072480);
			return;
		}

		CrlAudioClip rendered = renderForOutput();
		int from = loopEnabled && loopEnd > loopStart ? loopStart : 0;
		int to = loopEnabled && loopEnd > loopStart ? loopEnd : rendered.frameCount();
		// Clamped against the rendered length, which can differ from the active clip's, and the
		// end is kept at least one frame after the start.
		from = clamp(from, 0, rendered.frameCount());
		to = clamp(to, from + 1, rendered.frameCount());
		// Playback volume is master times previewVolume, for example 0.8 × 0.75 = 0.6.
		CrlAudioPlayback.play(rendered, from, to, master * previewVolume);
	}

	/** If a browser sound is highlighted, preview that; otherwise preview the combined mix. */
	private void playSelectedOrClip() {
		// The selection must still index the current filtered list; otherwise the combined mix is
		// previewed.
		List<SoundCatalog.SoundInfo> sounds = visibleSounds();
		if (soundSelection >= 0 && soundSelection < sounds.size()) {
			previewBrowserSound(sounds.get(soundSelection));
		} else {
			playPreview();
		}
	}

	private void togglePause() { CrlAudioPlayback.togglePause(); }

	/**
	 * Clamps the index so a stale activeTrack still yields a track; tracks is never empty.
	 */
	private CrlAudioTrack active() { return tracks.get(clamp(activeTrack, 0, tracks.size() - 1)); }

	/** Commit the working buffer into the active track before combining or switching tracks. */
	private void syncActive() { active().setClip(clip); }

	/** Mix all tracks into a single output clip (with optional normalization). */
	private CrlAudioClip renderForOutput() {
		// Syncs first so the mix includes the latest edits; a null mix falls back to the working
		// clip alone, which is then also not normalized.
		syncActive();
		CrlAudioClip rendered = CrlTrackMixer.mix(tracks);
		if (rendered == null) {
			return clip;
		}

		if (normalizeOnExport) {
			rendered = rendered.normalize(0, rendered.frameCount(), NORMALIZE_TARGET);
		}

		return rendered;
	}

	/**
	 * Turning the loop on with an empty window falls back to the whole clip, as the On button
	 * does.
	 */
	private void toggleLoop() {
		loopEnabled = !loopEnabled;
		if (loopEnabled && loopEnd <= loopStart) {
			loopStart = 0;
			loopEnd = clip.frameCount();
		}
	}

	/**
	 * Scales the visible span around its centre: factor 2 zooms out, 0.5 zooms in. The span stays
	 * between 64 frames and the clip length and the window slides to stay inside the clip.
	 * Example: 48,000 frames, view 0..8,000, zoom out gives a 16,000 span centred on 4,000, whose
	 * start clamps from -4,000 to 0.
	 */
	private void zoom(float factor) {
		int frames = clip.frameCount();
		int span = Math.max(1, viewEnd - viewStart);
		int centre = viewStart + span / 2;
		int newSpan = clamp(Math.round(span * factor), 64, Math.max(64, frames));
		viewStart = clamp(centre - newSpan / 2, 0, Math.max(0, frames - newSpan));
		viewEnd = Math.min(frames, viewStart + newSpan);
	}

	/**
	 * Lists every event id that references the target in the status line, with their count.
	 */
	private void showReferences() {
		Set<String> events = target.eventIds();
		setStatus(
			events.isEmpty()
				? Component.translatable("combinedresourceloader.audio_editor.no_references")
				: Component.translatable(
					"combinedresourceloader.audio_editor.references",
					events.size(),
					String.join(", ", events)
				),
			TEXT_MAIN
		);
	}

	/**
	 * Mixes all tracks, refuses an empty result, stops playback, stores the WAV bytes and passes
	 * the returned id to onSaved. On an IOException nothing is passed on and the screen stays open
	 * with an error status.
	 */
	private void save(boolean close) {
		CrlAudioClip rendered = renderForOutput();
		if (rendered.frameCount() < 1) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.needs_audio"), -2072480);
			return;
		}

		try {
			CrlAudioPlayback.stop();
			String sourceId = CustomSoundStore.storeBytes(rendered.toWav());
			onSaved.accept(sourceId);
			if (close) {
				minecraft.setScreenAndShow(parent);
			} else {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.saved"), GREEN);
			}
		} catch (IOException exception) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.save_failed"), -2072480);
			CombinedResourceLoaderClient.LOGGER.warn("Could not save the edited clip for {}", target.resourceId(), exception);
		}
	}

	/** Let the player pick an audio file and add it as a new track. */
	private void importClipFromFile() {
		// A null path from the chooser ends the action without a message.
		Path chosen = CustomSoundStore.chooseSoundFile();
		if (chosen != null) {
			loadFrom(chosen);
		}
	}

	/** Dropping an audio file onto the editor adds it as a new track. */
	@Override
	public void onFilesDrop(List<Path> paths) {
		// Only the first dropped path is used, and its name must pass the supported-audio check
		// before any bytes are read.
		if (paths.isEmpty() || paths.getFirst() == null) {
			return;
		}

		Path dropped = paths.getFirst();
		if (!CustomSoundStore.isSupportedAudioName(dropped.getFileName().toString())) {
			setStatus(Component.translatable("combinedresourceloader.sounds.drop_unsupported"), -2072480);
			return;
		}

		loadFrom(dropped);
	}

	/**
	 * Reads and decodes on the calling thread, unlike browser loads; the file name becomes the
	 * track name.
	 */
	private void loadFrom(Path path) {
		try {
			addTrack(path.getFileName().toString(), CrlAudioClip.decode(Files.readAllBytes(path)));
		} catch (IOException exception) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.load_failed"), -2072480);
			CombinedResourceLoaderClient.LOGGER.warn("Could not import audio {}", path, exception);
		}
	}

	/** Decodes a browser sound off the client thread and plays it as a preview. */
	private void previewBrowserSound(SoundCatalog.SoundInfo sound) {
		// Sounds the library marks as silent are not decoded; only a status message is shown.
		if (library.isSilent(sound.resourceId())) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.silent_track"), -2056144);
			return;
		}
		minecraft.getSoundManager().stop();
		float master = minecraft.options.getFinalSoundSourceVolume(SoundSource.MASTER);
		if (master <= 0.0F) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.muted"), -2072480);
			return;
		}

		// Reading and decoding run on the common pool; the IOException is wrapped so it reaches
		// whenComplete as the error.
		CompletableFuture.supplyAsync(() -> {
			try {
				return CrlAudioClip.decode(readSoundBytes(sound));
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}).whenComplete((decoded, error) -> Minecraft.getInstance().execute(() -> {
			if (error == null && decoded != null) {
				CrlAudioPlayback.play(decoded, 0, decoded.frameCount(), master * previewVolume);
				setStatus(Component.translatable("combinedresourceloader.audio_editor.previewing", sound.friendlyName()), TEXT_MAIN);
			} else {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.load_failed"), -2072480);
			}
		}));
	}

	/** Decodes a browser sound off the client thread and adds it as a new track. */
	private void loadBrowserSound(SoundCatalog.SoundInfo sound) {
		// Same off-thread decode as previewBrowserSound, but the result becomes a new active track
		// instead of playing.
		if (library.isSilent(sound.resourceId())) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.silent_track"), -2056144);
			return;
		}
		setStatus(Component.translatable("combinedresourceloader.audio_editor.loading"), TEXT_DIM);
		CompletableFuture.supplyAsync(() -> {
			try {
				return CrlAudioClip.decode(readSoundBytes(sound));
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}).whenComplete((decoded, error) -> Minecraft.getInstance().execute(() -> {
			if (error == null && decoded != null) {
				addTrack(sound.friendlyName(), decoded);
			} else {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.load_failed"), -2072480);
			}
		}));
	}

	/**
	 * Resolves bytes three ways: a library entry with stored upload data reads from
	 * CustomSoundStore; a library entry pointing at another sound reads that source from its pack
	 * via browserCatalog; anything else is read straight from its own pack.
	 */
	private byte[] readSoundBytes(SoundCatalog.SoundInfo sound) throws IOException {
		CrlSoundLibrary.Entry entry = library.added().get(sound.resourceId());
		if (entry != null) {
			if (entry.storedSourceId() != null) {
				IoSupplier<InputStream> supplier = CustomSoundStore.supplierFor(entry.storedSourceId());
				if (supplier == null) {
					throw new IOException("The uploaded audio is missing: " + entry.storedSourceId());
				}

				try (InputStream input = supplier.get()) {
					return input.readAllBytes();
				}
			}

			// Entries that reference another sound need the scanned catalog to find it, so before
			// the scan finishes they fail with an IOException.
			SoundCatalog.SoundInfo source = entry.sourceResourceId() == null || browserCatalog == null
				? null
				: browserCatalog.sound(entry.sourceResourceId());
			if (source == null) {
				throw new IOException("This track has no audio behind it yet.");
			}

			return readPackBytes(source);
		}

		return readPackBytes(sound);
	}

	/**
	 * Takes the first providing pack, falling back to the sound's default pack, opens it and reads
	 * the resource at the sound's id; try-with-resources closes both the pack and the stream.
	 */
	private byte[] readPackBytes(SoundCatalog.SoundInfo sound) throws IOException {
		String packId = sound.providerPackIds().stream().findFirst().orElse(sound.defaultPackId());
		Pack pack = Minecraft.getInstance().getResourcePackRepository().getPack(packId);
		if (pack == null) {
			throw new IOException("Could not open source pack: " + packId);
		}

		try (PackResources resources = pack.open()) {
			IoSupplier<InputStream> supplier = resources.getResource(
				PackType.CLIENT_RESOURCES,
				Identifier.parse(sound.resourceId())
			);
			if (supplier == null) {
				throw new IOException(packId + " does not provide " + sound.resourceId());
			}

			try (InputStream input = supplier.get()) {
				return input.readAllBytes();
			}
		}
	}

	/**
	 * Scans a copy of the selected packs on the common pool. Any exception is logged at debug and
	 * becomes null, which leaves browserCatalog unset so the browser keeps showing the scanning
	 * message.
	 */
	private void loadBrowserAsync() {
		CompletableFuture.supplyAsync(() -> {
			try {
				return SoundCatalog.scan(
					new ArrayList<>(Minecraft.getInstance().getResourcePackRepository().getSelectedPacks())
				);
			} catch (Exception exception) {
				CombinedResourceLoaderClient.LOGGER.debug("Could not scan sounds for the editor browser", exception);
				return null;
			}
		}).whenComplete((catalog, error) -> Minecraft.getInstance().execute(() -> {
			if (catalog == null) {
				return;
			}

			browserCatalog = catalog;
			List<SoundCatalog.SoundInfo> sounds = catalog.sounds();
			browserSounds = sounds;
			// Folder names start with "all" and then each sound type in first-seen order; the
			// LinkedHashSet drops repeats.
			Set<String> types = new LinkedHashSet<>();
			types.add("all");
			for (SoundCatalog.SoundInfo sound : sounds) {
				types.add(sound.soundType());
			}

			catalogFolders = new ArrayList<>(types);
			refreshFolders();
		}));
	}

	/**
	 * Rebuilds the folder column from the library and the catalog types. If the selected folder
	 * vanished it falls back to "all" and resets the list position, and categoryScroll is clamped
	 * so the last page still fills its rows.
	 */
	private void refreshFolders() {
		categories = new ArrayList<>(CrlSoundLibrary.folders(library, catalogFolders));
		if (!categories.contains(category)) {
			category = "all";
			soundScroll = 0;
			soundSelection = -1;
		}

		categoryScroll = clamp(categoryScroll, 0, Math.max(0, categories.size() - categoryRows()));
	}

	private List<SoundCatalog.SoundInfo> allSounds() {
		return CrlSoundLibrary.overlay(browserSounds, library);
	}

	/**
	 * Every scanned id plus every library id, rebuilt on each call and passed to the library's
	 * copy, upload and new-track operations.
	 */
	private Set<String> existingSoundIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (SoundCatalog.SoundInfo sound : browserSounds) {
			ids.add(sound.resourceId());
		}

		ids.addAll(library.added().keySet());
		return ids;
	}

	/**
	 * Filters allSounds by folder and by the trimmed, lower-cased query; a sound matches when
	 * searchPriority returns anything but Integer.MAX_VALUE. Order follows allSounds, and the list
	 * is rebuilt on every call, several times per frame.
	 */
	private List<SoundCatalog.SoundInfo> visibleSounds() {
		String query = searchQuery.trim().toLowerCase(Locale.ROOT);
		List<SoundCatalog.SoundInfo> result = new ArrayList<>();
		for (SoundCatalog.SoundInfo sound : allSounds()) {
			if (("all".equals(category) || category.equals(sound.soundType())) && (query.isEmpty() || sound.searchPriority(query) != Integer.MAX_VALUE)) {
				result.add(sound);
			}
		}

		return result;
	}

	/**
	 * Per-folder counts for the category column, with "all" giving the total; the search query
	 * does not affect them.
	 */
	private int countIn(String type) {
		List<SoundCatalog.SoundInfo> sounds = allSounds();
		if ("all".equals(type)) {
			return sounds.size();
		}

		int total = 0;
		for (SoundCatalog.SoundInfo sound : sounds) {
			if (type.equals(sound.soundType())) {
				total++;
			}
		}

		return total;
	}

	/**
	 * Takes an undo snapshot before swapping the library, then rebuilds folders and writes to
	 * disk. Getting the same reference back means nothing changed, and nothing is recorded.
	 */
	private void applyLibrary(CrlSoundLibrary.Snapshot updated, Component message) {
		if (updated == library) {
			return;
		}

		pushHistory();
		library = updated;
		refreshFolders();
		saveLibrary();
		if (message != null) {
			setStatus(message, GREEN);
		}
	}

	/**
	 * A write failure is logged and shown, but the in-memory library keeps the change.
	 */
	private void saveLibrary() {
		try {
			CrlSoundLibrary.save(library);
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not save the sound library", exception);
			setStatus(Component.translatable("combinedresourceloader.audio_editor.library_save_failed"), -2072480);
		}
	}

	/** Copies a sound into a folder; "All" is an aggregate view, so it cannot be the destination. */
	private void copyIntoFolder(SoundCatalog.SoundInfo sound, String folder) {
		if ("all".equals(folder)) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.copy_all_folder"), -2056144);
			return;
		}

		CrlSoundLibrary.Snapshot updated = CrlSoundLibrary.copyInto(
			library,
			sound.resourceId(),
			sound.friendlyName(),
			folder,
			existingSoundIds()
		);
		// An unchanged snapshot is reported as a failed copy here; applyLibrary on its own would
		// ignore it silently.
		if (updated == library) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.copy_failed", sound.friendlyName()), -2072480);
		} else {
			applyLibrary(updated, Component.translatable("combinedresourceloader.audio_editor.copied", sound.friendlyName(), folder));
		}
	}

	/** Stores a local file and adds it to the editor's sound library instead of changing an event. */
	private void uploadTrack() {
		Path chosen = CustomSoundStore.chooseSoundFile();
		if (chosen == null) {
			return;
		}

		String fileName = chosen.getFileName().toString();
		if (!CustomSoundStore.isSupportedAudioName(fileName)) {
			setStatus(Component.translatable("combinedresourceloader.sounds.drop_unsupported"), -2072480);
			return;
		}

		try {
			String sourceId = CustomSoundStore.store(chosen);
			// Uploaded sounds are added under the "minecraft" namespace.
			CrlSoundLibrary.Snapshot updated = CrlSoundLibrary.upload(
				library,
				"minecraft",
				fileName,
				sourceId,
				existingSoundIds()
			);
			if (updated == library) {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.upload_failed"), -2072480);
				return;
			}

			applyLibrary(updated, Component.translatable("combinedresourceloader.audio_editor.uploaded", fileName));
			// After a successful upload the browser jumps to the "uploads" folder; refreshFolders
			// falls back to "all" if the library has no such folder.
			category = "uploads";
			soundScroll = 0;
			soundSelection = -1;
			refreshFolders();
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not upload {}", chosen, exception);
			setStatus(Component.translatable("combinedresourceloader.audio_editor.upload_failed"), -2072480);
		}
	}

	// ---- Right-click menus ----------------------------------------------------------------

	private static final int MENU_WIDTH = 200;
	/**
	 * Menu rows are 32 image pixels tall, with a fixed 200-pixel width.
	 */
	private static final int MENU_ROW_HEIGHT = 32;

	/** Opens a menu at the right-click point, clamped so it can never run off the image. */
	private void openMenu(List<MenuItem> items, double imageXPosition, double imageYPosition) {
		menuItems = List.copyOf(items);

		// Clamps the top-left so the whole menu stays on the image. Example: a two-row menu opened
		// at y 1,070 moves up to 1,086 − 64 = 1,022.
		menuImageX = clamp((int) imageXPosition, 0, Math.max(0, IMG_W - MENU_WIDTH));
		menuImageY = clamp((int) imageYPosition, 0, Math.max(0, IMG_H - items.size() * MENU_ROW_HEIGHT));
	}

	private void closeMenu() {
		menuItems = List.of();
	}

	private Rect menuRect() {
		return new Rect(menuImageX, menuImageY, MENU_WIDTH, menuItems.size() * MENU_ROW_HEIGHT);
	}

	/**
	 * Routes a click while a menu is open: a row click runs that item, anything else closes the
	 * menu. Either way the click is spent, so it never also hits the widget underneath.
	 */
	private boolean menuClicked(double imageXPosition, double imageYPosition) {
		if (menuItems.isEmpty()) {
			return false;
		}

		Rect rect = menuRect();
		if (!rect.holds(imageXPosition, imageYPosition)) {
			closeMenu();
			return true;
		}

		// Row index from the offset inside the menu. The item list is taken and the menu closed
		// before the action runs, so an action that opens another menu or a prompt is not
		// cancelled afterwards.
		int index = (int) ((imageYPosition - rect.y()) / MENU_ROW_HEIGHT);
		List<MenuItem> items = menuItems;
		closeMenu();
		if (index >= 0 && index < items.size()) {
			items.get(index).action().run();
		}

		return true;
	}

	/** The folder column's menu operates on whatever folder the pointer is over (or the active one). */
	private void openFolderColumnMenu(double imageXPosition, double imageYPosition) {
		// A right-click on a row left of the scrollbar also selects that folder; anywhere else in
		// the column the menu acts on the current folder.
		boolean overFolderRow = R_CATEGORIES.holds(imageXPosition, imageYPosition)
			&& imageXPosition < R_CAT_SCROLL.x();
		int index = overFolderRow
			? categoryScroll + (int) ((imageYPosition - R_CATEGORIES.y()) / categoryRowHeight())
			: -1;
		String folder = index >= 0 && index < categories.size() ? categories.get(index) : null;
		if (folder != null) {
			category = folder;
			soundScroll = 0;
			soundSelection = -1;
		} else {
			folder = category;
		}

		// For "all" menuFolder is null, so only New Folder is offered.
		menuFolder = "all".equals(folder) ? null : folder;
		List<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem(Component.translatable("combinedresourceloader.audio_editor.menu.new_folder"), () -> beginEdit(Field.NEW_FOLDER, "")));
		if (menuFolder != null) {
			// Captured in a local so the action carries this folder, and beginNewTrack writes it
			// back into menuFolder when run.
			String trackFolder = menuFolder;
			items.add(new MenuItem(Component.translatable("combinedresourceloader.audio_editor.menu.new_track", trackFolder), () -> beginNewTrack(trackFolder)));
		}
		openMenu(items, imageXPosition, imageYPosition);
	}

	private void beginNewTrack(String folder) {
		menuFolder = folder;
		beginEdit(Field.NEW_TRACK, "");
	}

	/** Rename/delete apply to the sound row under the pointer. */
	private void openTrackMenu(SoundCatalog.SoundInfo sound, double imageXPosition, double imageYPosition) {
		// Kept in a field because Rename only opens a prompt and commitField reads the id later;
		// the Delete action also reads the field when clicked.
		menuResourceId = sound.resourceId();
		String name = sound.friendlyName();
		openMenu(List.of(
			new MenuItem(Component.translatable("combinedresourceloader.audio_editor.menu.rename"), () -> beginEdit(Field.RENAME, name)),
			new MenuItem(Component.translatable("combinedresourceloader.audio_editor.menu.delete"), () -> deleteTrack(menuResourceId, name))
		), imageXPosition, imageYPosition);
	}

	/** Removes a sound from the editor's library. */
	private void deleteTrack(String resourceId, String name) {
		// An unchanged snapshot returns without a status message.
		CrlSoundLibrary.Snapshot updated = CrlSoundLibrary.delete(library, resourceId);
		if (updated == library) {
			return;
		}

		applyLibrary(updated, Component.translatable("combinedresourceloader.audio_editor.deleted", name));
	}

	// ---- Text fields (search, naming prompts and time fields share one buffer) -------------

	private void beginEdit(Field field, String initial) {
		// Starting an edit replaces whatever field was focused, without committing it.
		focusedField = field;
		fieldBuffer = initial;
	}

	/**
	 * Interprets fieldBuffer by focusedField: search text, a rename, a new folder name, a new
	 * track name, or a time in seconds for one of the four frame fields. Every branch ends with no
	 * field focused and an empty buffer, including after an error.
	 */
	private void commitField() {
		if (focusedField == Field.SEARCH) {
			searchQuery = fieldBuffer;
			soundScroll = 0;
			soundSelection = -1;
		} else if (focusedField == Field.RENAME) {
			// A rename needs a target id and non-blank text; the status shows the trimmed name.
			if (menuResourceId != null && !fieldBuffer.isBlank()) {
				applyLibrary(
					CrlSoundLibrary.rename(library, menuResourceId, fieldBuffer),
					Component.translatable("combinedresourceloader.audio_editor.renamed", fieldBuffer.trim())
				);
			}
		} else if (focusedField == Field.NEW_FOLDER) {
			// sanitizeFolder can reduce a name to nothing, which is rejected as a bad name.
			String folder = CrlSoundLibrary.sanitizeFolder(fieldBuffer);
			if (folder.isEmpty()) {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.bad_name"), -2072480);
			} else {
				applyLibrary(
					CrlSoundLibrary.addFolder(library, folder),
					Component.translatable("combinedresourceloader.audio_editor.folder_added", folder)
				);
				// The new folder is selected even though applyLibrary may have ignored an
				// unchanged snapshot.
				category = folder;
				soundScroll = 0;
				soundSelection = -1;
			}
		} else if (focusedField == Field.NEW_TRACK) {
			if (menuFolder == null || fieldBuffer.isBlank()) {
				setStatus(Component.translatable("combinedresourceloader.audio_editor.bad_name"), -2072480);
			} else {
				CrlSoundLibrary.Snapshot updated = CrlSoundLibrary.addTrack(
					library, "minecraft", menuFolder, fieldBuffer, existingSoundIds()
				);
				if (updated == library) {
					setStatus(Component.translatable("combinedresourceloader.audio_editor.bad_name"), -2072480);
				} else {
					applyLibrary(
						updated,
						Component.translatable("combinedresourceloader.audio_editor.track_created", fieldBuffer.trim(), menuFolder)
					);
					category = menuFolder;
					soundScroll = 0;
					soundSelection = -1;
				}
			}
		} else if (focusedField != Field.NONE) {
			try {
				// Seconds times the sample rate, rounded and clamped to the clip. Example: "1.5"
				// at 44,100 Hz gives 66,150, and "-2" gives 0. clampAll then reorders, so a start
				// typed past the end pulls the end up to it.
				int frame = clamp(Math.round(Float.parseFloat(fieldBuffer.trim()) * clip.sampleRate()), 0, clip.frameCount());
				switch (focusedField) {
					case TRIM_START -> trimStart = frame;
					case TRIM_END -> trimEnd = frame;
					case LOOP_START -> loopStart = frame;
					case LOOP_END -> loopEnd = frame;
					default -> {}
				}

				clampAll();
			} catch (NumberFormatException exception) {
				// A value that is not a number leaves every frame field unchanged.
				setStatus(Component.translatable("combinedresourceloader.audio_editor.bad_number"), -2072480);
			}
		}

		focusedField = Field.NONE;
		fieldBuffer = "";
	}

	/**
	 * While a field is focused every typed character goes to the buffer; the search field filters
	 * live and jumps back to the first row, while other fields wait for commitField.
	 */
	@Override
	public boolean charTyped(CharacterEvent event) {
		if (focusedField == Field.NONE) {
			return super.charTyped(event);
		}

		fieldBuffer += event.codepointAsString();
		if (focusedField == Field.SEARCH) {
			searchQuery = fieldBuffer;
			soundScroll = 0;
		}

		return true;
	}

	/**
	 * A focused field swallows every key: Backspace removes the last char (one UTF-16 unit), Enter
	 * commits, Escape cancels, so Escape does not close the screen while a field is open.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (focusedField != Field.NONE) {
			if (event.input() == GLFW.GLFW_KEY_BACKSPACE) {
				if (!fieldBuffer.isEmpty()) {
					fieldBuffer = fieldBuffer.substring(0, fieldBuffer.length() - 1);
					if (focusedField == Field.SEARCH) {
						searchQuery = fieldBuffer;
					}
				}

				return true;
			}

			if (event.input() == GLFW.GLFW_KEY_ENTER || event.input() == GLFW.GLFW_KEY_KP_ENTER) {
				commitField();
				return true;
			}

			if (event.input() == GLFW.GLFW_KEY_ESCAPE) {
				focusedField = Field.NONE;
				fieldBuffer = "";
				return true;
			}

			// Other keys are consumed so that shortcuts such as Ctrl+Z or Space do not fire while
			// typing.
			return true;
		}

		// Space toggles between stopping playback and starting a preview of the mix.
		if (event.input() == GLFW.GLFW_KEY_SPACE) {
			if (CrlAudioPlayback.isPlaying()) {
				CrlAudioPlayback.stop();
			} else {
				playPreview();
			}

			return true;
		}

		if (event.input() == GLFW.GLFW_KEY_Z && event.hasControlDown()) {
			undo();
			return true;
		}

		if (event.input() == GLFW.GLFW_KEY_Y && event.hasControlDown()) {
			redo();
			return true;
		}

		// Ctrl+A selects the whole clip, which hasSelection treats as no selection.
		if (event.input() == GLFW.GLFW_KEY_A && event.hasControlDown()) {
			trimStart = 0;
			trimEnd = clip.frameCount();
			return true;
		}

		return super.keyPressed(event);
	}

	// ---- Mouse ---------------------------------------------------------------------------

	/** The lane stack: the combiner area minus the scrollbar column and row. */
	private Rect lanesRect() {
		// With R_WAVE 746 by 533, the stack is 735 by 522 image pixels.
		return new Rect(R_WAVE.x(), R_WAVE.y(), R_WAVE.w() - COMBINER_BAR, R_WAVE.h() - COMBINER_BAR);
	}

	/** The shared timeline inside every lane (right of the header column). */
	private Rect timelineRect() {
		Rect lanes = lanesRect();
		// Starts 132 pixels inside the stack, so the timeline is 603 image pixels wide.
		return new Rect(lanes.x() + LANE_HEADER_W, lanes.y(), lanes.w() - LANE_HEADER_W, lanes.h());
	}

	/** The vertical scrollbar is the thin column right of the lane stack. */
	private Rect combinerVScroll() {
		// Starts one pixel past the lane stack's right edge and runs the stack's height.
		return new Rect(R_WAVE.x() + R_WAVE.w() - COMBINER_BAR + 1, R_WAVE.y(), 10, R_WAVE.h() - COMBINER_BAR);
	}

	/** Horizontal (time) scrollbar directly beneath the lanes. */
	private Rect combinerHScroll() {
		int scrollHeight = 10;
		return new Rect(R_WAVE.x() + LANE_HEADER_W, R_WAVE.y() + R_WAVE.h() - COMBINER_BAR + 1, R_WAVE.w() - LANE_HEADER_W - COMBINER_BAR, scrollHeight);
	}

	/** One lane slot per track, plus a dashed empty slot that doubles as the drop-a-sound hint. */
	private int laneSlots() {
		return tracks.size() + 1;
	}

	// Lanes keep a fixed height; once they outgrow the stack, the view scrolls.
	private int visibleLanes() {
		// Whole lanes only, at least one: 522 / 104 gives 5.
		return Math.max(1, lanesRect().h() / LANE_H);
	}

	private int laneImageTop(int index) {
		// Lanes above laneScroll get tops above the stack; drawCombiner's scissor keeps them
		// hidden.
		return lanesRect().y() + (index - laneScroll) * LANE_H;
	}

	/** The lane header's remove "x", valid only beyond one track. */
	private Rect laneRemoveRect(int index) {
		return new Rect(lanesRect().x() + LANE_HEADER_W - 18, laneImageTop(index) + 4, 14, 14);
	}

	/** Lane length in seconds: the trimmed span divided by the playback speed. */
	private double laneLengthSeconds(CrlAudioTrack track) {
		// Example: 88,200 trimmed frames at 44,100 Hz and speed 2 last 1 second. Rate and speed
		// have floors so neither division can be by zero.
		return track.trimmedFrameCount() / (double) Math.max(1, track.clip().sampleRate())
			/ Math.max(0.0001F, track.speed());
	}

	/**
	 * The lane's clip block in image x, derived from the same time->column mapping the ruler and
	 * playhead use, so placement can never drift from the timeline. Null for an empty lane.
	 */
	private Rect laneBlock(int index) {
		if (index < 0 || index >= tracks.size()) {
			return null;
		}

		CrlAudioTrack track = tracks.get(index);
		if (track.clip() == null || track.trimmedFrameCount() <= 0) {
			return null;
		}

		// Both edges go through columnForSeconds, which converts with the active clip's sample
		// rate, the same scale the ruler and playhead use.
		int left = columnForSeconds(track.offsetSeconds());
		int right = columnForSeconds(track.offsetSeconds() + laneLengthSeconds(track));
		int top = laneImageTop(index) + 4;
		// Inset 4 pixels at top and bottom and at least one pixel wide.
		return new Rect(left, top, Math.max(1, right - left), LANE_H - 8);
	}

	/** Which grabbable region of a track block the cursor hit: its two edge handles or its body. */
	private Drag laneGesture(double imageXPosition, double imageYPosition) {
		// laneAt may return the empty slot or -1; laneBlock returns null for both, giving NONE.
		int lane = laneAt(imageYPosition);
		Rect block = laneBlock(lane);
		if (block == null || imageYPosition < block.y() || imageYPosition >= block.y() + block.h()) {
			return Drag.NONE;
		}

		int left = block.x();
		int right = block.x() + block.w();
		// The left handle is tested first, so where the two reaches overlap on a narrow block the
		// left handle wins.
		int reach = Math.min(EDGE_GRAB, Math.max(1, block.w() / 2));
		if (Math.abs(imageXPosition - left) <= reach) {
			return Drag.TRACK_TRIM_START;
		}

		if (Math.abs(imageXPosition - right) <= reach) {
			return Drag.TRACK_TRIM_END;
		}

		// Points within reach of an edge were already handled; anything else outside the block is
		// no gesture.
		if (imageXPosition <= left || imageXPosition >= right) {
			return Drag.NONE;
		}

		// On the active track only the top strip moves the block; its waveform body keeps
		// driving the selection.
		if (lane == activeTrack && imageYPosition >= block.y() + block.h() / MOVE_STRIP_DIVISOR) {
			return Drag.NONE;
		}

		return Drag.TRACK_MOVE;
	}

	private double secondsAtImageX(double imageXPosition) {
		// Goes through frameAtImageX, so the result is clamped to the visible window and uses the
		// active clip's rate.
		return frameAtImageX(imageXPosition) / (double) Math.max(1, clip.sampleRate());
	}

	/** Source frames consumed per second of timeline (a higher speed consumes more source). */
	private double sourceFramesPerSecond(CrlAudioTrack track) {
		// Example: 44,100 Hz at speed 0.5 consumes 22,050 source frames per timeline second.
		return (double) Math.max(1, track.clip().sampleRate()) * Math.max(0.0001F, track.speed());
	}

	/** The move is measured from the mouse-down position, not accumulated per drag event. */
	private void applyTrackMove(double imageXPosition) {
		CrlAudioTrack track = tracks.get(dragTrack);
		// Offset is the offset at press plus the change in time under the pointer, never below 0.
		// Example: grabbed at 2.0 s with offset 1.0, pointer now at 2.5 s, gives offset 1.5.
		double delta = secondsAtImageX(imageXPosition) - dragGrabSeconds;
		track.setOffsetSeconds((float) Math.max(0.0, dragStartOffsetSeconds + delta));
	}

	/**
	 * Left-edge trim: changes the trim start and shifts the offset by the source time actually
	 * consumed, so the right edge holds.
	 */
	private void applyTrackTrimStart(double imageXPosition) {
		CrlAudioTrack track = tracks.get(dragTrack);
		// The block's left edge at press is the reference time here, not the grab point. Example:
		// 44,100 Hz, speed 1, offset 1.0, trim start 0, pointer at 1.5 s gives trim start 22,050
		// and offset 1.5, and the right end stays put because the span shrank by the same 0.5 s.
		// The trim start stays at least one frame below the trim end.
		double perSecond = sourceFramesPerSecond(track);
		double delta = secondsAtImageX(imageXPosition) - dragStartOffsetSeconds;
		int wanted = (int) Math.round(dragStartTrim + delta * perSecond);
		int applied = clamp(wanted, 0, track.trimEndFrames() - 1);
		track.setTrim(applied, track.trimEndFrames());
		track.setOffsetSeconds((float) Math.max(0.0, dragStartOffsetSeconds + (applied - dragStartTrim) / perSecond));
	}

	/** Right-edge trim moves the trim end. */
	private void applyTrackTrimEnd(double imageXPosition) {
		CrlAudioTrack track = tracks.get(dragTrack);
		// Seconds from the block's current left edge times source frames per second locate the end
		// inside the clip. Example: offset 1.0, trim start 0, 44,100 Hz, speed 1, pointer at 3.0 s
		// gives end frame 88,200, kept between trim start + 1 and the clip length.
		double fromStart = secondsAtImageX(imageXPosition) - track.offsetSeconds();
		int wanted = (int) Math.round(track.trimStartFrames() + fromStart * sourceFramesPerSecond(track));
		track.setTrim(track.trimStartFrames(), clamp(wanted, track.trimStartFrames() + 1, track.clip().frameCount()));
	}

	/** Shows a horizontal resize cursor while hovering or dragging a track block's edges. */
	private void updateResizeCursor(double imageXPosition, double imageYPosition) {
		// During any drag the drag kind decides, so the cursor stays a resize arrow while trimming
		// even if the pointer leaves the edge, and other drags clear it.
		Drag gesture = drag != Drag.NONE ? drag : laneGesture(imageXPosition, imageYPosition);
		boolean wanted = gesture == Drag.TRACK_TRIM_START || gesture == Drag.TRACK_TRIM_END;
		setResizeCursor(wanted);
	}

	/**
	 * Touches GLFW only when the wanted state changes. The standard cursor is created once and
	 * cached until removed() destroys it; if creation fails the state stays unshown so a later
	 * call tries again. Setting cursor 0 restores the default arrow.
	 */
	private void setResizeCursor(boolean wanted) {
		if (wanted == resizeCursorShown || minecraft == null || minecraft.getWindow() == null) {
			return;
		}

		long window = minecraft.getWindow().handle();
		if (wanted) {
			if (resizeCursor == 0L) {
				resizeCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_EW_CURSOR);
			}

			if (resizeCursor == 0L) {
				return;
			}

			GLFW.glfwSetCursor(window, resizeCursor);
		} else {
			GLFW.glfwSetCursor(window, 0L);
		}

		resizeCursorShown = wanted;
	}

	/** Lane slot under an image y, or -1 outside the lane stack. */
	private int laneAt(double imageY) {
		// Only the y is tested, using a point just inside the stack's left edge.
		if (!lanesRect().holds(lanesRect().x() + 1, imageY)) {
			return -1;
		}

		// Example: laneScroll 2 and a point 150 pixels into the stack give 2 + 1 = lane 3.
		int index = laneScroll + (int) ((imageY - lanesRect().y()) / LANE_H);
		return index >= 0 && index < laneSlots() ? index : -1;
	}

	/**
	 * Maps an image x linearly across the timeline onto the view window, clamped to it. Example:
	 * view 10,000..20,000 and a point a quarter of the way across give frame 12,500.
	 */
	private int frameAtImageX(double imageX) {
		Rect timeline = timelineRect();
		double progress = (imageX - timeline.x()) / Math.max(1, timeline.w());
		int span = Math.max(1, viewEnd - viewStart);
		return clamp(viewStart + (int) Math.round(progress * span), viewStart, viewEnd);
	}

	/**
	 * Inverse of frameAtImageX without clamping, so frames outside the view land beyond the
	 * timeline; the long cast keeps the product from overflowing. Example: view 0..48,000 over 603
	 * pixels puts frame 24,000 at timeline.x + 301.
	 */
	private int imageColumnFor(int frame) {
		Rect timeline = timelineRect();
		int span = Math.max(1, viewEnd - viewStart);
		return timeline.x() + (int) ((long) (frame - viewStart) * timeline.w() / span);
	}

	private int columnForSeconds(double seconds) {
		return imageColumnFor((int) Math.round(seconds * clip.sampleRate()));
	}

	private int columnFromScreen(int screenX) { return Math.round(screenX / Math.max(0.0001F, factorX())); }

	/**
	 * Routes a press in priority order: an open menu, right-click areas (folder menu, sound menu,
	 * combiner pan), then left-click gestures from sliders and scrollbars through the lists and
	 * the combiner, and finally the buttons. The first match claims the press, so a region checked
	 * earlier shadows any overlapping one checked later.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double ix = imageX(event.x());
		double iy = imageY(event.y());
		if (menuClicked(ix, iy)) {
			return true;
		}

		// Button 1 is the right mouse button in GLFW numbering.
		if (event.button() == 1
			&& (R_CATEGORIES.holds(ix, iy) || R_CAT_SCROLL.holds(ix, iy))) {
			openFolderColumnMenu(ix, iy);
			return true;
		}

		if (event.button() == 1 && R_SOUNDS.holds(ix, iy)) {
			// Rows are 30 image pixels, counted from the current scroll position.
			int index = soundScroll + (int) ((iy - R_SOUNDS.y()) / 30.0);
			List<SoundCatalog.SoundInfo> sounds = visibleSounds();
			if (index >= 0 && index < sounds.size()) {
				soundSelection = index;
				openTrackMenu(sounds.get(index), ix, iy);
			}

			return true;
		}

		// A right-drag in the combiner pans the view.
		if (event.button() == 1 && R_WAVE.holds(ix, iy)) {
			drag = Drag.PAN;
			panAnchorX = ix;
			panAnchorY = iy;
			panStartView = viewStart;
			panStartLane = laneScroll;
			return true;
		}

		if (event.button() != 0) {
			return super.mouseClicked(event, doubleClick);
		}

		// One focused field at a time; clicking elsewhere commits it.
		if (focusedField != Field.NONE) {
			// Left-clicks commit any open field first, so clicking elsewhere, including another
			// field, applies the pending text before acting.
			commitField();
		}

		// Gestures that start on an interactive surface claim the press before the button hits.
		if (R_VOL_SLIDER.holds(ix, iy)) { drag = Drag.VOLUME; applySlider(ix); return true; }
		if (R_PITCH_SLIDER.holds(ix, iy)) { drag = Drag.PITCH; applySlider(ix); return true; }
		if (R_FADEIN_SLIDER.holds(ix, iy)) { drag = Drag.FADE_IN; applySlider(ix); return true; }
		if (R_FADEOUT_SLIDER.holds(ix, iy)) { drag = Drag.FADE_OUT; applySlider(ix); return true; }
		if (R_PREVIEW_VOL.holds(ix, iy)) { drag = Drag.PREVIEW_VOL; applySlider(ix); return true; }

		if (R_OVERVIEW.holds(ix, iy)) { drag = Drag.OVERVIEW; moveViewFromOverview(ix); return true; }

		// Scrollbars jump to the pointer and then follow it.
		if (R_CAT_SCROLL.holds(ix, iy)) { drag = Drag.CAT_SCROLL; applyScrollDrag(iy); return true; }
		if (R_SOUND_SCROLL.holds(ix, iy)) { drag = Drag.SOUND_SCROLL; applyScrollDrag(iy); return true; }

		if (R_CATEGORIES.holds(ix, iy)) {
			int index = categoryScroll + (int) ((iy - R_CATEGORIES.y()) / categoryRowHeight());
			if (index >= 0 && index < categories.size()) {
				category = categories.get(index);
				soundScroll = 0;
				soundSelection = -1;
			}

			return true;
		}

		if (R_SOUNDS.holds(ix, iy)) {
			int index = soundScroll + (int) ((iy - R_SOUNDS.y()) / 30.0);
			List<SoundCatalog.SoundInfo> sounds = visibleSounds();
			if (index >= 0 && index < sounds.size()) {
				soundSelection = index;
				// A double-click loads the sound into the combiner as a new track; a single click previews it.
				if (doubleClick) {
					loadBrowserSound(sounds.get(index));
				} else {
					previewBrowserSound(sounds.get(index));
					// A press on a row also arms a drag, which starts once the pointer moves past DRAG_THRESHOLD.
					drag = Drag.SOUND_TO_LANE;
					soundDragIndex = index;
					soundDragName = sounds.get(index).friendlyName();
					soundDragActive = false;
					soundDragOriginX = ix;
					soundDragOriginY = iy;
					soundDragX = ix;
					soundDragY = iy;
				}
			}

			return true;
		}

		// Combiner scrollbars: vertical moves through the lane stack, horizontal through time.
		if (combinerVScroll().holds(ix, iy)) {
			// A press on the vertical bar does not jump; only dragging moves the lane scroll.
			drag = Drag.LANE_SCROLL;
			return true;
		}

		if (combinerHScroll().holds(ix, iy)) {
			drag = Drag.TIME_SCROLL;
			applyTimeScroll(ix);
			return true;
		}

		if (R_WAVE.holds(ix, iy)) {
			int lane = laneAt(iy);
			// The empty slot: a double-click adds the sound selected in the browser as a track.
			if (lane == tracks.size()) {
				List<SoundCatalog.SoundInfo> visible = visibleSounds();
				if (doubleClick && soundSelection >= 0 && soundSelection < visible.size()) {
					loadBrowserSound(visible.get(soundSelection));
				} else {
					setStatus(Component.translatable("combinedresourceloader.audio_editor.empty_lane_hint"), TEXT_MAIN);
				}

				return true;
			}

			// The lane header column selects the track; its "x" removes it when more than one exists.
			if (lane >= 0 && ix < timelineRect().x()) {
				if (tracks.size() > 1 && laneRemoveRect(lane).holds(ix, iy)) {
					removeTrack(lane);
				} else {
					selectTrack(lane);
				}

				return true;
			}

			// A press on a block's edge or move area starts a move/trim drag of that track.
			Drag gesture = laneGesture(ix, iy);
			if (gesture != Drag.NONE && lane >= 0 && lane < tracks.size()) {
				CrlAudioTrack grabbed = tracks.get(lane);
				// One undo step per gesture, taken before the drag changes anything.
				pushHistory();
				drag = gesture;
				dragTrack = lane;
				dragGrabSeconds = secondsAtImageX(ix);
				dragStartOffsetSeconds = grabbed.offsetSeconds();
				dragStartTrim = grabbed.trimStartFrames();
				return true;
			}

			// A press anywhere else in another lane's timeline just selects that lane.
			if (lane >= 0 && lane != activeTrack) {
				selectTrack(lane);
				return true;
			}

			// Otherwise the press edits the selection/loop markers or starts a new selection.
			if (Math.abs(ix - imageColumnFor(trimStart)) <= 8.0) { drag = Drag.TRIM_START; return true; }
			if (Math.abs(ix - imageColumnFor(trimEnd)) <= 8.0) { drag = Drag.TRIM_END; return true; }
			if (loopEnabled && Math.abs(ix - imageColumnFor(loopStart)) <= 8.0) { drag = Drag.LOOP_START; return true; }
			if (loopEnabled && Math.abs(ix - imageColumnFor(loopEnd)) <= 8.0) { drag = Drag.LOOP_END; return true; }
			// Anywhere else starts a fresh selection collapsed to the pressed frame until dragged.
			drag = Drag.SELECT;
			selectionAnchor = frameAtImageX(ix);
			trimStart = selectionAnchor;
			trimEnd = selectionAnchor;
			return true;
		}

		// Buttons are checked last, after every surface with its own press handling, and only they
		// play the click sound.
		for (Hit hit : hits) {
			if (hit.rect().holds(ix, iy)) {
				playClickSound();
				hit.action().run();
				return true;
			}
		}

		return super.mouseClicked(event, doubleClick);
	}

	/** Plays the vanilla UI click for the image buttons, which have no sound of their own. */
	private void playClickSound() {
		AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
	}

	/** Sets the value of the slider being dragged from the pointer's x position. */
	private void applySlider(double imageXPosition) {
		switch (drag) {
			// Ranges: volume 0 to 4, speed 0.25 to 4.0, fades 0 to 5 s, preview 0 to 1. Example: a
			// knob at 20% of the pitch slider gives 0.25 + 0.2 × 3.75 = 1.0.
			case VOLUME -> active().setVolume(4.0F * fraction(imageXPosition, R_VOL_SLIDER));
			case PITCH -> active().setSpeed(0.25F + fraction(imageXPosition, R_PITCH_SLIDER) * 3.75F);
			case FADE_IN -> active().setFadeInSeconds(fraction(imageXPosition, R_FADEIN_SLIDER) * MAX_FADE_SECONDS);
			case FADE_OUT -> active().setFadeOutSeconds(fraction(imageXPosition, R_FADEOUT_SLIDER) * MAX_FADE_SECONDS);
			case PREVIEW_VOL -> previewVolume = fraction(imageXPosition, R_PREVIEW_VOL);
			default -> {}
		}
	}

	/**
	 * The pointer's fraction across the bar becomes the fraction of the scrollable range (frames
	 * minus span), keeping the span. Example: 100,000 frames, span 20,000, pointer halfway gives
	 * view 40,000..60,000.
	 */
	private void applyTimeScroll(double imageXPosition) {
		Rect bar = combinerHScroll();
		int span = Math.max(1, viewEnd - viewStart);
		int frames = Math.max(1, clip.frameCount());
		float f = (float) clampDouble((imageXPosition - bar.x()) / Math.max(1, bar.w()), 0, 1);
		viewStart = clamp(Math.round(f * Math.max(0, frames - span)), 0, Math.max(0, frames - span));
		viewEnd = Math.min(frames, viewStart + span);
	}

	/**
	 * The pointer's fraction down the track maps linearly onto the scroll index, rounded. Example:
	 * 16 folders with 7 rows give a maximum of 9, and the middle of the track gives 4.5, rounded
	 * to 5.
	 */
	private void applyScrollDrag(double imageYPosition) {
		if (drag == Drag.CAT_SCROLL) {
			int max = Math.max(0, categories.size() - categoryRows());
			float f = (float) Math.max(0, Math.min(1, (imageYPosition - R_CAT_SCROLL.y()) / Math.max(1, R_CAT_SCROLL.h())));
			categoryScroll = Math.round(f * max);
		} else if (drag == Drag.SOUND_SCROLL) {
			int max = Math.max(0, visibleSounds().size() - soundRows());
			float f = (float) Math.max(0, Math.min(1, (imageYPosition - R_SOUND_SCROLL.y()) / Math.max(1, R_SOUND_SCROLL.h())));
			soundScroll = Math.round(f * max);
		}
	}

	private static float fraction(double imageXPosition, Rect rect) {
		return (float) Math.max(0.0, Math.min(1.0, (imageXPosition - rect.x()) / Math.max(1, rect.w())));
	}

	/**
	 * The overview shows the whole clip, so the pointer's fraction across it becomes the new view
	 * centre, keeping the span. Example: 60,000 frames, span 10,000, a click three quarters across
	 * centres on 45,000 for view 40,000..50,000.
	 */
	private void moveViewFromOverview(double imageXPosition) {
		int frames = clip.frameCount();
		int span = Math.max(1, viewEnd - viewStart);
		int centre = (int) Math.round((imageXPosition - R_OVERVIEW.x()) / Math.max(1, R_OVERVIEW.w()) * frames);
		viewStart = clamp(centre - span / 2, 0, Math.max(0, frames - span));
		viewEnd = Math.min(frames, viewStart + span);
	}

	/**
	 * Continues whatever gesture mouseClicked started; each event is converted to image space and
	 * handled from the stored anchors.
	 */
	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		double ix = imageX(event.x());
		switch (drag) {
			// Anchor and current frame are ordered, so the selection grows in either direction.
			case SELECT -> {
				int frame = frameAtImageX(ix);
				trimStart = Math.min(selectionAnchor, frame);
				trimEnd = Math.max(selectionAnchor, frame);
				return true;
			}
			case OVERVIEW -> { moveViewFromOverview(ix); return true; }
			// Each marker is clamped against its partner so a start never passes its end.
			case TRIM_START -> { trimStart = clamp(frameAtImageX(ix), 0, trimEnd); return true; }
			case TRIM_END -> { trimEnd = clamp(frameAtImageX(ix), trimStart, clip.frameCount()); return true; }
			case LOOP_START -> { loopStart = clamp(frameAtImageX(ix), 0, loopEnd); return true; }
			case LOOP_END -> { loopEnd = clamp(frameAtImageX(ix), loopStart, clip.frameCount()); return true; }
			case VOLUME, PITCH, FADE_IN, FADE_OUT, PREVIEW_VOL -> { applySlider(ix); return true; }
			case CAT_SCROLL, SOUND_SCROLL -> { applyScrollDrag(imageY(event.y())); return true; }
			case PAN -> {
				// Pure viewport motion: offset view and scroll by the cursor delta, no data mutation.
				int span = Math.max(1, viewEnd - viewStart);
				double framesPerImageUnit = span / (double) Math.max(1, timelineRect().w());
				// Moving the pointer right gives a negative shift, so the content follows the
				// pointer. Example: a 6,030-frame span over 603 pixels is 10 frames per pixel, so
				// 50 pixels right moves the view 500 frames earlier.
				int shift = (int) Math.round((panAnchorX - ix) * framesPerImageUnit);
				viewStart = clamp(panStartView + shift, 0, Math.max(0, clip.frameCount() - span));
				viewEnd = Math.min(clip.frameCount(), viewStart + span);
				// Vertical pan moves in whole lanes, one per 104 image pixels of travel.
				int laneShift = (int) Math.round((panAnchorY - imageY(event.y())) / LANE_H);
				laneScroll = clamp(panStartLane + laneShift, 0, Math.max(0, laneSlots() - visibleLanes()));
				return true;
			}
			case LANE_SCROLL -> {
				Rect bar = combinerVScroll();
				// The pointer's fraction down the bar maps onto the lane scroll range, rounded.
				float f = (float) clampDouble((imageY(event.y()) - bar.y()) / Math.max(1, bar.h()), 0, 1);
				laneScroll = Math.round(f * Math.max(0, laneSlots() - visibleLanes()));
				return true;
			}
			case TIME_SCROLL -> { applyTimeScroll(ix); return true; }
			case SOUND_TO_LANE -> {
				soundDragX = ix;
				soundDragY = imageY(event.y());
				// Straight-line travel from the press point; only once it exceeds 4 image pixels
				// does the drag ghost appear.
				if (!soundDragActive && Math.hypot(soundDragX - soundDragOriginX, soundDragY - soundDragOriginY) > DRAG_THRESHOLD) {
					soundDragActive = true;
					// A drag is not a preview: stop the click-preview that started it.
					minecraft.getSoundManager().stop();
				}
				return true;
			}
			case TRACK_MOVE -> { applyTrackMove(ix); return true; }
			case TRACK_TRIM_START -> { applyTrackTrimStart(ix); return true; }
			case TRACK_TRIM_END -> { applyTrackTrimEnd(ix); return true; }
			default -> {}
		}

		return super.mouseDragged(event, dragX, dragY);
	}

	/**
	 * Every gesture ends here: sound drags resolve their drop target, lane gestures report the new
	 * offset (their undo step was taken on press), and anything else just resets drag.
	 */
	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (drag == Drag.SOUND_TO_LANE) {
			finishSoundDrag(imageX(event.x()), imageY(event.y()));
			drag = Drag.NONE;
			return true;
		}

		if (drag == Drag.TRACK_MOVE || drag == Drag.TRACK_TRIM_START || drag == Drag.TRACK_TRIM_END) {
			// Offset/trim already changed during the drag; just report where the track ended up.
			CrlAudioTrack moved = dragTrack >= 0 && dragTrack < tracks.size() ? tracks.get(dragTrack) : null;
			drag = Drag.NONE;
			dragTrack = -1;
			if (moved != null) {
				setStatus(
					Component.translatable(
						"combinedresourceloader.audio_editor.track_placed",
						moved.name(),
						String.format(Locale.ROOT, "%.2f", moved.offsetSeconds())
					),
					TEXT_MAIN
				);
			}

			return true;
		}

		if (drag != Drag.NONE) {
			drag = Drag.NONE;
			return true;
		}

		return super.mouseReleased(event);
	}

	/** Resolves a dropped sound against the pointer: a folder-column row copies it there, otherwise load. */
	private void finishSoundDrag(double imageXPosition, double imageYPosition) {
		// State is cleared before any return, so an early exit cannot leave a drag armed. Without
		// movement past the threshold the press was a click, which already previewed the sound.
		int index = soundDragIndex;
		boolean wasDragging = soundDragActive;
		soundDragIndex = -1;
		soundDragActive = false;
		if (!wasDragging || index < 0) {
			return;
		}

		// The armed index refers to the list at press time; if the list has since shrunk below it,
		// nothing happens.
		List<SoundCatalog.SoundInfo> sounds = visibleSounds();
		if (index >= sounds.size()) {
			return;
		}

		// Drop on a category row copies the sound into that folder; drop on the combiner adds it as a track.
		if (R_CATEGORIES.holds(imageXPosition, imageYPosition)) {
			int row = categoryScroll + (int) ((imageYPosition - R_CATEGORIES.y()) / categoryRowHeight());
			if (row >= 0 && row < categories.size()) {
				copyIntoFolder(sounds.get(index), categories.get(row));
			}

			return;
		}

		if (!R_WAVE.holds(imageXPosition, imageYPosition)) {
			setStatus(Component.translatable("combinedresourceloader.audio_editor.drop_outside"), TEXT_DIM);
			return;
		}

		loadBrowserSound(sounds.get(index));
	}

	/**
	 * Wheel up gives direction 1, which scrolls lists toward their top and zooms the timeline in;
	 * the region under the pointer decides which effect applies.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
		if (verticalScroll == 0.0) {
			return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
		}

		double ix = imageX(mouseX);
		double iy = imageY(mouseY);
		int direction = (int) Math.signum(verticalScroll);
		if (R_SOUNDS.holds(ix, iy)) {
			// Nine rows fit, and the list cannot scroll past the last full page.
			int rows = (int) (R_SOUNDS.h() / 30.0);
			soundScroll = clamp(soundScroll - direction, 0, Math.max(0, visibleSounds().size() - rows));
			return true;
		}

		if (R_CATEGORIES.holds(ix, iy)) {
			int rows = categoryRows();
			categoryScroll = clamp(categoryScroll - direction, 0, Math.max(0, categories.size() - rows));
			return true;
		}

		// The wheel scrolls the lane stack over the lane headers or its scrollbar; over the timeline it zooms time.
		if (combinerVScroll().holds(ix, iy) || (R_WAVE.holds(ix, iy) && ix < timelineRect().x())) {
			laneScroll = clamp(laneScroll - direction, 0, Math.max(0, laneSlots() - visibleLanes()));
			return true;
		}

		if (R_WAVE.holds(ix, iy)) {
			int anchor = frameAtImageX(ix);
			int span = Math.max(1, viewEnd - viewStart);
			// Each notch scales the span by 0.8 (up) or 1.25 (down) within 64 frames and the clip
			// length, keeping the frame under the pointer at its relative position measured across
			// the whole R_WAVE width. Example: span 10,000 becomes 8,000 after one notch up.
			int newSpan = clamp((int) Math.round(span * (direction > 0 ? 0.8 : 1.25)), 64, Math.max(64, clip.frameCount()));
			double offset = (ix - R_WAVE.x()) / Math.max(1, R_WAVE.w());
			viewStart = clamp(anchor - (int) Math.round(offset * newSpan), 0, Math.max(0, clip.frameCount() - newSpan));
			viewEnd = Math.min(clip.frameCount(), viewStart + newSpan);
			return true;
		}

		return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
	}

	// ---- Rendering ------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The whole interface is painted in this background pass, back to front: the stretched
		// backdrop, then panels and readouts, then hover, the drag ghost and the menu, and finally
		// the cursor is updated for the pointer.
		graphics.blit(BACKDROP, 0, 0, width, height, 0.0F, 1.0F, 0.0F, 1.0F);
		drawBrowser(graphics);
		drawPreviewPanel(graphics);
		drawOverview(graphics);
		drawCombiner(graphics);
		drawRightPanel(graphics);
		drawReadouts(graphics);
		drawToggleStates(graphics);
		drawStaticLabels(graphics);
		drawHoverHighlight(graphics, mouseX, mouseY);
		drawUploadButton(graphics, mouseX, mouseY);
		drawSoundDrag(graphics);
		// The menu is drawn last and on its own stratum so it covers everything else.
		drawMenu(graphics, mouseX, mouseY);
		updateResizeCursor(imageX(mouseX), imageY(mouseY));
	}

	/** The visible prompt wording for the text buffer, or null when no naming prompt is active. */
	private String namingPrompt() {
		return switch (focusedField) {
			case RENAME -> Component.translatable("combinedresourceloader.audio_editor.prompt.rename").getString();
			case NEW_FOLDER -> Component.translatable("combinedresourceloader.audio_editor.prompt.new_folder").getString();
			// The New Track prompt names its target folder, or "?" if none is set.
			case NEW_TRACK -> Component.translatable("combinedresourceloader.audio_editor.prompt.new_track", menuFolder == null ? "?" : menuFolder).getString();
			default -> null;
		};
	}

	/** The Upload Track button, drawn over the bottom bar with a hover state. */
	private void drawUploadButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Hover is tested in image space, the same way mouseClicked tests the button.
		boolean hovered = R_UPLOAD.holds(imageX(mouseX), imageY(mouseY));
		fillRect(graphics, R_UPLOAD, hovered ? -13420482 : -14473686);
		graphics.outline(
			sx(R_UPLOAD.x()), sy(R_UPLOAD.y()),
			sx(R_UPLOAD.x() + R_UPLOAD.w()) - sx(R_UPLOAD.x()),
			sy(R_UPLOAD.y() + R_UPLOAD.h()) - sy(R_UPLOAD.y()),
			hovered ? -7363400 : -12696502
		);
		labelCentred(
			graphics,
			Component.translatable("combinedresourceloader.audio_editor.upload_track").getString(),
			R_UPLOAD,
			hovered ? 0xFFFFFFFF : TEXT_MAIN
		);
	}

	private void drawMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (menuItems.isEmpty()) {
			return;
		}

		Rect rect = menuRect();
		// Starts a new drawing layer before the menu so it sits above everything drawn so far.
		graphics.nextStratum();
		fillRect(graphics, rect, -15329254);
		graphics.outline(sx(rect.x()), sy(rect.y()), sx(rect.x() + rect.w()) - sx(rect.x()), sy(rect.y() + rect.h()) - sy(rect.y()), -7697782);
		double ix = imageX(mouseX);
		double iy = imageY(mouseY);
		for (int index = 0; index < menuItems.size(); index++) {
			Rect row = new Rect(rect.x(), rect.y() + index * MENU_ROW_HEIGHT, rect.w(), MENU_ROW_HEIGHT);
			boolean hovered = row.holds(ix, iy);
			if (hovered) {
				fillRect(graphics, new Rect(row.x() + 1, row.y() + 1, row.w() - 2, row.h() - 2), -13542774);
			}

			labelInField(graphics, menuItems.get(index).label().getString(), row, hovered ? 0xFFFFFFFF : TEXT_MAIN);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Also records the hovered rect in the hovered field; as in mouseClicked, the first matching
	 * hit wins.
	 */
	private void drawHoverHighlight(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		double ix = imageX(mouseX);
		double iy = imageY(mouseY);
		hovered = null;
		for (Hit hit : hits) {
			if (hit.rect().holds(ix, iy)) {
				hovered = hit.rect();
				break;
			}
		}

		if (hovered != null) {
			fillRect(graphics, hovered, 0x22FFFFFF);
			graphics.outline(
				sx(hovered.x()), sy(hovered.y()),
				sx(hovered.x() + hovered.w()) - sx(hovered.x()),
				sy(hovered.y() + hovered.h()) - sy(hovered.y()),
				0x66FFFFFF
			);
		}
	}

	/** Column index into the category icon sheet. */
	private static int categoryIconIndex(String type) {
		// Maps known sound types to sheet columns 0 to 6; column 7 is the speaker icon used
		// elsewhere.
		return switch (type) {
			case "music" -> 0;
			case "entity" -> 1;
			case "block" -> 2;
			case "ui" -> 3;
			case "weather" -> 4;
			case "records" -> 5;
			default -> 6; // anything else
		};
	}

	private void drawCategoryIcon(GuiGraphicsExtractor graphics, String type, int imageX, int imageY, int imageSize) {
		drawSheetIcon(graphics, categoryIconIndex(type), imageX, imageY, imageSize);
	}

	/** Draws one icon of the icon sheet stretched to a square. */
	private void drawSheetIcon(GuiGraphicsExtractor graphics, int index, int imageX, int imageY, int imageSize) {
		// The sheet is one row of 8 columns: U runs from index/8 to (index+1)/8 and V covers the
		// full height. Example: index 2 uses U 0.25 to 0.375.
		graphics.blit(
			CATEGORY_ICONS,
			sx(imageX), sy(imageY),
			sx(imageX + imageSize), sy(imageY + imageSize),
			index / (float) CATEGORY_ICON_COLUMNS,
			(index + 1) / (float) CATEGORY_ICON_COLUMNS,
			0.0F, 1.0F
		);
	}

	/** Duration for one sound: pack-supplied values are used directly, others are decoded once
	 * off-thread and cached; until then -1 is returned and no duration is shown. */
	private long durationFor(SoundCatalog.SoundInfo sound) {
		// Uses the same pack choice as readPackBytes.
		String packId = sound.providerPackIds().stream().findFirst().orElse(sound.defaultPackId());
		long known = sound.durationFor(packId);
		if (known > 0L) {
			return known;
		}

		Long cached = durations.get(sound.resourceId());
		if (cached != null) {
			return cached;
		}

		// The set's add returns false for an id already requested, so a pending or failed lookup
		// is never resent; only positive results are stored, on the client thread.
		if (browserCatalog != null && durationRequests.add(sound.resourceId())) {
			browserCatalog.durationAsync(packId, sound.resourceId()).whenComplete((value, error) ->
				Minecraft.getInstance().execute(() -> {
					if (value != null && value > 0L) {
						durations.put(sound.resourceId(), value);
					}
				})
			);
		}

		return -1L;
	}

	/**
	 * Paints the search box, the visible folder rows with icon, name and count, the visible sound
	 * rows, and both list scrollbars.
	 */
	private void drawBrowser(GuiGraphicsExtractor graphics) {
		String prompt = namingPrompt();
		// A naming prompt takes over the search box (prompt, buffer and a cursor underscore);
		// otherwise an active search shows its buffer with the cursor and an idle one shows the
		// committed query.
		String shown = prompt != null
			? prompt + fieldBuffer + "_"
			: focusedField == Field.SEARCH ? fieldBuffer + "_" : searchQuery;
		// An empty search field shows the placeholder text.
		Rect searchText = new Rect(R_SEARCH.x() + 4, R_SEARCH.y() + 6, R_SEARCH.w() - 44, R_SEARCH.h() - 12);
		labelInField(
			graphics,
			shown.isEmpty() ? "Search sounds..." : shown,
			searchText,
			prompt != null ? -2047904 : shown.isEmpty() ? -9803672 : TEXT_VALUE
		);
		double rowH = categoryRowHeight();
		int rows = categoryRows();
		for (int i = 0; i < rows && categoryScroll + i < categories.size(); i++) {
			String name = categories.get(categoryScroll + i);
			int rowY = (int) (R_CATEGORIES.y() + i * rowH);
			if (name.equals(category)) {
				graphics.fill(sx(R_CATEGORIES.x() + 1), sy(rowY), sx(R_CATEGORIES.x() + R_CATEGORIES.w() - 16), sy((int) (rowY + rowH)), SELECT_ROW);
			}

			drawCategoryIcon(graphics, name, R_CATEGORIES.x() + 6, rowY + 5, 20);
			Rect nameCell = new Rect(R_CATEGORIES.x() + 32, rowY, 190, (int) rowH);
			labelInField(graphics, name, nameCell, name.equals(category) ? 0xFFFFFFFF : TEXT_MAIN);
			// The sound count, right-aligned in the same row.
			labelRightInField(graphics, String.valueOf(countIn(name)), new Rect(R_CATEGORIES.x(), rowY, R_CATEGORIES.w() - 22, (int) rowH), TEXT_DIM);
		}

		List<SoundCatalog.SoundInfo> sounds = visibleSounds();
		int soundRows = (int) (R_SOUNDS.h() / 30.0);
		for (int i = 0; i < soundRows && soundScroll + i < sounds.size(); i++) {
			int index = soundScroll + i;
			SoundCatalog.SoundInfo sound = sounds.get(index);
			int rowY = R_SOUNDS.y() + i * 30;
			if (index == soundSelection) {
				graphics.fill(sx(R_SOUNDS.x() + 1), sy(rowY), sx(R_SOUNDS.x() + R_SOUNDS.w() - 16), sy(rowY + 30), SELECT_ROW);
			}

			// A one-pixel divider along the bottom of every sound row.
			graphics.fill(sx(R_SOUNDS.x() + 2), sy(rowY + 30) - 1, sx(R_SOUNDS.x() + R_SOUNDS.w() - 16), sy(rowY + 30), -13948117);
			// Silence is spelled out in the row text rather than shown as an icon.
			boolean silent = library.isSilent(sound.resourceId());
			labelInField(
				graphics,
				silent ? sound.friendlyName() + " (silent)" : sound.friendlyName(),
				new Rect(R_SOUNDS.x() + 4, rowY, 196, 30),
				silent ? TEXT_DIM : index == soundSelection ? 0xFFFFFFFF : TEXT_MAIN
			);
			// The speaker icon marks only the selected row.
			if (index == soundSelection) {
				drawSheetIcon(graphics, SPEAKER_ICON, R_SOUNDS.x() + 204, rowY + 5, 20);
			}

			// Duration right-aligned in the row, once it is known.
			long duration = durationFor(sound);
			if (duration > 0L) {
				labelRightInField(
					graphics,
					SoundChoiceScreen.formatDuration(duration),
					new Rect(R_SOUNDS.x(), rowY, R_SOUNDS.w() - 22, 30),
					TEXT_DIM
				);
			}
		}

		if (sounds.isEmpty()) {
			label(graphics, Component.translatable(browserCatalog == null ? "combinedresourceloader.audio_editor.scanning" : "combinedresourceloader.audio_editor.folder_empty").getString(), R_SOUNDS.x() + 10, R_SOUNDS.y() + 10, R_SOUNDS.w() - 20, TEXT_DIM);
		}

		scrollbar(graphics, R_CAT_SCROLL, categoryScroll, categoryRows(), categories.size());
		// Cover the strip below the category track and paint the sound list's down arrow there.
		fillRect(graphics, R_CAT_SCROLL_DOWN, -13948117);
		blitBackdropRegion(graphics, SOUND_SCROLL_DOWN_ARROW, R_CAT_SCROLL_DOWN);
		scrollbar(graphics, R_SOUND_SCROLL, soundScroll, soundRows(), sounds.size());
	}

	private double categoryRowHeight() { return R_CATEGORIES.h() / (double) CATEGORY_ROWS; }
	private int categoryRows() { return CATEGORY_ROWS; }
	/**
	 * The same nine rows that drawBrowser and mouseScrolled compute inline.
	 */
	private int soundRows() { return Math.max(1, R_SOUNDS.h() / 30); }

	/**
	 * Draws a vertical scrollbar: the track, and a thumb whose length shows how much of the list
	 * is in view. The thumb is hidden when the content fits.
	 */
	private void scrollbar(GuiGraphicsExtractor graphics, Rect track, int scroll, int visibleRows, int totalRows) {
		fillRect(graphics, track, -13948117);
		graphics.outline(
			sx(track.x()),
			sy(track.y()),
			sx(track.x() + track.w()) - sx(track.x()),
			sy(track.y() + track.h()) - sy(track.y()),
			-15066598
		);

		if (totalRows <= visibleRows) {
			return;
		}

		// Keep the thumb at least MIN_THUMB_IMAGE_PX tall so it stays grabbable.
		int thumbImageHeight = Math.min(track.h(), Math.max(MIN_THUMB_IMAGE_PX, (int) ((long) track.h() * visibleRows / totalRows)));
		int maxScroll = totalRows - visibleRows;
		// Thumb length is the visible share of the track, at least MIN_THUMB_IMAGE_PX and at most
		// the whole track. Example: 245-pixel track, 9 of 40 rows gives 55 pixels, while 9 of 500
		// gives 4, raised to 28. The top slides over the remaining track length in proportion to
		// scroll over maxScroll.
		int thumbImageTop = track.y() + (int) ((long) (track.h() - thumbImageHeight) * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll));
		int left = sx(track.x()) + 1;
		int right = Math.max(left + 2, sx(track.x() + track.w()) - 1);
		int top = sy(thumbImageTop);
		int bottom = Math.max(top + 3, sy(thumbImageTop + thumbImageHeight));
		// Lighter top and left lines and darker bottom and right lines give the thumb a bevel.
		graphics.fill(left, top, right, bottom, -11119531);
		graphics.fill(left, top, right, top + 1, -8487810);
		graphics.fill(left, top, left + 1, bottom, -8487810);
		graphics.fill(left, bottom - 1, right, bottom, -12961734);
		graphics.fill(right - 1, top, right, bottom, -12961734);
	}

	/**
	 * Names the selected browser sound, or the active track when nothing valid is selected; the
	 * green bar shows previewVolume and is at least one pixel wide.
	 */
	private void drawPreviewPanel(GuiGraphicsExtractor graphics) {
		List<SoundCatalog.SoundInfo> sounds = visibleSounds();
		String previewName = soundSelection >= 0 && soundSelection < sounds.size()
			? sounds.get(soundSelection).friendlyName()
			: active().name();
		labelInField(graphics, previewName, R_PREVIEW_NAME, TEXT_MAIN);
		Rect filled = new Rect(R_PREVIEW_VOL.x(), R_PREVIEW_VOL.y(), Math.max(1, Math.round(R_PREVIEW_VOL.w() * previewVolume)), R_PREVIEW_VOL.h());
		fillRect(graphics, filled, GREEN);
		labelRight(graphics, Math.round(previewVolume * 100.0F) + "%", 324, R_PREVIEW_VOL.y() + 2, 40, TEXT_MAIN);
	}

	/**
	 * One peak per screen column across the whole clip, drawn mirrored about the middle, with the
	 * current view window laid over it as a filled, outlined box.
	 */
	private void drawOverview(GuiGraphicsExtractor graphics) {
		fillRect(graphics, R_OVERVIEW, WELL_FILL);
		float[] peaks = clip.peaks(0, clip.frameCount(), Math.max(1, sx(R_OVERVIEW.w())));
		int left = sx(R_OVERVIEW.x());
		int top = sy(R_OVERVIEW.y());
		int bottom = sy(R_OVERVIEW.y() + R_OVERVIEW.h());
		int mid = (top + bottom) / 2;
		int half = Math.max(1, (bottom - top) / 2 - 1);
		for (int column = 0; column < peaks.length; column++) {
			int extent = Math.max(1, Math.round(peaks[column] * half));
			graphics.fill(left + column, mid - extent, left + column + 1, mid + extent, -8750470);
		}

		int frames = Math.max(1, clip.frameCount());
		// Example: view 12,000..24,000 of 48,000 frames over 746 screen columns puts the box from
		// column 186 to 373.
		int windowLeft = left + (int) ((long) viewStart * sx(R_OVERVIEW.w()) / frames);
		int windowRight = left + (int) ((long) viewEnd * sx(R_OVERVIEW.w()) / frames);
		graphics.fill(windowLeft, top, Math.max(windowLeft + 1, windowRight), bottom, 860524761);
		graphics.outline(windowLeft, top, Math.max(2, windowRight - windowLeft), bottom - top, -9459492);
	}

	/**
	 * The combiner: the time ruler, a stack of track lanes plus an empty drop slot, loop markers,
	 * the playhead, and the two scrollbars.
	 */
	private void drawCombiner(GuiGraphicsExtractor graphics) {
		// Syncs first so the active lane draws from the working buffer and not a stale track clip.
		syncActive();
		fillRect(graphics, R_WAVE, WAVE_CANVAS);
		Rect timeline = timelineRect();

		// Ruler ticks at a round step chosen for the visible span.
		int span = Math.max(1, viewEnd - viewStart);
		// Ruler times are computed in milliseconds from the active clip's sample rate.
		long spanMillis = Math.round(span * 1000.0 / clip.sampleRate());
		long step = niceStep(spanMillis);
		long from = framesToMillis(viewStart);
		// Starts at the multiple of step at or before the view start and skips any before it.
		// Example: view from 3,200 ms with a 1,000 ms step draws ticks at 4,000, 5,000 and so on.
		for (long time = from / step * step; time <= from + spanMillis; time += step) {
			if (time < from) {
				continue;
			}

			int frame = (int) Math.round(time / 1000.0 * clip.sampleRate());
			int imageColumn = imageColumnFor(frame);
			// Ticks within 30 image pixels of the right end are dropped so their labels stay on
			// the timeline.
			if (imageColumn < timeline.x() || imageColumn > timeline.x() + timeline.w() - 30) {
				continue;
			}

			graphics.fill(sx(imageColumn), sy(R_RULER.y() + 17), sx(imageColumn) + 1, sy(R_RULER.y() + R_RULER.h()), -11908534);
			label(graphics, SoundChoiceScreen.formatDuration(time), imageColumn + 3, R_RULER.y() + 4, 90, 19, TEXT_DIM);
		}

		// Lanes and shared overlays are clipped to the lane stack.
		Rect lanes = lanesRect();
		int paneTop = sy(lanes.y());
		int paneBottom = sy(lanes.y() + lanes.h());
		// Clipped to the lane stack so partly scrolled lanes and the marker lines cannot draw over
		// the ruler or scrollbars.
		graphics.enableScissor(sx(lanes.x()), paneTop, sx(lanes.x() + lanes.w()), paneBottom);
		for (int index = laneScroll; index < laneSlots(); index++) {
			int top = laneImageTop(index);
			if (top >= lanes.y() + lanes.h()) {
				break;
			}

			if (index < tracks.size()) {
				drawLane(graphics, index, top, timeline);
			} else {
				drawEmptyLane(graphics, top, timeline);
			}
		}

		// Loop markers span all lanes.
		if (loopEnabled) {
			int loopLeft = sx(imageColumnFor(loopStart));
			int loopRight = sx(imageColumnFor(loopEnd));
			graphics.fill(loopLeft, paneTop, loopLeft + 1, paneBottom, ORANGE);
			graphics.fill(loopRight, paneTop, loopRight + 1, paneBottom, ORANGE);
		}

		// Playhead, when it lies inside the visible span.
		int playhead = CrlAudioPlayback.playheadFrame();
		// The playhead frame is compared with the view window on the active clip's frame scale.
		if (playhead >= viewStart && playhead <= viewEnd) {
			int x = sx(imageColumnFor(playhead));
			graphics.fill(x, paneTop, x + 1, paneBottom, PLAYHEAD);
		}

		graphics.disableScissor();

		// Scrollbars: the vertical one scrolls lanes, the horizontal one scrolls time.
		scrollbar(graphics, combinerVScroll(), laneScroll, visibleLanes(), laneSlots());
		horizontalScrollbar(graphics, combinerHScroll());
	}

	/** Horizontal scrollbar for the combiner's time axis. */
	private void horizontalScrollbar(GuiGraphicsExtractor graphics, Rect track) {
		// Track background and outline are always drawn; the thumb only when part of the clip is
		// out of view.
		fillRect(graphics, track, -13948117);
		graphics.outline(
			sx(track.x()),
			sy(track.y()),
			sx(track.x() + track.w()) - sx(track.x()),
			sy(track.y() + track.h()) - sy(track.y()),
			-15066598
		);

		int frames = Math.max(1, clip.frameCount());
		int span = Math.max(1, viewEnd - viewStart);
		if (span >= frames) {
			return;
		}

		int left = sx(track.x()) + 1;
		int width = Math.max(6, sx(track.x() + track.w()) - 1 - left);
		// Thumb width is the visible share, at least 8 screen pixels, and its left edge slides
		// over the free width in proportion to viewStart over the scrollable range.
		int thumbWidth = Math.max(8, (int) ((long) width * span / frames));
		int thumbX = left + (int) ((long) (width - thumbWidth) * viewStart / Math.max(1, frames - span));
		int top = sy(track.y()) + 1;
		int bottom = Math.max(top + 3, sy(track.y() + track.h()) - 1);
		graphics.fill(thumbX, top, thumbX + thumbWidth, bottom, -11119531);
		graphics.fill(thumbX, top, thumbX + thumbWidth, top + 1, -8487810);
		graphics.fill(thumbX, bottom - 1, thumbX + thumbWidth, bottom, -12961734);
	}

	/** The empty slot at the end of the stack: a dashed well with the drop/double-click hint. */
	private void drawEmptyLane(GuiGraphicsExtractor graphics, int laneImageTop, Rect timeline) {
		Rect lanes = lanesRect();
		int top = sy(laneImageTop);
		int bottom = sy(laneImageTop + LANE_H) - 1;
		graphics.fill(sx(lanes.x()), top, sx(lanes.x() + lanes.w()), bottom, -15724012);
		graphics.fill(sx(lanes.x()), bottom, sx(lanes.x() + lanes.w()), bottom + 1, -14013393);
		int dashTop = top + 6;
		int dashBottom = Math.max(dashTop + 4, bottom - 6);
		int dashLeft = sx(timeline.x()) + 6;
		int dashRight = sx(timeline.x() + timeline.w()) - 6;
		// Dashes 4 pixels long every 8 pixels along the top and bottom, joined by solid ends.
		for (int x = dashLeft; x < dashRight; x += 8) {
			graphics.fill(x, dashTop, Math.min(x + 4, dashRight), dashTop + 1, -12959672);
			graphics.fill(x, dashBottom, Math.min(x + 4, dashRight), dashBottom + 1, -12959672);
		}

		graphics.fill(dashLeft, dashTop, dashLeft + 1, dashBottom, -12959672);
		graphics.fill(dashRight - 1, dashTop, dashRight, dashBottom, -12959672);
		labelCentred(
			graphics,
			"drop or double-click a sound to add a track",
			new Rect(timeline.x(), laneImageTop, timeline.w(), LANE_H),
			-9801088
		);
	}

	/**
	 * One track lane: a header with icon, name, mute/volume/speed and the remove "x", then the
	 * clip block on the shared timeline with its move strip, edge handles, waveform and, on the
	 * active lane, the selection tint.
	 */
	private void drawLane(GuiGraphicsExtractor graphics, int index, int laneImageTop, Rect timeline) {
		CrlAudioTrack track = tracks.get(index);
		boolean isActive = index == activeTrack;
		int laneTop = sy(laneImageTop);
		// The lane's bottom screen row is left for the divider line.
		int laneBottom = sy(laneImageTop + LANE_H) - 1;

		// Header panel.
		Rect header = new Rect(R_WAVE.x(), laneImageTop, LANE_HEADER_W, LANE_H);
		fillRect(graphics, header, isActive ? -14473685 : -15263718);
		// Lane bottom divider.
		graphics.fill(sx(R_WAVE.x()), laneBottom, sx(R_WAVE.x() + R_WAVE.w()), laneBottom + 1, -14013393);
		// Divider between header and timeline.
		graphics.fill(sx(timeline.x()) - 1, laneTop, sx(timeline.x()), laneBottom, -14013393);
		// The active lane carries an accent bar so the selection stays legible.
		if (isActive) {
			graphics.fill(sx(R_WAVE.x()), laneTop, sx(R_WAVE.x()) + 2, laneBottom, ACCENT_LANE);
		}

		drawSheetIcon(graphics, SPEAKER_ICON, header.x() + 8, laneImageTop + LANE_H / 2 - 9, 18);
		labelInField(graphics, track.name(), new Rect(header.x() + 30, laneImageTop, 76, LANE_H / 2), isActive ? 0xFFFFFFFF : TEXT_MAIN);
		// Status: mute, volume and speed.
		labelInField(
			graphics,
			(track.muted() ? "muted  " : "") + Math.round(track.volume() * 100.0F) + "%  "
				+ String.format(Locale.ROOT, "%.2fx", track.speed()),
			new Rect(header.x() + 30, laneImageTop + LANE_H / 2 - 6, 96, LANE_H / 2),
			track.muted() ? -4161408 : TEXT_DIM
		);
		// Remove control, only when more than one track exists.
		if (tracks.size() > 1) {
			labelCentred(graphics, "x", laneRemoveRect(index), -6645094);
		}

		// Clip block + waveform inside the lane's timeline strip.
		double startSeconds = track.offsetSeconds();
		double lengthSeconds = laneLengthSeconds(track);
		// Block edges in screen pixels, then clipped to the timeline; if less than 2 pixels are
		// visible only the header is drawn.
		int blockLeft = sx(columnForSeconds(startSeconds));
		int blockRight = sx(columnForSeconds(startSeconds + lengthSeconds));
		int drawLeft = Math.max(blockLeft, sx(timeline.x()));
		int drawRight = Math.min(blockRight, sx(timeline.x() + timeline.w()));
		if (drawRight - drawLeft < 2 || blockRight <= blockLeft) {
			return;
		}

		int blockTop = laneTop + 4;
		int blockBottom = laneBottom - 4;
		graphics.fill(drawLeft, blockTop, drawRight, blockBottom, track.muted() ? -14999772 : -14800328);
		graphics.outline(drawLeft, blockTop, drawRight - drawLeft, blockBottom - blockTop, isActive ? ACCENT_LANE : -12827053);
		// The top strip is the move grab area; it shares laneGesture's divisor and is brighter on the active track.
		int stripBottom = Math.min(blockBottom, blockTop + Math.max(3, (blockBottom - blockTop) / MOVE_STRIP_DIVISOR));
		graphics.fill(drawLeft, blockTop, drawRight, stripBottom, isActive ? 0x40FFFFFF : 0x28FFFFFF);
		// Edge handles mark where a drag trims the clip.
		int handle = Math.max(2, sx(EDGE_GRAB) - sx(0));
		if (blockLeft >= drawLeft) {
			graphics.fill(blockLeft, blockTop, Math.min(drawRight, blockLeft + handle), blockBottom, 0x66FFFFFF);
		}

		if (blockRight <= drawRight) {
			graphics.fill(Math.max(drawLeft, blockRight - handle), blockTop, blockRight, blockBottom, 0x66FFFFFF);
		}

		// Waveform from this clip's trimmed window, limited to the visible part of the block.
		int windowStart = track.trimStartFrames();
		// The visible part of the block becomes a fraction of the block, then frames of the
		// trimmed window. Example: trim 10,000..30,000 with only the right half visible reads
		// peaks from 20,000 to 30,000.
		int windowFrames = Math.max(1, track.trimmedFrameCount());
		double fractionFrom = (drawLeft - blockLeft) / (double) Math.max(1, blockRight - blockLeft);
		double fractionTo = (drawRight - blockLeft) / (double) Math.max(1, blockRight - blockLeft);
		int clipFrames = track.clip().frameCount();
		int sampleFrom = clamp(windowStart + (int) Math.round(fractionFrom * windowFrames), 0, clipFrames);
		int sampleTo = clamp(windowStart + (int) Math.round(fractionTo * windowFrames), sampleFrom + 1, clipFrames);
		float[] peaks = track.clip().peaks(sampleFrom, sampleTo, Math.max(1, drawRight - drawLeft));
		int waveTop = blockTop + 1;
		int mid = (waveTop + blockBottom) / 2;
		int half = Math.max(1, (blockBottom - waveTop) / 2 - 1);
		// The trim selection tints the active track's block.
		int selectionLeft = sx(imageColumnFor(trimStart));
		int selectionRight = sx(imageColumnFor(trimEnd));
		boolean tint = isActive && hasSelection();
		if (tint) {
			graphics.fill(Math.max(drawLeft, selectionLeft), waveTop, Math.min(drawRight, selectionRight), blockBottom, 709529817);
		}

		int colour = track.muted() ? -11774626 : WAVE_COLOR;
		for (int column = 0; column < peaks.length && drawLeft + column < drawRight; column++) {
			// Volume scales the drawn peaks (capped at 1.5x) and the result stays inside the block.
			int extent = clamp(Math.round(peaks[column] * half * Math.min(1.5F, track.volume())), 1, half);
			int x = drawLeft + column;
			boolean inSelection = tint && x >= selectionLeft && x < selectionRight;
			graphics.fill(x, mid - extent, x + 1, mid + extent, inSelection ? WAVE_SELECTED : colour);
		}

		// Thin vertical lines mark both selection edges on the active lane.
		if (isActive && hasSelection()) {
			graphics.fill(selectionLeft, waveTop, selectionLeft + 1, blockBottom, -1513240);
			graphics.fill(Math.max(selectionLeft + 1, selectionRight - 1), waveTop, Math.max(selectionLeft + 2, selectionRight), blockBottom, -1513240);
		}
	}

	/** The smallest round tick step giving at most about six ticks over the span. */
	private static long niceStep(long spanMillis) {
		long[] steps = {100, 250, 500, 1_000, 2_000, 5_000, 10_000, 15_000, 30_000, 60_000, 120_000, 300_000};
		// Example: a 10 s span gives a rough step of 1,666 ms, so 2,000 ms is chosen and about
		// five ticks fall in the span. Spans above 1,800,000 ms all use 600,000.
		long rough = Math.max(1, spanMillis / 6);
		for (long step : steps) {
			if (step >= rough) {
				return step;
			}
		}

		return 600_000;
	}

	/**
	 * Slider positions invert applySlider's mappings, for example speed 1.0 puts the pitch knob at
	 * (1.0 − 0.25) / 3.75 = 20%.
	 */
	private void drawRightPanel(GuiGraphicsExtractor graphics) {
		slider(graphics, R_VOL_SLIDER, active().volume() / 4.0F);
		field(graphics, R_VOL_FIELD, Math.round(active().volume() * 100.0F) + " %");
		slider(graphics, R_PITCH_SLIDER, (active().speed() - 0.25F) / 3.75F);
		field(graphics, R_PITCH_FIELD, String.format(Locale.ROOT, "%.2f x", active().speed()));
		slider(graphics, R_FADEIN_SLIDER, active().fadeInSeconds() / MAX_FADE_SECONDS);
		field(graphics, R_FADEIN_FIELD, String.format(Locale.ROOT, "%.3f s", active().fadeInSeconds()));
		slider(graphics, R_FADEOUT_SLIDER, active().fadeOutSeconds() / MAX_FADE_SECONDS);
		field(graphics, R_FADEOUT_FIELD, String.format(Locale.ROOT, "%.3f s", active().fadeOutSeconds()));

		// A focused time field shows its edit buffer with a cursor underscore instead of the
		// stored value.
		field(graphics, R_TRIM_START, fieldText(Field.TRIM_START, trimStart));
		field(graphics, R_TRIM_END, fieldText(Field.TRIM_END, trimEnd));
		field(graphics, R_LENGTH, SoundChoiceScreen.formatDuration(framesToMillis(trimEnd - trimStart)));
		field(graphics, R_LOOP_START, fieldText(Field.LOOP_START, loopStart));
		field(graphics, R_LOOP_END, fieldText(Field.LOOP_END, loopEnd));

		field(graphics, R_SRC_FORMAT, sourceFormatLabel());
		field(graphics, R_CONVERT_TO, "WAV (PCM 16-bit)");
		label(
			graphics,
			"Saved as WAV; Minecraft plays",
			R_CONVERT_NOTE.x() + 6,
			R_CONVERT_NOTE.y() + 2,
			R_CONVERT_NOTE.w() - 12,
			18,
			-8408961
		);
		label(
			graphics,
			"it. No Ogg encoder exists.",
			R_CONVERT_NOTE.x() + 6,
			R_CONVERT_NOTE.y() + 21,
			R_CONVERT_NOTE.w() - 12,
			18,
			-8408961
		);

		int span = Math.max(1, viewEnd - viewStart);
		// Zoom is the clip length as a percentage of the visible span: 48,000 frames with 12,000
		// in view shows 400%.
		field(graphics, R_ZOOM_FIELD, Math.round(clip.frameCount() * 100.0 / span) + "%");

		// File facts come from the active track and the working clip; bit depth and output format
		// are fixed text.
		String[] lines = {
			"File Name:   " + active().name(),
			"Duration:    " + SoundChoiceScreen.formatDuration(clip.durationMillis()),
			"Sample Rate: " + clip.sampleRate() + " Hz",
			"Channels:    " + (clip.channels() == 1 ? "Mono" : "Stereo"),
			"Bit Depth:   16-bit",
			"Output:      WAV (PCM)",
			"Source:      " + sourceLabel
		};
		for (int i = 0; i < lines.length; i++) {
			label(graphics, lines[i], R_FILE_INFO.x() + 4, R_FILE_INFO.y() + 2 + i * 18, R_FILE_INFO.w() - 8, 17, TEXT_DIM);
		}

		field(graphics, R_TARGET_EVENT, target.friendlyName());
	}

	private String sourceFormatLabel() {
		return clip.sampleRate() + " Hz " + (clip.channels() == 1 ? "Mono" : "Stereo");
	}

	private String fieldText(Field field, int frame) {
		return focusedField == field ? fieldBuffer + "_" : seconds(frame);
	}

	private void field(GuiGraphicsExtractor graphics, Rect rect, String text) {
		labelInField(graphics, text, rect, TEXT_VALUE);
	}

	/** Draws a slider as a thin groove with a rectangular knob. */
	private void slider(GuiGraphicsExtractor graphics, Rect rect, float value) {
		float clamped = Math.max(0.0F, Math.min(1.0F, value));

		// Centred groove.
		int trackTop = sy(rect.y() + rect.h() / 2) - 1;
		graphics.fill(sx(rect.x()), trackTop, sx(rect.x() + rect.w()), trackTop + 2, -11579569);

		// Knob.
		int knobImage = rect.x() + Math.round(clamped * (rect.w() - 10));
		// The knob is 10 image pixels wide and travels over the rect width minus 10, so value 1
		// puts its right edge at the rect's right edge.
		graphics.fill(sx(knobImage), sy(rect.y()), sx(knobImage + 10), sy(rect.y() + rect.h()), -4210753);
	}

	/**
	 * Paints one half of an Off/On control. Both labels stay readable, and the selected half is
	 * highlighted.
	 */
	private void paintSegment(GuiGraphicsExtractor graphics, Rect rect, boolean selected, boolean onSegment, String label) {
		// Only the selected half is highlighted, with the On half using the green border.
		int background = selected ? onSegment ? -12682700 : -12961222 : -14408668;
		int border = selected ? onSegment ? GREEN : -9803158 : -12961222;
		fillRect(graphics, rect, background);
		graphics.outline(sx(rect.x()), sy(rect.y()), sx(rect.x() + rect.w()) - sx(rect.x()), sy(rect.y() + rect.h()) - sy(rect.y()), border);
		labelCentred(graphics, label, rect, selected ? 0xFFFFFFFF : TEXT_MAIN);
	}

	private void drawToggleStates(GuiGraphicsExtractor graphics) {
		paintSegment(graphics, R_NORM_OFF, !normalizeOnExport, false, "Off");
		paintSegment(graphics, R_NORM_ON, normalizeOnExport, true, "On");
		paintSegment(graphics, R_LOOP_OFF, !loopEnabled, false, "Off");
		paintSegment(graphics, R_LOOP_ON, loopEnabled, true, "On");
	}

	private void drawReadouts(GuiGraphicsExtractor graphics) {
		// Playhead time and clip length in the time panel.
		int playhead = CrlAudioPlayback.playheadFrame();
		// A negative playhead frame displays as zero.
		String current = SoundChoiceScreen.formatDuration(framesToMillis(Math.max(0, playhead)));
		labelInField(graphics, current, new Rect(R_TIME_PANEL.x() + 20, R_TIME_PANEL.y(), 210, R_TIME_PANEL.h()), 0xFFFFFFFF);
		label(graphics, "/ " + SoundChoiceScreen.formatDuration(clip.durationMillis()), R_TIME_PANEL.x() + 240, R_TIME_PANEL.y() + 34, 170, TEXT_DIM);

		label(graphics, "Selection", R_SEL_PANEL.x() + 12, R_SEL_PANEL.y() + 14, 100, TEXT_DIM);
		label(graphics, seconds(trimStart) + "  -  " + seconds(trimEnd), R_SEL_PANEL.x() + 120, R_SEL_PANEL.y() + 14, 175, TEXT_VALUE);
		label(graphics, "Length", R_SEL_PANEL.x() + 12, R_SEL_PANEL.y() + 44, 100, TEXT_DIM);
		label(graphics, SoundChoiceScreen.formatDuration(framesToMillis(trimEnd - trimStart)), R_SEL_PANEL.x() + 120, R_SEL_PANEL.y() + 44, 175, TEXT_VALUE);

		// Status strip: playback state with a colour dot, clip facts, and the latest status message.
		String state = CrlAudioPlayback.isPaused() ? "Paused" : CrlAudioPlayback.isPlaying() ? "Playing" : "Stopped";
		// The dot uses the playing colour only while playback is running; paused and stopped share
		// the other colour.
		graphics.fill(sx(R_STATUS.x() + 10), sy(R_STATUS.y() + 11), sx(R_STATUS.x() + 19), sy(R_STATUS.y() + 20), CrlAudioPlayback.isPlaying() ? GREEN : -9803158);
		label(graphics, state, R_STATUS.x() + 26, R_STATUS.y() + 9, 90, 19, TEXT_MAIN);
		label(graphics, String.format(Locale.ROOT, "%.1f kHz", clip.sampleRate() / 1000.0), R_STATUS.x() + 124, R_STATUS.y() + 9, 90, 19, TEXT_DIM);
		label(graphics, "16-bit", R_STATUS.x() + 224, R_STATUS.y() + 9, 60, 19, TEXT_DIM);
		label(graphics, clip.channels() == 1 ? "Mono" : "Stereo", R_STATUS.x() + 292, R_STATUS.y() + 9, 70, 19, TEXT_DIM);
		label(graphics, status.getString(), R_STATUS.x() + 380, R_STATUS.y() + 9, 360, 19, statusColor);
	}

	private void drawStaticLabels(GuiGraphicsExtractor graphics) {
		labelCentred(graphics, "Audio Editor", new Rect(0, 8, IMG_W, 40), 0xFFFFFFFF);
		label(graphics, "SOUND BROWSER", 26, 68, 200, TEXT_MAIN);
		label(graphics, "PREVIEW", 26, 647, 140, TEXT_MAIN);
		label(graphics, "TOOLS", 26, 780, 110, TEXT_MAIN);
		label(graphics, "OVERVIEW", 352, 68, 160, TEXT_MAIN);
		label(graphics, "COMBINER", 352, 182, 200, TEXT_MAIN);
		label(graphics, "AUDIO CONTROLS", 1122, 68, 210, TEXT_MAIN);
		label(graphics, "IMPORT / CONVERT", 1122, 532, 210, TEXT_MAIN);
		label(graphics, "FILE INFORMATION", 1122, 726, 210, TEXT_MAIN);
		label(graphics, "SOUND EVENT", 1122, 891, 250, TEXT_MAIN);

		// Right panel labels.
		label(graphics, "Zoom", 902, 787, 70, TEXT_DIM);
		String[] rightLabels = {"Volume:", "Pitch:", "Fade In:", "Fade Out:", "Normalize:"};
		int[] rightYs = {104, 134, 176, 207, 240};
		for (int i = 0; i < rightLabels.length; i++) {
			label(graphics, rightLabels[i], 1122, rightYs[i], 86, TEXT_MAIN);
		}

		label(graphics, "Trim Start:", 1122, 293, 92, TEXT_MAIN);
		label(graphics, "Trim End:", 1122, 328, 92, TEXT_MAIN);
		label(graphics, "Length:", 1122, 363, 92, TEXT_MAIN);
		label(graphics, "Loop:", 1122, 412, 92, TEXT_MAIN);
		label(graphics, "Loop Start:", 1122, 448, 92, TEXT_MAIN);
		label(graphics, "Loop End:", 1122, 484, 92, TEXT_MAIN);
		label(graphics, "Source Format:", 1128, 556, 200, TEXT_DIM);
		label(graphics, "Convert To:", 1128, 611, 200, TEXT_DIM);
		label(graphics, "Target Event:", 1122, 921, 110, TEXT_MAIN);

		// Button captions; unavailable actions are dimmed.
		labelCentred(graphics, "Cut", labelStrip(R_CUT), TEXT_MAIN);
		labelCentred(graphics, "Copy", labelStrip(R_COPY), TEXT_MAIN);
		labelCentred(graphics, "Paste", labelStrip(R_PASTE), clipboard == null ? -9803672 : TEXT_MAIN);
		labelCentred(graphics, "Delete", labelStrip(R_DELETE), TEXT_MAIN);
		labelCentred(graphics, "Silence", labelStrip(R_SILENCE), TEXT_MAIN);
		labelCentred(graphics, "Normalize", labelStrip(R_NORMALIZE), TEXT_MAIN);
		labelCentred(graphics, "Reverse", labelStrip(R_REVERSE), TEXT_MAIN);
		labelCentred(graphics, "Effects", labelStrip(R_EFFECTS), -9803672);
		labelCentred(graphics, "Play", labelStrip(R_PLAY), TEXT_MAIN);
		labelCentred(graphics, "Pause", labelStrip(R_PAUSE), CrlAudioPlayback.isPlaying() ? TEXT_MAIN : -9803672);
		labelCentred(graphics, "Stop", labelStrip(R_STOP), TEXT_MAIN);
		labelCentred(graphics, "Loop", labelStrip(R_LOOP_BTN), loopEnabled ? GREEN : TEXT_MAIN);
		labelCentred(graphics, "Undo", labelStrip(R_UNDO), undoStack.isEmpty() ? -9803672 : TEXT_MAIN);
		labelCentred(graphics, "Redo", labelStrip(R_REDO), redoStack.isEmpty() ? -9803672 : TEXT_MAIN);
		labelCentred(graphics, "Import Audio...", new Rect(R_IMPORT.x() + 50, R_IMPORT.y(), R_IMPORT.w() - 60, R_IMPORT.h()), TEXT_MAIN);
		labelCentred(graphics, "Find References (" + target.eventIds().size() + ")", R_FIND_REFS, TEXT_MAIN);
		labelCentred(graphics, "Replace Sound", R_REPLACE, 0xFFFFFFFF);
		labelCentred(graphics, "Save", R_SAVE, -1513240);
		labelCentred(graphics, "Done", R_DONE, -1513240);
	}

	// ---- Helpers ---------------------------------------------------------------------------

	/** One line near the bottom of a button, below its icon. */
	private static Rect labelStrip(Rect pad) {
		// Example: for R_CUT (y 800, height 68) the strip runs from y 842 to 866.
		return new Rect(pad.x(), pad.y() + pad.h() - 26, pad.w(), 24);
	}

	private void setStatus(Component message, int color) {
		status = message;
		statusColor = color;
	}

	/**
	 * Uses the active clip's rate: 22,050 frames at 44,100 Hz give 500 ms.
	 */
	private long framesToMillis(int frames) { return Math.round(frames * 1000.0 / clip.sampleRate()); }

	/**
	 * Three decimals in Locale.ROOT, so the separator is always the dot that commitField's
	 * Float.parseFloat expects.
	 */
	private String seconds(int frame) { return String.format(Locale.ROOT, "%.3f", frame / (float) clip.sampleRate()); }

	/**
	 * If minimum exceeds maximum the result is minimum, because max is applied last.
	 */
	private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
	private static double clampDouble(double value, double minimum, double maximum) { return Math.max(minimum, Math.min(maximum, value)); }

	/**
	 * Music suspension is advanced once per client tick while the editor is open.
	 */
	@Override
	public void tick() {
		super.tick();
		CrlMusicSuspension.tick();
	}

	@Override
	public void removed() {
		// Stops playback and resumes music whenever the screen goes away, whether through Done,
		// Replace or any other screen change.
		CrlAudioPlayback.stop();
		CrlMusicSuspension.resume();
		// Never leave a resize cursor behind, and free the cached GLFW cursor handle.
		setResizeCursor(false);
		if (resizeCursor != 0L) {
			GLFW.glfwDestroyCursor(resizeCursor);
			resizeCursor = 0L;
		}

		super.removed();
	}

	/**
	 * Done and Escape both end here; the parent is shown directly without saving.
	 */
	@Override
	public void onClose() {
		CrlAudioPlayback.stop();
		minecraft.setScreenAndShow(parent);
	}
}

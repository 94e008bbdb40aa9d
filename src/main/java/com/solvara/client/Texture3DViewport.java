/*
 * Renders an editable texture on a 3D model inside a GUI rectangle and maps mouse positions back
 * onto texture pixels, model coordinates and faces. Construction resolves the block, item or
 * entity targets for the texture; prepareCurrentTarget builds a render state and surface geometry
 * for the selected one and registers render-hook, grid and camera helpers keyed by that render
 * state. Yaw, pitch, zoom and pan are shared by draw, the picking methods and frameModel, and each
 * rebuilds the same translation-then-rotation transform, so a pick lines up with what was drawn.
 * Those methods use the bounds stored by the most recent draw, so draw should run before picking
 * or framing. close unregisters the helpers and closes the live texture, and does so only once.
 */
package com.solvara.client;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mutable viewer state for one texture. bounds changes only in draw, so orbit, pan, scroll,
 * picking and framing all work against the rectangle of the last frame.
 */
final class Texture3DViewport implements AutoCloseable {
    /**
     * Starting view angles in radians: a 35 degree yaw and a 22 degree downward pitch.
     */
    private static final float DEFAULT_YAW = (float) Math.toRadians(35.0);
    private static final float DEFAULT_PITCH = (float) Math.toRadians(-22.0);
    /**
     * Pitch is clamped to plus or minus this, and the axis snaps use it as their side and top
     * angles.
     */
    private static final float QUARTER_TURN = (float) (Math.PI / 2.0);
    /**
     * Packed light value written only into block and item states by initializeCommonState; entity
     * states keep the light produced by extractEntity.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final Minecraft minecraft;
    private final PackCatalog.TextureInfo texture;
    private final TexturePaintModel paintModel;
    private final Identifier textureId;
    private final Texture3DLiveTexture liveTexture;
    /**
     * Fixed at construction. When non-empty, targetIndex stays in 0..size-1 because every change
     * goes through Math.floorMod.
     */
    private final List<Texture3DTargetResolver.Target> targets;
    private int targetIndex;

    /**
     * When renderState or geometry is null, draw skips the model and every pick returns null or
     * false.
     */
    private EntityRenderState renderState;
    /**
     * Set only for entity targets. For block and item targets it stays null when passed to
     * Texture3DGeometry.create.
     */
    private EntityRenderer<?, ?> entityRenderer;
    private Texture3DGeometry geometry;
    /**
     * Placeholder 1x1 rectangle until the first draw. Before that, bounds-checked input only
     * accepts the point (0, 0), and frameModel falls back to zoom 1.
     */
    private Bounds bounds = new Bounds(0, 0, 1, 1);
    /**
     * An empty or blank message hides the notice in drawViewportNotice.
     */
    private Component statusMessage = Component.empty();
    private int statusColor = 0xFFAAAAAA;
    private float yaw = DEFAULT_YAW;
    private float pitch = DEFAULT_PITCH;
    /**
     * Multiplier on modelScale, kept in 0.15..8 by every setter.
     */
    private float zoom = 1.0f;
    /**
     * Pan values are model-space offsets. Screen drags are divided by modelScale, so one unit of
     * pan moves the model by modelScale pixels.
     */
    private float panX;
    private float panY;
    private boolean gridVisible = true;
    /**
     * Object key compared with objectKeyOf results. Null means no object is outlined.
     */
    private String focusedObject;
    private boolean closed;

    /**
     * targetIndex starts at 0. The first target is prepared only when the resolver found at least
     * one. Otherwise the view shows the no-target notice in red and draws no model.
     */
    Texture3DViewport(Minecraft minecraft, PackCatalog.TextureInfo texture, TexturePaintModel paintModel) {
        this.minecraft = minecraft;
        this.texture = texture;
        this.paintModel = paintModel;
        textureId = Identifier.parse(texture.resourceId());
        targets = Texture3DTargetResolver.resolve(minecraft, texture.resourceId());
        liveTexture = new Texture3DLiveTexture(minecraft, textureId, paintModel.image());
        if (targets.isEmpty()) {
            geometry = null;
            statusMessage = Component.translatable("combinedresourceloader.preview_3d.no_target");
            statusColor = 0xFFFF8080;
        } else {
            prepareCurrentTarget();
        }
    }

    /**
     * Stores the rectangle first, because the camera settings, the overlays and later input
     * handling all read it. The scissor keeps the model and its highlight lines inside the
     * viewport. The outline, notice and axis gizmo are drawn after the scissor is lifted.
     */
    void draw(GuiGraphicsExtractor graphics, Bounds bounds, int mouseX, int mouseY, float partialTick) {
        this.bounds = bounds;
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), 0xEE181A1E);
        graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
        if (renderState != null && geometry != null) {
            Quaternionf rotation = rotation();
            Vector3f translation = centeredTranslation(rotation);
            // Built the same way as in projectedHit and projectedModelHit, so the drawn highlights
            // match the surfaces those methods pick.
            Matrix4f transform = new Matrix4f().translation(translation).rotate(rotation);
            float scale = modelScale();
            float distance = cameraDistance();
            // Re-registered on every frame because the field of view depends on the current
            // viewport height, model scale and camera distance, and all three can change between
            // frames.
            Texture3DCamera.register(renderState, new Texture3DCamera.Settings(
                    Texture3DCamera.fieldOfViewDegrees(bounds.height(), scale, distance), distance));
            graphics.entity(renderState, scale, translation, rotation, new Quaternionf(),
                    bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
            drawFocusedObject(graphics, transform, scale, distance);
            drawHoveredSurface(graphics, transform, scale, distance, mouseX, mouseY);
        }
        graphics.disableScissor();
        graphics.outline(bounds.left(), bounds.top(), bounds.width(), bounds.height(), 0xFFE8E8E8);
        drawViewportNotice(graphics);
        drawAxisGizmo(graphics, mouseX, mouseY);
    }

    /**
     * Unregisters the helpers tied to the previous render state before replacing it, so none stay
     * attached to a stale state. A null state leads to a status notice. A successful build logs
     * its surface count, then attaches the grid and the live-texture refresh hook. Any
     * RuntimeException during the build clears the state and shows model_failed.
     */
    private void prepareCurrentTarget() {
        Texture3DRenderHook.unregister(renderState);
        Texture3DGridRenderer.unregister(renderState);
        Texture3DCamera.unregister(renderState);
        renderState = null;
        geometry = null;
        Texture3DTargetResolver.Target target = currentTarget();
        // Cleared here so that only createEntityRenderState can set it for the new target.
        entityRenderer = null;
        try {
            renderState = switch (target.kind()) {
                case BLOCK -> createBlockRenderState(target);
                case ITEM -> createItemRenderState(target);
                case ENTITY -> createEntityRenderState(target);
            };
            // Only the entity path returns null, either when no level is loaded or when the entity
            // cannot be created. That is why the world_required message applies just to entity
            // targets without a level.
            if (renderState == null) {
                geometry = null;
                statusMessage = target.kind() == Texture3DTargetResolver.TargetKind.ENTITY
                        && minecraft.level == null
                        ? Component.translatable("combinedresourceloader.preview_3d.world_required")
                        : Component.translatable("combinedresourceloader.preview_3d.model_failed");
                statusColor = 0xFFFF8080;
                return;
            }
            geometry = Texture3DGeometry.create(
                    minecraft, target, renderState, entityRenderer, textureId);
            CombinedResourceLoaderClient.LOGGER.info("Prepared 3D editor target {} ({}) for {} with {} surface(s), paintable={}",
                    target.id(), target.kind(), texture.resourceId(), geometry.surfaces().size(),
                    geometry.hasPaintableSurface());
            // Runs after geometry is assigned, because the grid needs its center, minimum Y and
            // largest dimension.
            applyGrid();
            Texture3DRenderHook.register(renderState, liveTexture::refresh);
            // A model with no paintable surface is still shown, but with an amber notice that
            // painting is unavailable.
            if (geometry.hasPaintableSurface()) {
                statusMessage = Component.empty();
            } else {
                statusMessage = Component.translatable("combinedresourceloader.preview_3d.paint_unavailable");
                statusColor = 0xFFFFD37A;
            }
        } catch (RuntimeException exception) {
            renderState = null;
            geometry = null;
            statusMessage = Component.translatable("combinedresourceloader.preview_3d.model_failed");
            statusColor = 0xFFFF8080;
            CombinedResourceLoaderClient.LOGGER.warn("Could not create a 3D editor model for {} on {}",
                    texture.resourceId(), target.id(), exception);
        }
    }

    /**
     * Shows a block as a 1x1 falling-block state sampled at the player's block position, or at the
     * origin with no player. Biome, cardinal lighting and light engine are filled in only when a
     * level exists; otherwise they keep the state's defaults.
     */
    private FallingBlockRenderState createBlockRenderState(Texture3DTargetResolver.Target target) {
        FallingBlockRenderState state = new FallingBlockRenderState();
        initializeCommonState(state, builtInEntityType("falling_block"), 1.0f, 1.0f);
        BlockPos samplePos = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        state.movingBlockRenderState.randomSeedPos = samplePos;
        state.movingBlockRenderState.blockPos = samplePos;
        state.movingBlockRenderState.blockState = target.blockState();
        if (minecraft.level != null) {
            state.movingBlockRenderState.biome = minecraft.level.getBiome(samplePos);
            state.movingBlockRenderState.cardinalLighting = minecraft.level.cardinalLighting();
            state.movingBlockRenderState.lightEngine = minecraft.level.getLightEngine();
        }
        return state;
    }

    /**
     * Shows an item as a dropped-item state. When the item's registry holder has its components
     * bound, a real stack is resolved. Otherwise the model is looked up by target id and updated
     * with an empty stack. Both sizes take the model bounds but are at least 0.25. For example, a
     * 0.5 by 0.0625 by 0.5 model gives width 0.5 and height 0.25.
     */
    private ItemEntityRenderState createItemRenderState(Texture3DTargetResolver.Target target) {
        ItemEntityRenderState state = new ItemEntityRenderState();
        initializeCommonState(state, builtInEntityType("item"), 1.0f, 1.0f);
        ItemModelResolver modelResolver = minecraft.getItemModelResolver();
        if (target.item().builtInRegistryHolder().areComponentsBound()) {
            ItemStack stack = new ItemStack(target.item());
            modelResolver.updateForTopItem(state.item, stack, ItemDisplayContext.GROUND,
                    minecraft.level, minecraft.player, 0);
        } else {
            ItemModel itemModel = minecraft.getModelManager().getItemModel(target.id());
            itemModel.update(state.item, ItemStack.EMPTY, modelResolver,
                    ItemDisplayContext.GROUND, minecraft.level, minecraft.player, 0);
        }
        state.count = 1;
        // Derived from the id, so the same target gets the same seed each time it is prepared.
        state.seed = target.id().hashCode();
        state.bobOffset = 0.0f;
        state.ageInTicks = 0.0f;
        AABB itemBounds = state.item.getModelBoundingBox();
        state.boundingBoxWidth = Math.max(0.25f, (float) Math.max(
                itemBounds.getXsize(), itemBounds.getZsize()));
        state.boundingBoxHeight = Math.max(0.25f, (float) itemBounds.getYsize());
        return state;
    }

    /**
     * Uses the live local player for the player type and creates a fresh entity for any other
     * type. Shadows, outline, fire, name tag and score are stripped from the extracted state. A
     * living entity's scale is folded into its box. For example, scale 2 with a 1.2 by 3.6 box
     * becomes a 0.6 by 1.8 box at scale 1. A zero scale is skipped to avoid dividing by zero.
     */
    private EntityRenderState createEntityRenderState(Texture3DTargetResolver.Target target) {
        if (minecraft.level == null) return null;
        // Compared by reference against the registry value for player.
        Entity entity = target.entityType() == builtInEntityType("player")
                ? minecraft.player
                : target.entityType().create(minecraft.level, EntitySpawnReason.COMMAND);
        if (entity == null) return null;
        entityRenderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
        EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(entity, 0.0f);
        state.shadowPieces.clear();
        state.outlineColor = 0;
        state.displayFireAnimation = false;
        state.nameTag = null;
        state.scoreText = null;
        state.ageInTicks = 0.0f;
        if (state instanceof LivingEntityRenderState livingState && livingState.scale != 0.0f) {
            livingState.boundingBoxWidth /= livingState.scale;
            livingState.boundingBoxHeight /= livingState.scale;
            livingState.scale = 1.0f;
        }
        return state;
    }

    /**
     * Eye height is placed at half the box height. Shadows and outline are removed so that only
     * the model itself is drawn.
     */
    private void initializeCommonState(
            EntityRenderState state, EntityType<?> entityType, float width, float height) {
        state.entityType = entityType;
        state.boundingBoxWidth = width;
        state.boundingBoxHeight = height;
        state.eyeHeight = height * 0.5f;
        state.lightCoords = FULL_BRIGHT;
        state.outlineColor = 0;
        state.displayFireAnimation = false;
        state.shadowPieces.clear();
    }

    /**
     * Looks up a path in the default namespace. If the lookup yields null, the
     * NullPointerException carries the path, and the RuntimeException handler in
     * prepareCurrentTarget turns it into model_failed.
     */
    private static EntityType<?> builtInEntityType(String path) {
        return Objects.requireNonNull(
                BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(path)),
                () -> "Missing built-in entity type: " + path);
    }

    /**
     * Returns null when the mouse is outside the viewport, no model is prepared or no paintable
     * surface is under it. The UV is clamped to 0 up to just below 1 so that it can never index
     * one pixel past the frame.
     */
    PaintHit pick(double mouseX, double mouseY) {
        Texture3DProjection.Hit hit = projectedHit(mouseX, mouseY);
        if (hit == null) return null;
        float u = clamp(hit.u(), 0.0f, Math.nextDown(1.0f));
        float v = clamp(hit.v(), 0.0f, Math.nextDown(1.0f));
        Texture3DLiveTexture.FrameSize frame = liveTexture.editableFrameSize(paintModel.image());
        return new PaintHit(pixelForUv(u, v, frame.width(), frame.height()), hit.surfaceKey());
    }

    /**
     * Uses pickModelSurface rather than the paint pick and finds the hit surface by key. Null is
     * returned if no facing can be derived. For block targets, x and z map from -0.5..0.5 and y
     * from 0..1 onto 0..16 without clamping; for example, x = 0.25 gives 12. Other targets are
     * scaled across the geometry's own extent on each axis.
     */
    ModelHit modelHit(double mouseX, double mouseY) {
        Texture3DProjection.Hit hit = projectedModelHit(mouseX, mouseY);
        if (hit == null || geometry == null) return null;
        Texture3DProjection.Surface surface = geometry.surfaces().stream()
                .filter(candidate -> candidate.key().equals(hit.surfaceKey()))
                .findFirst().orElse(null);
        if (surface == null) return null;
        CrlBlockModel.Facing facing = facingFor(surface);
        if (facing == null) return null;
        Texture3DTargetResolver.Target target = visibleTarget();
        if (target != null && target.kind() == Texture3DTargetResolver.TargetKind.BLOCK) {
            return new ModelHit(
                    (hit.x() + 0.5f) * 16.0f,
                    hit.y() * 16.0f,
                    (hit.z() + 0.5f) * 16.0f,
                    facing);
        }
        return new ModelHit(
                normalizeToModelAxis(hit.x(), 0),
                normalizeToModelAxis(hit.y(), 1),
                normalizeToModelAxis(hit.z(), 2),
                facing);
    }

    /**
     * geometry is non-null here, because projectedHit returns null without it. The hit surface's
     * vertices become UV corners in their stored order, and the paint model fills that quad from
     * the source image at the editable frame size.
     */
    boolean replaceFaceImage(double mouseX, double mouseY, BufferedImage source) {
        Texture3DProjection.Hit hit = projectedHit(mouseX, mouseY);
        if (hit == null || source == null) return false;
        Texture3DProjection.Surface surface = geometry.surfaces().stream()
                .filter(candidate -> candidate.key().equals(hit.surfaceKey())).findFirst()
                .orElse(null);
        if (surface == null) return false;
        Texture3DLiveTexture.FrameSize frame = liveTexture.editableFrameSize(paintModel.image());
        List<TexturePaintModel.UvPoint> corners = surface.vertices().stream()
                .map(vertex -> new TexturePaintModel.UvPoint(vertex.u(), vertex.v()))
                .toList();
        return paintModel.replaceUvQuad(source, corners, frame.width(), frame.height());
    }

    /**
     * Both pick helpers require the mouse inside the viewport and a prepared model. They differ
     * only in which Texture3DProjection pick they call.
     */
    private Texture3DProjection.Hit projectedHit(double mouseX, double mouseY) {
        if (!bounds.contains(mouseX, mouseY) || renderState == null || geometry == null) return null;
        Quaternionf rotation = rotation();
        Vector3f translation = centeredTranslation(rotation);
        Matrix4f transform = new Matrix4f().translation(translation).rotate(rotation);
        return Texture3DProjection.pick(geometry.surfaces(), transform, modelScale(), cameraDistance(),
                bounds.centerX(), bounds.centerY(), (float) mouseX, (float) mouseY);
    }

    private Texture3DProjection.Hit projectedModelHit(double mouseX, double mouseY) {
        if (!bounds.contains(mouseX, mouseY) || renderState == null || geometry == null) return null;
        Quaternionf rotation = rotation();
        Vector3f translation = centeredTranslation(rotation);
        Matrix4f transform = new Matrix4f().translation(translation).rotate(rotation);
        return Texture3DProjection.pickModelSurface(geometry.surfaces(), transform, modelScale(), cameraDistance(),
                bounds.centerX(), bounds.centerY(), (float) mouseX, (float) mouseY);
    }

    /**
     * Maps a coordinate onto 0..16 across the min-max extent of every vertex on the chosen axis.
     * For example, with x from -0.3 to 0.5, a value of 0.1 gives 0.4 * 16 / 0.8 = 8. A flat
     * extent, no vertices (infinities give a negative span) or no geometry all return the midpoint
     * 8.
     */
    private float normalizeToModelAxis(float value, int axis) {
        if (geometry == null) return 8.0f;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (Texture3DProjection.Surface surface : geometry.surfaces()) {
            for (Texture3DProjection.Vertex vertex : surface.vertices()) {
                float component = switch (axis) {
                    case 0 -> vertex.x();
                    case 1 -> vertex.y();
                    default -> vertex.z();
                };
                min = Math.min(min, component);
                max = Math.max(max, component);
            }
        }
        if (max - min < 0.0001f) return 8.0f;
        return clamp((value - min) * 16.0f / (max - min), 0.0f, 16.0f);
    }

    /**
     * Takes the normal as the cross product of the edges from vertex0 to vertex1 and from vertex0
     * to vertex2. The largest absolute component picks the axis and its sign picks the direction,
     * with ties favoring X and then Y. For example, the normal (0, -2, 0.5) gives DOWN. Collinear
     * vertices give a near-zero normal and return null.
     */
    static CrlBlockModel.Facing facingFor(Texture3DProjection.Surface surface) {
        Texture3DProjection.Vertex v0 = surface.vertex0();
        Texture3DProjection.Vertex v1 = surface.vertex1();
        Texture3DProjection.Vertex v2 = surface.vertex2();
        float ux = v1.x() - v0.x(), uy = v1.y() - v0.y(), uz = v1.z() - v0.z();
        float vx = v2.x() - v0.x(), vy = v2.y() - v0.y(), vz = v2.z() - v0.z();
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        if (Math.max(ax, Math.max(ay, az)) < 0.0001f) return null;
        if (ax >= ay && ax >= az) return nx >= 0.0f ? CrlBlockModel.Facing.EAST : CrlBlockModel.Facing.WEST;
        if (ay >= az) return ny >= 0.0f ? CrlBlockModel.Facing.UP : CrlBlockModel.Facing.DOWN;
        return nz >= 0.0f ? CrlBlockModel.Facing.SOUTH : CrlBlockModel.Facing.NORTH;
    }

    /**
     * Sizes below 1 are treated as 1. For example, u = 0.5 at width 16 gives column 8, and u = 1.0
     * clamps to just below 1 and gives 15. The Math.min keeps the index below the size even if the
     * float product rounds up to it.
     */
    static TexturePaintModel.PixelPoint pixelForUv(float u, float v, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        float safeU = clamp(u, 0.0f, Math.nextDown(1.0f));
        float safeV = clamp(v, 0.0f, Math.nextDown(1.0f));
        return new TexturePaintModel.PixelPoint(
                Math.min(safeWidth - 1, (int) Math.floor(safeU * safeWidth)),
                Math.min(safeHeight - 1, (int) Math.floor(safeV * safeHeight)));
    }

    /**
     * Pushes the paint model's current image to the live texture; call this after each edit so the
     * model shows it.
     */
    void textureChanged() {
        liveTexture.update(paintModel.image());
    }

    Texture3DLiveTexture.FrameSize editableFrameSize() {
        return liveTexture.editableFrameSize(paintModel.image());
    }

    /**
     * Turns 0.012 radians per pixel of drag, so a 100 pixel drag turns 1.2 radians. Yaw is never
     * wrapped or clamped; pitch goes through orbitPitch.
     */
    boolean orbit(double mouseX, double mouseY, double dragX, double dragY) {
        if (!bounds.contains(mouseX, mouseY)) return false;
        yaw += (float) dragX * 0.012f;
        pitch = orbitPitch(pitch, dragY);
        return true;
    }

    /**
     * Dragging down (positive dragY) lowers the pitch, and the result is clamped to straight up or
     * straight down.
     */
    static float orbitPitch(float currentPitch, double dragY) {
        return clamp(currentPitch - (float) dragY * 0.012f, -QUARTER_TURN, QUARTER_TURN);
    }

    /**
     * Converts pixels to model units by dividing by the scale, taken as at least 1. For example, a
     * 50 pixel drag at scale 100 moves 0.5 units. Pan is limited to four times the largest model
     * dimension, or to 4 without geometry.
     */
    boolean pan(double mouseX, double mouseY, double dragX, double dragY) {
        if (!bounds.contains(mouseX, mouseY)) return false;
        float scale = Math.max(1.0f, modelScale());
        float limit = geometry == null ? 4.0f : geometry.largestDimension() * 4.0f;
        panX = clamp(panX + (float) dragX / scale, -limit, limit);
        panY = clamp(panY + (float) dragY / scale, -limit, limit);
        return true;
    }

    /**
     * Each event multiplies zoom by 1.12 or by 0.89285713, which is about 1/1.12. A zero scroll
     * counts as zooming out.
     */
    boolean scroll(double mouseX, double mouseY, double verticalScroll) {
        if (!bounds.contains(mouseX, mouseY)) return false;
        zoom = clamp(zoom * (verticalScroll > 0.0 ? 1.12f : 0.89285713f), 0.15f, 8.0f);
        return true;
    }

    /**
     * NaN, infinite, zero and negative multipliers are ignored.
     */
    void zoomBy(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier <= 0.0) return;
        zoom = clamp((float) (zoom * multiplier), 0.15f, 8.0f);
    }

    /**
     * Unlike resetRotation, this also recomputes zoom and pan through frameModel.
     */
    void resetView() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        frameModel();
    }

    void resetRotation() {
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
    }

    void recenter() {
        panX = 0.0f;
        panY = 0.0f;
    }

    /**
     * Without geometry, or with a viewport of 4 pixels or less on a side, pan is cleared and zoom
     * resets to 1. Otherwise the model is projected at zoom 1 with no pan, and CrlViewportFit
     * picks a padded zoom and a centering offset. The offset is converted from screen pixels to
     * model units at the new scale. Up to two passes then re-project and nudge the pan by any
     * remaining offset until the model is within a quarter pixel of the center.
     */
    void frameModel() {
        panX = 0.0f;
        panY = 0.0f;
        if (geometry == null || bounds.width() <= 4 || bounds.height() <= 4) {
            zoom = 1.0f;
            return;
        }
        CrlViewportFit.Bounds unitBounds = projectedBounds(1.0f, 0.0f, 0.0f);
        CrlViewportFit.Result fit = CrlViewportFit.fit(
                bounds.left(), bounds.top(), bounds.width(), bounds.height(),
                framePadding(), unitBounds);
        zoom = clamp((float) fit.zoom(), 0.15f, 8.0f);
        fit = CrlViewportFit.center(
                bounds.left(), bounds.top(), bounds.width(), bounds.height(), unitBounds, zoom);
        float centerScale = Math.max(0.0001f, modelScale());
        panX = (float) (fit.panX() / centerScale);
        panY = (float) (fit.panY() / centerScale);
        for (int attempt = 0; attempt < 2; attempt++) {
            CrlViewportFit.Bounds framed = projectedBounds(zoom, panX, panY);
            if (!framed.isValid()) break;
            float screenOffsetX = bounds.centerX() - (float) framed.centerX();
            float screenOffsetY = bounds.centerY() - (float) framed.centerY();
            if (Math.abs(screenOffsetX) < 0.25f && Math.abs(screenOffsetY) < 0.25f) break;
            float scale = Math.max(0.0001f, modelScale());
            panX += screenOffsetX / scale;
            panY += screenOffsetY / scale;
        }
    }

    boolean isGridVisible() {
        return gridVisible;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the grid registration is updated at
     * once.
     */
    void setGridVisible(boolean visible) {
        if (gridVisible == visible) return;
        gridVisible = visible;
        applyGrid();
    }

    /**
     * With no render state there is nothing to attach the grid to. When hidden, or when there is
     * no geometry, any registration is removed.
     */
    private void applyGrid() {
        if (renderState == null) return;
        if (gridVisible && geometry != null) {
            Texture3DGridRenderer.register(renderState, geometry.center(),
                    geometry.minimumY(), geometry.largestDimension());
        } else {
            Texture3DGridRenderer.unregister(renderState);
        }
    }

    int targetIndex() {
        return targetIndex;
    }

    /**
     * The equality test runs before wrapping, so an index that wraps onto the current target, such
     * as 3 with 3 targets while at 0, still rebuilds it. The index -1 with 3 targets selects 2.
     * The view is reset after the rebuild.
     */
    void setTarget(int index) {
        if (targets.isEmpty() || index == targetIndex) return;
        targetIndex = Math.floorMod(index, targets.size());
        prepareCurrentTarget();
        resetView();
    }

    /**
     * Returns a new list in target order, so callers can index it like targetIndex.
     */
    List<Component> targetNames() {
        List<Component> names = new ArrayList<>();
        for (Texture3DTargetResolver.Target target : targets) {
            names.add(target.name());
        }
        return names;
    }

    Component currentTargetName() {
        return targets.isEmpty()
                ? Component.translatable("combinedresourceloader.preview_3d.no_target")
                : currentTarget().name();
    }

    /**
     * Lists the distinct object keys of paintable surfaces in the order they are first met. It
     * returns an empty list before any geometry exists.
     */
    List<String> objectKeys() {
        List<String> keys = new ArrayList<>();
        if (geometry == null) return keys;
        for (Texture3DProjection.Surface surface : geometry.surfaces()) {
            if (!surface.paintable()) continue;
            String key = objectKeyOf(surface.key());
            if (!keys.contains(key)) keys.add(key);
        }
        return keys;
    }

    /**
     * Examples: "block/north" gives "block", "item/layer0/front" gives "item/layer0", and "item/x"
     * gives "item". For other keys the last two segments are removed: "body/cube0/north" gives
     * "body". A key with fewer than three segments, such as "head/north", is returned whole.
     */
    static String objectKeyOf(String surfaceKey) {
        if (surfaceKey.startsWith("block/")) return "block";
        if (surfaceKey.startsWith("item/")) {
            int second = surfaceKey.indexOf('/', "item/".length());
            return second < 0 ? "item" : surfaceKey.substring(0, second);
        }
        int last = surfaceKey.lastIndexOf('/');
        if (last <= 0) return surfaceKey;
        int secondLast = surfaceKey.lastIndexOf('/', last - 1);
        return secondLast <= 0 ? surfaceKey : surfaceKey.substring(0, secondLast);
    }

    /**
     * Takes effect on the next draw. Null stops the outline.
     */
    void setFocusedObject(String objectKey) {
        focusedObject = objectKey;
    }

    /**
     * Snaps to the axis under the mouse and clears pan, leaving zoom unchanged. It returns false
     * when no axis label or line is close enough.
     */
    boolean clickAxis(double mouseX, double mouseY, boolean opposite) {
        Axis axis = axisAt(mouseX, mouseY);
        if (axis == null) return false;
        SnapAngles angles = snapAngles(axis, opposite);
        yaw = angles.yaw();
        pitch = angles.pitch();
        panX = 0.0f;
        panY = 0.0f;
        return true;
    }

    /**
     * X and Z set yaw with pitch 0: X to plus or minus a quarter turn, and Z to a half turn or 0.
     * Y sets pitch to the clamp limit with yaw 0. opposite picks the other side of each axis.
     */
    static SnapAngles snapAngles(Axis axis, boolean opposite) {
        return switch (axis) {
            case X -> new SnapAngles(opposite ? -QUARTER_TURN : QUARTER_TURN, 0.0f);
            case Y -> new SnapAngles(0.0f, opposite ? QUARTER_TURN : -QUARTER_TURN);
            case Z -> new SnapAngles(opposite ? 0.0f : (float) Math.PI, 0.0f);
        };
    }

    record SnapAngles(float yaw, float pitch) {}

    /**
     * Needs at least two targets. floorMod wraps at both ends, so -1 from index 0 selects the last
     * target.
     */
    void changeTarget(int offset) {
        if (targets.size() < 2) return;
        targetIndex = Math.floorMod(targetIndex + offset, targets.size());
        prepareCurrentTarget();
        resetView();
    }

    int targetCount() {
        return targets.size();
    }

    /**
     * Passes a 1-based position and the total, such as 2 and 5 for the second of five targets.
     */
    Component targetSummary() {
        if (targets.isEmpty()) {
            return Component.translatable("combinedresourceloader.preview_3d.no_target");
        }
        return Component.translatable("combinedresourceloader.preview_3d.target_count",
                targetIndex + 1, targets.size());
    }

    /**
     * Throws on an empty list. Every caller checks for targets first, or only reaches this when
     * targets exist.
     */
    private Texture3DTargetResolver.Target currentTarget() {
        return targets.get(targetIndex);
    }

    Texture3DTargetResolver.Target visibleTarget() {
        return targets.isEmpty() ? null : currentTarget();
    }

    private Quaternionf rotation() {
        return rotation(yaw, pitch);
    }

    /**
     * JOML applies the rotations right to left, so yaw turns the vector first, then pitch, and
     * then a half turn about Z. The half turn negates X and Y, so model +Y points toward a smaller
     * screen Y, which is up, as the gizmo shows.
     */
    static Quaternionf rotation(float yaw, float pitch) {
        return new Quaternionf().rotateZ((float) Math.PI).rotateX(pitch).rotateY(yaw);
    }

    private Vector3f centeredTranslation(Quaternionf rotation) {
        return centeredTranslation(rotation, panX, panY);
    }

    /**
     * Rotates the geometry center and subtracts it, so the center lands at the origin before the
     * pan is added on X and Y. For example, with zero yaw and pitch, a center of (0, 0.5, 0)
     * rotates to (0, -0.5, 0) and gives (panX, panY + 0.5, 0).
     */
    private Vector3f centeredTranslation(Quaternionf rotation, float cameraPanX, float cameraPanY) {
        Vector3f center = geometry == null ? new Vector3f() : geometry.center();
        Vector3f rotatedCenter = center.rotate(rotation, new Vector3f());
        return new Vector3f(
                cameraPanX - rotatedCenter.x,
                cameraPanY - rotatedCenter.y,
                -rotatedCenter.z);
    }

    /**
     * Depends only on the largest model dimension, so zoom never moves the camera.
     */
    private float cameraDistance() {
        return Texture3DCamera.distanceFor(geometry == null ? 1.0f : geometry.largestDimension());
    }

    private float modelScale() {
        return modelScale(zoom);
    }

    /**
     * Pixels per model unit: 68 percent of the shorter viewport side times zoom, divided by the
     * largest dimension. For example, a 200x150 viewport at zoom 1 with a largest dimension of 1
     * gives 102. Without geometry the render-state box is used instead, at least 0.25.
     */
    private float modelScale(float requestedZoom) {
        float largest = geometry == null
                ? Math.max(0.25f, Math.max(
                renderState == null ? 1.0f : renderState.boundingBoxWidth,
                renderState == null ? 1.0f : renderState.boundingBoxHeight))
                : geometry.largestDimension();
        return Math.min(bounds.width(), bounds.height()) * 0.68f * requestedZoom / largest;
    }

    /**
     * One twelfth of the shorter side, kept between 8 and 24; a 150 pixel side gives 12.
     */
    private int framePadding() {
        return Math.max(8, Math.min(24, Math.min(bounds.width(), bounds.height()) / 12));
    }

    /**
     * Screen-space box of every vertex under the current rotation but at the requested zoom and
     * pan, which lets frameModel test candidate values without applying them. With no geometry the
     * box is returned as created, with nothing added.
     */
    private CrlViewportFit.Bounds projectedBounds(
            float requestedZoom, float requestedPanX, float requestedPanY) {
        CrlViewportFit.Bounds projected = new CrlViewportFit.Bounds();
        if (geometry == null) return projected;
        Quaternionf rotation = rotation();
        Matrix4f transform = new Matrix4f()
                .translation(centeredTranslation(rotation, requestedPanX, requestedPanY))
                .rotate(rotation);
        float scale = modelScale(requestedZoom);
        float distance = cameraDistance();
        for (Texture3DProjection.Surface surface : geometry.surfaces()) {
            for (Texture3DProjection.Vertex vertex : surface.vertices()) {
                Texture3DProjection.ProjectedPoint point = Texture3DProjection.project(
                        vertex, transform, scale, distance, bounds.centerX(), bounds.centerY());
                projected.include(point.x(), point.y());
            }
        }
        return projected;
    }

    /**
     * Outlines every edge of each paintable surface whose object key matches, joining the last
     * vertex back to the first through the modulo.
     */
    private void drawFocusedObject(GuiGraphicsExtractor graphics,
                                   Matrix4f transform, float scale, float distance) {
        if (focusedObject == null || geometry == null) return;
        for (Texture3DProjection.Surface surface : geometry.surfaces()) {
            if (!surface.paintable() || !objectKeyOf(surface.key()).equals(focusedObject)) continue;
            List<Texture3DProjection.Vertex> vertices = surface.vertices();
            for (int index = 0; index < vertices.size(); index++) {
                Texture3DProjection.ProjectedPoint start = Texture3DProjection.project(
                        vertices.get(index), transform, scale, distance, bounds.centerX(), bounds.centerY());
                Texture3DProjection.ProjectedPoint end = Texture3DProjection.project(
                        vertices.get((index + 1) % vertices.size()), transform, scale, distance,
                        bounds.centerX(), bounds.centerY());
                drawLine(graphics, Math.round(start.x()), Math.round(start.y()),
                        Math.round(end.x()), Math.round(end.y()), 0xFF5DA8FF);
            }
        }
    }

    /**
     * Uses the same pick as pick(), so the highlighted face is the one a paint action would hit.
     * Only the first surface with the hit key is outlined. draw calls this only when geometry is
     * non-null.
     */
    private void drawHoveredSurface(GuiGraphicsExtractor graphics,
            Matrix4f transform, float scale, float distance, int mouseX, int mouseY) {
        Texture3DProjection.Hit hit = Texture3DProjection.pick(
                geometry.surfaces(), transform, scale, distance,
                bounds.centerX(), bounds.centerY(), mouseX, mouseY);
        if (hit == null) return;
        for (Texture3DProjection.Surface surface : geometry.surfaces()) {
            if (!surface.key().equals(hit.surfaceKey())) continue;
            List<Texture3DProjection.Vertex> vertices = surface.vertices();
            for (int index = 0; index < vertices.size(); index++) {
                Texture3DProjection.ProjectedPoint start = Texture3DProjection.project(
                        vertices.get(index), transform, scale, distance, bounds.centerX(), bounds.centerY());
                Texture3DProjection.ProjectedPoint end = Texture3DProjection.project(
                        vertices.get((index + 1) % vertices.size()), transform, scale, distance,
                        bounds.centerX(), bounds.centerY());
                drawLine(graphics, Math.round(start.x()), Math.round(start.y()),
                        Math.round(end.x()), Math.round(end.y()), 0xFFFFFF70);
            }
            return;
        }
    }

    /**
     * Centered seven pixels below the viewport top.
     */
    private void drawViewportNotice(GuiGraphicsExtractor graphics) {
        if (statusMessage.getString().isBlank()) return;
        graphics.centeredText(minecraft.font, statusMessage,
                bounds.centerX(), bounds.top() + 7, statusColor);
    }

    /**
     * Fixed 25 and 27 pixel offsets from the bottom-right corner; axisAt uses the same offsets so
     * hover tests match the drawing. Each basis vector is turned by the view rotation and its Z is
     * dropped. A hovered axis is drawn white.
     */
    private void drawAxisGizmo(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int originX = bounds.right() - 25;
        int originY = bounds.bottom() - 27;
        Quaternionf rotation = rotation();
        Axis hoveredAxis = axisAt(mouseX, mouseY);
        drawAxis(graphics, originX, originY, Axis.X.vector().rotate(rotation),
                "X", 0xFFFF5B5B, hoveredAxis == Axis.X);
        drawAxis(graphics, originX, originY, Axis.Y.vector().rotate(rotation),
                "Y", 0xFF70DC70, hoveredAxis == Axis.Y);
        drawAxis(graphics, originX, originY, Axis.Z.vector().rotate(rotation),
                "Z", 0xFF6FA8FF, hoveredAxis == Axis.Z);
        graphics.fill(originX - 1, originY - 1, originX + 2, originY + 2, 0xFFFFFFFF);
    }

    /**
     * The line reaches 16 pixels per unit of projected length and the label sits at 22, so an axis
     * pointing at the viewer shrinks to the origin with its label on top. The dark fill behind the
     * label keeps it readable over the model.
     */
    private void drawAxis(GuiGraphicsExtractor graphics, int originX, int originY,
                          Vector3f axis, String label, int color, boolean hovered) {
        int endX = originX + Math.round(axis.x * 16.0f);
        int endY = originY + Math.round(axis.y * 16.0f);
        drawLine(graphics, originX, originY, endX, endY, hovered ? 0xFFFFFFFF : color);
        Font font = minecraft.font;
        int labelCenterX = originX + Math.round(axis.x * 22.0f);
        int labelCenterY = originY + Math.round(axis.y * 22.0f);
        int labelX = labelCenterX - font.width(label) / 2;
        int labelY = labelCenterY - font.lineHeight / 2;
        graphics.fill(labelX - 1, labelY - 1, labelX + font.width(label) + 1,
                labelY + font.lineHeight, 0xD0181A1E);
        if (hovered) {
            graphics.outline(labelX - 3, labelY - 3,
                    font.width(label) + 6, font.lineHeight + 5,
                    0xFFFFFFFF);
        }
        graphics.text(font, label, labelX, labelY, color);
    }

    /**
     * Inside a label box, padded by 4 pixels, the score is the squared distance to the label
     * center. Line hits count only for lines at least 4 pixels long and within 4 pixels (a squared
     * distance of 16), and they score 100 plus that distance, so any label score under 100 beats
     * them. The lowest score wins.
     */
    private Axis axisAt(double mouseX, double mouseY) {
        int originX = bounds.right() - 25;
        int originY = bounds.bottom() - 27;
        Quaternionf rotation = rotation();
        Axis closest = null;
        double closestScore = Double.POSITIVE_INFINITY;
        for (Axis axis : Axis.values()) {
            Vector3f projected = axis.vector().rotate(rotation);
            int endX = originX + Math.round(projected.x * 16.0f);
            int endY = originY + Math.round(projected.y * 16.0f);
            int labelCenterX = originX + Math.round(projected.x * 22.0f);
            int labelCenterY = originY + Math.round(projected.y * 22.0f);
            int labelWidth = minecraft.font.width(axis.name());
            Bounds labelBounds = new Bounds(
                    labelCenterX - labelWidth / 2 - 4,
                    labelCenterY - minecraft.font.lineHeight / 2 - 4,
                    labelWidth + 8,
                    minecraft.font.lineHeight + 8);
            double score;
            if (labelBounds.contains(mouseX, mouseY)) {
                double deltaX = mouseX - labelCenterX;
                double deltaY = mouseY - labelCenterY;
                score = deltaX * deltaX + deltaY * deltaY;
            } else if (Math.hypot(endX - originX, endY - originY) >= 4.0) {
                double lineDistance = distanceSquaredToSegment(
                        mouseX, mouseY, originX, originY, endX, endY);
                if (lineDistance > 16.0) continue;
                score = 100.0 + lineDistance;
            } else {
                continue;
            }
            if (score < closestScore) {
                closestScore = score;
                closest = axis;
            }
        }
        return closest;
    }

    /**
     * Hits count only where the projection parameter is between 0.2 and 1.25. This skips the
     * crowded stretch near the shared origin and reaches a little past the tip. For example, from
     * (0, 0) to (16, 0), the point (8, 3) has parameter 0.5 and returns 9. A zero-length segment
     * never matches.
     */
    private static double distanceSquaredToSegment(
            double pointX, double pointY, double startX, double startY, double endX, double endY) {
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double lengthSquared = deltaX * deltaX + deltaY * deltaY;
        if (lengthSquared == 0.0) return Double.POSITIVE_INFINITY;
        double progress = ((pointX - startX) * deltaX + (pointY - startY) * deltaY)
                / lengthSquared;
        if (progress < 0.2 || progress > 1.25) return Double.POSITIVE_INFINITY;
        double nearestX = startX + progress * deltaX;
        double nearestY = startY + progress * deltaY;
        double distanceX = pointX - nearestX;
        double distanceY = pointY - nearestY;
        return distanceX * distanceX + distanceY * distanceY;
    }

    /**
     * Draws a one-pixel-high rectangle of the rounded length, rotated about the start point by
     * atan2. The push and pop keep the rotation from reaching later drawing. The length is at
     * least 1, so even coincident points paint a pixel.
     */
    private void drawLine(GuiGraphicsExtractor graphics,
                          int startX, int startY, int endX, int endY, int color) {
        float deltaX = endX - startX;
        float deltaY = endY - startY;
        int length = Math.max(1, Math.round((float) Math.hypot(deltaX, deltaY)));
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(startX, startY);
        pose.rotate((float) Math.atan2(deltaY, deltaX));
        graphics.fill(0, 0, length, 1, color);
        pose.popMatrix();
    }

    /**
     * Safe to call twice, because the flag makes later calls return at once. It unregisters
     * whatever render state is current, which may be null if no model was ever built.
     */
    @Override
    public void close() {
        if (closed) return;
        Texture3DRenderHook.unregister(renderState);
        Texture3DGridRenderer.unregister(renderState);
        Texture3DCamera.unregister(renderState);
        liveTexture.close();
        closed = true;
    }

    /**
     * A NaN value passes through unchanged, because Math.min and Math.max both return NaN.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Right and bottom are exclusive in contains. The centers use integer division, so a width of
     * 15 starting at 0 has centerX 7.
     */
    record Bounds(int left, int top, int width, int height) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }

        int centerX() {
            return left + width / 2;
        }

        int centerY() {
            return top + height / 2;
        }

        boolean contains(double x, double y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }
    }

    record PaintHit(TexturePaintModel.PixelPoint point, String surfaceKey) {}

    /**
     * Block hits use the raw 0..16 mapping from modelHit. Other targets are clamped to 0..16 on
     * each axis.
     */
    record ModelHit(float x, float y, float z, CrlBlockModel.Facing facing) {}

    /**
     * vector() builds a new Vector3f on each call, so rotating the result in place never changes
     * the enum's values.
     */
    enum Axis {
        X(1.0f, 0.0f, 0.0f),
        Y(0.0f, 1.0f, 0.0f),
        Z(0.0f, 0.0f, 1.0f);

        private final float x;
        private final float y;
        private final float z;

        Axis(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vector3f vector() {
            return new Vector3f(x, y, z);
        }
    }
}

package com.solvara.client;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public final class ModelEditorScreen extends Screen {
    private Rect R_VIEWPORT;

    private final Screen parent;
    private final CrlModelEditorSession session;
    private final SaveHandler saveHandler;
    private final boolean embedded;
    private final Runnable closeHandler;

    private Component status;
    private int statusColor = -7764089;
    private long statusUntil;

    private double yaw = DEFAULT_YAW;
    private double pitch = DEFAULT_PITCH;
    private double zoom = 1.0D;
    private double panX;
    private double panY;
    private boolean perspective = true;
    private boolean showGrid = true;
    private static final double DEFAULT_YAW = Math.toRadians(38.0D);
    private static final double DEFAULT_PITCH = Math.toRadians(-24.0D);

    private record Point(double x, double y, double depth) {}

    private record TexturePatch(
            Point topLeft,
            Point topRight,
            Point bottomLeft,
            Point bottomRight,
            float minimumU,
            float maximumU,
            float minimumV,
            float maximumV
    ) {}

    private record ProjectedFace(int elementIndex, CrlBlockModel.Facing facing, List<Point> points, List<ModelPoint> modelPoints,
            double depth, String texture, boolean frontFacing, float[] uv, int textureRotation,
            boolean doubleSided, boolean shaded) {}

    private final Map<String, String> inheritedTextures;

    static String resolveTextureReference(String reference, Map<String, String> own, Map<String, String> inherited) {
        String current = reference;
        // At most 8 "#" hops are followed, so a cycle such as "#a" -> "#b" -> "#a" ends instead of
        // looping; own textures win over inherited ones at every hop.
        for (int hop = 0; hop < 8 && current != null && current.startsWith("#"); hop++) {
            String variable = current.substring(1);
            String next = own.get(variable);
            current = next != null ? next : inherited.get(variable);
        }
        // A chain that is still a "#" variable after 8 hops, or that hits an undefined variable,
        // resolves to null rather than to a variable name.
        return current == null || current.startsWith("#") ? null : current;
    }

    private String textureFor(String variable) {
        String own = session.model().textures().get(variable);
        return own != null ? own : inheritedTextures.get(variable);
    }

    private Identifier resolvedFaceTexture(String reference) {
        String resolved = resolvedTextureReference(reference);
        return resolved == null ? null : previewFor(resolved);
    }

    private static String textureReferenceToPng(String textureReference) {
        if (textureReference == null || textureReference.isBlank() || textureReference.startsWith("#")) {
            return null;
        }
        try {
            // A reference without a namespace falls back to "minecraft", so "block/stone" becomes
            // "minecraft:textures/block/stone.png".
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

    private void drawTexturedFace(GuiGraphicsExtractor graphics, ProjectedFace face, Identifier texture, int shade) {
        List<Point> corners = face.points();
        // Perspective faces are split into a 4x4 grid of affine patches so the texture roughly
        // follows the projected quad; orthographic faces stay parallelograms and need only one
        // patch.
        int steps = perspective ? 4 : 1;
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
                // When the projected patch is mirrored, its left and right corners and its U range
                // are both swapped, so the blit keeps a non-negative winding and the image is not
                // flipped.
                if (reversesGuiWinding(topLeft, topRight, bottomLeft)) {
                    Point swap = topLeft;
                    topLeft = topRight;
                    topRight = swap;
                    bottomLeft = patch.bottomRight();
                    float swapU = textureU0;
                    textureU0 = textureU1;
                    textureU1 = swapU;
                }

                // The pose maps the unit square onto the parallelogram spanned by top-left,
                // top-right and bottom-left, so the 1x1 blit below lands on the patch; the push
                // and pop keep the transform from leaking into the next patch.
                pose.pushMatrix();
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
            // The shade value becomes the alpha byte of a black fill, so a larger shade gives a
            // darker overlay.
            fillPolygon(graphics, corners, shade << 24);
        }
    }

    /**
     * Builds one grid cell: screen corners come from bilinear interpolation of the face, texture
     * corners from the rotated face UV, and each screen corner is paired with the source corner
     * nearest to each UV-bounds extreme, so rotation and UV flips pick the matching screen points.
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
        // The orElse defaults never apply, because the source list always holds four points.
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

    static boolean reversesGuiWinding(double topLeftX, double topLeftY,
            double topRightX, double topRightY,
            double bottomLeftX, double bottomLeftY) {
        double uX = topRightX - topLeftX;
        double uY = topRightY - topLeftY;
        double vX = bottomLeftX - topLeftX;
        double vY = bottomLeftY - topLeftY;
        // This is the 2D cross product of the two edges; a negative value means the edges are in
        // mirrored order in GUI space, where y grows downwards.
        return uX * vY - uY * vX < 0.0D;
    }

    /**
     * On an exact tie the lower index is kept, because only a strictly smaller distance replaces
     * the current corner.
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
     * Model UVs are in 0..16 texel units; for example 8 becomes 0.5. Any array that is not exactly
     * four values is treated as absent.
     */
    private static float[] normalisedUv(CrlBlockModel.Face face) {
        float[] uv = face == null ? null : face.uv();
        return uv == null || uv.length != 4
                ? null
                : new float[]{uv[0] / 16.0F, uv[1] / 16.0F, uv[2] / 16.0F, uv[3] / 16.0F};
    }

    private static float[] faceUv(ProjectedFace face) {
        // A face without UVs maps the full texture, 0..1 in both axes.
        return face.uv() == null ? new float[]{0.0F, 0.0F, 1.0F, 1.0F} : face.uv();
    }

    private static TexturePaintModel.UvPoint textureUv(ProjectedFace face, double localU, double localV) {
        float[] uv = rotatedFaceUv(faceUv(face), face.textureRotation(), localU, localV);
        return new TexturePaintModel.UvPoint(uv[0], uv[1]);
    }

    static float[] rotatedFaceUv(float[] uv, int rotation, double localU, double localV) {
        float[] bounds = uv == null || uv.length != 4
                ? new float[]{0.0F, 0.0F, 1.0F, 1.0F}
                : uv;
        double u = clamp(localU, 0.0D, 1.0D);
        double v = clamp(localV, 0.0D, 1.0D);
        // Rotation is taken in whole quarter turns, and floorMod lets negative values wrap: -90
        // behaves as 270. Values between multiples of 90 round toward zero, so 135 acts as 90.
        switch (Math.floorMod(rotation / 90, 4)) {
            case 1 -> {
                double previousU = u;
                // For a 90 degree turn, local (u, v) = (0, 0) samples at (1, 0) of the UV bounds.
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
     * Corners are expected in the order top-left, top-right, bottom-right, bottom-left, and at
     * least four of them. Depth is dropped because the result is only used for 2D drawing.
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

    private int textureColor(String texture, int alpha) {
        // The hue comes from the texture name's hash, so the same texture always gets the same
        // placeholder colour, and floorMod keeps a negative hash within 0..359.
        int hash = texture == null ? 0x777777 : texture.hashCode();
        float hue = Math.floorMod(hash, 360) / 360.0F;
        int rgb = Color.HSBtoRGB(hue, 0.45F, 0.78F) & 0x00FFFFFF;
        return (alpha << 24) | rgb;
    }

    private String inferredTexturePath() {
        Identifier id = Identifier.parse(session.resourceId());
        String path = id.getPath();
        // Turns a model resource id such as "ns:models/block/x.json" into "ns:block/x".
        if (path.startsWith("models/")) {
            path = path.substring("models/".length());
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }
        return id.getNamespace() + ":" + path;
    }

    private String selectedTextureReference() {
        CrlBlockModel.Face face = session.selectedFaceValue();
        if (face == null || face.texture() == null || face.texture().isBlank()) {
            return null;
        }
        return face.texture();
    }

    private static float parseFloat(String value) {
        float parsed = Float.parseFloat(value);
        if (!Float.isFinite(parsed)) {
            throw new NumberFormatException("Value must be finite.");
        }
        return parsed;
    }

    private static int parseBrushSize(String value) {
        int parsed = Integer.parseInt(value);
        // Brush sizes outside 1..48 are reported through the same NumberFormatException path as
        // text that is not a number.
        if (parsed < 1 || parsed > 48) {
            throw new NumberFormatException("Brush dimensions must be between 1 and 48.");
        }
        return parsed;
    }

    /**
     * These are the only element rotation angles that snapping accepts.
     */
    private static final float[] ROTATION_ANGLES = {-45.0F, -22.5F, 0.0F, 22.5F, 45.0F};

    private static float nearestLegalAngle(float angle) {
        float nearest = ROTATION_ANGLES[0];
        float distance = Math.abs(angle - nearest);
        for (float candidate : ROTATION_ANGLES) {
            float candidateDistance = Math.abs(angle - candidate);
            // The comparison is strict, so an angle exactly halfway between two candidates snaps
            // to the lower one; 11.25 gives 0.
            if (candidateDistance < distance) {
                nearest = candidate;
                distance = candidateDistance;
            }
        }
        return nearest;
    }

    private static String format(float value) {
        // Whole numbers print without a decimal point. Other values keep at most three decimals
        // with trailing zeros removed, so 0.5 prints as "0.5".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        String formatted = String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
        return formatted;
    }

    private static String message(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private void setStatus(Component status, int color) {
        this.status = status;
        statusColor = color;
        // Zero marks a status that never expires; only setTransientStatus sets an expiry time.
        statusUntil = 0L;
    }

    private void setTransientStatus(Component status, int color, long millis) {
        setStatus(status, color);
        statusUntil = System.currentTimeMillis() + millis;
    }

    @Override
    public void tick() {
        super.tick();
        expireStatus();
    }

    void expireStatus() {
        // Runs from tick, so a transient status goes back to "ready" within about one tick after
        // its time is up.
        if (statusUntil > 0L && System.currentTimeMillis() > statusUntil) {
            statusUntil = 0L;
            setStatus(Component.translatable("combinedresourceloader.model_editor.ready"), -7764089);
        }
    }

    private void showError(RuntimeException exception) {
        setStatus(Component.translatable("combinedresourceloader.model_editor.error", message(exception)), 0xFFE06060);
    }

    @Override
    public void onClose() {
        // If the pending field edit does not commit, the screen stays open so the input is not
        // lost.
        if (!commitField()) {
            return;
        }
        if (!session.isDirty()) {
            finish();
            return;
        }
        try {
            // markSaved is reached only after a save that did not throw. On failure the screen
            // stays open with an error and the session stays dirty.
            saveHandler.save(session.model().toJson());
            session.markSaved();
        } catch (IOException | RuntimeException exception) {
            setStatus(Component.translatable("combinedresourceloader.model_editor.save_failed", message(exception)), 0xFFE06060);
            return;
        }
        finish();
    }

    private void finish() {
        // An embedded editor hands closing to its owner instead of replacing the current screen.
        if (closeHandler != null) {
            closeHandler.run();
        } else {
            minecraft.setScreenAndShow(parent);
        }
    }

    Texture3DViewport.Bounds embeddedViewportBounds() {
        return new Texture3DViewport.Bounds(R_VIEWPORT.x(), R_VIEWPORT.y(), R_VIEWPORT.w(), R_VIEWPORT.h());
    }

    void drawEmbeddedViewport(GuiGraphicsExtractor graphics) {
        if (!activeGridVisible()) {
            fillRect(graphics, R_VIEWPORT, 0xFF171819);
        }
        drawViewport(graphics);
    }

    boolean orbitSharedViewport(double mouseX, double mouseY, double dragX, double dragY) {
        if (!embeddedViewportContains(mouseX, mouseY)) {
            return false;
        }
        orbit(dragX, dragY);
        return true;
    }

    private void orbit(double dragX, double dragY) {
        yaw -= dragX * 0.012D;
        // Pitch is held within plus or minus 90 degrees so the camera cannot flip over the pole;
        // yaw is left unbounded.
        pitch = clamp(pitch - dragY * 0.012D, -Math.PI / 2.0D, Math.PI / 2.0D);
    }

    boolean panSharedViewport(double mouseX, double mouseY, double dragX, double dragY) {
        if (!embeddedViewportContains(mouseX, mouseY)) {
            return false;
        }
        panX += dragX;
        panY += dragY;
        return true;
    }

    boolean scrollSharedViewport(double mouseX, double mouseY, double verticalScroll) {
        if (!embeddedViewportContains(mouseX, mouseY) || verticalScroll == 0.0D) {
            return false;
        }
        // Each scroll step multiplies zoom by 1.12 or 0.89, limited to the range 0.15..8.
        zoom = clamp(zoom * (verticalScroll > 0.0D ? 1.12D : 0.89D), 0.15D, 8.0D);
        return true;
    }

    /**
     * Zoom is left unchanged here; only the angles and the pan are reset.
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

    void toggleSharedGrid() {
        showGrid = !showGrid;
    }

    boolean sharedGridVisible() {
        return showGrid;
    }

    boolean hasUnsavedModelChanges() {
        return session.isDirty();
    }

    boolean embeddedViewportContains(double x, double y) {
        // Shared viewport input is handled only in embedded mode, so a standalone screen ignores
        // these calls.
        return embedded && R_VIEWPORT.holds(x, y);
    }
}

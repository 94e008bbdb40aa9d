/*
 * Turns a block-model JSON document into editable objects, lets callers change them, then writes
 * them back out and can report problems through validate(). Each level (model, element, face,
 * outliner group) keeps the keys it does not map in its own extras object, deep-copied on the way
 * in and out. parse is the only source of a populated model, and toJson writes the current state.
 * The outliner refers to elements by list position. When the source had "groups", addElement,
 * replaceElement and removeElement rewrite those positions so that the outliner tracks the list.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Minecraft block-model document, held as data rather than literal JSON text.
 *
 * <p>Parsing keeps every field it does not understand. Those extras ride along untouched and are
 * written back out on save.
 */
public final class CrlBlockModel {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The six faces a Minecraft element can carry, in the order the format lists them. */
    public enum Facing {
        /**
         * The declaration order sets the ordinals that facesUsing reports as face indices (NORTH
         * is 0, UP is 4, DOWN is 5), so reordering these constants changes that output.
         */
        NORTH, EAST, SOUTH, WEST, UP, DOWN;

        public String key() {
            // Locale.ROOT keeps the result the same under any default locale, so UP always gives
            // "up".
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matching is exact and case-sensitive, so "North" finds nothing.
         */
        public static Facing byKey(String key) {
            for (Facing facing : values()) {
                if (facing.key().equals(key)) return facing;
            }
            // A null result tells parseElement to skip that face key.
            return null;
        }
    }

    /** One face of one element, after the standard shape: uv, texture, cullface, rotation. */
    public static final class Face {

        /**
         * A null value means the face had no uv. Such a face is read back with exactly four values
         * and written only when non-null.
         */
        private float[] uv; // {x1, y1, x2, y2}
        private String texture;
        private String cullface;
        /**
         * A rotation of 0 is never written, so an explicit 0 and an absent rotation look the same
         * after a save.
         */
        private int rotation; // degrees: 0, 90, 180, or 270
        /**
         * A boxed Integer so that "absent" (null) differs from tintindex 0, which is written.
         */
        private Integer tintindex;

        /**
         * Face keys that parseFace does not map land here and are written after the known ones.
         */
        private final JsonObject extras = new JsonObject();

        public float[] uv() {
            // A copy is handed out, so changing the returned array does not alter the face.
            return uv == null ? null : uv.clone();
        }

        public void setUv(float[] value) {
            this.uv = value == null ? null : value.clone();
        }

        public String texture() {
            return texture;
        }

        public void setTexture(String value) {
            this.texture = value;
        }

        public String cullface() {
            return cullface;
        }

        public void setCullface(String value) {
            this.cullface = value;
        }

        public int rotation() {
            return rotation;
        }

        public void setRotation(int value) {
            this.rotation = value;
        }

        public Integer tintIndex() {
            return tintindex;
        }

        public void setTintIndex(Integer value) {
            this.tintindex = value;
        }

        /**
         * Copies uv and extras deeply, so a duplicated element's faces can be edited without
         * affecting the source.
         */
        private Face copy() {
            Face face = new Face();
            face.uv = uv == null ? null : uv.clone();
            face.texture = texture;
            face.cullface = cullface;
            face.rotation = rotation;
            face.tintindex = tintindex;
            for (var entry : extras.entrySet()) {
                face.extras.add(entry.getKey(), entry.getValue().deepCopy());
            }
            return face;
        }
    }

    /** An element's rotation: an angle about one axis through an origin point. */
    public static final class Rotation {

        private float angle;
        private String axis; // "x", "y", "z"
        private float[] origin; // {x, y, z}
        private boolean rescale;

        /**
         * A null origin defaults to the block centre {8, 8, 8}. parseElement passes null when
         * "origin" is missing, so the written output always carries one.
         */
        public Rotation(float angle, String axis, float[] origin, boolean rescale) {
            this.angle = angle;
            this.axis = axis;
            this.origin = origin == null ? new float[] {8f, 8f, 8f} : origin.clone();
            this.rescale = rescale;
        }

        public float angle() {
            return angle;
        }

        public void setAngle(float value) {
            this.angle = value;
        }

        public String axis() {
            return axis;
        }

        public void setAxis(String value) {
            this.axis = value;
        }

        public float[] origin() {
            return origin.clone();
        }

        public void setOrigin(float[] value) {
            // Unlike the constructor, this does not default a null: clone() on null throws
            // NullPointerException.
            this.origin = value.clone();
        }

        public boolean rescale() {
            return rescale;
        }

        public void setRescale(boolean value) {
            this.rescale = value;
        }

        private Rotation copy() {
            // Goes through the constructor, which clones origin, so the two rotations never share
            // an array.
            return new Rotation(angle, axis, origin, rescale);
        }
    }

    /** A single cube in the model. */
    public static final class Element {

        private String name;
        /**
         * The default cube spans a full block, 0 to 16 on every axis.
         */
        private float[] from = new float[] {0, 0, 0};
        private float[] to = new float[] {16, 16, 16};
        private Rotation rotation;
        /**
         * A null value means unset and is omitted on output.
         */
        private Boolean shade;
        /**
         * Insertion order is kept, so faces are written back in the order they were parsed or
         * added.
         */
        private final Map<Facing, Face> faces = new LinkedHashMap<>();
        private final JsonObject extras = new JsonObject();

        public String name() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public float[] from() {
            return from.clone();
        }

        public void setFrom(float[] value) {
            this.from = value.clone();
        }

        public float[] to() {
            return to.clone();
        }

        public void setTo(float[] value) {
            this.to = value.clone();
        }

        public Rotation rotation() {
            return rotation;
        }

        public void setRotation(Rotation value) {
            this.rotation = value;
        }

        public Boolean shade() {
            return shade;
        }

        public void setShade(Boolean value) {
            this.shade = value;
        }

        /**
         * Returns the live map. Faces put or removed here change the element directly.
         */
        public Map<Facing, Face> faces() {
            return faces;
        }

        public Face face(Facing facing) {
            return faces.get(facing);
        }

        /** The element's size along each axis. */
        public float[] size() {
            // Example: from {2, 0, 2} and to {14, 8, 14} give {12, 8, 12}. An inverted axis gives
            // a negative size.
            return new float[] {to[0] - from[0], to[1] - from[1], to[2] - from[2]};
        }

        /** Inflates the cube symmetrically. Negative values shrink it back. */
        public void inflate(float amount) {
            // Each axis grows by twice the amount. Inflating 0..16 by 1 gives -1..17, and a large
            // amount can push coordinates outside the range that validate accepts.
            for (int axis = 0; axis < 3; axis++) {
                from[axis] -= amount;
                to[axis] += amount;
            }
        }

        /**
         * A deep copy: arrays, rotation, faces and extras are all fresh, so the copy and the
         * original can be edited independently.
         */
        public Element copy() {
            Element copy = new Element();
            copy.name = name;
            copy.from = from.clone();
            copy.to = to.clone();
            copy.rotation = rotation == null ? null : rotation.copy();
            copy.shade = shade;
            for (var entry : faces.entrySet()) {
                copy.faces.put(entry.getKey(), entry.getValue().copy());
            }
            for (var entry : extras.entrySet()) {
                copy.extras.add(entry.getKey(), entry.getValue().deepCopy());
            }
            return copy;
        }
    }

    /**
     * One entry in the model's outliner. Indices point into {@link #elements}, not into names.
     */
    public sealed interface OutlinerEntry permits ElementRef, Group {}

    /** A reference to an element by index. */
    public record ElementRef(int index) implements OutlinerEntry {}

    /** A folder of further entries. */
    public static final class Group implements OutlinerEntry {

        private String name;
        /**
         * A live list that can mix element references and nested groups to any depth.
         */
        private final List<OutlinerEntry> children = new ArrayList<>();
        /**
         * Group keys other than name and children are kept here.
         */
        private final JsonObject extras = new JsonObject();

        public String name() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public List<OutlinerEntry> children() {
            return children;
        }
    }

    /** A problem found by {@link #validate()}. {@code code} is stable and machine readable. */
    public record Problem(String code, String detail) {}

    /**
     * These four fields are null when absent and are written only when set.
     */
    private String parent;
    private Boolean ambientOcclusion;
    private String guiLight;
    private String renderType;

    /**
     * Maps a texture variable name (without '#') to its reference. Insertion order is kept for
     * output.
     */
    private final Map<String, String> textures = new LinkedHashMap<>();

    private final List<Element> elements = new ArrayList<>();

    private final List<OutlinerEntry> outliner = new ArrayList<>();
    /**
     * Only parse sets this, and only when "groups" was present, even if that array was empty.
     * While it is false, the outliner is neither written nor updated by the editing methods.
     */
    private boolean hasOutliner; // whether the source had one, so output can omit it

    /**
     * Top-level keys that parse does not map, including "credit", which toJsonObject writes first.
     */
    private final JsonObject extras = new JsonObject();

    public String parent() {
        return parent;
    }

    public void setParent(String value) {
        this.parent = value;
    }

    public Boolean ambientOcclusion() {
        return ambientOcclusion;
    }

    public void setAmbientOcclusion(Boolean value) {
        this.ambientOcclusion = value;
    }

    public String guiLight() {
        return guiLight;
    }

    public void setGuiLight(String value) {
        this.guiLight = value;
    }

    public String renderType() {
        return renderType;
    }

    public void setRenderType(String value) {
        this.renderType = value;
    }

    public Map<String, String> textures() {
        return textures;
    }

    public List<Element> elements() {
        return elements;
    }

    public List<OutlinerEntry> outliner() {
        return outliner;
    }

    /** True when the model draws its own cubes rather than inheriting them from a parent. */
    public boolean hasOwnGeometry() {
        // An "elements" array that was present but empty also counts as no geometry.
        return !elements.isEmpty();
    }

    /**
     * Malformed JSON makes Gson's parser throw. A known key whose value has the wrong JSON type
     * makes the matching getAs call throw, so parse fails rather than skipping the key.
     */
    public static CrlBlockModel parse(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("A block model must be a JSON object.");
        }
        JsonObject object = root.getAsJsonObject();
        CrlBlockModel model = new CrlBlockModel();

        // Keys are handled in source order, and any key not listed below falls through to extras.
        for (var entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            switch (key) {
                case "parent" -> model.parent = value.getAsString();
                case "ambientocclusion" -> model.ambientOcclusion = value.getAsBoolean();
                case "gui_light" -> model.guiLight = value.getAsString();
                case "render_type" -> model.renderType = value.getAsString();
                case "textures" -> {
                    for (var texture : value.getAsJsonObject().entrySet()) {
                        model.textures.put(texture.getKey(), texture.getValue().getAsString());
                    }
                }
                case "elements" -> {
                    for (JsonElement element : value.getAsJsonArray()) {
                        model.elements.add(parseElement(element.getAsJsonObject()));
                    }
                }
                // The flag is set before the loop, so an empty groups array still marks the model
                // as having an outliner.
                case "groups" -> {
                    model.hasOutliner = true;
                    for (JsonElement child : value.getAsJsonArray()) {
                        model.outliner.add(parseOutliner(child));
                    }
                }
                default -> model.extras.add(key, value.deepCopy());
            }
        }
        return model;
    }

    private static Element parseElement(JsonObject object) {
        Element element = new Element();
        for (var entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            switch (key) {
                case "name" -> element.name = value.getAsString();
                case "from" -> element.from = floats(value.getAsJsonArray(), 3);
                case "to" -> element.to = floats(value.getAsJsonArray(), 3);
                case "shade" -> element.shade = value.getAsBoolean();
                case "rotation" -> {
                    JsonObject rotation = value.getAsJsonObject();
                    // A missing part of the rotation gets a default: angle 0, axis "y", the centre
                    // origin, and no rescale.
                    element.rotation = new Rotation(
                            rotation.has("angle") ? rotation.get("angle").getAsFloat() : 0f,
                            rotation.has("axis") ? rotation.get("axis").getAsString() : "y",
                            rotation.has("origin") ? floats(rotation.getAsJsonArray("origin"), 3) : null,
                            rotation.has("rescale") && rotation.get("rescale").getAsBoolean()
                    );
                }
                case "faces" -> {
                    for (var face : value.getAsJsonObject().entrySet()) {
                        // Face keys that are not one of the six directions are skipped rather than
                        // stored.
                        Facing facing = Facing.byKey(face.getKey());
                        if (facing != null) {
                            element.faces.put(facing, parseFace(face.getValue().getAsJsonObject()));
                        }
                    }
                }
                default -> element.extras.add(key, value.deepCopy());
            }
        }
        return element;
    }

    private static Face parseFace(JsonObject object) {
        Face face = new Face();
        for (var entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            switch (key) {
                // Always read as four values, padded with zeros or trimmed by floats().
                case "uv" -> face.uv = floats(value.getAsJsonArray(), 4);
                case "texture" -> face.texture = value.getAsString();
                case "cullface" -> face.cullface = value.getAsString();
                case "rotation" -> face.rotation = value.getAsInt();
                case "tintindex" -> face.tintindex = value.getAsInt();
                default -> face.extras.add(key, value.deepCopy());
            }
        }
        return face;
    }

    private static OutlinerEntry parseOutliner(JsonElement element) {
        // A bare number is a position in the elements list: 3 refers to the fourth element. Any
        // other value must be a group object.
        if (element.isJsonPrimitive()) {
            return new ElementRef(element.getAsInt());
        }
        JsonObject object = element.getAsJsonObject();
        Group group = new Group();
        for (var entry : object.entrySet()) {
            if (entry.getKey().equals("name")) {
                group.name = entry.getValue().getAsString();
            } else if (entry.getKey().equals("children")) {
                for (JsonElement child : entry.getValue().getAsJsonArray()) {
                    group.children.add(parseOutliner(child));
                }
            } else {
                group.extras.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return group;
    }

    /**
     * Always returns exactly count values. A shorter array leaves trailing zeros, and extra entries
     * are ignored, so {1, 2} read for 3 gives {1, 2, 0}.
     */
    private static float[] floats(JsonArray array, int count) {
        float[] result = new float[count];
        for (int i = 0; i < count && i < array.size(); i += 1) {
            result[i] = array.get(i).getAsFloat();
        }
        return result;
    }

    /** The model back out as JSON, pretty-printed. */
    public String toJson() {
        return GSON.toJson(toJsonObject());
    }

    JsonObject toJsonObject() {
        // Output key order is: credit, parent, ambientocclusion, gui_light, render_type, textures,
        // the remaining extras, elements, then groups.
        JsonObject root = new JsonObject();

        // The credit entry is kept with the extras but written first.
        if (extras.has("credit")) {
            root.add("credit", extras.get("credit").deepCopy());
        }
        if (parent != null) root.addProperty("parent", parent);
        if (ambientOcclusion != null) root.addProperty("ambientocclusion", ambientOcclusion);
        if (guiLight != null) root.addProperty("gui_light", guiLight);
        if (renderType != null) root.addProperty("render_type", renderType);

        // An empty texture map is left out entirely rather than written as {}.
        if (!textures.isEmpty()) {
            JsonObject textureObject = new JsonObject();
            textures.forEach(textureObject::addProperty);
            root.add("textures", textureObject);
        }

        // Extras come before elements.
        for (var entry : extras.entrySet()) {
            if (!entry.getKey().equals("credit")) {
                root.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }

        // An empty element list is omitted, so "elements": [] read from a source is not written
        // back.
        if (!elements.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Element element : elements) array.add(elementJson(element));
            root.add("elements", array);
        }

        // Written whenever the source had groups, even if the outliner is now empty.
        if (hasOutliner) {
            JsonArray array = new JsonArray();
            for (OutlinerEntry entry : outliner) array.add(outlinerJson(entry));
            root.add("groups", array);
        }

        return root;
    }

    /**
     * from and to are always written. angle, axis and origin are written whenever a rotation
     * exists, while rescale appears only when true. Element extras come before faces.
     */
    private static JsonObject elementJson(Element element) {
        JsonObject object = new JsonObject();
        if (element.name != null) object.addProperty("name", element.name);
        object.add("from", numbers(element.from));
        object.add("to", numbers(element.to));
        if (element.rotation != null) {
            JsonObject rotation = new JsonObject();
            rotation.add("angle", number(element.rotation.angle));
            rotation.addProperty("axis", element.rotation.axis);
            rotation.add("origin", numbers(element.rotation.origin));
            if (element.rotation.rescale) rotation.addProperty("rescale", true);
            object.add("rotation", rotation);
        }
        if (element.shade != null) object.addProperty("shade", element.shade);
        for (var entry : element.extras.entrySet()) {
            object.add(entry.getKey(), entry.getValue().deepCopy());
        }

        JsonObject faces = new JsonObject();
        for (var entry : element.faces.entrySet()) {
            faces.add(entry.getKey().key(), faceJson(entry.getValue()));
        }
        // Always present, as {} for an element with no faces.
        object.add("faces", faces);
        return object;
    }

    private static JsonObject faceJson(Face face) {
        JsonObject object = new JsonObject();
        if (face.uv != null) object.add("uv", numbers(face.uv));
        if (face.texture != null) object.addProperty("texture", face.texture);
        if (face.rotation != 0) object.addProperty("rotation", face.rotation);
        if (face.cullface != null) object.addProperty("cullface", face.cullface);
        if (face.tintindex != null) object.addProperty("tintindex", face.tintindex);
        for (var entry : face.extras.entrySet()) {
            object.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return object;
    }

    private static JsonElement outlinerJson(OutlinerEntry entry) {
        if (entry instanceof ElementRef ref) {
            // Element references go back out as bare numbers, mirroring parseOutliner.
            return new JsonPrimitive(ref.index());
        }
        Group group = (Group) entry;
        JsonObject object = new JsonObject();
        if (group.name != null) object.addProperty("name", group.name);
        for (var extra : group.extras.entrySet()) {
            object.add(extra.getKey(), extra.getValue().deepCopy());
        }
        JsonArray children = new JsonArray();
        for (OutlinerEntry child : group.children) children.add(outlinerJson(child));
        // Always written, as an empty array for an empty group.
        object.add("children", children);
        return object;
    }

    /** Integral floats are written without a fraction, as "8" rather than "8.0". */
    private static JsonArray numbers(float[] values) {
        JsonArray array = new JsonArray();
        for (float value : values) array.add(number(value));
        return array;
    }

    /**
     * Example: 8f becomes 8, while 22.5f stays 22.5. Values of magnitude 1e7 or more, and NaN or
     * infinities, fail the test and keep the float form.
     */
    private static JsonPrimitive number(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e7f) {
            return new JsonPrimitive((long) value);
        }
        return new JsonPrimitive(value);
    }

    // --- editing -----------------------------------------------------------

    public Element addElement(Element element) {
        // The new element's position is size - 1 after the add. With an outliner, a reference to
        // it is appended at the top level, not inside any group. With three elements, the new one
        // gets ElementRef(3).
        elements.add(element);
        if (hasOutliner) {
            outliner.add(new ElementRef(elements.size() - 1));
        }
        return element;
    }

    /** Duplicates an element at the same position. */
    public Element duplicateElement(int index) {
        // The copy is appended at the end of the list, not next to its source, and keeps the same
        // coordinates. A bad index throws from get.
        Element source = elements.get(index);
        Element copy = source.copy();
        return addElement(copy);
    }

    /**
     * Replaces one element with several at the same index, keeping the outliner's references in
     * step.
     */
    public void replaceElement(int index, List<Element> replacements) {
        // The bounds check runs before anything changes, so a bad index leaves the model
        // untouched.
        if (index < 0 || index >= elements.size()) {
            throw new IndexOutOfBoundsException("Element index " + index + " is outside this model.");
        }
        // A null list acts like an empty one, which removes the element. List.copyOf throws
        // NullPointerException on any null entry, and that also happens before the list changes.
        List<Element> safeReplacements = replacements == null ? List.of() : List.copyOf(replacements);
        elements.remove(index);
        // Example: [A, B, C] with index 1 replaced by [X, Y] becomes [A, X, Y, C].
        elements.addAll(index, safeReplacements);

        if (hasOutliner) {
            remapAfterReplacement(outliner, index, safeReplacements.size());
        }
    }

    public void removeElement(int index) {
        // remove throws on a bad index before the outliner is touched.
        elements.remove(index);

        // The outliner refers by index, so everything after must shift down.
        if (hasOutliner) {
            remapAfterRemoval(outliner, index);
        }
    }

    private static void remapAfterRemoval(List<OutlinerEntry> entries, int removed) {
        // References to the removed position are dropped at this level first, so the shift below
        // cannot make another reference collide with one of them.
        entries.removeIf(entry -> entry instanceof ElementRef ref && ref.index() == removed);
        for (int i = 0; i < entries.size(); i += 1) {
            OutlinerEntry entry = entries.get(i);
            if (entry instanceof ElementRef ref) {
                // Example: references [0, 1, 2] after removing 1 become [0, 1].
                if (ref.index() > removed) entries.set(i, new ElementRef(ref.index() - 1));
            } else {
                // Recurses into every group. A group that is emptied stays in place.
                remapAfterRemoval(((Group) entry).children(), removed);
            }
        }
    }

    private static void remapAfterReplacement(List<OutlinerEntry> entries, int replaced, int replacementCount) {
        // The position advances by hand, because entries are inserted and removed while the loop
        // runs.
        for (int position = 0; position < entries.size(); ) {
            OutlinerEntry entry = entries.get(position);
            if (entry instanceof ElementRef ref) {
                // Example: references [0, 1, 2] with 1 replaced by three elements give [0, 1, 2,
                // 3, 4]. The old 1 expands to 1, 2 and 3, and the old 2 shifts to 4.
                if (ref.index() == replaced) {
                    if (replacementCount == 0) {
                        // With no replacements the reference is removed. The position stays put
                        // because the next entry slides into it.
                        entries.remove(position);
                        continue;
                    }
                    entries.set(position, new ElementRef(replaced));
                    for (int offset = 1; offset < replacementCount; offset += 1) {
                        entries.add(position + offset, new ElementRef(replaced + offset));
                    }
                    // Skips the references just inserted, so they are not checked again and
                    // shifted a second time by the rule below.
                    position += replacementCount;
                    continue;
                }
                if (ref.index() > replaced) {
                    // Later positions shift by count - 1. A count of 1 leaves them unchanged, and
                    // a count of 0 shifts them down by one, as in a removal.
                    entries.set(position, new ElementRef(ref.index() + replacementCount - 1));
                }
            } else {
                remapAfterReplacement(((Group) entry).children(), replaced, replacementCount);
            }
            position += 1;
        }
    }

    /** Every face whose texture reference is {@code #variable}, as {element, face} index pairs. */
    public List<int[]> facesUsing(String variable) {
        // Accepts the name with or without '#': "all" and "#all" both match faces whose texture is
        // "#all".
        String reference = variable.startsWith("#") ? variable : "#" + variable;
        List<int[]> hits = new ArrayList<>();
        for (int i = 0; i < elements.size(); i += 1) {
            Element element = elements.get(i);
            for (var entry : element.faces.entrySet()) {
                if (reference.equals(entry.getValue().texture())) {
                    // The pair is {element index, Facing ordinal}, so an UP face of element 2
                    // gives {2, 4}.
                    hits.add(new int[] {i, entry.getKey().ordinal()});
                }
            }
        }
        return hits;
    }

    /**
     * Points one face at a fresh {@code #variable}, so it can change without touching its
     * neighbours. Returns the new variable name.
     */
    public String detachFaceTexture(int elementIndex, Facing facing, String textureReference) {
        // An element index out of range throws from get before the face is checked.
        Face face = elements.get(elementIndex).face(facing);
        if (face == null) {
            throw new IllegalArgumentException("That element has no " + facing.key() + " face.");
        }
        // Example: an element named "Left Arm" with the north face gives "left_arm_north". An
        // unnamed element gives "face_north".
        String base = (elements.get(elementIndex).name() == null ? "face" : sanitise(elements.get(elementIndex).name()))
                + "_" + facing.key();
        String name = base;
        int suffix = 2;
        // If the name is taken, tries "_2", "_3" and so on until a free texture variable is found.
        while (textures.containsKey(name)) {
            name = base + "_" + (suffix++);
        }
        // The new variable holds the given reference, and only this face is pointed at it.
        textures.put(name, textureReference);
        face.setTexture("#" + name);
        return name;
    }

    private static String sanitise(String value) {
        StringBuilder built = new StringBuilder();
        // Each character outside a-z and 0-9 becomes '_', and runs of '_' then collapse into one.
        // "Left  Arm!" gives "left_arm_".
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
            built.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ? c : '_');
        }
        String result = built.toString().replaceAll("_+", "_");
        // An empty name would leave nothing, so it falls back to "face".
        return result.isBlank() ? "face" : result;
    }

    // --- validation --------------------------------------------------------

    public List<Problem> validate() {
        // Reads the model without changing it and collects every problem instead of stopping at
        // the first. An empty list means nothing was found.
        List<Problem> problems = new ArrayList<>();

        for (int elementIndex = 0; elementIndex < elements.size(); elementIndex += 1) {
            Element element = elements.get(elementIndex);
            // Unnamed elements are reported by position, as "element 3".
            String name = element.name() == null ? "element " + elementIndex : element.name();

            // Checked per axis, so one element can produce up to six bounds problems and three
            // inverted ones.
            for (int axis = 0; axis < 3; axis += 1) {
                checkCoordinate(problems, name, element.from[axis]);
                checkCoordinate(problems, name, element.to[axis]);
                if (element.to[axis] < element.from[axis]) {
                    problems.add(new Problem("inverted", name + ": 'to' is smaller than 'from'."));
                }
            }

            if (element.rotation != null) {
                // Angles are matched within a small tolerance, so a value read as 22.50001 still
                // passes.
                if (!isLegalAngle(element.rotation.angle)) {
                    problems.add(new Problem("angle", name + ": rotation must be -45, -22.5, 0, 22.5 or 45 degrees."));
                }
                String axis = element.rotation.axis;
                if (axis == null || !(axis.equals("x") || axis.equals("y") || axis.equals("z"))) {
                    problems.add(new Problem("axis", name + ": rotation axis must be x, y or z."));
                }
            }

            for (var entry : element.faces.entrySet()) {
                Face face = entry.getValue();
                String faceName = name + " (" + entry.getKey().key() + ")";

                int rotation = face.rotation();
                if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
                    problems.add(new Problem("face_rotation", faceName + ": rotation must be 0, 90, 180 or 270."));
                }

                String texture = face.texture();
                if (texture == null) {
                    problems.add(new Problem("no_texture", faceName + ": no texture assigned."));
                } else if (texture.startsWith("#") && !textures.containsKey(texture.substring(1)) && parent == null) {
                    problems.add(new Problem("unknown_texture", faceName + ": '" + texture + "' is not defined in this model."));
                }
            }
        }
        return problems;
    }

    private static void checkCoordinate(List<Problem> problems, String elementName, float value) {
        // Both ends are inclusive: -16 and 32 pass, and -16.5 does not.
        if (value < MIN_COORDINATE || value > MAX_COORDINATE) {
            problems.add(new Problem("bounds", elementName + ": coordinates must stay between -16 and 32."));
        }
    }

    private static boolean isLegalAngle(float angle) {
        for (float legal : LEGAL_ANGLES) {
            // The tolerance absorbs float rounding in angles that were parsed or computed.
            if (Math.abs(angle - legal) < 1e-4f) return true;
        }
        return false;
    }

    private static final float[] LEGAL_ANGLES = new float[] {-45f, -22.5f, 0f, 22.5f, 45f};

    private static final float MIN_COORDINATE = -16f;

    private static final float MAX_COORDINATE = 32f;
}

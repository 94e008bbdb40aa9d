/*
 * Maps a texture resource id to up to 32 blocks, items or entities whose 3D models can preview it.
 * resolve first filters ids with supports3D, then picks a strategy by texture folder. Block
 * textures are looked up in a lazily built index of each block state's model textures, with item
 * name matching as a fallback. Item, model and trim textures are scored against item ids. Entity
 * textures are scored against entity type ids, with a small table of block-entity items as a
 * fallback. The block index is shared static state, rebuilt whenever the client's model manager
 * instance changes.
 */
package com.solvara.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public final class Texture3DTargetResolver {
    /**
     * Cap on results: resolve trims its output to this, and addScoredTargets stops adding once the
     * map reaches it.
     */
    private static final int MAX_TARGETS = 32;
    /**
     * Each block state's model is sampled with every seed here and the returned texture ids are
     * unioned, so a texture returned for any of these seeds is indexed for that state.
     */
    private static final long[] MODEL_SAMPLE_SEEDS = {0L, 1L, 42L, 918273645L};
    /**
     * Guards rebuilding of the two fields below; indexedModelManager records which model manager
     * blockTargetsByTexture was built from, and stays null until the first build.
     */
    private static final Object BLOCK_INDEX_LOCK = new Object();
    private static Object indexedModelManager;
    /**
     * Keys are texture resource ids exactly as the lookup returned them, not lowercased; starts
     * empty and is replaced whole by an immutable map on each rebuild.
     */
    private static Map<String, List<Target>> blockTargetsByTexture = Map.of();

    private Texture3DTargetResolver() { }

    /**
     * Accepts only parseable ids whose lowercased path ends in .png and sits under one of five
     * texture folders; for example "minecraft:textures/gui/icons.png" is rejected.
     */
    public static boolean supports3D(String resourceId) {
        Identifier texture = Identifier.tryParse(resourceId);
        if (texture == null) {
            return false;
        }
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        if (!path.endsWith(".png")) {
            return false;
        }
        return path.startsWith("textures/block/")
                || path.startsWith("textures/item/")
                || path.startsWith("textures/entity/")
                || path.startsWith("textures/models/")
                || path.startsWith("textures/trims/");
    }

    /**
     * Returns an empty list for a null client, an unparseable id or a folder that supports3D
     * rejects; otherwise returns at most MAX_TARGETS targets.
     */
    public static List<Target> resolve(Minecraft client, String resourceId) {
        Identifier texture = Identifier.tryParse(resourceId);
        if (client == null || texture == null || !supports3D(resourceId)) {
            return List.of();
        }
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        // Keep discovery order and deduplicate by target key; block textures fall back to items.
        LinkedHashMap<String, Target> targets = new LinkedHashMap<>();
        if (path.startsWith("textures/block/")) {
            // Block hits come straight from the index in registry and state order, with no
            // scoring; the lookup uses resourceId as passed, so its case must match the indexed
            // ids.
            for (Target target : blockTargets(client, resourceId)) {
                targets.putIfAbsent(target.key(), target);
            }
            if (targets.isEmpty()) {
                addScoredTargets(targets, matchingItems(resourceId));
            }
        } else if (path.startsWith("textures/item/")
                || path.startsWith("textures/models/")
                || path.startsWith("textures/trims/")) {
            addScoredTargets(targets, matchingItems(resourceId));
        } else if (path.startsWith("textures/entity/")) {
            addScoredTargets(targets, matchingEntities(resourceId));
            // Only when no entity type scores above zero does it fall back to a single item for
            // block-entity textures such as chests or signs.
            if (targets.isEmpty()) {
                addKnownBlockEntityTarget(targets, texture);
            }
        }
        // Block results are not capped while being added, so this final limit is what bounds them.
        return targets.values().stream().limit(MAX_TARGETS).toList();
    }

    /**
     * Scores how well an item id fits a texture, higher meaning closer; zero means no match,
     * including different namespaces or a non-.png path. Checks run in order and the first hit
     * wins: exact path under textures/item/ (140), file stem equal to the item's last path part
     * (120), item path appearing as a folder (100), then a stem that starts with the name plus an
     * underscore or ends with an underscore plus the name (80). Example: "minecraft:diamond_sword"
     * against "minecraft:textures/item/diamond_sword.png" gives relative path "diamond_sword" and
     * scores 140.
     */
    static int itemMatchScore(String itemId, String resourceId) {
        Identifier item = Identifier.tryParse(itemId);
        Identifier texture = Identifier.tryParse(resourceId);
        if (item == null || texture == null || !item.getNamespace().equals(texture.getNamespace())) {
            return 0;
        }
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        if (!path.endsWith(".png")) {
            return 0;
        }
        String itemPath = item.getPath().toLowerCase(Locale.ROOT);
        String itemName = lastPathPart(itemPath);
        String fileName = fileStem(path);
        // Empty for textures outside textures/item/, so the exact-path case cannot match a
        // non-empty item path there.
        String relativeItemPath = relativeTexturePath(path, "textures/item/");
        if (relativeItemPath.equals(itemPath)) {
            return 140;
        }
        if (fileName.equals(itemName)) {
            return 120;
        }
        if (path.contains("/" + itemPath + "/")) {
            return 100;
        }
        // Example: item "sword" scores 80 against stem "sword_handle" or "iron_sword", but not
        // against "swordfish", because the underscore is required.
        if (fileName.startsWith(itemName + "_") || fileName.endsWith("_" + itemName)) {
            return 80;
        }
        return 0;
    }

    /**
     * Same idea for entity types, but only textures under textures/entity/ count. Ranks: exact
     * relative path (150), name equal to the file name followed by its folders (145), stem equal
     * to the name (130), id path or name as a whole folder segment (110), underscore-joined prefix
     * or suffix (90). Example: "minecraft:textures/entity/boat/oak.png" has relative path
     * "boat/oak", reordered to "oak_boat", so entity "minecraft:oak_boat" scores 145.
     */
    static int entityMatchScore(String entityId, String resourceId) {
        Identifier entity = Identifier.tryParse(entityId);
        Identifier texture = Identifier.tryParse(resourceId);
        if (entity == null || texture == null || !entity.getNamespace().equals(texture.getNamespace())) {
            return 0;
        }
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        if (!path.startsWith("textures/entity/") || !path.endsWith(".png")) {
            return 0;
        }
        String entityPath = entity.getPath().toLowerCase(Locale.ROOT);
        String entityName = lastPathPart(entityPath);
        String relativePath = relativeTexturePath(path, "textures/entity/");
        String fileName = fileStem(path);
        if (relativePath.equals(entityPath)) {
            return 150;
        }
        if (entityName.equals(reorderedEntityTextureName(relativePath))) {
            return 145;
        }
        if (fileName.equals(entityName)) {
            return 130;
        }
        // Whole-segment check: "cow" matches relative path "cow/red" but not "cowboy/red".
        if (containsPathSegment(relativePath, entityPath) || containsPathSegment(relativePath, entityName)) {
            return 110;
        }
        if (fileName.startsWith(entityName + "_") || fileName.endsWith("_" + entityName)) {
            return 90;
        }
        return 0;
    }

    /**
     * Builds or refreshes the index first, then returns that texture's block targets, or an empty
     * list if no indexed model uses it.
     */
    private static List<Target> blockTargets(Minecraft client, String resourceId) {
        ensureBlockIndex(client);
        return blockTargetsByTexture.getOrDefault(resourceId, List.of());
    }

    /**
     * The model manager is compared by identity: a new manager instance triggers a full rescan of
     * every block state, while the same instance returns at once without locking.
     */
    private static void ensureBlockIndex(Minecraft client) {
        var modelManager = client.getModelManager();
        if (indexedModelManager == modelManager) {
            return;
        }
        synchronized (BLOCK_INDEX_LOCK) {
            // Re-checked under the lock so a caller that waited while another thread finished the
            // build does not build again.
            if (indexedModelManager == modelManager) {
                return;
            }
            long startedAt = System.nanoTime();
            Map<String, LinkedHashMap<String, Target>> mutableIndex = new LinkedHashMap<>();
            int failedStates = 0;
            for (Block block : BuiltInRegistries.BLOCK) {
                Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    // States whose render shape is anything other than MODEL are skipped, so they
                    // never appear in the index.
                    if (state.getRenderShape() != RenderShape.MODEL) {
                        continue;
                    }
                    try {
                        Set<String> textureIds = new LinkedHashSet<>();
                        for (long seed : MODEL_SAMPLE_SEEDS) {
                            textureIds.addAll(BlockTextureLookup.texturesFor(client, state, seed));
                        }
                        // One target is made per state, but entries are keyed by block id with
                        // putIfAbsent, so only the first state of a block to use a given texture
                        // is kept for it.
                        Target target = Target.block(blockId, block.getName(), state);
                        for (String textureId : textureIds) {
                            mutableIndex.computeIfAbsent(textureId, ignored -> new LinkedHashMap<>())
                                    .putIfAbsent(blockId.toString(), target);
                        }
                    } catch (RuntimeException exception) {
                        // A state whose lookup throws is counted and skipped; the scan continues,
                        // and the count is appended to the log line.
                        failedStates++;
                    }
                }
            }
            Map<String, List<Target>> finishedIndex = new LinkedHashMap<>();
            // Both the per-texture lists and the outer map are copied into unmodifiable
            // collections before being published.
            mutableIndex.forEach((textureId, targets) -> finishedIndex.put(textureId, List.copyOf(targets.values())));
            blockTargetsByTexture = Map.copyOf(finishedIndex);
            // Recorded last, after the new map is assigned, so later calls with this manager skip
            // the scan.
            indexedModelManager = modelManager;
            long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
            CombinedResourceLoaderClient.LOGGER.info(
                    "Indexed {} block texture links for 3D previews in {} ms{}",
                    blockTargetsByTexture.size(),
                    elapsedMs,
                    failedStates == 0 ? "" : " (" + failedStates + " model states skipped)");
        }
    }

    /**
     * Scores every registered item against the texture and keeps those above zero. They are sorted
     * by descending score, then by id string, so equal scores come out in a stable alphabetical
     * order.
     */
    private static List<ScoredTarget> matchingItems(String resourceId) {
        List<ScoredTarget> matches = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            var itemId = BuiltInRegistries.ITEM.getKey(item);
            int score = itemMatchScore(itemId.toString(), resourceId);
            if (score > 0) {
                matches.add(new ScoredTarget(Target.item(itemId, Component.translatable(item.getDescriptionId()), item), score));
            }
        }
        matches.sort(Comparator.comparingInt(ScoredTarget::score).reversed()
                .thenComparing(match -> match.target().id().toString()));
        return matches;
    }

    /**
     * Same scan and ordering as matchingItems, applied to entity types.
     */
    private static List<ScoredTarget> matchingEntities(String resourceId) {
        List<ScoredTarget> matches = new ArrayList<>();
        for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
            var entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
            int score = entityMatchScore(entityId.toString(), resourceId);
            if (score > 0) {
                matches.add(new ScoredTarget(Target.entity(entityId, entityType.getDescription(), entityType), score));
            }
        }
        matches.sort(Comparator.comparingInt(ScoredTarget::score).reversed()
                .thenComparing(match -> match.target().id().toString()));
        return matches;
    }

    /**
     * Adds matches in the given order, so the best-scored match claims its key first; stops once
     * the map holds MAX_TARGETS entries, counting any added earlier.
     */
    private static void addScoredTargets(Map<String, Target> targets, List<ScoredTarget> matches) {
        for (ScoredTarget match : matches) {
            targets.putIfAbsent(match.target().key(), match.target());
            if (targets.size() >= MAX_TARGETS) {
                return;
            }
        }
    }

    /**
     * Maps a few block-entity texture folders to one representative item of the texture's
     * namespace. Tests run in order and only the first matching substring counts; for example
     * "textures/entity/chest/ender.png" contains "/chest/" and "ender", giving "ender_chest". Adds
     * at most one target, and nothing if no item has that exact namespace and path.
     */
    private static void addKnownBlockEntityTarget(Map<String, Target> targets, Identifier texture) {
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        String itemPath = null;
        if (path.contains("/chest/")) {
            itemPath = path.contains("ender") ? "ender_chest" : "chest";
        } else if (path.contains("/shulker")) {
            itemPath = "shulker_box";
        } else if (path.contains("/bed/")) {
            itemPath = "red_bed";
        } else if (path.contains("/sign")) {
            itemPath = "oak_sign";
        } else if (path.contains("/banner")) {
            itemPath = "white_banner";
        } else if (path.contains("/conduit")) {
            itemPath = "conduit";
        } else if (path.contains("/decorated_pot")) {
            itemPath = "decorated_pot";
        }
        if (itemPath == null) {
            return;
        }
        for (Item item : BuiltInRegistries.ITEM) {
            var itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId.getNamespace().equals(texture.getNamespace()) && itemId.getPath().equals(itemPath)) {
                Target target = Target.item(itemId, Component.translatable(item.getDescriptionId()), item);
                targets.putIfAbsent(target.key(), target);
                return;
            }
        }
    }

    /**
     * Strips the prefix and the four characters of ".png"; callers pass only paths already known
     * to end in .png. Example: "textures/item/tools/axe.png" with "textures/item/" gives
     * "tools/axe". Returns an empty string when the prefix is absent.
     */
    private static String relativeTexturePath(String path, String prefix) {
        if (!path.startsWith(prefix)) {
            return "";
        }
        return path.substring(prefix.length(), path.length() - ".png".length());
    }

    /**
     * Last path part without a .png suffix; a name without that suffix is returned unchanged.
     */
    private static String fileStem(String path) {
        String fileName = lastPathPart(path);
        return fileName.endsWith(".png") ? fileName.substring(0, fileName.length() - ".png".length()) : fileName;
    }

    /**
     * Turns "folder/sub/file" into "file_folder_sub" so textures grouped in folders can be
     * compared with ids that name the file first; a path with no folder yields just its stem.
     * Example: "boat/oak" gives "oak_boat".
     */
    static String reorderedEntityTextureName(String relativePath) {
        int slash = relativePath.lastIndexOf('/');
        if (slash < 0) {
            return fileStem(relativePath);
        }
        String folder = relativePath.substring(0, slash).replace('/', '_');
        String file = fileStem(relativePath.substring(slash + 1));
        return file + "_" + folder;
    }

    private static String lastPathPart(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Wrapping both strings in slashes makes only whole segments match, including the first and
     * last.
     */
    private static boolean containsPathSegment(String path, String segment) {
        return ("/" + path + "/").contains("/" + segment + "/");
    }

    public enum TargetKind { BLOCK, ITEM, ENTITY }

    /**
     * The factory methods set exactly one of blockState, item and entityType to match kind,
     * leaving the other two null.
     */
    public record Target(TargetKind kind,
                         Identifier id,
                         Component name,
                         BlockState blockState,
                         Item item,
                         EntityType<?> entityType) {
        private static Target block(Identifier id, Component name, BlockState blockState) {
            return new Target(TargetKind.BLOCK, id, name, blockState, null, null);
        }

        private static Target item(Identifier id, Component name, Item item) {
            return new Target(TargetKind.ITEM, id, name, null, item, null);
        }

        private static Target entity(Identifier id, Component name, EntityType<?> entityType) {
            return new Target(TargetKind.ENTITY, id, name, null, null, entityType);
        }

        /**
         * Dedup key used by resolve; including the kind keeps a block and an item with the same id
         * as separate targets.
         */
        private String key() {
            return kind + ":" + id;
        }
    }

    /**
     * Pairs a target with its match score for sorting; the score is dropped once targets go into
     * the result map.
     */
    private record ScoredTarget(Target target, int score) { }
}

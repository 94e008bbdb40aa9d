/*
 * End-to-end test of pack suggestions on a test server. A raw peer, Alex, and the joined client,
 * Steve, each suggest a pack, and Steve reverts his suggestion and submits it again. Steve is then
 * made an operator and inspects, uploads and deletes the suggestions, and changes the upload
 * policy. Results are read from toasts, ClientServerContent state and payloads in Alex's inbox.
 * The steps depend on order: both suggestions must exist before the admin screen opens, and the
 * upload removes one before delete removes the other.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.solvara.TestHost;
import com.solvara.network.CrlNetworkPayloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackSuggestionTest {
    @TempDir
    Path gameDir;

    private static String toast(GameHost host) {
        // Returns the newest toast's message, or an empty string when no toast is shown.
        var toasts = host.minecraft.gui.toastManager().toasts();
        return toasts.isEmpty() ? "" : toasts.getLast().getMessage().getString();
    }

    /**
     * Suggests Mine.zip through the suggest screen and waits for the confirmation toast.
     */
    private static void suggest(GameHost host) {
        ClientServerContent.openSuggestScreen(null);
        host.clickRow("Mine.zip");
        host.click("Done");
        host.runUntil(() -> toast(host).equals("Pack suggestion submitted."));
    }

    @Test
    void playerSuggestsAndAdminInspectsUploadsAndDeletesSuggestions() throws Exception {
        Files.write(Files.createDirectories(gameDir.resolve("resourcepacks")).resolve("Mine.zip"),
                TestFiles.texturePack("mine", "assets/minecraft/textures/block/stone.png", 0xFF0000FF));
        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            TestHost.Peer alex = host.peer("Alex", false);
            alex.await(CrlNetworkPayloads.ServerState.class);
            // Alex answers the server state with an empty pack selection before sending anything
            // else.
            alex.send(new CrlNetworkPayloads.PackSelection(List.of()));
            host.join("Steve", false);
            // The client may suggest only once the server has told it so.
            host.runUntil(ClientServerContent::maySuggest);

            suggest(host);
            ClientServerContent.openSuggestScreen(null);
            // Revert withdraws Steve's suggestion, so the two summaries counted later are Alex's
            // and Steve's second one.
            host.clickKey("combinedresourceloader.suggest_packs.revert");
            host.runUntil(() -> toast(host).equals("Pack suggestion reverted."));

            // Alex's pack is named "Alex Pack" and holds a sand texture, which the inspect screen
            // is later expected to list.
            alex.send(new CrlNetworkPayloads.SubmitImagePacks(CrlNetworkPayloads.UploadPurpose.SUGGESTION, List.of(
                    new CrlNetworkPayloads.ImagePackUpload("Alex Pack", false,
                            TestFiles.texturePack("alex", "assets/minecraft/textures/block/sand.png", -1)))));
            assertEquals("Pack suggestion submitted.", alex.await(CrlNetworkPayloads.ActionResult.class).message());
            suggest(host);

            // Only after Steve becomes an operator does the client receive the suggestion
            // summaries, two of them.
            host.server.getPlayerList().op(host.minecraft.player.getGameProfile());
            host.runUntil(() -> ClientServerContent.suggestionSummaries().size() == 2);
            ClientServerContent.openUploadScreen(null);
            host.clickKey("combinedresourceloader.suggested_packs.button");
            // Both the submitter and the pack name of each suggestion are listed.
            assertTrue(host.texts().containsAll(List.of("Alex", "Alex Pack", "Steve", "Mine.zip")), host.texts().toString());

            // Inspect opens Alex's suggestion, since the sand texture is what the inspect screen
            // shows.
            host.clickKey("combinedresourceloader.suggested_packs.inspect");
            host.runUntil(() -> host.screen() instanceof SuggestionInspectScreen);
            assertTrue(host.texts().contains("minecraft:textures/block/sand.png"), host.texts().toString());
            host.click("Done");
            assertTrue(host.screen() instanceof SuggestedPacksScreen);

            // Upload turns Alex's suggestion into a server pack with a title starting alex-pack-
            // and removes it from the suggestions, leaving one.
            host.clickKey("combinedresourceloader.suggested_packs.upload");
            host.runUntil(() -> ClientServerContent.packs().size() == 1);
            assertTrue(ClientServerContent.packs().getFirst().title().startsWith("alex-pack-"));
            host.runUntil(() -> ClientServerContent.suggestionSummaries().size() == 1);
            // Delete removes Steve's remaining suggestion, so his name leaves the list.
            host.clickKey("combinedresourceloader.suggested_packs.delete");
            host.runUntil(() -> ClientServerContent.suggestionSummaries().isEmpty());
            assertFalse(host.texts().contains("Steve"));

            // The "-" click and the upload-as-one toggle together give the expected policy, which
            // must reach Alex in a SuggestionState.
            host.click("-");
            host.click(Component.translatable("combinedresourceloader.upload_policy.upload_as_one",
                    CommonComponents.optionStatus(false)).getString());
            CrlNetworkPayloads.UploadPolicy changed = new CrlNetworkPayloads.UploadPolicy(3996, CrlNetworkPayloads.MAX_UPLOAD_BYTES, true);
            host.runUntil(() -> alex.inbox.stream().anyMatch(payload -> payload instanceof CrlNetworkPayloads.SuggestionState state
                    && state.uploadPolicy().equals(changed)));
            // The toggle's label now shows it on.
            assertTrue(host.widget(w -> w.getMessage().getString().equals(Component.translatable(
                    "combinedresourceloader.upload_policy.upload_as_one", CommonComponents.optionStatus(true)).getString())).visible);
        }
    }
}

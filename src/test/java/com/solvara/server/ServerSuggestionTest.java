/*
 * Walks pack suggestions through their life on a running test server: an operator turns
 * suggestions off and on, two players submit, the operator inspects one and uploads it into the
 * server's pack folder, a player reverts and resubmits their own, and the operator deletes it.
 * Each step goes through payloads and is judged by the ActionResult message or the SuggestionState
 * that follows.
 */
package com.solvara.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.TestFiles;
import com.solvara.TestHost;
import com.solvara.network.CrlNetworkPayloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSuggestionTest {
    @TempDir
    Path gameDir;

    /**
     * Completes a join with an empty selection and returns once SuggestionState has arrived, so
     * the peer has finished configuration before the test acts.
     */
    private static TestHost.Peer join(TestHost host, String name, boolean operator) {
        TestHost.Peer peer = host.connect(name, true, operator);
        peer.await(CrlNetworkPayloads.ServerState.class);
        peer.send(new CrlNetworkPayloads.PackSelection(List.of()));
        peer.await(CrlNetworkPayloads.SuggestionState.class);
        return peer;
    }

    /**
     * Clearing the inbox first makes the await return the reply to this payload, not an
     * ActionResult left from an earlier step.
     */
    private static CrlNetworkPayloads.ActionResult act(TestHost.Peer peer, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        peer.inbox.clear();
        peer.send(payload);
        return peer.await(CrlNetworkPayloads.ActionResult.class);
    }

    private static CrlNetworkPayloads.SubmitImagePacks suggestion(String title) {
        return new CrlNetworkPayloads.SubmitImagePacks(CrlNetworkPayloads.UploadPurpose.SUGGESTION, List.of(
                new CrlNetworkPayloads.ImagePackUpload(title, false,
                        TestFiles.texturePack(title, "assets/minecraft/textures/block/dirt.png", 0xFF123456))));
    }

    @Test
    void suggestionIsSubmittedInspectedUploadedDeletedAndReverted() throws Exception {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            TestHost.Peer steve = join(host, "Steve", false);
            TestHost.Peer alex = join(host, "Alex", false);
            assertEquals("Pack suggestions disabled.", act(admin, new CrlNetworkPayloads.SetSuggestionsEnabled(false)).message());
            assertEquals("Pack suggestions are disabled on this server.", act(steve, suggestion("Early")).message());
            act(admin, new CrlNetworkPayloads.SetSuggestionsEnabled(true));

            assertEquals("Pack suggestion submitted.", act(steve, suggestion("Steve Pack")).message());
            // Cleared so that the SuggestionState awaited below is one sent after Alex's
            // submission, which must then list both players.
            admin.inbox.clear();
            assertEquals("Pack suggestion submitted.", act(alex, suggestion("Alex Pack")).message());
            CrlNetworkPayloads.SuggestionState state = admin.await(CrlNetworkPayloads.SuggestionState.class);
            assertEquals(2, state.suggestions().size());

            admin.inbox.clear();
            // Suggestion commands name the suggesting player by profile id.
            admin.send(new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.INSPECT, steve.profile.id()));
            CrlNetworkPayloads.SuggestionDetails details = admin.await(CrlNetworkPayloads.SuggestionDetails.class);
            assertEquals("Steve", details.playerName());
            assertEquals("Steve Pack", details.packs().getFirst().title());

            assertEquals("Uploaded 1 suggested server pack(s).",
                    act(admin, new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.UPLOAD, steve.profile.id())).message());
            // The pack folder starts empty in this test, so one file means the upload wrote
            // exactly the suggested pack.
            assertEquals(1, Files.list(gameDir.resolve("CRL/texturepack")).count());

            // Alex reverts their own suggestion without operator rights; submitting again
            // afterwards must succeed.
            assertEquals("Pack suggestion reverted.",
                    act(alex, new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.REVERT, alex.profile.id())).message());
            assertTrue(act(alex, suggestion("Again")).success());
            assertEquals("Pack suggestion deleted.",
                    act(admin, new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.DELETE, alex.profile.id())).message());
            assertTrue(admin.await(CrlNetworkPayloads.SuggestionState.class).suggestions().isEmpty());
        }
    }
}

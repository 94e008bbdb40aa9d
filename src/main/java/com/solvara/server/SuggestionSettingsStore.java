/*
 * Holds two server-wide settings, whether suggestions are enabled and the upload policy, each
 * persisted in its own file under CRL. The getters read volatile fields without locking, while the
 * synchronized save methods write a temporary file, move it over the real one and only then update
 * the field, so a failed write keeps the old value.
 */
package com.solvara.server;

import com.solvara.network.CrlNetworkPayloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class SuggestionSettingsStore {
    private final Path enabledPath;
    private final Path policyPath;
    private volatile boolean enabled;
    private volatile CrlNetworkPayloads.UploadPolicy uploadPolicy;

    SuggestionSettingsStore(Path serverDirectory) throws IOException {
        this.enabledPath = serverDirectory.resolve("CRL/suggestions-enabled.txt");
        this.policyPath = serverDirectory.resolve("CRL/upload-policy.properties");
        // A missing file means enabled; otherwise the trimmed text must equal "true" ignoring
        // case, so " TRUE\n" enables and "yes" disables.
        this.enabled = !Files.isRegularFile(this.enabledPath)
                || Boolean.parseBoolean(Files.readString(this.enabledPath).trim());
        this.uploadPolicy = this.loadPolicy();
    }

    boolean enabled() {
        return this.enabled;
    }

    CrlNetworkPayloads.UploadPolicy uploadPolicy() {
        return this.uploadPolicy;
    }

    synchronized void save(boolean enabled) throws IOException {
        Files.createDirectories(this.enabledPath.getParent());
        var temporary = this.enabledPath.resolveSibling(this.enabledPath.getFileName() + ".tmp");
        Files.writeString(temporary, Boolean.toString(enabled));
        Files.move(temporary, this.enabledPath, StandardCopyOption.REPLACE_EXISTING);
        this.enabled = enabled;
    }

    synchronized void savePolicy(CrlNetworkPayloads.UploadPolicy policy) throws IOException {
        Files.createDirectories(this.policyPath.getParent());
        var properties = new Properties();
        // These keys must match the ones loadPolicy reads back.
        properties.setProperty("maxTextures", Integer.toString(policy.maxTextures()));
        properties.setProperty("maxBytes", Long.toString(policy.maxBytes()));
        properties.setProperty("allowWholePacks", Boolean.toString(policy.allowWholePacks()));
        var temporary = this.policyPath.resolveSibling(this.policyPath.getFileName() + ".tmp");
        try (var output = Files.newOutputStream(temporary)) {
            properties.store(output, "Combined Resource Loader upload policy");
        }
        Files.move(temporary, this.policyPath, StandardCopyOption.REPLACE_EXISTING);
        this.uploadPolicy = policy;
    }

    private CrlNetworkPayloads.UploadPolicy loadPolicy() {
        var defaults = CrlNetworkPayloads.UploadPolicy.DEFAULT;
        if (!Files.isRegularFile(this.policyPath)) return defaults;
        var properties = new Properties();
        try (var input = Files.newInputStream(this.policyPath)) {
            properties.load(input);
            // A missing maxTextures or maxBytes key makes parseInt or parseLong throw
            // NumberFormatException, which falls back to the defaults, but a missing
            // allowWholePacks key just reads as false.
            return new CrlNetworkPayloads.UploadPolicy(
                    Integer.parseInt(properties.getProperty("maxTextures")),
                    Long.parseLong(properties.getProperty("maxBytes")),
                    Boolean.parseBoolean(properties.getProperty("allowWholePacks"))
            );
        } catch (IOException | IllegalArgumentException exception) {
            return defaults;
        }
    }
}

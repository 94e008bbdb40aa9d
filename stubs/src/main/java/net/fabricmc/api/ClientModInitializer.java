// Stand-in for the host's (Fabric Loader's) interface of the same name: no part of the mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

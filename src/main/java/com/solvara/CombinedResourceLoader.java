/*
 * Registers the mod's network payload definitions first and then the server-side networking
 * handlers, both once during mod initialization, in that order.
 */
package com.solvara;

import com.solvara.network.CrlNetworkPayloads;
import com.solvara.server.ServerCrlNetworking;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CombinedResourceLoader implements ModInitializer {
    public static final String MOD_ID = "combinedresourceloader";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        CrlNetworkPayloads.register();
        ServerCrlNetworking.register();
    }
}

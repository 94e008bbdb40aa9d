// Stand-in for the host's (Fabric Loader's) enum of the same name: no part of the mod.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}

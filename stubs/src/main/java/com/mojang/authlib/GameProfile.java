// Stand-in for the host's (authlib's) class of the same name: no part of the mod.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}

// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level.block.state;

import java.util.List;

/** The states an owner (a block) can be in. */
public class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(List<S> states) {
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return states;
    }
}

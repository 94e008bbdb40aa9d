// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Key codes and the game's key names ("key.keyboard.f6"). */
public final class InputConstants {
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_C = GLFW.GLFW_KEY_C;
    public static final int KEY_D = GLFW.GLFW_KEY_D;
    public static final int KEY_S = GLFW.GLFW_KEY_S;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_X = GLFW.GLFW_KEY_X;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y;
    public static final int KEY_Z = GLFW.GLFW_KEY_Z;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final Key UNKNOWN = new Key("key.keyboard.unknown", GLFW.GLFW_KEY_UNKNOWN);

    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Integer, Key> BY_CODE = new HashMap<>();

    static {
        for (char letter = 'a'; letter <= 'z'; letter++) {
            add(String.valueOf(letter), GLFW.GLFW_KEY_A + letter - 'a');
        }
        for (int digit = 0; digit <= 9; digit++) {
            add(String.valueOf(digit), GLFW.GLFW_KEY_0 + digit);
            add("keypad." + digit, GLFW.GLFW_KEY_KP_0 + digit);
        }
        for (int function = 1; function <= 25; function++) {
            add("f" + function, GLFW.GLFW_KEY_F1 + function - 1);
        }
        String[] names = {"space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal",
                "left.bracket", "backslash", "right.bracket", "grave.accent", "escape", "enter", "tab", "backspace",
                "insert", "delete", "right", "left", "down", "up", "page.up", "page.down", "home", "end",
                "caps.lock", "scroll.lock", "num.lock", "print.screen", "pause", "keypad.decimal", "keypad.divide",
                "keypad.multiply", "keypad.subtract", "keypad.add", "keypad.enter", "keypad.equal", "left.shift",
                "left.control", "left.alt", "left.win", "right.shift", "right.control", "right.alt", "right.win", "menu"};
        int[] codes = {GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_APOSTROPHE, GLFW.GLFW_KEY_COMMA, GLFW.GLFW_KEY_MINUS,
                GLFW.GLFW_KEY_PERIOD, GLFW.GLFW_KEY_SLASH, GLFW.GLFW_KEY_SEMICOLON, GLFW.GLFW_KEY_EQUAL,
                GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_BACKSLASH, GLFW.GLFW_KEY_RIGHT_BRACKET,
                GLFW.GLFW_KEY_GRAVE_ACCENT, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB,
                GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_INSERT, GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_RIGHT,
                GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP,
                GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END, GLFW.GLFW_KEY_CAPS_LOCK,
                GLFW.GLFW_KEY_SCROLL_LOCK, GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_PRINT_SCREEN, GLFW.GLFW_KEY_PAUSE,
                GLFW.GLFW_KEY_KP_DECIMAL, GLFW.GLFW_KEY_KP_DIVIDE, GLFW.GLFW_KEY_KP_MULTIPLY,
                GLFW.GLFW_KEY_KP_SUBTRACT, GLFW.GLFW_KEY_KP_ADD, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_KP_EQUAL,
                GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT,
                GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL,
                GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_KEY_RIGHT_SUPER, GLFW.GLFW_KEY_MENU};
        for (int index = 0; index < names.length; index++) {
            add(names[index], codes[index]);
        }
        BY_NAME.put(UNKNOWN.getName(), UNKNOWN);
    }

    private static void add(String name, int code) {
        Key key = new Key("key.keyboard." + name, code);
        BY_NAME.put(key.getName(), key);
        BY_CODE.put(code, key);
    }

    private InputConstants() {
    }

    /**
     * A code missing from the table gives UNKNOWN in this stub, unlike the game, which makes a
     * keyboard key for such a code.
     */
    public static Key getKey(KeyEvent event) {
        return BY_CODE.getOrDefault(event.key(), UNKNOWN);
    }

    /**
     * Only keyboard names are known here, so a key.mouse name throws, while the game also resolves
     * mouse buttons.
     */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return key;
    }

    public static final class Key {
        private final String name;
        private final int value;

        private Key(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * The name shown is the last dotted part in upper case, so left.shift shows as SHIFT; the
         * game instead gives a translated name.
         */
        public Component getDisplayName() {
            String shown = name.substring(name.lastIndexOf('.') + 1);
            return Component.literal(shown.toUpperCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

/*
 * A static initializer rebuilds three key strings by XOR-ing each character of an encoded literal.
 * The map class then stores one entry under each of those keys, and each value comes from its own
 * call to un._access$000().
 */
package com.apptimize;

import java.util.HashMap;

final class l1 extends HashMap<String, String> {

    private static final String[] keys;

    // Decodes the three map keys with a repeating five-value XOR key.
    static {
        String[] decodedKeys = new String[3];
        String encoded = "";
        // step drives the three passes. Step -1 stores into slot 0 and moves to step 0 and slot 1;
        // step 0 stores slot 1 and moves to step 1 and slot 2; step 1 stores slot 2 and leaves the
        // loop.
        int step = -1;
        int slot = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            // When pending is set, the character at pos still has to be XOR-ed. Short inputs start
            // with it set, and longer ones reach the same state after one pass through the bounds
            // check.
            if (length <= 1) {
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char c2 = chars[pos];
                        char c;
                        // The key value depends on the character index modulo 5, so index 7 uses
                        // the case 2 value and index 10 starts the cycle again.
                        switch (keyIndex % 5) {
                            case 0:
                                c = '\u0050';
                                break;
                            case 1:
                                c = '\u005a';
                                break;
                            case 2:
                                c = '\u0039';
                                break;
                            case 3:
                                c = '\u0034';
                                break;
                            default:
                                c = 'd';
                                break;
                        }
                        chars[pos] = (char) (c2 ^ c);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    // When pos reaches the length, every character has been processed, and the
                    // result is interned before it is stored.
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decodedKeys[slot] = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            decodedKeys[slot] = decoded;
                            break decode;
                        default:
                            decodedKeys[slot] = decoded;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue decode;
                    }
                }
                pending = 1;
            }
        }
        keys = decodedKeys;
    }

    l1() {
        // Because this is a HashMap, keys that came out equal would collapse into one entry
        // holding the last value put.
        put(keys[2], un._access$000());
        put(keys[0], un._access$000());
        put(keys[1], un._access$000());
    }
}

/*
 * Maps integer key codes to a second numbering scheme, returning UNKNOWN (0) for codes with no
 * entry. Runs of consecutive codes are handled by offset arithmetic: letters 'A'..'Z', digits
 * '1'..'9' and three numeric blocks. The remaining individual codes go through the switch. The
 * class is stateless with static access only.
 */
package io.github.obredor.momentum.input;

public final class LegacyKeyCodes {
    public static final int UNKNOWN = 0;

    private LegacyKeyCodes() {
    }

    public static int toScancode(int key) {
        // Offset mapping keeps order within a run: 'C' (67) gives 4 + 2 = 6, and 295 gives 58 + 5
        // = 63.
        if (key >= 'A' && key <= 'Z') return 4 + (key - 'A');
        // '0' (48) is not in this run; the switch maps it separately to 39, right after '9' at 38.
        if (key >= '1' && key <= '9') return 30 + (key - '1');
        if (key >= 290 && key <= 301) return 58 + (key - 290);
        if (key >= 302 && key <= 313) return 104 + (key - 302);
        if (key >= 321 && key <= 329) return 89 + (key - 321);
        return switch (key) {
            case 32 -> 44;
            case 39 -> 52;
            case 44 -> 54;
            case 45 -> 45;
            case 46 -> 55;
            case 47 -> 56;
            case 48 -> 39;
            case 59 -> 51;
            case 61 -> 46;
            case 91 -> 47;
            case 92 -> 49;
            case 93 -> 48;
            case 96 -> 53;
            case 256 -> 41;
            case 257 -> 40;
            case 258 -> 43;
            case 259 -> 42;
            case 260 -> 73;
            case 261 -> 76;
            case 262 -> 79;
            case 263 -> 80;
            case 264 -> 81;
            case 265 -> 82;
            case 266 -> 75;
            case 267 -> 78;
            case 268 -> 74;
            case 269 -> 77;
            case 280 -> 57;
            case 281 -> 71;
            case 282 -> 83;
            case 283 -> 70;
            case 284 -> 72;
            case 320 -> 98;
            case 330 -> 99;
            case 331 -> 84;
            case 332 -> 85;
            case 333 -> 86;
            case 334 -> 87;
            case 335 -> 88;
            case 336 -> 103;
            case 340 -> 225;
            case 341 -> 224;
            case 342 -> 226;
            case 343 -> 227;
            case 344 -> 229;
            case 345 -> 228;
            case 346 -> 230;
            case 347 -> 231;
            case 348 -> 101;
            // Any code not covered, including negatives, yields 0.
            default -> UNKNOWN;
        };
    }
}

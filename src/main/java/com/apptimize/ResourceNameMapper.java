/*
 * Maps resource names through a fixed override table, falling back to the name itself, and exposes
 * a base string built from a prefix. Static initialization sets the prefix before the base,
 * because withPrefix reads the prefix field.
 */
package com.apptimize;

import java.util.Map;

class ResourceNameMapper {
    private static final String base;
    private static final Map<String, String> overrides;
    private static final String prefix;

    static {
        // This must run before the next line; otherwise withPrefix would read a null prefix, and
        // the base would start with the text null.
        prefix = decode("");
        base = withPrefix(decode(""));
        overrides = new NameOverrideMap();
    }

    private static String withPrefix(String suffix)
    {
        return prefix + suffix;
    }

    public static String mapName(String key)
    {
        // A key with no entry in the override table is returned unchanged.
        String name = overrides.get(key);
        if (name != null) {
            return name;
        }
        return key;
    }

    static String getBase()
    {
        return base;
    }

    /**
     * Five-key positional XOR helper with its own keys; the early return keeps the do/while from
     * indexing an empty array.
     */
    private static String decode(String encoded)
    {
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 6;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }
}

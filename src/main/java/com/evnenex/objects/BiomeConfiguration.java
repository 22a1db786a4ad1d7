/*
 * A named biome entry with an RGB color held as three ints.
 */
package com.evnenex.objects;

public class BiomeConfiguration {
    public String name;
    public Color color;

    public static class Color {
        public int red;
        public int green;
        public int blue;
    }
}

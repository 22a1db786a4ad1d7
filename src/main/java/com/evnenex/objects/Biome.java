/*
 * A named biome holding its list of colored configuration entries.
 */
package com.evnenex.objects;

import java.util.ArrayList;

public class Biome {
    public String name;
    public ArrayList<BiomeConfiguration> config;
}

/*
 * A map point of interest: a name and its image URL.
 */
package com.evnenex.objects;

public class MapPoi {
    public String name;
    public String image;
}

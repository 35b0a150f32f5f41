package com.calravel.gube.geometry.faces;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Vertex;

/**
 * triangle = 3 sided face of an object
 */
public final class Triangle extends Face {

    public Triangle(final Vertex v1, final Vertex v2, final Vertex v3) {
        // Unlike Quadrilateral, no parent shape is given and no texture coordinates are assigned.
        super(v1, v2, v3);
    }
}

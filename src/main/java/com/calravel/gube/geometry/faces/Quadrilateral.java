/*
 * Builds a four-cornered face: the parent shape and the first three vertices go to the Face
 * constructor, then the fourth vertex is registered with the parent and appended. Fixed texture
 * corners are then assigned by list position, so this must run after the fourth vertex is added.
 */
package com.calravel.gube.geometry.faces;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.geometry.Vertex;
import com.calravel.gube.util.Point;

/**
 * square = 4-sided face of an object
 */
public final class Quadrilateral extends Face {

    /**
     * Corners of the unit texture square; z is always 0.
     */
    private static final float TEXTURE_COORD_ONE = 1f;
    private static final Point TEXTURE_COORD_BL = new Point(0f, 0f, 0f);
    private static final Point TEXTURE_COORD_BR = new Point(TEXTURE_COORD_ONE, 0f, 0f);
    private static final Point TEXTURE_COORD_TL = new Point(0f, TEXTURE_COORD_ONE, 0f);
    private static final Point TEXTURE_COORD_TR = new Point(TEXTURE_COORD_ONE, TEXTURE_COORD_ONE, 0f);

    public Quadrilateral(final Shape parent, final Vertex v1, final Vertex v2, final Vertex v3, final Vertex v4) {
        super(parent, v1, v2, v3);
        // The face stores what addWorldVertex returns, not the passed v4 directly.
        this.addVertex(parent.addWorldVertex(v4));
        this.assignTextureCoords();
    }

    /**
     * Maps the four vertices to the corners of the texture.
     */
    private void assignTextureCoords() {
        // Positions 0 to 3 map to bottom-left, top-left, top-right, bottom-right, so callers pass
        // corners in that winding.
        this.mVertexList.get(0).setTextureCoord(TEXTURE_COORD_BL);
        this.mVertexList.get(1).setTextureCoord(TEXTURE_COORD_TL);
        this.mVertexList.get(2).setTextureCoord(TEXTURE_COORD_TR);
        this.mVertexList.get(3).setTextureCoord(TEXTURE_COORD_BR);
    }
}

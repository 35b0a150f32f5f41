/*
 * Builds a box aligned with the axes from its left-bottom-back corner and three extents. Eight
 * corner vertices come from getVertexTemplate, and six Quadrilateral faces are each built from
 * four of them. The box is inset by MARGIN on every side, so two equal cubes placed side by side
 * leave a gap of 2 * MARGIN between them.
 */
package com.calravel.gube.shapes;

import com.calravel.gube.geometry.Shape;
import com.calravel.gube.geometry.Vertex;
import com.calravel.gube.geometry.World;
import com.calravel.gube.geometry.faces.Quadrilateral;
import com.calravel.gube.util.Point;

/**
 * Shape = a cube
 */
public final class Cube extends Shape {

    public static final float MARGIN = 0.01f;

    /**
     * Face indices follow the order in which the constructor calls addFace, from bottom (0) to top
     * (5).
     */
    public static final int kBottom = 0;
    public static final int kFront = 1;
    public static final int kLeft = 2;
    public static final int kRight = 3;
    public static final int kBack = 4;
    public static final int kTop = 5;

    public Cube(final World world, final Point leftBottomBack, final float width, final float height, final float depth) {
        super(world);

        final float left = leftBottomBack.x + MARGIN;
        final float bottom = leftBottomBack.y + MARGIN;
        final float back = leftBottomBack.z + MARGIN;

        // Example: x = 0 and width = 1 give left = 0.01 and right = 0.01 + 1 - 0.02 = 0.99. The
        // drawn width is 0.98, centred in its cell.
        final float right = left + width - 2 * MARGIN;
        final float top = bottom + height - 2 * MARGIN;
        final float front = back + depth - 2 * MARGIN;

        // vertex order: left, bottom, back | right, top, front.
        final Vertex v1 = this.getVertexTemplate(left, bottom, back);    // left, bottom, back
        final Vertex v2 = this.getVertexTemplate(right, bottom, back);   // right, bottom, back
        final Vertex v3 = this.getVertexTemplate(left, top, back);       // left, top, back
        final Vertex v4 = this.getVertexTemplate(right, top, back);      // right, top, back
        final Vertex v5 = this.getVertexTemplate(left, bottom, front);   // left, bottom, front
        final Vertex v6 = this.getVertexTemplate(right, bottom, front);  // right, bottom, front
        final Vertex v7 = this.getVertexTemplate(left, top, front);      // left, top, front
        final Vertex v8 = this.getVertexTemplate(right, top, front);     // right, top, front

        // Each face's first vertex gets the texture's bottom-left corner, and the rest follow
        // Quadrilateral's order. Reordering the vertices here rotates or mirrors that face's
        // texture.
        this.addFace(new Quadrilateral(this, v1, v5, v6, v2)); // faces down
        this.addFace(new Quadrilateral(this, v5, v7, v8, v6)); // front
        this.addFace(new Quadrilateral(this, v1, v3, v7, v5)); // left
        this.addFace(new Quadrilateral(this, v2, v6, v8, v4)); // right
        this.addFace(new Quadrilateral(this, v1, v2, v4, v3)); // back
        this.addFace(new Quadrilateral(this, v3, v4, v8, v7)); // upward
    }

    /**
     * Cube with equal width, height and depth.
     */
    public Cube(final World world, final Point leftBottomBack, final float dimension) {
        this(world, leftBottomBack, dimension, dimension, dimension);
    }
}

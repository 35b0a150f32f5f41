package com.calravel.gube.geometry;

import com.calravel.gube.util.Vector;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A flat polygon of a shape. Its vertices keep the order given; it is drawn as triangles cut
 * from that order.
 */
public abstract class Face {

	/**
	 * The vertices of this face in the World.
	 */
	protected final List<Vertex> mVertexList = new ArrayList<Vertex>();

	protected Color mColor;

	/**
	 * Registers each template vertex with the parent, so the face owns its own world vertices.
	 */
	protected Face(final Shape parent, final Vertex v1, final Vertex v2, final Vertex v3) {
		this(parent.addWorldVertex(v1), parent.addWorldVertex(v2), parent.addWorldVertex(v3));
	}

	/**
	 * Uses the given vertices as they are.
	 */
	protected Face(final Vertex v1, final Vertex v2, final Vertex v3) {
		addVertex(v1);
		addVertex(v2);
		addVertex(v3);
	}

	protected final void addVertex(final Vertex vertex) {
		this.mVertexList.add(vertex);
	}

	public final Color getColor() {
		return this.mColor;
	}

	/**
	 * Sets the colour of the face and of its vertices; a null normal leaves the vertices without
	 * one.
	 */
	final void setColorAndNormal(final Color color, final float[] normal) {
		this.mColor = color;
		for (final Vertex vertex : this.mVertexList) {
			vertex.color = color;
			vertex.normal = (normal == null) ? null : new Vector(normal[0], normal[1], normal[2]);
		}
	}

	/**
	 * Number of indices needed to draw this face as triangles.
	 */
	final int getIndexCount() {
		return (this.mVertexList.size() - 2) * 3;
	}

	/**
	 * Puts the triangles (v0, vi, vi+1) as World vertex indices.
	 */
	final void putIndices(final ShortBuffer indexBuffer) {
		final Vertex first = this.mVertexList.get(0);
		for (int i = 1; i < this.mVertexList.size() - 1; i++) {
			indexBuffer.put(first.index);
			indexBuffer.put(this.mVertexList.get(i).index);
			indexBuffer.put(this.mVertexList.get(i + 1).index);
		}
	}

	/**
	 * Copies the current (transformed) coordinates of the vertices from the World's vertex
	 * buffer into coords at offset, 3 floats a vertex.
	 */
	public final void getVertices(final float[] coords, int offset, final IntBuffer vertexBuffer) {
		final int[] fixed = new int[3];
		for (final Vertex vertex : this.mVertexList) {
			vertex.getVertexCoords(fixed, 0, vertexBuffer);
			for (int i = 0; i < 3; i++) {
				coords[offset++] = fixed[i] / 65536.0f;
			}
		}
	}

	/**
	 * The current coordinates of all vertices, 3 floats a vertex.
	 */
	public final float[] getVertices(final IntBuffer vertexBuffer) {
		final float[] coords = new float[this.mVertexList.size() * 3];
		getVertices(coords, 0, vertexBuffer);
		return coords;
	}
}

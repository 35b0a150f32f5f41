package com.calravel.gube.geometry;

import com.calravel.gube.util.Matrix;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A solid made of faces, living in a World. It moves only by matrix transforms.
 */
public abstract class Shape {

	private static final Matrix IDENTITY = new Matrix();

	private final World mWorld;

	private final List<Face> mFaces = new ArrayList<Face>();

	/**
	 * All World vertices of this shape's faces.
	 */
	private final List<Vertex> mVertices = new ArrayList<Vertex>();

	/**
	 * The shape's own transform; null means identity.
	 */
	public Matrix mTransform = null;

	/**
	 * Own transform followed by the turning layer's, while an animation runs.
	 */
	private Matrix mAnimTransform = null;

	protected Shape(final World world) {
		this.mWorld = world;
	}

	/**
	 * A vertex that only holds a position; faces register their own copies in the World.
	 */
	protected final Vertex getVertexTemplate(final float x, final float y, final float z) {
		return new Vertex(x, y, z, -1);
	}

	/**
	 * Adds a World vertex at the template's position and returns it.
	 */
	public final Vertex addWorldVertex(final Vertex template) {
		final Vertex vertex = this.mWorld.addVertex(template.x, template.y, template.z);
		this.mVertices.add(vertex);
		return vertex;
	}

	protected final void addFace(final Face face) {
		this.mFaces.add(face);
	}

	public final List<Face> getFaces() {
		return this.mFaces;
	}

	public final boolean contains(final Face face) {
		return this.mFaces.contains(face);
	}

	/**
	 * Sets the colour of face faceIdx and copies the normal; a null normal means none.
	 */
	public final void setFaceColorAndNormal(final int faceIdx, final Color color, final float[] normal) {
		this.mFaces.get(faceIdx).setColorAndNormal(color, normal);
	}

	final int getIndexCount() {
		int count = 0;
		for (final Face face : this.mFaces) {
			count += face.getIndexCount();
		}
		return count;
	}

	final void putIndices(final ShortBuffer indexBuffer) {
		for (final Face face : this.mFaces) {
			face.putIndices(indexBuffer);
		}
	}

	public final void startAnimation() {
		this.mAnimTransform = null;
	}

	/**
	 * Writes every vertex transformed by the shape's own transform followed by the layer's.
	 */
	public final void animateTransform(final Matrix layerTransform) {
		if (this.mAnimTransform == null) {
			this.mAnimTransform = new Matrix();
		}
		this.mAnimTransform.multiply(this.mTransform != null ? this.mTransform : IDENTITY, layerTransform);
		for (final Vertex vertex : this.mVertices) {
			this.mWorld.transformVertex(vertex, this.mAnimTransform);
		}
	}

	/**
	 * The last animated transform, if any, becomes the shape's own.
	 */
	public final void endAnimation() {
		if (this.mAnimTransform != null) {
			this.mTransform = this.mAnimTransform;
		}
		this.mAnimTransform = null;
	}
}

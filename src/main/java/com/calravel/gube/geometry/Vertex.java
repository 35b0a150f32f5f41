package com.calravel.gube.geometry;

import com.calravel.gube.Gube;
import com.calravel.gube.util.Matrix;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.Vector;

import java.nio.IntBuffer;

/**
 * A Vertex is always part of the World and only transforms in the World.
 *  
 *
 */
public final class Vertex extends Point {

	/**
	 * Normal vector for this vertex.
	 */
	protected Vector normal;
	
	/**
	 * Color of this vertex.
	 */
	protected Color color;
	
	/**
	 * Texture X,Y coordinates.
	 */
	private Point textureCoord;
	
	/**
	 * Randomness to texture X,Y coordinates. 
	 */
	protected final float bufRandomX = ((float)Math.random() - 0.5F) / 25.0F;
	/**
	 * Each offset lies in [-0.02, 0.02) and is fixed per vertex, so every put of the same vertex
	 * writes the same jittered texture coords.
	 */
	protected final float bufRandomY = ((float)Math.random() - 0.5F) / 25.0F;
	
	/**
	 * Index in the World; this will be multiplied by 3 for the actual buffer index.
	 */
	protected final short index;

	/**
	 * Only used in {@link #update(IntBuffer, IntBuffer, Matrix)}
	 */
	private final static Vertex _tempVertex = new Vertex();

	/**
	 * Only builds the shared _tempVertex scratch; index -1 marks it as outside the World's
	 * buffers.
	 */
	private Vertex() {
		this.index = -1;
	}
	
	public Vertex(final float x, final float y, final float z, final int index) {
		super(x, y, z);
		// Narrowed to short, so a World index above 32767 wraps negative and getWorldVertexIndex
		// goes out of range.
		this.index = (short)index;
	}
	
	public final void setTextureCoord(final Point textCoord) {
		this.textureCoord = textCoord;
	}
	
	/**
	 * Relative puts: each call writes at the buffers' current positions, so vertices must be put
	 * in index order for slot index*3 to line up.
	 */
	public final void put(final IntBuffer vertexBuffer, final IntBuffer colorBuffer, final IntBuffer normalBuffer, final IntBuffer textureBuffer) {
		super.put(vertexBuffer);
			
		if (this.color == null) {
			colorBuffer.put(0);
			colorBuffer.put(0);
			colorBuffer.put(0);
			colorBuffer.put(0);
		} else {
			colorBuffer.put(this.color.red);
			colorBuffer.put(this.color.green);
			colorBuffer.put(this.color.blue);
			colorBuffer.put(this.color.alpha);
		}
		
		// A NONE or missing color gets a zero normal, which hasBeenSolved skips.
		if (this.normal == null || this.color == null || this.color.equals(Gube.NONE)) {
			normalBuffer.put(0);
			normalBuffer.put(0);
			normalBuffer.put(0);
		} else {
			normalBuffer.put(toFixed(this.normal.x));
			normalBuffer.put(toFixed(this.normal.y));
			normalBuffer.put(toFixed(this.normal.z));
		}
		
		if (this.textureCoord == null || this.color == null || this.color.equals(Gube.NONE)) {
			textureBuffer.put(0);
			textureBuffer.put(0);
		} else {
			// Jitter shifts texture coords by up to 0.02 in each axis.
			textureBuffer.put(toFixed(this.textureCoord.x + this.bufRandomX));
			textureBuffer.put(toFixed(this.textureCoord.y + this.bufRandomY));
		}
	}

	/**
	 * Writes this vertex and its normal, transformed by the matrix if one is given,
	 * into the vertex and normal buffers at this vertex's index.
	 * 
	 * @param matrix
	 */
	public void update(final IntBuffer vertexBuffer, final IntBuffer normalBuffer, final Matrix matrix) {
		final int index = getWorldVertexIndex();

		vertexBuffer.position(index);
		normalBuffer.position(index);

		if(matrix == null) {
			vertexBuffer.put(toFixed(this.x));
			vertexBuffer.put(toFixed(this.y));
			vertexBuffer.put(toFixed(this.z));
			
			// Without a normal, this vertex's normal slot keeps whatever it held.
			if(this.normal != null) {
				normalBuffer.put(toFixed(this.normal.x));
				normalBuffer.put(toFixed(this.normal.y));
				normalBuffer.put(toFixed(this.normal.z));
			}
		} else {
			// The static scratch is shared by every Vertex; its result is written out before the
			// next multiply overwrites it.
			matrix.multiply(this, _tempVertex);
			vertexBuffer.put(toFixed(_tempVertex.x));
			vertexBuffer.put(toFixed(_tempVertex.y));
			vertexBuffer.put(toFixed(_tempVertex.z));

			if(this.normal != null) {
				matrix.multiply(this.normal, _tempVertex);
				normalBuffer.put(toFixed(_tempVertex.x));
				normalBuffer.put(toFixed(_tempVertex.y));
				normalBuffer.put(toFixed(_tempVertex.z));
			}
		}
	}

	/**
	 * Returns the 3D-index of this vertex, for use in getting and putting
	 * to a buffer.
	 * 
	 * @return
	 */
	public final int getWorldVertexIndex() {
		return this.index * 3;
	}

	/**
	 * Copy its fixed-point coordinates from the vertex buffer into an array.
	 * 
	 * @param xyzFixedCoords -- array receiving 3 coordinates starting at offset
	 */
	public final void getVertexCoords(final int[] xyzFixedCoords, final int offset, final IntBuffer vertexBuffer) {
		// The caller's buffer position is restored, so its own relative reads and writes are
		// undisturbed.
		final int p = vertexBuffer.position();
		vertexBuffer.position(getWorldVertexIndex());
		vertexBuffer.get(xyzFixedCoords, offset, 3);
		vertexBuffer.position(p);
	}

	/**
	 * Coordinates change only through the World buffers by update, never in this Point.
	 */
	@Override
	public Point move(final float x, final float y, final float z) {
		throw new IllegalStateException("Only matrix transformations are supported on Vertex classes.");
	}
}

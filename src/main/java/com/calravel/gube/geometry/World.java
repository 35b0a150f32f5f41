package com.calravel.gube.geometry;

import com.calravel.gube.Gube;
import com.calravel.gube.Settings;
import com.calravel.gube.shapes.TurnLayer;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.Matrix;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.SavedState;
import com.calravel.gube.util.Vector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Our world that will be drawn by openGl. We collect all geometry in the World. 
 *
 */
public final class World {

	/** 
	 * Ignore Color
	 */
	private static final Color IGNORE_COLOR = new Color(0, 0, 0);

	/** 
	 * List of shapes.
	 */
	private final ArrayList<Shape> mShapeList = new ArrayList<Shape>();
	
	/** 
	 * List of vertices, with their normal, color, texture coords and index. 
	 */
	private final ArrayList<Vertex> mVertexList = new ArrayList<Vertex>();

	/** 
	 * The color placed in the buffer, 4 components per vertex.
	 */
	private IntBuffer mColorBuffer;
	
	/** 
	 * The vertex placed in the buffer. 
	 */
	private IntBuffer mVertexBuffer;
	
	/** 
	 * The normal placed in the buffer. 
	 */
	private IntBuffer mNormalBuffer;
	
	/**
	 * The mapping of texture coords to vertices.
	 */
	private IntBuffer mTextureBuffer;
	
	/**
	 * The buffer to hold indices.
	 */
	private ShortBuffer mIndexBuffer;
	
	/** 
	 * How many indices (of Vertices) in the data buffer. Used
	 * in the OpenGL calls.
	 */
	private int mIndexCount = 0;
	
	/**
	 * The rectangle that encompasses all vertices computed by generate.
	 * The order is: minX, maxX, minY, maxY, minZ, maxZ.
	 * This rectangle will always be axis-aligned.
	 */
	private final float[] mBoundingRectangle = new float[] { 1000, -1000, 1000, -1000, 1000, -1000 };

	/**
	 * One color per normal direction, in the order +y, -y, -x, +x, +z, -z; alpha 0 marks a slot
	 * not yet set.
	 */
	private final Color[] mCheckColors = new Color[] {
		new Color(), new Color(), new Color(), new Color(), new Color(), new Color()
	};
	
	public final void addShape(final Shape shape) {
		this.mShapeList.add(shape);
		this.mIndexCount += shape.getIndexCount();
	}
	
	/**
	 * Solved when every colored vertex shares one color with all others whose normal points the
	 * same way. Before generate there are no buffers and this returns true.
	 */
	public final boolean hasBeenSolved() {
		if(this.mColorBuffer != null) {
			final Color checkColor = new Color();
			
			for(int i = 0; i < this.mCheckColors.length; i++) {
				this.mCheckColors[i].alpha = 0;
			}
			
			final int len = this.mVertexList.size() * 4;
			// i walks 4 color ints per vertex and j walks 3 normal ints, so both must advance
			// together.
			for(int i = 0, j = 0; i < len; ) {
				checkColor.red = this.mColorBuffer.get(i++);
				checkColor.green = this.mColorBuffer.get(i++);
				checkColor.blue = this.mColorBuffer.get(i++);
				checkColor.alpha = this.mColorBuffer.get(i++);
				
				if(Gube.NONE.equals(checkColor)) {
					// Skipping a NONE vertex still moves j past its normal.
					j += 3;
					continue;
				}
				
				final int x = this.mNormalBuffer.get(j++);
				final int y = this.mNormalBuffer.get(j++);
				final int z = this.mNormalBuffer.get(j++);
				
				final int cindex;
				// y is tested first, then x, then z, so a tilted normal is classed by its first
				// nonzero component; an all-zero normal is skipped.
				if(y > 0)
					cindex = 0;
				else if(y < 0)
					cindex = 1;
				
				else if(x < 0)
					cindex = 2; 
				else if(x > 0)
					cindex = 3;
				
				else if(z > 0)
					cindex = 4;
				else if(z < 0)
					cindex = 5;
				else continue;
				
				// The first vertex seen per direction sets the expected color; any later mismatch
				// fails at once.
				if(this.mCheckColors[cindex].alpha == 0) {
					this.mCheckColors[cindex].assign(checkColor);
				} else if(!this.mCheckColors[cindex].equals(checkColor)) {
					return false;
				}
			}
			
			return true;
		}
		
		return true;
	}
	
	/**
	 * Generates the GL buffers from the list of shapes. This method will also
	 * (re-)read and set any saved vertices and normals.
	 * 
	 * @param savedState
	 */
	public final void generate(final SavedState savedState) {
		// Must follow every addVertex and addShape call, since the buffer sizes come from them.
		// For 8 vertices: color 128 bytes, vertex and normal 96 each, texture 64. Direct,
		// native-order buffers are what the GL pointer calls read.
		ByteBuffer bb;

		// 4 bytes per int * 4 components
		bb = ByteBuffer.allocateDirect(this.mVertexList.size() * 4 * 4);
		bb.order(ByteOrder.nativeOrder());
		this.mColorBuffer = bb.asIntBuffer();
		
		// 4 bytes per int * 3 components
		bb = ByteBuffer.allocateDirect(this.mVertexList.size() * 4 * 3);
		bb.order(ByteOrder.nativeOrder());
		this.mVertexBuffer = bb.asIntBuffer();
		
		// 4 bytes per int * 3 components
		bb = ByteBuffer.allocateDirect(this.mVertexList.size() * 4 * 3);
		bb.order(ByteOrder.nativeOrder());
		this.mNormalBuffer = bb.asIntBuffer();

		// 4 bytes per int * 2 components
		bb = ByteBuffer.allocateDirect(this.mVertexList.size() * 4 * 2);
		bb.order(ByteOrder.nativeOrder());
		this.mTextureBuffer = bb.asIntBuffer();

		bb = ByteBuffer.allocateDirect(this.mIndexCount * 2);
		bb.order(ByteOrder.nativeOrder());
		this.mIndexBuffer = bb.asShortBuffer();
		

		float x;

		// addVertex numbers vertices in list order, so each relative put lands at index*3.
		for(final Vertex vertex : this.mVertexList) {
			vertex.put(this.mVertexBuffer, this.mColorBuffer, this.mNormalBuffer, this.mTextureBuffer);

			// compute bounding rectangle
			for(int i = 0; i < 6; i += 2) {
				if(i == 0)
					x = vertex.x;
				else if(i == 2)
					x = vertex.y;
				else x = vertex.z;
				
				// Start values of 1000 and -1000 let the first vertex set both bounds, for
				// coordinates within that range.
				this.mBoundingRectangle[i] = Math.min(this.mBoundingRectangle[i], x);
				this.mBoundingRectangle[i + 1] = Math.max(this.mBoundingRectangle[i + 1], x);
			}
		}

		for(final Shape shape : this.mShapeList) {
			shape.putIndices(this.mIndexBuffer);
		}

		// Saved positions and normals overwrite the freshly built ones by absolute index; colors
		// and texture coords stay as generated.
		if(savedState !=null 
				&& savedState.mVertexCoordsArray != null
				&& savedState.mNormalCoordsArray != null) {

			final int len = savedState.mVertexCoordsArray.length;

			for(int i = 0; i < len; i++) {
				this.mVertexBuffer.put(i, savedState.mVertexCoordsArray[i]);
				this.mNormalBuffer.put(i, savedState.mNormalCoordsArray[i]);
			}
		}
	}
	
	public final void clear() {
		this.mShapeList.clear();
		this.mVertexList.clear();
		this.mIndexCount = 0;

		// The next generate computes the bounds from its own vertices only.
		for(int i = 0; i < 6; i += 2) {
			this.mBoundingRectangle[i] = 1000;
			this.mBoundingRectangle[i + 1] = -1000;
		}

		this.mVertexBuffer = null;
		this.mNormalBuffer = null;
		
		this.mColorBuffer = null;
		this.mTextureBuffer = null;
		
		this.mIndexBuffer = null;
	}
	
	public final void getSavedState(final SavedState savedState) {
		// Requires generate; limit is vertex count * 3, the same for both buffers.
		final int len = this.mVertexBuffer.limit();

		savedState.mVertexCoordsArray = new int[len];
		savedState.mNormalCoordsArray = new int[len];

		for (int i = 0; i < len; i++) {
			savedState.mVertexCoordsArray[i] = this.mVertexBuffer.get(i);
			savedState.mNormalCoordsArray[i] = this.mNormalBuffer.get(i);
		}
	}
	
	public final Vertex addVertex(final float x, final float y, final float z) {
		// Index equals list size, so indices run 0..n-1 in insertion order.
		final Vertex vertex = new Vertex(x, y, z, this.mVertexList.size());
		this.mVertexList.add(vertex);
		
		return vertex;
	}
	
	public final void transformVertex(final Vertex vertex, final Matrix matrix) {
		vertex.update(this.mVertexBuffer, this.mNormalBuffer, matrix);
	}
	
	
	public final float[] getBoundingRectangle() {
		// The internal array is returned, not a copy, so caller writes change it.
		return this.mBoundingRectangle;
	}
	
	public final Calc.Rectangle getRect(final Face square) {
		return new Calc.Rectangle(this.mVertexBuffer, square);
	}

	

	
	/**
	 * Puts leave positions at the end; each pointer must start at 0 before GL reads it.
	 */
	public final void draw(final GL10 gl) {
		this.mVertexBuffer.position(0);
		this.mColorBuffer.position(0);
		this.mNormalBuffer.position(0);
		this.mIndexBuffer.position(0);
		this.mTextureBuffer.position(0);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		if (Settings.SETTINGS_READ.getUseLighting())
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		else
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		if (Settings.SETTINGS_READ.getUseTextures()) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);            
		} else
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// Faces are wound clockwise while drawing; CCW is restored afterwards for other drawing.
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.mVertexBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, this.mNormalBuffer);
		gl.glColorPointer(4, GL10.GL_FIXED, 0, this.mColorBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, this.mTextureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, this.mIndexCount, GL10.GL_UNSIGNED_SHORT, this.mIndexBuffer);
		gl.glFrontFace(GL10.GL_CCW);
	}
	
	/**
	 * Strategy: intersect the segment with every face of the layer's shapes and keep
	 * the face whose intersection point is nearest to the source of the segment (eye).
	 * The nearest face and shape are returned in the arrays (null if none is found or the
	 * face has the ignore color); the intersection point is returned.
	 *  
	 * @param segment
	 * @param layer
	 */
	public final Point findFace(final Calc.Segment segment, final TurnLayer layer, final Face[] hitFace, final Shape[] hitShape) {
		// Four corners of 3 floats each.
		final float[] vertexCoords = new float[12];
		final Vector minusVector = new Vector();

		final Point intersectionPoint = new Point();
		
		float distance;
		float shortestDistance = 1000000; // big enough

		Face foundFace = null;
		Shape foundShape = null;
		Point foundPoint = null;
		

		// check faces that are at the layer
		final Shape shapes[] = layer.getShapes();
		for(final Shape shape : shapes) {
			final List<Face> faces = shape.getFaces();
			for(final Face face : faces) {
				// check all faces
				face.getVertices(vertexCoords, 0, this.mVertexBuffer);
				final Calc.Plane rect = new Calc.Rectangle(vertexCoords, 0);
				final int retVal = rect.intersect3D(segment, intersectionPoint);

				if (retVal == Calc.Plane.INTERSECTION_OK) {
					intersectionPoint.minus(segment.P0,minusVector);
					// Squared distance; ordering matches true distance without a square root.
					distance = minusVector.dot(minusVector);
					// keep track of only the nearest point
					// the first iteration must find a point, and identify the shortest length
					if (foundFace == null || distance < shortestDistance) {
						if(foundPoint == null)
							foundPoint = new Point(); 

						shortestDistance = distance;

						foundFace = face;
						foundShape = shape;

						foundPoint.x = intersectionPoint.x;
						foundPoint.y = intersectionPoint.y;
						foundPoint.z = intersectionPoint.z;
					}
				}
			}
		}

		// An ignored face still blocks farther faces; the hit becomes null rather than falling
		// back to the next one.
		if(foundFace != null) {
			final Color faceColor = foundFace.getColor();
			
			if(IGNORE_COLOR.equals(faceColor)) {
				foundFace = null;
				foundShape = null;
			}
		}
		
		hitFace[0] = foundFace;
		hitShape[0] = foundShape;
		
		// The point stays set even when the face was nulled by the ignore color.
		return foundPoint;
	}
}

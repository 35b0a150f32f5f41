package com.calravel.gube.util;

import com.calravel.gube.Settings;
import com.calravel.gube.geometry.Face;

import java.nio.IntBuffer;

/**
 * One stop class for Geometry calculations.
 */

public abstract class Calc {

	/**
	 * Threshold for treating the line as parallel in intersect3D. It is compared with a dot
	 * product that uses an unnormalized normal, so its effect depends on the scale of the points.
	 */
	public final static float SMALL_NUM = 0.000000001f;

	/**
	 * Intersection of a sphere and a line
	 * 
	 * The line is defined through P0 and P1 with points: P(t) = P0 + t(P1 -
	 * P0). The circles is centered at the origin with radius r.
	 * 
	 * Substitute P(t) into a standard circle for the line and we get this
	 * equation of the circle to solve:
	 * 
	 * Px^2(t) + Py^2(t) + Pz^2(t) = r^2
	 * 
	 * This is one quadratic equation in t.
	 * 
	 * The discriminant of the quadratic equation is: D = B^2 - 4AC
	 * 
	 * When D < 0, there is no intersection. When D = 0, there is one solution
	 * for t, and the line is a tangent of the circle. When D > 0, there are two
	 * intersections.
	 * 
	 * @return true if the discriminant is not negative.
	 */
	public static boolean intersectCircleAndLine(float rCircle,
			Segment lineSegment) {

		// Only the sign of the discriminant is tested, so this answers for the whole line through
		// P0 and P1. Crossings at t outside [0,1] also return true. Example: r=1, P0=(-2,0,0),
		// P1=(2,0,0) gives A=16, B=-16, C=3, D=256-192=64, so true.
		final float x1 = lineSegment.P0.x;
		final float y1 = lineSegment.P0.y;
		final float z1 = lineSegment.P0.z;

		final float x2 = lineSegment.P1.x;
		final float y2 = lineSegment.P1.y;
		final float z2 = lineSegment.P1.z;

		// Calculate A, B and C:
		final float A = square(x2 - x1) + square(y2 - y1) + square(z2 - z1);
		final float B = 2.0f * (((x2 - x1) * x1) + ((y2 - y1) * y1) + ((z2 - z1) * z1));
		final float C = square(x1) + square(y1) + square(z1) - square(rCircle);

		// Calculate discriminant:
		final float D = square(B) - 4 * A * C;

		return (D >= 0);
	}

	/**
	 * The same as the above method, but with the lineSegment being represented
	 * as a float-array in the form { x1,y1,z1, x2,y2,z2 }.
	 * 
	 * @see #intersectCircleAndLine(float,Segment)
	 * @param rCircle
	 *            the radius of the circle.
	 * @param lineSegment
	 *            a float-array with 6 elements: { x1,y1,z1,x2,y2,z2 }.
	 * @return true if the line intersects with the circle.
	 */
	public static boolean intersectCircleAndLine(float rCircle, float[] lineSegment) {
		// Needs at least six elements. The arithmetic matches the Segment overload, so the two
		// must change together.
		final float x1 = lineSegment[0];
		final float y1 = lineSegment[1];
		final float z1 = lineSegment[2];

		final float x2 = lineSegment[3];
		final float y2 = lineSegment[4];
		final float z2 = lineSegment[5];

		// Calculate A, B and C:
		final float A = square(x2 - x1) + square(y2 - y1) + square(z2 - z1);
		final float B = 2.0f * (((x2 - x1) * x1) + ((y2 - y1) * y1) + ((z2 - z1) * z1));
		final float C = square(x1) + square(y1) + square(z1) - square(rCircle);

		// Calculate discriminant:
		final float D = square(B) - 4 * A * C;

		return (D >= 0);
	}

	private static float square(float n) {
		return (n * n);
	}

	/**
	 * A plane is loosely defined by a position P, and a normal, coming out of
	 * the plane.
	 * 
	 * The equation used for the plane is: Pn*x + Pn*y + Pn*z = Pn*P where Pn is
	 * the normal, and P is the position. This also allows to calculate D like
	 * this: D = -(A*x + B*y + C*z) . A plane is described by: Ax + By + Cz + D =
	 * 0.
	 * 
	 */
	public static class Plane {
		public static final int INTERSECTION_NONE = -1;
		public static final int INTERSECTION_NONE_PARALLEL = -2;
		public static final int INTERSECTION_NONE_INSIDE_PLANE = -3;
		public static final int INTERSECTION_NONE_OUTSIDE_RECT = -4;
		public static final int INTERSECTION_OK = 1;

		/**
		 * Per-thread scratch for nine coordinates (three points). Building a plane allocates no
		 * array, and threads never share one.
		 */
		private final static class CoordsStorage extends ThreadLocal<float[]> {

			@Override
			protected float[] initialValue() {
				return new float[9];
			}
		}

		private final static CoordsStorage smP1P2P3Storage = new CoordsStorage();

		/**
		 * The normal vector coming straight out of the plane.
		 */
		public Vector mNormalOfPlane;
		/**
		 * A point on the plane.
		 */
		public Point mPointOnPlane;

		/**
		 * Set by the protected constructor so a subclass constructor can still read the vertices
		 * after super() returns. Rectangle clears it again.
		 */
		protected float[] mTmpVertices = null;

		/**
		 * Refers to the thread's scratch array only while calculateNormal runs. It is nulled
		 * afterwards so the plane keeps no reference to the shared buffer.
		 */
		private float[] mP1P2P3Storage = null;

		/**
		 * Create a plane from a point on it and its normal.
		 */
		public Plane(Point pointOnPlane, Vector normalOfPlane) {
			this.mPointOnPlane = pointOnPlane;
			this.mNormalOfPlane = normalOfPlane;
		}

		/**
		 * Create a plane using three points on that plane.
		 * 
		 * @param p1
		 *            first point on the plane.
		 * @param pointOnPlane
		 *            the point on the plane will be calculated using this
		 *            point.
		 * @param p3
		 *            third point on the plane.
		 */
		public Plane(Point p1, Point pointOnPlane, Point p3) {
			calculateNormal(p1, pointOnPlane, p3);
		}

		/**
		 * Calculates normal and point on plane using three points lying on that
		 * plane. using a three points lying on this plane in the form P1, P2,
		 * P3 (where P2 is the point on plane)
		 * 
		 * @param p1Pop2p3coords
		 */
		protected Plane(float[] p1Pop2p3coords) {
			calculateNormal(p1Pop2p3coords, 0);

			// Kept after calculateNormal copied the coordinates, because the subclass needs them
			// for its side vectors.
			mTmpVertices = p1Pop2p3coords;
		}

		/**
		 * Calculates normal and point on plane using three points lying on that
		 * plane.
		 * 
		 * @param p1Pop2p3coords
		 *            a float-array in the form: P1, P2, P3 (where P2 is the
		 *            point on plane).
		 * @param offset
		 *            the offset into the p1Pop2p3coords array.
		 */
		public Plane(float[] p1Pop2p3coords, int offset) {
			calculateNormal(p1Pop2p3coords, offset);
		}

		/**
		 * If the normal is not zero and all of its components are < 1,
		 * multiplies the normal by 10 until one of the components is >= 1.
		 */
		public final void roundNormal() {
			// A zero normal is skipped: scaling could never bring a component to 1, so the loop
			// would not end. Example: (0.02, 0, -0.005) becomes (2, 0, -0.5) after two passes,
			// with the direction unchanged.
			if (mNormalOfPlane.x != 0 || mNormalOfPlane.y != 0 || mNormalOfPlane.z != 0) {
				// if it's not greater than 1, scale it...
				while (Math.abs(mNormalOfPlane.x) < 1 && Math.abs(mNormalOfPlane.y) < 1
						&& Math.abs(mNormalOfPlane.z) < 1) {
					mNormalOfPlane.mult(10);
				}
			}
		}

		/**
		 * Get the intersecting point in 3D (x,y and z components) of a line and
		 * a plane.
		 * 
		 * @param lineSegment
		 *            the line segment.
		 * @param result
		 *            the coordinates to receive the result (intersection
		 *            point).
		 * @return <UL>
		 *         <LI>{@link #INTERSECTION_OK}</LI>
		 *         <LI>{@link #INTERSECTION_NONE}</LI>
		 *         <LI>{@link #INTERSECTION_NONE_PARALLEL}</LI>
		 *         <LI>{@link #INTERSECTION_NONE_INSIDE_PLANE}</LI>
		 *         </UL>
		 */
		public int intersect3D(Segment lineSegment, Point result) {
			// The segment parameter is t = N / D, with D = normal·(P1-P0) and N =
			// -normal·(P0-pointOnPlane). Example: plane z=0 with normal (0,0,1), segment
			// (0,0,2)->(0,0,-2): D=-4, N=-2, t=0.5, hit at the origin.
			final Vector lineVector = lineSegment.P1.minusNew(lineSegment.P0);

			final Vector vectorToLineBegin = lineSegment.P0.minusNew(mPointOnPlane);

			final float D = mNormalOfPlane.dot(lineVector);
			final float N = -mNormalOfPlane.dot(vectorToLineBegin);

			// is line parallel to plane?
			int retVal;
			if (Math.abs(D) < SMALL_NUM) {
				// if so, does it lie inside? If it does, N will be zero
				if (N == 0) {
					retVal = INTERSECTION_NONE_INSIDE_PLANE;
				} else {
					retVal = INTERSECTION_NONE_PARALLEL;
				}
			} else {
				// so, get the 't' component of the LineSegment intersection
				// point
				final float scaleIntersect = N / D;
				// A t outside [0,1] lies beyond the segment's ends. result is written only when
				// INTERSECTION_OK is returned.
				if (scaleIntersect < 0 || scaleIntersect > 1) {
					retVal = INTERSECTION_NONE;
				} else {
					// so, the intersection point is the
					// scaleIntersect*lineVector added to P0:
					final Point startPoint = new Point().assign(lineSegment.P0);
					result.assign(startPoint.add(lineVector.mult(scaleIntersect)));

					retVal = INTERSECTION_OK;
				}
			}

			return retVal;
		}

		/**
		 * Pi is 1-based: X(1) reads index 0, X(2) index 3, X(3) index 6.
		 */
		private final float X(int Pi) {
			return (this.mP1P2P3Storage[(Pi - 1) * 3 + 0]);
		}

		private final float Y(int Pi) {
			return (this.mP1P2P3Storage[(Pi - 1) * 3 + 1]);
		}

		private final float Z(int Pi) {
			return (this.mP1P2P3Storage[(Pi - 1) * 3 + 2]);
		}

		/**
		 * @see #Plane(Point, Point, Point)
		 * @see #Plane(float[], int)
		 * @param p1
		 * @param p2
		 * @param p3
		 */
		private void calculateNormal(Point p1, Point p2, Point p3) {
			// The plane keeps a reference to p2 itself as its point.
			mPointOnPlane = p2;

			// Must be set before calculateNormal(), which reads through X, Y and Z.
			mP1P2P3Storage = smP1P2P3Storage.get();

			mP1P2P3Storage[0] = p1.x;
			mP1P2P3Storage[1] = p1.y;
			mP1P2P3Storage[2] = p1.z;

			mP1P2P3Storage[3] = p2.x;
			mP1P2P3Storage[4] = p2.y;
			mP1P2P3Storage[5] = p2.z;

			mP1P2P3Storage[6] = p3.x;
			mP1P2P3Storage[7] = p3.y;
			mP1P2P3Storage[8] = p3.z;

			calculateNormal();

			mP1P2P3Storage = null;
		}

		/**
		 * @see #Plane(float[], int)
		 * @see #Plane(Point, Point, Point)
		 * @param p1Pop2p3
		 * @param offset
		 */
		private void calculateNormal(float[] p1Pop2p3, int offset) {
			// Reads nine floats from offset; P2 starts at offset + 3.
			mPointOnPlane = new Point(p1Pop2p3, offset + 3);

			mP1P2P3Storage = smP1P2P3Storage.get();

			System.arraycopy(p1Pop2p3, offset, mP1P2P3Storage, 0, 9);

			calculateNormal();

			mP1P2P3Storage = null;
		}

		/**
		 * @see #Plane(Point, Point, Point)
		 * @see #Plane(float[], int)
		 */
		private void calculateNormal() {
			// The normal's components (x,y and z) are:
			final float A = (Y(1) * (Z(2) - Z(3)) + Y(2) * (Z(3) - Z(1)) + Y(3) * (Z(1) - Z(2)));
			// Together with A, these are the components of (P2-P1) x (P3-P1), unnormalized. Its
			// length is twice the triangle's area, and collinear points give a zero normal.
			// Example: P1=(1,0,0), P2=(0,0,0), P3=(0,1,0) gives (0,0,-1).
			final float B = (Z(1) * (X(2) - X(3)) + Z(2) * (X(3) - X(1)) + Z(3) * (X(1) - X(2)));
			final float C = (X(1) * (Y(2) - Y(3)) + X(2) * (Y(3) - Y(1)) + X(3) * (Y(1) - Y(2)));

			// Put the normal in a Vector:
			mNormalOfPlane = new Vector(A, B, C);
		}
	}

	/**
	 * A Rectangle derived from Plane, but now with the width and height of the
	 * rectangle.
	 */
	public static final class Rectangle extends Plane {
		/**
		 * The first vector defining one side of the rectangle.
		 */
		public final Vector V1;
		/**
		 * The second vector defining one side of the rectangle.
		 */
		public final Vector V2;

		private final float DPV1V1;
		private final float DPV2V2;

		public Rectangle(Point p1, Point pointOnPlane, Point p3) {
			super(p1, pointOnPlane, p3);

			// Both sides start at the point on the plane. isPointInside treats them as
			// perpendicular.
			V1 = p1.minusNew(pointOnPlane);
			V2 = p3.minusNew(pointOnPlane);

			// Squared side lengths widened by the margin. These are the upper bounds for the
			// projections in isPointInside.
			DPV1V1 = V1.dot(V1) + getErrorMargin();
			DPV2V2 = V2.dot(V2) + getErrorMargin();
		}

		/**
		 * @param p1Pop2p3coords
		 * @param offset
		 */
		public Rectangle(float[] p1Pop2p3coords, int offset) {
			super(p1Pop2p3coords, offset);

			V1 = new Vector(p1Pop2p3coords[offset] - p1Pop2p3coords[offset + 3],
					p1Pop2p3coords[offset + 1] - p1Pop2p3coords[offset + 4],
					p1Pop2p3coords[offset + 2] - p1Pop2p3coords[offset + 5]);

			V2 = new Vector(p1Pop2p3coords[offset + 6] - p1Pop2p3coords[offset + 3],
					p1Pop2p3coords[offset + 7] - p1Pop2p3coords[offset + 4],
					p1Pop2p3coords[offset + 8] - p1Pop2p3coords[offset + 5]);

			DPV1V1 = V1.dot(V1) + getErrorMargin();
			DPV2V2 = V2.dot(V2) + getErrorMargin();
		}

		/**
		 * @param vertexBuffer
		 * @param face
		 */
		public Rectangle(IntBuffer vertexBuffer, Face face) {
			// No statement may precede super(), so the face vertices reach this constructor
			// through mTmpVertices. They are in the order P1, point on plane, P3.
			super(face.getVertices(vertexBuffer));

			V1 = new Vector(mTmpVertices[0] - mTmpVertices[3], mTmpVertices[1] - mTmpVertices[4],
					mTmpVertices[2] - mTmpVertices[5]);

			V2 = new Vector(mTmpVertices[6] - mTmpVertices[3], mTmpVertices[7] - mTmpVertices[4],
					mTmpVertices[8] - mTmpVertices[5]);

			DPV1V1 = V1.dot(V1) + getErrorMargin();
			DPV2V2 = V2.dot(V2) + getErrorMargin();

			mTmpVertices = null;
		}

		/**
		 * Return {@code true} if the intersecting point is not only on the same
		 * plane as this Rectangle, but also on that part where it x- and
		 * y-values lie between those of the Rectangle boundaries.
		 * <P>
		 * This method will be called after the
		 * {@link #intersect3D(Segment, Point)} was called as wel.
		 * 
		 * @param intersection
		 *            the calculated intersection point
		 * @return {@code true} if the Point falls on the this {@code Rectangle}
		 *         .
		 * @see #intersect3D(Segment, Point)
		 */
		public final boolean isPointInside(Point intersection) {
			final Point P0 = this.mPointOnPlane;
			final Vector w = intersection.minusNew(P0);

			// w·V1 lies in [0, |V1|^2] exactly when w's projection falls along that side. The
			// margin widens both ends. Example: V1=(2,0,0) gives an upper bound of 4 plus margin;
			// w=(1,0.5,0) gives 2, inside.
			final float dpwv1 = w.dot(this.V1);
			if (-getErrorMargin() <= dpwv1 && dpwv1 <= DPV1V1) {
				final float dpwv2 = w.dot(this.V2);
				if (-getErrorMargin() <= dpwv2 && dpwv2 <= DPV2V2) {
					// intersection point is inside the rectangle
					return true;
				}
			}
			return false;
		}

		/**
		 * @see Plane#intersect3D(Segment, Point)
		 */
		@Override
		public final int intersect3D(Segment lineSegment, Point result) {
			int retVal = super.intersect3D(lineSegment, result);

			// Only an in-plane hit is refined; every other code passes through unchanged.
			switch (retVal) {
			case INTERSECTION_OK:
				retVal = isPointInside(result) ? INTERSECTION_OK : INTERSECTION_NONE_OUTSIDE_RECT;
				break;
			}

			return retVal;
		}

		private final float getErrorMargin() {
			// The constructors fold this value into DPV1V1 and DPV2V2 once, while isPointInside
			// reads it again for the lower bounds.
			return Settings.SETTINGS_READ.getFingerErrorMargin();
		}
	}

	/**
	 * A line-segment is loosely defined by two points, called P0 and P1. Any
	 * point on the line segment is defined by:
	 * 
	 * <BR>
	 * <BR>
	 * P(t) = P0 + t(P1 - P0)
	 * 
	 * <UL>
	 * <LI><B>t = [0,1]</B> P0 + t(P1 - P0): line segment.</LI>
	 * </UL>
	 * 
	 * Where t is within the range [0,1].
	 */
	public static final class Segment {

		public final Point P0;
		public final Point P1;

		/**
		 * Creates the segment from the coordinates of P0 and P1.
		 */
		public Segment(float x0, float y0, float z0, float x1, float y1, float z1) {
			super();
			this.P0 = new Point(x0, y0, z0);
			this.P1 = new Point(x1, y1, z1);
		}

		/**
		 * @param vertices
		 *            the vertices to take the points from
		 * @param offset
		 *            the offset into the {@code vertices}
		 */
		public Segment(float[] vertices, int offset) {
			// Reads six floats from offset.
			this.P0 = new Point(vertices, offset);
			this.P1 = new Point(vertices, offset + 3);
		}

		@Override
		public final String toString() {
			return "(" + P0.x + "," + P0.y + "," + P0.z + ")->" + "(" + P1.x + "," + P1.y + "," + P1.z + ")";
		}
	}
}

package com.calravel.gube.shapes;

import com.calravel.gube.Gube;
import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.geometry.World;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.Matrix;
import com.calravel.gube.util.Vector;

import java.util.List;

/**
 * a "plane" is defined by a list of nine cubes.
 * A plane can be turned around its pivotal point (typically its center)
 */
public abstract class TurnLayer {
    /**
     * Plane ID
     */
    public static final int kUp = 0;
    public static final int kDown = 1;
    public static final int kLeft = 2;
    public static final int kRight = 3;
    public static final int kFront = 4;
    public static final int kBack = 5;
    public static final int kMiddle = 6;
    public static final int kEquator = 7;
    public static final int kSide = 8;

    private final int mID;
    /**
     * Holds up to nine shapes; slots may be null, and every loop over it skips them.
     */
    private Shape[] mShapes = new Shape[9];
    /**
     * Starts as identity; each subclass rewrites only the rotation entries for its axis, so the
     * fourth row and column keep their identity values.
     */
    protected Matrix mTransform = new Matrix();

    /**
     * three corner points (x, y, z each) of this layer's outer face, or null for inner layers
     */
    private float[] mFrontFacingRectangle;

    /**
     * Constructs the plane
     *
     * @param ID an ID
     */
    protected TurnLayer(final int ID) {
        super();
        this.mTransform.setIdentity();
        this.mID = ID;
    }

    /**
     * Selects the plane, and then turns the plane.
     *
     * @param application application
     * @param world       world
     * @param shape       shape
     * @param face        face
     * @param direction   direction
     * @return the plane that was turned, or null if no plane was found
     */
    @SuppressWarnings("UnusedDeclaration")
    public static TurnLayer selectAndTurnLayer(final Gube application, final World world,
                                               final Shape shape, final Face face,
                                               final int direction) {
        final List<TurnLayer> turnLayers = application.getTurnLayers(shape, face);

        final Calc.Rectangle rectangle = world.getRect(face);
        rectangle.roundNormal();

        // Each normal component is rounded to a whole number, because getTurnDirection only uses
        // its sign. A component that rounds to 0 makes that axis yield no turn.
        rectangle.mNormalOfPlane.x = Math.round(rectangle.mNormalOfPlane.x);
        rectangle.mNormalOfPlane.y = Math.round(rectangle.mNormalOfPlane.y);
        rectangle.mNormalOfPlane.z = Math.round(rectangle.mNormalOfPlane.z);

        TurnLayer layerToTurn = null;
        int layerTurnDirection = 0;

        // Find a plane that we can use to turn this side of the Gube
        for (final TurnLayer layer : turnLayers) {
            layerTurnDirection = layer.getTurnDirection(rectangle.mNormalOfPlane, direction);

            if (layerTurnDirection != 0) {
                layerToTurn = layer;
                break;
            }
        }

        // A layer is turned only when one matched; otherwise null is returned and no rotation is
        // requested.
        if (layerToTurn != null) {
            layerToTurn.turnLayer(application, layerTurnDirection);
        }

        return layerToTurn;
    }

    /**
     * get the turn direction (-1, 0 or 1) of this plane for a swipe in the given direction
     * on a face with the given normal; 0 means this plane cannot make that turn
     */
    protected abstract int getTurnDirection(final Vector faceNormal, final int direction);

    /**
     * sets the rotation part of the transform from the given sine and cosine
     */
    protected abstract void modifyTransform(final float sin, final float cos);

    /**
     * get the list of shape that describe this face
     *
     * @return the shapes in this plane
     */
    public final Shape[] getShapes() {
        return this.mShapes;
    }

    /**
     * getFrontFacingRectangle()
     *
     * @return three corner points of 3 floats each, or null if mFrontFacingRectangle has not been set
     */
    public final float[] getFrontFacingRectangle() {
        return this.mFrontFacingRectangle;
    }

    /**
     * Queries whether a cube is in this plane
     *
     * @param shape the cube to find
     * @param face  a face that the cube must contain
     * @return whether or not the cube is in this plane
     */
    public final boolean contains(final Shape shape, final Face face) {

        for (final Shape aShape : this.mShapes) {
            // This is an identity comparison, so the same Shape instance must be in this layer,
            // and it must also contain the face.
            if (shape == aShape && shape.contains(face)) {
                return true;
            }
        }

        return false;
    }

    /**
     * turn a plane in a gube
     *
     * @param application the application that runs the rotation
     * @param direction   the turn direction
     */
    public final void turnLayer(final Gube application, final int direction) {
        // Hands the rotation to the application by layer ID; this method moves no shape itself.
        application.initiateLayerRotation(this.mID, direction, true);
    }

    /**
     * start the animation sequence
     */
    public final void startAnimation() {
        for (int i = 0; i < this.mShapes.length; i++) {
            final Shape shape = this.mShapes[i];

            if (shape != null) {
                shape.startAnimation();
            }
        }
    }

    /**
     * end animation
     */
    public final void endAnimation() {
        for (int i = 0; i < this.mShapes.length; i++) {
            final Shape shape = this.mShapes[i];

            if (shape != null) {
                shape.endAnimation();
            }
        }
    }

    /**
     * rotates the shapes of this plane by the given angle in radians
     */
    public final void setAngle(float theta) {
        // Brings theta into [0, 2π), where 6.2831855f is 2π as a float. Example: 7.0 becomes about
        // 0.717, and -1.0 becomes about 5.283.
        while (theta >= 6.2831855f) {
            theta -= 6.2831855f;
        }

        while (theta < 0) {
            theta += 6.2831855f;
        }

        // apply transformation to all shape in this plane
        final float sin = (float) Math.sin(theta);
        final float cos = (float) Math.cos(theta);

        // The transform must be updated before it is passed to the shapes below.
        this.modifyTransform(sin, cos);

        for (int i = 0; i < this.mShapes.length; i++) {
            final Shape shape = this.mShapes[i];

            if (shape != null) {
                shape.animateTransform(this.mTransform);
            }
        }

    }

    /**
     * Computes the corner points of this plane's outer face from the bounds of the world
     */
    public final void setBoundsOfFrontFacingRect(final World world) {
        // The array is read as [left, right, bottom, top, back, front].
        final float[] boundingRect = world.getBoundingRectangle();
        final float left = boundingRect[0];
        final float bottom = boundingRect[2];
        final float back = boundingRect[4];
        final float right = boundingRect[1];
        final float top = boundingRect[3];
        final float front = boundingRect[5];

        // Three corners are stored per outer face, all on that face's plane. Example for kFront:
        // (left, bottom), (left, top), (right, top), all at z = front.
        switch (this.mID) {
            case kFront:
                this.mFrontFacingRectangle = new float[]{left, bottom, front, left, top, front, right, top, front};
                break;
            case kBack:
                this.mFrontFacingRectangle = new float[]{left, bottom, back, left, top, back, right, top, back};
                break;
            case kUp:
                this.mFrontFacingRectangle = new float[]{left, top, front, left, top, back, right, top, back};
                break;
            case kDown:
                this.mFrontFacingRectangle = new float[]{left, bottom, front, left, bottom, back, right, bottom, back};
                break;
            case kLeft:
                this.mFrontFacingRectangle = new float[]{left, bottom, back, left, top, back, left, top, front};
                break;
            case kRight:
                this.mFrontFacingRectangle = new float[]{right, bottom, back, right, top, back, right, top, front};
                break;

            default:
                // also catches kMiddle, kEquator and kSide
                this.mFrontFacingRectangle = null;
        }
    }

    /**
     * Returns a label with the plane ID
     */
    @Override
    public final String toString() {
        return "Plane-" + this.mID;
    }

    /**
     * a plane that turns around the X axis
     */
    public static final class X extends TurnLayer {

        /**
         * Constructs the plane
         *
         * @param ID an ID
         */
        public X(final int ID) {
            super(ID);
        }


        /**
         * get the turn direction for a swipe along the Y or Z axis
         */
        @Override
        protected final int getTurnDirection(final Vector faceNormal, final int direction) {
            int turnDirection;

            // The magnitude of direction picks the swipe axis (±2 Y, ±3 Z) and its sign picks the
            // sense. A swipe along X cannot turn an X layer, so it gives 0.
            switch (direction) {
                case -3:
                case 3:

                    // The result is the sign of the normal component times the sign of direction.
                    // Example: normal y 1 and direction -3 give -1.
                    turnDirection = ((int) Math.signum(faceNormal.y)) * ((int) Math.signum(direction));
                    break;
                case -2:
                case 2:
                    // The Z component is negated, so a face normal of +z reverses the sense
                    // compared with +y.
                    turnDirection = ((int) Math.signum(-faceNormal.z)) * ((int) Math.signum(direction));
                    break;
                default:
                    turnDirection = 0;
            }

            return turnDirection;
        }

        /**
         * sets the transform to a rotation around the X axis
         */
        @Override
        protected final void modifyTransform(final float sin, final float cos) {
            // Only the Y and Z entries mix; row and column 0 are forced to identity.
            final float[][] m = this.mTransform.m;
            m[1][1] = cos;
            m[1][2] = sin;
            m[2][1] = -sin;
            m[2][2] = cos;

            m[0][0] = 1;
            m[2][0] = m[1][0] = m[0][2] = m[0][1] = 0;
        }

    }



    public static final class Y extends TurnLayer {

        /**
         * Constructs the plane
         *
         * @param ID an ID
         */
        public Y(final int ID) {
            super(ID);
        }

        /**
         * get the turn direction for a swipe along the X or Z axis
         */
        @Override
        protected final int getTurnDirection(final Vector faceNormal, final int direction) {
            int turnDirection;

            switch (direction) {
                case -3:
                case 3:
                    // Unlike the Z swipe case below, the X component is used unnegated.
                    turnDirection = ((int) Math.signum(faceNormal.x)) * ((int) Math.signum(direction));
                    break;
                case -1:
                case 1:
                    turnDirection = ((int) Math.signum(-faceNormal.z)) * ((int) Math.signum(direction));
                    break;
                default:
                    turnDirection = 0;
            }

            return turnDirection;
        }

        /**
         * sets the transform to a rotation around the Y axis
         */
        @Override
        protected final void modifyTransform(final float sin, final float cos) {
            final float[][] m = this.mTransform.m;
            // The sin entry is at [0][2] and -sin is at [2][0]; row and column 1 are forced to
            // identity.
            m[0][0] = cos;
            m[0][2] = sin;
            m[2][0] = -sin;
            m[2][2] = cos;

            m[1][1] = 1;
            m[2][1] = m[1][2] = m[1][0] = m[0][1] = 0;

        }
    }

    public static final class Z extends TurnLayer {

        /**
         * Constructs the plane
         *
         * @param ID an ID
         */
        public Z(final int ID) {
            super(ID);
        }

        /**
         * get the turn direction for a swipe along the X or Y axis
         */
        @Override
        protected final int getTurnDirection(final Vector faceNormal, final int direction) {
            int turnDirection;

            switch (direction) {
                case -2:
                case 2:
                    turnDirection = ((int) Math.signum(faceNormal.x)) * ((int) Math.signum(direction));
                    break;
                case -1:
                case 1:
                    // Here the direction is negated instead of the normal, so a +y face with
                    // direction 1 gives -1.
                    turnDirection = ((int) Math.signum(faceNormal.y)) * ((int) Math.signum(-direction));
                    break;
                default:
                    turnDirection = 0;
            }

            return turnDirection;
        }

        /**
         * sets the transform to a rotation around the Z axis
         */
        @Override
        protected final void modifyTransform(final float sin, final float cos) {
            final float[][] m = this.mTransform.m;
            // Only the X and Y entries mix; row and column 2 are forced to identity.
            m[0][0] = cos;
            m[0][1] = sin;
            m[1][0] = -sin;
            m[1][1] = cos;

            m[2][2] = 1;
            m[2][0] = m[2][1] = m[1][2] = m[0][2] = 0;
        }

    }
}

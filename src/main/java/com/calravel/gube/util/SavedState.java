/*
 * Persists a puzzle's saved state across Activity restarts through the app's private file storage.
 * write serializes this object, and Java serialization then calls writeExternal, which writes each
 * field in a fixed order with length-prefixed arrays; the Activity constructor reads it back
 * through readExternal and then deletes the file. Cube transforms are kept as one flat float
 * array: beginSetCubeTransforms sizes it, addCubeTransform fills one slot per index, and
 * getCubeTransform rebuilds a Matrix from a slot, or returns null for a slot stored as null.
 */
package com.calravel.gube.util;

import android.app.Activity;
import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Externalizable object to persist the state of running Activities.
 */
public final class SavedState implements Externalizable {

	/**
	 * Marker written into all 16 floats of a slot whose matrix was null; getCubeTransform checks
	 * for it to return null.
	 */
	private static final float NULL_TRANSFORM = Float.MAX_VALUE;

	/**
	 * Name of the private file that write creates and the Activity constructor reads and then
	 * deletes.
	 */
	private static final String PERM_STATE_NAME = "GubeState";

	public int[] mPermutation;
	public int[] mVertexCoordsArray;
	public int[] mNormalCoordsArray;
	public float[] mModelViewMatrix;
	public int[] mSavedTurns;
	public int mSavedTurnsPos;
	public long mStopWatchTime;
	/**
	 * Holds 16 floats per cube, row by row, so the transform at index i occupies slots i*16 to
	 * i*16+15.
	 */
	private float[] mCubeTransformData;

	public boolean mIsExecutingRandomMoves;
	public int mRemainingRandomMoves;

	public SavedState() {
	}

	/**
	 * Copies only the array references, so both objects share the same arrays; a null argument
	 * leaves every field at its default.
	 */
	public SavedState(SavedState st) {
		if (st != null) {
			this.mPermutation = st.mPermutation;
			this.mVertexCoordsArray = st.mVertexCoordsArray;
			this.mNormalCoordsArray = st.mNormalCoordsArray;
			this.mModelViewMatrix = st.mModelViewMatrix;
			this.mSavedTurns = st.mSavedTurns;
			this.mSavedTurnsPos = st.mSavedTurnsPos;
			this.mStopWatchTime = st.mStopWatchTime;
			this.mCubeTransformData = st.mCubeTransformData;
			this.mIsExecutingRandomMoves = st.mIsExecutingRandomMoves;
			this.mRemainingRandomMoves = st.mRemainingRandomMoves;
		}
	}

	/**
	 * Loads the state saved by write, and each saved state can be read only once, because the
	 * finally block deletes the file whether or not reading succeeded.
	 */
	public SavedState(Activity activity) {
		if (activity != null) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(activity.openFileInput(PERM_STATE_NAME));

				final SavedState st = (SavedState) ois.readObject();
				this.mPermutation = st.mPermutation;
				this.mVertexCoordsArray = st.mVertexCoordsArray;
				this.mNormalCoordsArray = st.mNormalCoordsArray;
				this.mModelViewMatrix = st.mModelViewMatrix;
				this.mSavedTurns = st.mSavedTurns;
				this.mSavedTurnsPos = st.mSavedTurnsPos;
				this.mStopWatchTime = st.mStopWatchTime;
				this.mCubeTransformData = st.mCubeTransformData;
				this.mIsExecutingRandomMoves = st.mIsExecutingRandomMoves;
				this.mRemainingRandomMoves = st.mRemainingRandomMoves;

			} catch (Exception e) {
				// Any failure, such as a missing file or a bad stream, leaves an empty state
				// rather than a partly copied one.
				this.mPermutation = null;
				this.mVertexCoordsArray = null;
				this.mNormalCoordsArray = null;
				this.mModelViewMatrix = null;
				this.mSavedTurns = null;
				this.mSavedTurnsPos = 0;
				this.mStopWatchTime = 0;
				this.mCubeTransformData = null;
				this.mIsExecutingRandomMoves = false;
				this.mRemainingRandomMoves = 0;
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
				} catch (Exception e) {
					// Just ignore
				}
				activity.deleteFile(PERM_STATE_NAME);
			}
		}
	}

	/**
	 * Must come before addCubeTransform; it replaces any earlier data, so all slots begin at zero.
	 */
	public final void beginSetCubeTransforms(int numOfTransforms) {
		this.mCubeTransformData = new float[numOfTransforms * 16];
	}

	/**
	 * For idx 2 this writes slots 32 to 47, walking row y and then column x.
	 */
	public final void addCubeTransform(int idx, Matrix cubeTransform) {
		int i = idx * 16;
		for (int y = 0; y < 4; ++y) {
			for (int x = 0; x < 4; ++x) {
				this.mCubeTransformData[i++] = (cubeTransform != null) ? cubeTransform.m[y][x] : NULL_TRANSFORM;
			}
		}
	}

	public final Matrix getCubeTransform(int idx) {
		Matrix m = null;

		int i = idx * 16;
		// Only the first float of the slot is tested for the null marker.
		if (this.mCubeTransformData[i] != NULL_TRANSFORM) {
			m = new Matrix();
			for (int y = 0; y < 4; ++y) {
				for (int x = 0; x < 4; ++x) {
					m.m[y][x] = this.mCubeTransformData[i++];
				}
			}
		}
		return m;
	}

	public void write(Activity activity) {
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier file, and writeObject calls writeExternal for this
			// Externalizable class.
			oos = new ObjectOutputStream(activity.openFileOutput(PERM_STATE_NAME, Context.MODE_PRIVATE));
			oos.writeObject(this);
		} catch (IOException e) {
			// nothing to be done.
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e) {
				// just ignore. Nothing more to be done.
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// Both casts need the streams that Java serialization passes in, since the array helpers
		// take ObjectInputStream and ObjectOutputStream.
		final ObjectInputStream ois = (ObjectInputStream) in;

		// Reads must follow exactly the order and the types used in writeExternal, or every later
		// field is read from the wrong bytes.
		this.mPermutation = readIntArray(ois);
		this.mVertexCoordsArray = readIntArray(ois);
		this.mNormalCoordsArray = readIntArray(ois);
		this.mModelViewMatrix = readFloatArray(ois);
		this.mSavedTurns = readIntArray(ois);
		this.mSavedTurnsPos = ois.readInt();
		this.mStopWatchTime = ois.readLong();
		this.mCubeTransformData = readFloatArray(ois);

		this.mIsExecutingRandomMoves = ois.readBoolean();
		this.mRemainingRandomMoves = ois.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final ObjectOutputStream oos = (ObjectOutputStream) out;

		writeArray(oos, this.mPermutation);
		writeArray(oos, this.mVertexCoordsArray);
		writeArray(oos, this.mNormalCoordsArray);
		writeArray(oos, this.mModelViewMatrix);
		writeArray(oos, this.mSavedTurns);
		oos.writeInt(this.mSavedTurnsPos);
		oos.writeLong(this.mStopWatchTime);
		writeArray(oos, this.mCubeTransformData);
		oos.writeBoolean(this.mIsExecutingRandomMoves);
		oos.writeInt(this.mRemainingRandomMoves);
	}

	/**
	 * Writes a length prefix and then the elements: -1 stands for null and 0 for an empty array,
	 * so {4,7} becomes 2, 4, 7.
	 */
	private static void writeArray(ObjectOutputStream oos, int[] array) throws IOException {
		if (array == null) {
			oos.writeInt(-1);
		} else if (array.length == 0) {
			oos.writeInt(0);
		} else {
			oos.writeInt(array.length);
			for (int i = 0; i < array.length; ++i) {
				oos.writeInt(array[i]);
			}
		}
	}

	private static void writeArray(ObjectOutputStream oos, float[] array) throws IOException {
		if (array == null) {
			oos.writeInt(-1);
		} else if (array.length == 0) {
			oos.writeInt(0);
		} else {
			oos.writeInt(array.length);
			for (int i = 0; i < array.length; ++i) {
				oos.writeFloat(array[i]);
			}
		}
	}

	/**
	 * Reverses writeArray, turning a -1 prefix into null and 0 into a new empty array.
	 */
	private static int[] readIntArray(ObjectInputStream ois) throws IOException {
		int[] rv = null;
		final int sz = ois.readInt();
		if (sz != -1) {
			if (sz == 0) {
				rv = new int[0];
			} else {
				rv = new int[sz];
				for (int i = 0; i < sz; ++i) {
					rv[i] = ois.readInt();
				}
			}
		}
		return rv;
	}

	private static float[] readFloatArray(ObjectInputStream ois) throws IOException {
		float[] rv = null;
		final int sz = ois.readInt();
		if (sz != -1) {
			if (sz == 0) {
				rv = new float[0];
			} else {
				rv = new float[sz];
				for (int i = 0; i < sz; ++i) {
					rv[i] = ois.readFloat();
				}
			}
		}
		return rv;
	}
}

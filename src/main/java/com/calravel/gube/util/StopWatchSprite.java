/*
 * Draws a running stopwatch as OpenGL text made of per-character labels. initialize creates one
 * label for each of "0123456789:.", placed in a texture whose sides are powers of two, and caches
 * each label's width. draw formats the elapsed time and places the glyphs from left to right. The
 * timing calls go to an inner StopWatch, and all but hasStarted take this object's lock. stop can
 * schedule a blink, which draw advances using uptime. initialize must run before draw, and
 * shutdown releases the labels.
 */
package com.calravel.gube.util;

import android.graphics.Paint;
import android.os.SystemClock;

import com.calravel.gube.Settings;

import javax.microedition.khronos.opengles.GL10;

public final class StopWatchSprite implements IStopWatch {
    /**
     * The character set used to render the timer.
     */
    private static final String CHARACTER_SET = "0123456789:.";

    /**
     * The string used for determining how wide the timer needs to be.
     */
    private static final String sStrike = "88:88:88.888";

    /**
     * The buffer used to format timer values.  This shared object is allocated
     * once to prevent the overhead of allocating a new buffer every time
     * the timer is drawn.
     */
    private static final StringBuffer _tempFormatBuffer = new StringBuffer(12);


    /**
     * Labels w/ cached widths for digits 0-9, ':' and '.'.
     */
    private int[] mWidth = new int[CHARACTER_SET.length()];
    /**
     * Uses the same slot order as CHARACTER_SET; getDrawIndex maps characters to these slots.
     */
    private int[] mLabelId = new int[CHARACTER_SET.length()];
    private StopWatch mStopWatch = new StopWatch();
    /**
     * Visibility toggles still to run, which is twice the number of blinks asked for.
     */
    private int mBlinkTimes = 0;
    private int mBlinkDur = 0;
    /**
     * Holds -1 until draw takes the first blink step.
     */
    private long mLastBlinkTime = -1;
    private boolean mBlinkShowing = true;

    private String mText = "";

    private LabelMaker mLabelMaker = null;

    public void initialize(GL10 gl, Paint paint) {
        // The texture height and width are rounded up to powers of two. For example, a font
        // spacing of 19 gives 32. The width is measured on the widest pattern plus 11 pixels of
        // slack.
        int h = roundUpPower2((int) paint.getFontSpacing());
        int w = roundUpPower2((int) (paint.measureText(sStrike) + 11.0f));
        mLabelMaker = new LabelMaker(true, w, h);

        mLabelMaker.initialize(gl);
        mLabelMaker.beginAdding(gl);
        for (int i = 0; i < CHARACTER_SET.length(); i++) {
            String ch = CHARACTER_SET.substring(i, i + 1);
            mLabelId[i] = mLabelMaker.add(gl, ch, paint);
            // getWidth is queried by the loop index, which matches the order in which labels were
            // added.
            mWidth[i] = (int) Math.ceil(mLabelMaker.getWidth(i));
        }
        mLabelMaker.endAdding(gl);
    }

    public void shutdown(GL10 gl) {
        mLabelMaker.shutdown(gl);
        mLabelMaker = null;
    }

    /**
     * Spreads the top set bit of n-1 into all lower bits, then adds one. For example, 19 becomes
     * 18 (10010), then 31, then 32. An exact power stays the same, and 0 returns 0.
     */
    private static int roundUpPower2(int n) {
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
    }

    public synchronized void start(long offset) {
        mStopWatch.start(offset);
    }

    public synchronized void stop() {
        mStopWatch.stop();

        // Blinks three times at 500 ms, but only when the settings show the stopwatch.
        if (Settings.SETTINGS_READ.getShowStopWatch()) blink(3, 500);
    }

    public synchronized void reset() {
        mStopWatch.reset();
    }

    public synchronized void pause() {
        mStopWatch.pause();
    }

    public synchronized void resume() {
        mStopWatch.resume();
    }

    public boolean hasStarted() {
        return mStopWatch.hasStarted();
    }

    public synchronized long getElapsedTime() {
        return mStopWatch.getElapsedTime();
    }

    public void blink(int times, int millisecs) {
        // Each blink is one hide and one show.
        mBlinkTimes = times * 2;
        mBlinkDur = millisecs;
    }

    private void setValue(long millisecs) {
        mText = format(millisecs);
    }

    public void draw(GL10 gl, float x, float y, float viewWidth, float viewHeight, boolean drawOnBackground) {
        setValue(getElapsedTime());

        long curTime = SystemClock.uptimeMillis();
        // After blink(3,500), the first draw hides and leaves a count of 5. Each 500 ms after that
        // toggles, giving show, hide, show, hide, show. The count reaches 0 with the text showing.
        if (mBlinkTimes > 0) {
            if (mLastBlinkTime == -1) {
                mBlinkShowing = false;
                mLastBlinkTime = curTime;
                mBlinkTimes--;
            } else if (curTime - mLastBlinkTime >= mBlinkDur) {
                mBlinkShowing = !mBlinkShowing;
                mLastBlinkTime = curTime;
                mBlinkTimes--;
            }
            // While hidden, the frame skips all label drawing, including beginDrawing.
            if (!mBlinkShowing) return;
        }

        int length = mText.length();
        mLabelMaker.beginDrawing(gl, viewWidth, viewHeight);
        for (int i = 0; i < length; i++) {
            char c = mText.charAt(i);
            int drawIndex = getDrawIndex(c);
            mLabelMaker.draw(gl, x, y, mLabelId[drawIndex], drawOnBackground);
            x += mWidth[drawIndex];
        }

        mLabelMaker.endDrawing(gl);
    }

    /**
     * format emits only digits, ':' and '.', which map to slots 0 to 11.
     */
    private static int getDrawIndex(char c) {
        int drawIndex;
        if (c == ':') {
            drawIndex = 10;
        } else if (c == '.') {
            drawIndex = 11;
        } else {
            drawIndex = c - '0';
        }
        return drawIndex;
    }

    /**
     * Sums the cached widths of the text formatted by the last draw. Before the first draw the
     * text is empty, so this returns 0.
     */
    public float width() {
        float width = 0;
        int length = mText.length();
        for (int i = 0; i < length; i++) {
            char c = mText.charAt(i);
            width += mWidth[getDrawIndex(c)];
        }
        return width;
    }

    /**
     * Shows hours without padding and wrapping at 100, then two-digit minutes and seconds, then
     * one digit of tenths. For example, 3723456 ms gives
     * "1:02:03.4".
     */
    private static String format(long millisecs) {
        int tenths = (int) (millisecs % 1000) / 100;
        int seconds = (int) ((millisecs / 1000) % 60);
        int minutes = (int) (((millisecs / 1000) / 60) % 60);
        int hours = (int) ((((millisecs / 1000) / 60) / 60) % 100);
        // Reuses the shared buffer after clearing it. toString returns a separate String.
        StringBuffer sb = _tempFormatBuffer;
        sb.setLength(0);
        sb.append(hours);
        sb.append(':');
        if (minutes < 10) sb.append('0');
        sb.append(minutes);
        sb.append(':');
        if (seconds < 10) sb.append('0');
        sb.append(seconds);
        sb.append('.');
        sb.append(tenths);
        return sb.toString();
    }

    public void getSavedState(SavedState savedState) {
        // Saves only the elapsed time.
        savedState.mStopWatchTime = getElapsedTime();
    }
}

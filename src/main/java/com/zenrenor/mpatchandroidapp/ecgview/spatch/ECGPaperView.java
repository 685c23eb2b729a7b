/*
 * Draws a live ECG trace on a SurfaceView from a sample recorder, optionally over a millimetre
 * grid, with event labels and a masked gray zone. A draw thread calls drawFrame in a loop, and
 * drawFrame runs drawContent while holding the context monitor. drawContent picks the time at the
 * right edge, paints background and grid, has updateWaveData turn samples into points for
 * drawWave, then draws events and masks and notifies the listener. Setters and gesture handlers
 * change the same time, zoom and pause fields under that monitor, while the point list is locked
 * on itself. Double tap toggles pause, scrolling while paused moves the end time, and pinching
 * changes the zoom.
 */
package com.zenrenor.mpatchandroidapp.ecgview.spatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zenrenor.mpatchandroidapp.R;

import app.activity.EcgPacket;
import app.activity.EcgRecorder;
import app.activity.SensorValue;
import app.activity.StatusAware;
import app.activity.TimeUtils;
import app.activity.Traceable;
import app.activity.TrackMap;
import c.f.b.rate.RateCounter;
import app.storage.file.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ECGPaperView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    public static String TAG = ECGPaperView.class.getSimpleName();
    /**
     * When true, drawContent overlays timing text on every frame and also logs the gap values on
     * every frame.
     */
    public static boolean DEBUG = false;
    public final SurfaceHolder surfaceHolder;
    public final Context context;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public Paint wavePaint;
    public Paint gapPaint;
    public Rect bounds = new Rect();
    public Paint backgroundPaint;
    public Thread drawThread;
    public Paint textPaint;
    public Paint thinGridPaint, markerPaint;
    public Paint mediumGridPaint, thickGridPaint;
    public Paint eventPaint;
    public Paint paperPaint;
    /**
     * Pixel coordinates of the current trace, rebuilt by updateWaveData and read by drawWave; both
     * lock on the list itself rather than on context.
     */
    public final List<Point> points = new LinkedList<>();
    public boolean running;
    /**
     * Set by setLastTime when the end time really changes, and cleared after each frame that has
     * data; onRangeChanged is sent only from a frame where it is already false.
     */
    public boolean dirty = true;
    public boolean ecgPaperEnabled;
    public RateCounter fpsCounter = new RateCounter();

    /**
     * Last range passed to onRangeChanged, kept so an unchanged range is not reported again.
     */
    public long notifiedStartTime, notifiedEndTime;
    /**
     * Screen density used to turn paper millimetres into pixels (25.4 mm per inch);
     * setPixelsPerInch replaces both values.
     */
    public float pixelsPerInchX = 265.4040000000f;
    public float pixelsPerInchY = 264.056f;
    /**
     * Kept within [minZoom, maxZoom] by setZoom; drawing uses getDrawingZoom, which truncates it
     * to one decimal.
     */
    public float zoom = 1f;
    public float minZoom = 0.5f;
    public float maxZoom = 1.5f;
    /**
     * Vertical baseline carried between frames so small shifts in the sample mean do not make the
     * trace jump.
     */
    public float lastOffsetY;
    /**
     * Time span in ms that the view width covers, recomputed by updateWaveData on every frame with
     * data.
     */
    public long milliSeconds;

    public EcgPacket ecgData;
    public boolean streaming = true;
    public StatusAware algorithmResultData;
    public PaperListener listener;
    /**
     * Time at the left edge, set by updateWaveData to the end time minus milliSeconds.
     */
    public long startTime;
    /**
     * Time at the right edge; drawContent advances it while live, and scrolling sets it while
     * paused.
     */
    public long lastTime;
    public boolean scaling = false;
    public long grayZoneSize;
    /**
     * Frames still to wait before baseTimeGap may grow again by another 10 ms.
     */
    public int pendingGapCount;
    /**
     * Posted by onScroll with a 100 ms delay and only when a listener is set. It reports the
     * window and its midpoint, e.g. start 1,000 and last 5,000 give a centre of 3,000.
     */
    public Runnable timeUpdateTask = new Runnable() {
        @Override
        public void run() {
            long startTime = ECGPaperView.this.startTime;
            long lastTime = ECGPaperView.this.lastTime;
            long centerTime = startTime + (lastTime - startTime) / 2;
            ECGPaperView.this.listener.onTimeChanged(startTime, lastTime, centerTime);
        }
    };

    /**
     * Registering as the holder callback lets surfaceCreated and surfaceDestroyed start and stop
     * the draw thread. setStreamingSignal(true) may start the thread before a surface exists, and
     * drawFrame skips frames while the surface is invalid.
     */
    public ECGPaperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
        paused = false;

        int waveColor = getResources().getColor(R.color.main_color_2bcd9c);
        int backgroundColor = getResources().getColor(R.color.white);
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStrokeWidth(8f);
        markerPaint.setColor(getResources().getColor(R.color.main_color_2bcd9c));
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.markerPaint = markerPaint;
        // Grid, paper and event paints stay unset until setECGPaper(true) creates them, so the
        // constructor disables paper mode first.
        initPaints(waveColor, backgroundColor);
        setECGPaper(false);
        setStreamingSignal(true);
    }

    /**
     * Drawing under the context monitor keeps setters that lock the same object from changing data
     * mid-frame. unlockCanvasAndPost sits in finally so the canvas is released even when
     * drawContent throws. Null pointer and illegal argument errors are printed and swallowed, so
     * the loop keeps running. A bad number in an event record also lands here, because
     * NumberFormatException is an IllegalArgumentException.
     */
    public final void drawFrame() {
        try {
            Surface surface = surfaceHolder.getSurface();
            if (surface.isValid()) {
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        synchronized (context) {
                            drawContent(canvas);
                        }
                    } finally {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws at once on the caller's thread only when no draw loop is running; otherwise the loop
     * shows the change on its next pass.
     */
    public void requestRedraw() {
        if (!running) {
            drawFrame();
        }
    }

    public void setEventVisible(boolean eventVisible) {
    }

    /**
     * Resets the lag so the displayed end sits exactly the 3 s buffer behind the newest sample.
     * For example, now 10,000 and newest 9,200 give a gap of 800, so the end is 10,000 − 3,000 −
     * 800 = 6,200. Nothing changes unless a sample time exists and lies in the past.
     */
    public void updateTimeGap() {
        Logger.error(TAG, "setRefresh()");

        if (ecgData != null) {
            long now = System.currentTimeMillis();
            long last = ((EcgRecorder) ecgData).nextSampleTime;
            if (last > 0 && now > last) {
                baseTimeGap = now - last;
            }
        }
    }

    public boolean isEcgPaperEnabled() {
        return ecgPaperEnabled;
    }

    /**
     * Truncates toward zero to one decimal, e.g. 1.27 → (int) 12.7 = 12 → 1.2. Small pinch steps
     * can therefore leave the drawing and the reported zoom unchanged.
     */
    public float getDrawingZoom() {
        return (int) (this.zoom * 10f) / 10f;
    }

    public long getMilliSeconds() {
        return milliSeconds;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * MATCH_PARENT 설정
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Takes the spec sizes whatever their mode, so the view fills the size its parent offers.
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * @param event The motion event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Built lazily here and dropped by setPause(false), so a fresh detector is made on the
        // first touch after resuming.
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
        scaleDetector.onTouchEvent(event);

        // While a pinch is active, the event is consumed without reaching the gesture detector, so
        // a pinch never scrolls or toggles pause.
        return scaling || gestureDetector.onTouchEvent(event);
    }

    /**
     * While true, drawContent stops advancing lastTime and scroll gestures move it instead.
     */
    public boolean paused;

    @Override
    public void run() {
        // The loop runs until running is cleared by surfaceDestroyed or setStreamingSignal(false),
        // and redraws about every 30 ms plus the time a frame takes. The starter sets running.
        while (running) {
            drawFrame();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAlgorithmResultManager(StatusAware algorithmResultData) {
        synchronized (context) {
            this.algorithmResultData = algorithmResultData;
        }
    }

    /**
     * Clears the lag correction, the end time and the old points so a new source does not start
     * with the previous trace or offset. context and the point list are locked one after the
     * other, never nested.
     */
    public void setECGDataManager(EcgPacket ecgData) {
        synchronized (context) {
            this.ecgData = ecgData;
            baseTimeGap = 0;

            lastTime = 0;
        }
        synchronized (points) {
            points.clear();
        }
        requestRedraw();
    }

    /**
     * Paints are created only when enabling; disabling keeps them and only switches drawContent
     * back to backgroundPaint. The three grid paints share one colour and differ in stroke width;
     * the thin one keeps width 0, a hairline.
     */
    public void setECGPaper(boolean isECGPaperEnabled) {
        Logger.error(TAG, "isECGPaperEnabled " + isECGPaperEnabled);
        this.ecgPaperEnabled = isECGPaperEnabled;

        if (isECGPaperEnabled) {
            int lightColor = getResources().getColor(R.color.white);

            thinGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thinGridPaint.setColor(lightColor);
            mediumGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mediumGridPaint.setColor(lightColor);
            mediumGridPaint.setStrokeWidth(2.0f);
            thickGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thickGridPaint.setColor(lightColor);
            thickGridPaint.setStrokeWidth(3.0f);

            int size = getResources().getDimensionPixelSize(R.dimen.event_font_size);

            eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            eventPaint.setColor(getResources().getColor(R.color.main_color_2bcd9c));
            eventPaint.setStrokeWidth(4.0f);
            eventPaint.setTextSize(size);
            eventPaint.setTextAlign(Paint.Align.CENTER);

            int waveColor = getResources().getColor(R.color.white);
            paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paperPaint.setColor(waveColor);

        }

        invalidate();
    }

    /**
     * A positive size masks everything outside a band of this many ms centred in the window; zero
     * or less draws no mask.
     */
    public void setGrayZoneSize(long grayZoneSize) {
        synchronized (context) {
            this.grayZoneSize = grayZoneSize;
        }
        requestRedraw();
    }

    /**
     * Marks the frame dirty only on a real change, so the frame drawn right after a scroll does
     * not report a range.
     */
    public void setLastTime(long lastTime) {
        synchronized (context) {
            if (this.lastTime != lastTime) {
                this.lastTime = lastTime;
                this.dirty = true;
            }
        }
        requestRedraw();
    }

    public void setListener(PaperListener listener) {
        this.listener = listener;
    }

    /**
     * Pausing stores how far the wall clock is ahead of the newest sample. Unlike updateTimeGap,
     * it does not require the sample time to be positive. Resuming drops the scale detector so the
     * next touch builds a new one.
     */
    public void setPause(boolean pause) {
        paused = pause;

        if (paused) {
            if (ecgData != null) {
                long now = System.currentTimeMillis();
                long last = ((EcgRecorder) ecgData).nextSampleTime;
                if (now > last) {
                    baseTimeGap = now - last;
                }
            }
        } else {
            scaleDetector = null;
        }
        requestRedraw();
        if (listener != null) {
            listener.onPauseChanged(paused);
        }
    }

    /**
     * A new thread is started only when none exists, so at most one loop is started through this
     * field. Stopping clears running without joining, so the old thread ends after its current
     * frame and sleep.
     */
    public void setStreamingSignal(boolean streaming) {
        this.streaming = streaming;
        if (streaming) {
            if (drawThread == null) {
                running = true;
                drawThread = new Thread(this);
                drawThread.start();
            }
        } else {
            running = false;
            drawThread = null;
        }

    }

    /**
     * Out-of-range values are clamped, e.g. 0.3 becomes 0.5 and 2.0 becomes 1.5. The listener gets
     * the truncated drawing zoom, not the raw value.
     */
    public void setZoom(float zoom) {
        if (zoom < minZoom) {
            zoom = minZoom;
        } else if (zoom > maxZoom) {
            zoom = maxZoom;
        }

        this.zoom = zoom;

        requestRedraw();

        if (listener != null) {
            float drawingZoom = getDrawingZoom();
            listener.onZoomLevelChanged(drawingZoom);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.error(TAG, "surfaceChanged()");
        // After a surface change, the lag is recomputed so display resumes 3 s behind the newest
        // sample.
        if (ecgData != null) {
            long now = System.currentTimeMillis();
            long last = ((EcgRecorder) ecgData).nextSampleTime;
            if (last > 0 && now > last) {
                baseTimeGap = now - last;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (drawThread == null) {
            running = true;
            drawThread = new Thread(this);
            drawThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceDestroyed() :: Thread stop");
        // Clearing running and joining means the calling thread waits up to one frame plus the 30
        // ms sleep, and no frame is drawn after the surface is gone.
        running = false;
        try {
            if (drawThread != null) drawThread.join();
            drawThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void drawWave(Canvas canvas) {
        // The shader stays set on this shared paint, so drawEvents, which picks the same paint,
        // also draws its text with the gradient.
        Paint paint = isEcgPaperEnabled() ? eventPaint : wavePaint;
        // The gradient runs across the left half of the view from the faded colour to the wave
        // colour, so older samples fade out at the left.
        Shader waveShader = new LinearGradient(
                0, 0, bounds.width() / 2, 0,
                getResources().getColor(R.color.trans_white_background),
                getResources().getColor(R.color.main_color_2bcd9c),
                Shader.TileMode.CLAMP);
        paint.setShader(waveShader);
        synchronized (points) {
            if (points.size() > 0) {
                Point p0 = points.get(0);
                // The first pass draws a zero-length segment from the first point to itself; each
                // later pass joins a point to its predecessor.
                for (Point p1 : points) {
                    canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
                    p0 = p1;
                }
            }
        }
    }

    public void initPaints(int waveColor, int backgroundColor) {
        int size = getResources().getDimensionPixelSize(R.dimen.event_font_size);

        // wavePaint also draws event text when paper mode is off, hence its text size and centre
        // alignment.
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setColor(waveColor);
        wavePaint.setStrokeWidth(5.0f);
        wavePaint.setTextSize(size);
        wavePaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(waveColor);
        textPaint.setTextSize(20f);
    }

    public long baseTimeGap;
    public long drawTime;

    public final void drawContent(Canvas canvas) {
        canvas.getClipBounds(bounds);
        // The right edge trails the wall clock by this buffer plus baseTimeGap, giving late
        // samples time to reach the recorder.
        Long bufferTimeMilli = 3000L;
        String debugText = "";
        if (ecgData != null && streaming && !paused) {
            drawTime = System.currentTimeMillis();
            long time = drawTime - bufferTimeMilli - baseTimeGap;

            long first = ((EcgRecorder) ecgData).firstTime;
            long last = ((EcgRecorder) ecgData).nextSampleTime;
            // With an empty recorder, first equal to last, no gap correction runs, and lastTime
            // still follows the wall clock.
            if (first == last) {
                /* Nothing */
            } else if (time > last) {
                debugText = debugText + "[time > ecgLastTime]";
                if (pendingGapCount > 0) {
                    pendingGapCount--;
                } else {
                    baseTimeGap += 10;
                    pendingGapCount = 10;
                    debugText = debugText + "[add BaseTimeGap]";
                }
                // hold at the newest sample
                time = last;
            } else if (time > first) {
                // When the display falls more than 4.5 s behind the newest sample, the lag shrinks
                // 10 ms per frame. For example, last 10,000 and time 5,000 is below 5,500, so it
                // catches up.
                if (time < last - 4500.0) {
                    baseTimeGap -= 10;
                }
            }

            lastTime = time;
        }

        long paintTime = 0;
        // drawFrame already holds this monitor, and Java monitors are reentrant, so locking again
        // does not block.
        synchronized (context) {
            paintTime = lastTime;
        }

        long elapsedMillis = 0;
        synchronized (context) {
            // Time since the first sample, used to move the grid in step with the trace.
            elapsedMillis = ecgData != null ? paintTime - ((EcgRecorder) ecgData).firstTime : paintTime;
        }

        Paint background = ecgPaperEnabled ? paperPaint : backgroundPaint;
        // If the chosen background paint was never created, the frame ends here with nothing drawn
        // and no redraw requested.
        if (background == null) {
            return;
        }
        canvas.drawRect(bounds, background);

        if (ecgPaperEnabled) {
            int width = bounds.width();
            int height = bounds.height();
            float dpmm = getDrawingZoom();
            // Position in mm within a 2 s cycle at 25 mm/s. For example, elapsed 1,300 gives 1.3 ×
            // 25 = 32.5 mm, always below 50, so shifts of 50 cells keep thick lines aligned.
            float offset = (elapsedMillis % 2000) / 1000.0f * 25;
            // Pixels per millimetre, e.g. 265.404 × 1.0 / 25.4 ≈ 10.45 px.
            float gridSize = pixelsPerInchX * dpmm / 25.4f;

            float offsetX = offset * gridSize;
            float x = bounds.right + width - offsetX;
            // shift right by whole 50-cell blocks until the first line lies past the right edge
            while (x < bounds.right) {
                offsetX -= 50 * gridSize;
                x = bounds.right + width - offsetX;
            }
            int i = 0;
            // Steps left one millimetre per line, with a thick line every 50 mm (2 s) and a medium
            // one every 5 mm.
            while (x > bounds.left) {
                Paint paint = i % 50 == 0 ? thickGridPaint : i % 5 == 0 ? mediumGridPaint : thinGridPaint;
                canvas.drawLine(x, bounds.top, x, bounds.top + height, paint);
                i++;
                x = bounds.right + width - offsetX - i * gridSize;
            }
            int y = bounds.centerY();
            i = 0;
            while (y > bounds.top) {
                Paint paint = i % 50 == 0 ? thickGridPaint : i % 5 == 0 ? mediumGridPaint : thinGridPaint;
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                // Each y is computed from the line index rather than accumulated, so rounding to
                // int does not drift across the height.
                y = bounds.centerY() - (int) ((++i / 25.4f) * pixelsPerInchY * dpmm);
            }
            y = bounds.centerY();
            i = 0;
            while (y < bounds.bottom) {
                Paint paint = i % 50 == 0 ? thickGridPaint : i % 5 == 0 ? mediumGridPaint : thinGridPaint;
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                y = bounds.centerY() + (int) ((++i / 25.4f) * pixelsPerInchY * dpmm);
            }
        }

        if (ecgData != null) {
            // updateWaveData sets startTime and milliSeconds, which the gray zone and drawEvents
            // read, so it must run first.
            updateWaveData(paintTime);
            drawWave(canvas);
            drawEvents(canvas, paintTime);
            int top = bounds.top;
            int left = bounds.left;
            int right = bounds.right;
            int bottom = bounds.bottom;
            int width = bounds.width();
            if (gapPaint == null) {
                gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                gapPaint.setColor(getResources().getColor(R.color.white));
            }
            Paint paint = gapPaint;
            long lastTime = this.lastTime;
            long startTime = this.startTime;
            // For example, start 0, last 10,000, width 1,000 and gray zone 4,000 give g1 = 5,000
            // and half = 2,000. That makes wx = 300 and x2 = 700, so only pixels 300 to 700 stay
            // unmasked. Both use integer arithmetic.
            if (lastTime != startTime && grayZoneSize > 0) {
                long g1 = (lastTime + startTime) / 2;
                long halfGrayZone = grayZoneSize / 2;
                long w = lastTime - startTime;
                long wx = (width * (g1 - halfGrayZone - startTime) / w);
                float x2 = left + (halfGrayZone + g1 - startTime) * width / w;

                canvas.drawRect(left, top, left + wx, bottom, paint);
                canvas.drawRect(x2, top, right, bottom, paint);
            }
            // Reports only from a clean frame and only when the range differs from the last one
            // reported, then clears dirty for the next frame.
            if (listener != null && !dirty && (notifiedStartTime != this.startTime || notifiedEndTime != paintTime)) {
                notifiedStartTime = this.startTime;
                notifiedEndTime = paintTime;
                listener.onRangeChanged(notifiedStartTime, paintTime);
            }
            this.dirty = false;
        }


        if (DEBUG) {

            // Debug lines start one tenth down the view and are 20 px apart.
            float y = bounds.height() * 1 / 10;
            synchronized (context) {
                if (ecgData != null) {
                    EcgRecorder recorder = (EcgRecorder) ecgData;
                    canvas.drawText("Time Gap: " + TimeUtils.formatDuration(recorder.nextSampleTime - paintTime) + ", Base.Time: " + TimeUtils.formatTimestamp(drawTime), 10, y, textPaint);
                    y += 20;

                    canvas.drawText(TimeUtils.formatTimestamp(recorder.firstTime) + " ~ " + TimeUtils.formatTimestamp(recorder.nextSampleTime) + " -> " + TimeUtils.formatDuration(recorder.nextSampleTime - recorder.firstTime), 10, y, textPaint);

                    y += 20;
                }

                canvas.drawText(TimeUtils.formatTimestamp(startTime) + " ~ "
                        + TimeUtils.formatTimestamp(paintTime) + " -> " + TimeUtils.formatDuration(paintTime - startTime), 10, y, textPaint);
                y += 20;
                canvas.drawText(String.format(Locale.getDefault(), "BaseTimeGap: %d, BufferTimeMilli: %d",
                        baseTimeGap, bufferTimeMilli), 10, y, textPaint);
                y += 20;
                canvas.drawText(String.format(Locale.getDefault(), "FPS: %.3f, GrayZone: %d",
                        fpsCounter.update(), grayZoneSize), 10, y, textPaint);
                y += 20;
                canvas.drawText(debugText, 10, y, textPaint);

                Logger.error(TAG, String.format(Locale.getDefault(), "BaseTimeGap: %d, BufferTimeMilli: %d",
                        baseTimeGap, bufferTimeMilli));

            }
        }

        // Without a running loop, this redraws again right away; with a loop running,
        // requestRedraw does nothing.
        if (ecgData != null && streaming) {
            requestRedraw();
        }
    }

    /**
     * No redraw is requested, so new values apply on the next frame.
     */
    public void setPixelsPerInch(float pixelsPerInchX, float pixelsPerInchY) {
        this.pixelsPerInchX = pixelsPerInchX;
        this.pixelsPerInchY = pixelsPerInchY;
    }

    /**
     * Turns the window's samples into points. The mean of the non-zero samples sits on the
     * vertical centre, scaled by the density, the zoom and the recorder's sample rate.
     */
    public final void updateWaveData(long paintTime) {
        int top = bounds.top;
        int left = bounds.left;
        int right = bounds.right;
        int bottom = bounds.bottom;
        int width = bounds.width();
        int height = bounds.height();
        float dpmm = getDrawingZoom();

        // 화면 폭에 해당하는 밀리초
        milliSeconds = (long) ((width / pixelsPerInchX * 25.4f) / 25 * 1000.0f / dpmm);
        // For example, width 1,080 at 265.404 ppi and zoom 1 gives 4.069 in, or 103.36 mm. At 25
        // mm/s that is about 4,134 ms, and zoom 0.5 doubles it to about 8,268 ms.
        startTime = paintTime - milliSeconds;


        float sum = 0;
        int count = 0;
        float dpGain = 1;
        int[] readValues = null;
        synchronized (context) {
            if (ecgData != null) {
                readValues = ((EcgRecorder) ecgData).readRange(startTime, paintTime);
                /* Prevent zero division */
                dpGain = (((EcgRecorder) ecgData).sampleRate != 0) ? ((EcgRecorder) ecgData).sampleRate : 1;
            }
        }

        if (readValues != null) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int v : readValues) {
                // Zero samples are left out of the mean that sets the baseline, but they are still
                // plotted below.
                if (v != 0) {
                    min = (min > v) ? v : min;
                    max = (max < v) ? v : max;
                    sum += v;
                    count++;
                }
            }
        }

        if (count > 0) {
            /* pixels/inch -> pixels/cm */
            float yGain = pixelsPerInchY * 0.39370078f * dpmm / dpGain;

            // For a sample equal to the mean, y = bottom − yOffset − mean × yGain = bottom −
            // height/2, the vertical centre.
            float yOffset = height / 2 - sum / count * yGain;

            // Offset 보정
            if (Math.abs(lastOffsetY - yOffset) > 25.0f) {
                lastOffsetY = yOffset;
            } else {
                yOffset = lastOffsetY;
            }

            synchronized (points) {
                points.clear();
                for (int i = 0; i < readValues.length; i++) {
                    int value = readValues[i];
                    // Samples are spread evenly across the width by index, not by timestamp, using
                    // integer division.
                    float x = left + (i * width / readValues.length);
                    float y = bottom - yOffset - value * yGain;
                    // Points are clamped into the view so large values flatten at the top or
                    // bottom edge.
                    if (y > bottom) {
                        y = bottom;
                    }
                    if (y < top) {
                        y = top;
                    }
                    points.add(new Point(x, y));
                }
            }
        } else {
            synchronized (points) {
                points.clear();
            }
        }
    }

    /**
     * Each record's x comes from its TimeMS track in proportion to the window. For example, left
     * 0, width 1,000, window 10,000 to 14,000 and record at 12,000 give x = 500. Text starts two
     * text heights from the canvas top.
     */
    public final void drawEvents(Canvas canvas, long endTime) {
        Rect bounds = this.bounds;
        long leftTimeMilli = endTime - milliSeconds;
        float left = bounds.left;
        float width = bounds.width();
        Paint paint = isEcgPaperEnabled() ? eventPaint : wavePaint;

        long rightTimeMilli = endTime;
        long gapMilli = rightTimeMilli - leftTimeMilli;

        ArrayList<String> messages = new ArrayList();
        Traceable[] traceables = null;
        synchronized (context) {
             if (algorithmResultData != null) {
                 traceables = ((EcgRecorder) algorithmResultData).readRecords(leftTimeMilli, rightTimeMilli);
             }
        }

        if (traceables != null && gapMilli > 0) {
            for (Traceable traceable : traceables) {
                TrackMap traceMap = (TrackMap) traceable;
                SensorValue timeTrack = (SensorValue) traceMap.findTrack("TimeMS");
                long timeMS = Long.parseLong((timeTrack).text);
                float x = left + (timeMS - leftTimeMilli) * width / gapMilli;
                float y = paint.getTextSize() * 2;
                messages.clear();
                // Only TimeMS, Lead and Mark tracks produce text: a formatted time, ON or OFF by
                // whether Lead is non-zero, and the mark name.
                for (int i = 0; i < traceMap.trackCount(); i++) {
                    SensorValue track = (SensorValue) traceMap.getTrack(i);
                    String message = null;
                    switch (track.name) {
                        case "TimeMS": {
                            timeMS = Long.parseLong(track.text);
                            String text = TimeUtils.formatTimestamp(timeMS);
                            message = text;
                            break;
                        }
                        case "Lead": {
                            float value = track.asFloat();
                            message = track.name + " " + ((value != 0) ? "ON" : "OFF");
                            break;
                        }
                        case "Mark": {
                            message = track.name;
                            break;
                        }
                    }
                    if (message != null && message.length() > 0) {
                        messages.add(message);
                    }
                }
                // A record is drawn only with at least two messages, so one holding just a time
                // draws nothing; each line goes one text height lower.
                if (messages.size() > 1) {
                    for (String message : messages) {
                        canvas.drawText(message, x, y, paint);
                        y += paint.getTextSize();
                    }
                }
            }
        }
    }

    /**
     * onRangeChanged comes from drawContent, onTimeChanged from the scroll delay, onPauseChanged
     * from setPause, and onZoomLevelChanged from setZoom with the truncated zoom.
     */
    public interface PaperListener {
        void onTimeChanged(long startTime, long endTime, long centerTime);

        void onPauseChanged(boolean paused);

        default void onZoomLevelChanged(float zoom) {
        }

        void onRangeChanged(long startTime, long endTime);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the touch stream, so taps, double taps and scrolls keep
            // arriving.
            return true;
        }

        /** A single tap is a click on the strip. */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Pausing toggles only while streaming with a non-empty recorder.
            if (streaming && ecgData != null && ((EcgRecorder) ecgData).firstTime != ((EcgRecorder) ecgData).nextSampleTime) {
                setPause(!paused);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (paused) {
                // Converts the finger distance to time with the same formula that sizes the
                // window, so the trace follows the finger.
                long milliSeconds = (long) (distanceX / pixelsPerInchX * 25.4f / 25 * 1000.0f / getDrawingZoom());
                long newTime = 0;
                long time = lastTime;
                synchronized (context) {
                    milliSeconds = Math.abs(milliSeconds);

                    if (distanceX < 0) { // Time Back
                        newTime = time - milliSeconds;
                        // The end cannot move earlier than the first sample plus half a window.
                        // For example, first 1,000 with a 4,134 ms window gives a limit of 3,067.
                        if (ecgData != null && newTime < ((EcgRecorder) ecgData).firstTime + (getMilliSeconds() / 2)) {
                            newTime = ((EcgRecorder) ecgData).firstTime + (getMilliSeconds() / 2);
                        }
                    } else { // Time Forward
                        newTime = time + milliSeconds;
                        // The end also cannot move later than the newest sample plus half a
                        // window.
                        if (ecgData != null && newTime > ((EcgRecorder) ecgData).nextSampleTime + (getMilliSeconds() / 2)) {
                            newTime = ((EcgRecorder) ecgData).nextSampleTime + (getMilliSeconds() / 2);
                        }
                    }
                }

                setLastTime(newTime);
                // A non-zero startTime means a frame has already computed the window. Removing
                // before posting sends the listener one update 100 ms after scrolling stops.
                if (listener != null && startTime != 0) {
                    // Scroll Event Dispatching
                    getHandler().removeCallbacks(timeUpdateTask);
                    getHandler().postDelayed(timeUpdateTask, 100);
                }
            }
            // Scrolls are consumed only while paused; live scrolling is not handled.
            return paused;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Each scale event multiplies the current zoom, and setZoom clamps the result.
            float zoom = getZoom() * scaleFactor;
            setZoom(zoom);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }

    }

    /**
     * Pixel coordinate of one trace sample.
     */
    public class Point {
        public float x, y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}

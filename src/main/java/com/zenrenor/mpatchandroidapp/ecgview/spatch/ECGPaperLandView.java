/*
 * Renders an ECG trace on a SurfaceView, either live or paused for scrolling, optionally over a
 * millimetre paper grid. A background thread calls drawFrame about every 30 ms. drawFrame locks
 * the canvas and, holding the context monitor, runs drawContent. drawContent picks the window's
 * end time and draws the background and grid; drawWindow then turns the samples between viewStart
 * and that end into screen points, drawWaveform joins them, and drawEvents labels algorithm
 * records. Setters and gesture callbacks change shared state under the same context lock, while
 * the point list has its own lock; time and pixels are tied by 25 mm per second and the
 * px-per-inch scale times zoom.
 */
package com.zenrenor.mpatchandroidapp.ecgview.spatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.storage.file.Logger;
import app.activity.EcgPacket;
import app.activity.EcgRecorder;
import app.activity.SensorValue;
import app.activity.StatusAware;
import app.activity.TimeUtils;
import app.activity.Traceable;
import app.activity.TrackMap;
import c.f.b.rate.RateCounter;

import com.zenrenor.mpatchandroidapp.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ECGPaperLandView extends SurfaceView
  implements Runnable, SurfaceHolder.Callback
{
  public static String TAG = ECGPaperLandView.class
    .getSimpleName();
  /**
   * Besides giving resources, this object is the monitor guarding the data manager, lastTime,
   * baseTimeGap and grayZoneSize; drawFrame holds it for a whole frame, so setters wait until the
   * current frame is finished.
   */
  public final Context context;
  public EcgPacket ecgDataManager;
  public StatusAware algorithmResultManager;
  public long drawTime;

  /**
   * Time span in ms covered by the view width, recomputed by drawWindow on each frame with data; 0
   * until then.
   */
  public long windowMillis;

  public Thread drawThread;
  public boolean running;
  public Paint minorGridPaint;
  public Paint majorGridPaint;
  public Paint plainGridPaint;
  public Paint eventTextPaint;
  public Paint wavePaint;

  public boolean paperEnabled;
  /**
   * Set when setLastTime really moves lastTime and cleared after each frame with data; while set,
   * drawContent holds back its range notification.
   */
  public boolean dataChanged = true;
  /**
   * Time in ms at the right edge of the window; live frames overwrite it from the clock, and
   * setLastTime moves it while paused.
   */
  public long lastTime;
  /**
   * Offset in ms subtracted from the delayed wall clock to reach the data clock in live mode,
   * nudged 10 ms at a time by drawContent.
   */
  public long baseTimeGap;
  public final SurfaceHolder surfaceHolder;
  public EventListener eventListener;
  public RateCounter fpsCounter;
  public boolean streaming;
  public Rect bounds;
  public Paint backgroundPaint;
  /**
   * Screen points built by drawWindow and drawn by drawWaveform, guarded by their own monitor.
   */
  public final List<Point> points;
  /**
   * Time at the left edge, lastTime minus windowMillis as of the latest drawWindow.
   */
  public long viewStart;
  /**
   * Pixel densities behind every mm conversion: window length, grid spacing, vertical scale and
   * scroll speed.
   */
  public float pxPerInchY;
  public float pxPerInchX;
  public Paint debugTextPaint;
  /**
   * Kept within [minZoom, maxZoom] by setZoom; drawing uses its one-decimal truncation from
   * getDrawingZoom.
   */
  public float zoom;
  public float minZoom;
  public float maxZoom;
  public ScaleGestureDetector scaleDetector;
  /**
   * True between onScaleBegin and onScaleEnd; while set, onTouchEvent does not feed the gesture
   * detector.
   */
  public boolean scaling;
  public GestureDetector gestureDetector;
  public Paint paperBackgroundPaint;
  /**
   * Width in ms of the unshaded band centred in the window; 0 or less turns shading off.
   */
  public long grayZoneSize;
  public Paint gapPaint;
  /**
   * Range last sent through the two-argument onRangeChanged, so an unchanged range is not re-sent
   * each frame.
   */
  public long lastNotifiedStart;
  public long lastNotifiedEnd;
  /**
   * Vertical offset in px last used for the trace, kept until a new estimate differs by more than
   * 25 px.
   */
  public float waveOffset;
  public boolean paused;
  /**
   * Frames left before baseTimeGap may grow again while the display is ahead of the data.
   */
  public int skipCountdown;
  /**
   * onScroll posts this with a 100 ms delay and removes any pending copy first, so it fires once
   * scrolling pauses; the centre is the midpoint, e.g. 1000 to 5000 gives 3000.
   */
  public Runnable notifyRunnable = new Runnable()
  {
    public void run() {
      long start = ECGPaperLandView.this.viewStart;
      long end = ECGPaperLandView.this.lastTime;
      long center = start + (end - start) / 2L;
      ECGPaperLandView.this.eventListener.onRangeChanged(start, end, center);
    }
  };

  public ECGPaperLandView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    this.fpsCounter = new RateCounter();

    this.streaming = true;

    this.bounds = new Rect();

    this.points = new LinkedList();

    // Defaults used until setPaperScale replaces them.
    this.pxPerInchX = 265.404F;
    this.pxPerInchY = 264.056F;

    this.zoom = 1.0F;
    this.minZoom = 0.5F;
    this.maxZoom = 1.5F;

    this.scaling = false;

    this.context = context;

    this.surfaceHolder = getHolder();
    // Surface lifecycle callbacks start and stop the draw thread.
    this.surfaceHolder.addCallback(this);
    setFocusable(true);

    this.gestureDetector = new GestureDetector(context, new GestureListener());
    paused = false;

    int bgcolor = getResources().getColor(R.color.main_color_d5d5d5);
    int fgcolor = getResources().getColor(R.color.main_color_ffffff);
    initPaints(bgcolor, fgcolor);

    // Paper paints are created only when paper mode is switched on, so in this default mode the
    // grid paints stay null.
    setECGPaper(false);
    // Starts the draw thread at once; until the surface is valid, drawFrame returns without
    // drawing.
    setStreamingSignal(true);
  }

  public boolean isEcgPaper()
  {
    return this.paperEnabled;
  }

  public float getDrawingZoom() {
    // Truncates to one decimal, e.g. 1.27 becomes 12.7, then 12, then 1.2, so the drawing scale
    // changes in 0.1 steps.
    return (int)(this.zoom * 10.0F) / 10.0F;
  }

  public long getMilliSeconds() {
    return this.windowMillis;
  }
  public float getZoom() {
    return this.zoom;
  }

  /**
   * Takes the size from each spec whatever its mode, so the view uses exactly what the parent
   * offers.
   */
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(widthSize, heightSize);
  }

  /**
   * The scale detector is built lazily and sees every event. Because of the short-circuit, the
   * gesture detector sees nothing during a pinch, so scrolls and double taps are ignored then.
   */
  public boolean onTouchEvent(MotionEvent event)
  {
    if (this.scaleDetector == null) {
      this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }
    this.scaleDetector.onTouchEvent(event);
    return (this.scaling) || (this.gestureDetector.onTouchEvent(event));
  }

  /**
   * Clearing running ends the loop after the current frame and sleep, so frames come at most about
   * every 30 ms plus drawing time.
   */
  public void run()
  {
    // The starter sets running.
    while (this.running) {
      try {
        // An exception in a frame, such as a TimeMS text that is not a number, is dropped and the
        // next pass draws again.
        drawFrame();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        Thread.sleep(30L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Set under the context lock so the manager never changes in the middle of a frame.
   */
  public void setAlgorithmResultManager(StatusAware algorithmResultManager)
  {
    synchronized (this.context) {
      this.algorithmResultManager = algorithmResultManager;
    }
  }

  /**
   * Resetting the gap and lastTime makes the next live frame rebuild its timing from the new
   * source, and clearing the points hides the old trace.
   */
  public void setECGDataManager(EcgPacket dataManager)
  {
    synchronized (this.context) {
      this.ecgDataManager = dataManager;
      this.baseTimeGap = 0L;
      this.lastTime = 0L;
    }
    synchronized (this.points) {
      this.points.clear();
    }

    requestRedraw();
  }

  /**
   * Builds the dashed grid paints (8 px on, 3 px off) and the paper background only when enabling;
   * disabling keeps them and only switches drawContent back to the plain background.
   */
  public void setECGPaper(boolean enabled)
  {
    Logger.error(TAG, "isECGPaperEnabled " + enabled);
    this.paperEnabled = enabled;
    if (this.paperEnabled) {
      int divBig = getResources().getColor(R.color.ecg_background_line);
      int divLine = getResources().getColor(R.color.ecg_background_big_line);
      int divPlain = getResources().getColor(R.color.main_color_ffffff);
      float x = 8.0F;
      float y = 3.0F;
      DashPathEffect dashPathEffect = new DashPathEffect(new float[] { x, y }, 1.0F);

      // 1 is Paint.ANTI_ALIAS_FLAG; this paint keeps the default stroke width 0, which draws
      // hairlines.
      this.plainGridPaint = new Paint(1);
      this.plainGridPaint.setColor(divPlain);

      this.minorGridPaint = new Paint(1);
      this.minorGridPaint.setColor(divBig);
      this.minorGridPaint.setPathEffect(dashPathEffect);
      this.minorGridPaint.setStrokeWidth(2.0F);

      this.majorGridPaint = new Paint(1);
      this.majorGridPaint.setColor(divLine);
      this.majorGridPaint.setPathEffect(dashPathEffect);
      this.majorGridPaint.setStrokeWidth(3.0F);

      int sz = getResources().getDimensionPixelSize(R.dimen.event_font_size);
      this.eventTextPaint = new Paint(1);

      this.eventTextPaint.setColor(getResources().getColor(R.color.main_color_afafB0));
      this.eventTextPaint.setStrokeWidth(4.0F);
      this.eventTextPaint.setTextSize(sz);
      this.eventTextPaint.setTextAlign(Paint.Align.CENTER);

      this.paperBackgroundPaint = new Paint(1);
      this.paperBackgroundPaint.setColor(getResources().getColor(R.color.main_color_ffffff));
    }

    invalidate();
  }

  public void setGrayZoneSize(long milli)
  {
    synchronized (this.context) {
      this.grayZoneSize = milli;
    }

    requestRedraw();
  }

  /**
   * Only a real change marks dataChanged, delaying the range notification by a frame; the redraw
   * is immediate only when no draw thread runs.
   */
  public void setLastTime(long millis)
  {
    synchronized (this.context) {
      if (this.lastTime != millis) {
        this.lastTime = millis;
        this.dataChanged = true;
      }
    }
    requestRedraw();
  }

  public void setListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  /**
   * While paused, drawContent no longer advances lastTime, so the trace freezes and scrolling can
   * move it. On resume the scale detector is dropped and rebuilt on the next touch. The listener
   * is told on every call, even one that repeats the current state.
   */
  public void setPause(boolean paused) {
    this.paused = paused;

    if (paused) {
      if (this.ecgDataManager != null) {
        long now = System.currentTimeMillis();
        EcgPacket e = this.ecgDataManager;
        long ecgLast = ((EcgRecorder)e).nextSampleTime;
        // Stores how far the wall clock is ahead of the newest sample, but only when positive;
        // otherwise the old gap stays.
        if (now > ecgLast) {
          this.baseTimeGap = (now - ecgLast);
        }
      }
    }
    else {
      this.scaleDetector = null;
    }

    requestRedraw();

    if (this.eventListener != null)
      this.eventListener.onPauseChanged(paused);
  }

  /**
   * Turning on starts a thread only if none is referenced. Turning off clears running and drops
   * the reference without joining, so the old thread ends its current pass by itself; while off,
   * lastTime no longer follows the clock.
   */
  public void setStreamingSignal(boolean streaming)
  {
    this.streaming = streaming;

    if (streaming) {
      if (this.drawThread == null) {
        this.running = true;
        this.drawThread = new Thread(this);
        this.drawThread.start();
      }
    } else {
      this.running = false;
      this.drawThread = null;
    }
  }

  public void setEventVisible(boolean visible) {
  }

  /**
   * With the default limits, 1.8 becomes 1.5 and 0.3 becomes 0.5; the listener gets the truncated
   * drawing zoom, not the raw value.
   */
  public void setZoom(float drawingZoom) {
    if (drawingZoom < this.minZoom)
      drawingZoom = this.minZoom;
    else if (drawingZoom > this.maxZoom) {
      drawingZoom = this.maxZoom;
    }
    this.zoom = drawingZoom;

    requestRedraw();

    if (this.eventListener != null)
      this.eventListener.onZoomChanged(getDrawingZoom());
  }

  /**
   * Same gap measurement as setPause, skipped while nextSampleTime is still 0 so the gap does not
   * become the whole wall-clock value.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    Logger.error(TAG, "surfaceChanged()");

    if (this.ecgDataManager == null)
      return;
    long now = System.currentTimeMillis();
    EcgPacket e = this.ecgDataManager;
    long ecgLast = ((EcgRecorder)e).nextSampleTime;
    if ((((EcgRecorder)this.ecgDataManager).nextSampleTime > 0L) && (now > ecgLast))
      this.baseTimeGap = (now - ecgLast);
  }
  public void surfaceCreated(SurfaceHolder holder) {
    // A draw thread starts unless one already runs. surfaceDestroyed stops and joins it.
    if (this.drawThread == null) {
      this.running = true;
      this.drawThread = new Thread(this);
      this.drawThread.start();
    }
  }

  /**
   * Joining waits for the current frame and sleep, so nothing draws into a surface being torn
   * down. If the join is interrupted, drawThread keeps its reference and surfaceCreated will not
   * start another thread.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    Logger.debug(TAG, "surfaceDestroyed() :: Thread stop");
    this.running = false;
    try {
      if (this.drawThread != null) this.drawThread.join();
      this.drawThread = null;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * When true, each frame overlays timing text and logs the gap values.
   */
  public static boolean showDebugInfo = false;

  /**
   * The loop body runs once, since every path ends in break or return. Layers are drawn in order
   * (background, grid, trace, events, shading, debug text), so later ones paint over earlier ones.
   */
  public final void drawContent(Canvas canvas) {
    while (true)
    {
      canvas.getClipBounds(this.bounds);
      long bufferTimeMilli = 3000L;
      String msg = "";

      // Only a live, unpaused view with data advances lastTime from the clock; otherwise the
      // stored or scrolled value is reused.
      if ((this.ecgDataManager != null) && (this.streaming) && (!this.paused)) {
        long now = System.currentTimeMillis();
        this.drawTime = now;

        // The live view runs bufferTimeMilli behind the wall clock. baseTimeGap then shifts this
        // target to follow the data clock.
        now -= bufferTimeMilli;
        long t = now - this.baseTimeGap;

        EcgRecorder recorder = (EcgRecorder)this.ecgDataManager;
        long ecgFirst = recorder.firstTime;
        long ecgLast = recorder.nextSampleTime;
        // With an empty buffer (first time equal to next sample time), t is used as computed, with
        // no clamping or gap change.
        if (ecgFirst != ecgLast) {
          if (t > ecgLast) {
            msg = "[time > ecgLastTime]";

            // ahead of the data: widen the gap by 10 ms every 11th frame
            if (this.skipCountdown > 0) {
              this.skipCountdown -= 1;
            } else {
              this.baseTimeGap += 10L;
              this.skipCountdown = 10;

              msg += "[add BaseTimeGap]";
            }

            // hold at the newest available sample
            t = ecgLast;
          }
          else if ((t > ecgFirst) && 
            (t < ecgLast - 4500.0D))
          {
            // More than 4.5 s behind the newest sample, each frame shrinks the gap 10 ms, moving
            // the view forward 10 ms faster than real time until it is within range.
            this.baseTimeGap -= 10L;
          }

        }

        // Written directly rather than through setLastTime, so dataChanged is not set and live
        // frames keep sending range updates.
        this.lastTime = t;
      }

      long last;
      
      synchronized (this.context) {
        last = this.lastTime;
      }

      long span;

      // Elapsed time since the first sample, used only to phase the grid so it scrolls with the
      // data.
      synchronized (this.context) {
        if (this.ecgDataManager != null) {
          span = last - ((EcgRecorder)this.ecgDataManager).firstTime;
        } else {
          span = last;
        }
      }

      Paint bgPaint;
      if (this.paperEnabled)
        bgPaint = this.paperBackgroundPaint;
      else {
        bgPaint = this.backgroundPaint;
      }
      // Without the chosen background paint, nothing else is drawn this frame.
      if (bgPaint == null) return;
      canvas.drawRect(this.bounds, bgPaint);

      // Vertical lines are 1 mm apart; every 5th uses the minor paint, and every 50th (2 s at 25
      // mm/s) the major paint. Example: span 3500 ms gives 1500 ms, i.e. 37.5 mm or about 392 px
      // at zoom 1 (10.45 px/mm); with right edge 1000 and width 1000, the first line sits at 1608,
      // and lines past the right edge fall outside the canvas.
      if (this.paperEnabled) {
        int w = this.bounds.width();
        int h = this.bounds.height();
        float z = getDrawingZoom();
        int sample = (int)(span % 2000L);
        float sec = sample / 1000.0F;
        float mm = 25.0F * sec;

        float pxpmx = z * this.pxPerInchX / 25.4F;
        int i = 0;

        float offset = mm * pxpmx;
        float x = this.bounds.right + w - offset;
        // Shifts the start right in 50 mm steps until it lies at or beyond the right edge.
        while (x < this.bounds.right) {
          offset -= 50.0F * pxpmx;
          x = this.bounds.right + w - offset;
        }
        while (x > this.bounds.left) {
          Paint dp = i % 50 == 0 ? this.majorGridPaint : i % 5 == 0 ? this.minorGridPaint : this.plainGridPaint;

          canvas.drawLine(x, this.bounds.top, x, this.bounds.top + h, dp);
          i++;
          x = this.bounds.right + w - offset - i * pxpmx;
        }

        // Horizontal lines spread from the vertical centre in 1 mm steps, the centre line itself
        // in the major paint.
        int by = this.bounds.centerY();
        i = 0;
        while (by > this.bounds.top) {
          Paint dp = i % 50 == 0 ? this.majorGridPaint : i % 5 == 0 ? this.minorGridPaint : this.plainGridPaint;

          canvas.drawLine(this.bounds.left, by, this.bounds.right, by, dp);
          i++;
          by = this.bounds.centerY() - (int)(i / 25.4F * this.pxPerInchY * z);
        }

        by = this.bounds.centerY();
        i = 0;
        while (by < this.bounds.bottom) {
          Paint dp = i % 50 == 0 ? this.majorGridPaint : i % 5 == 0 ? this.minorGridPaint : this.plainGridPaint;

          canvas.drawLine(this.bounds.left, by, this.bounds.right, by, dp);
          i++;
          by = this.bounds.centerY() + (int)(i / 25.4F * this.pxPerInchY * z);
        }

      }

      if (this.ecgDataManager != null) {
        drawWindow(last);
        drawWaveform(canvas);
        drawEvents(canvas, last);

        int y1 = this.bounds.top;
        int x1 = this.bounds.left;
        int x2 = this.bounds.right;
        int y2 = this.bounds.bottom;
        int w = this.bounds.width();

        Paint paint;
        // The shading paint is created on first use.
        if (this.gapPaint == null) {
          this.gapPaint = new Paint(1);
          paint = this.gapPaint;
          paint.setColor(getResources().getColor(R.color.main_color_d5d5d5));
        }
        else {
          paint = this.gapPaint;
        }
        // shade everything outside the gray zone centred in the window
        long end = this.lastTime;
        if ((end != this.viewStart) && (this.grayZoneSize > 0L)) {
          long middle = (this.viewStart + end) / 2L;
          // Times map linearly to x: viewStart 0, end 4000, zone 1000, width 1000 and left 0 give
          // middle 2000, lx 375 and rx 625, so 0 to 375 and 625 to 1000 are shaded.
          float lx = x1 + (middle - this.grayZoneSize / 2L - this.viewStart) * w / (end - this.viewStart);
          float rx = x1 + (middle + this.grayZoneSize / 2L - this.viewStart) * w / (end - this.viewStart);

          canvas.drawRect(x1, y1, lx, y2, paint);
          canvas.drawRect(rx, y1, x2, y2, paint);
        }

        // Sent only on frames not following a setLastTime move, and only when start or end differs
        // from the last pair sent.
        if ((this.eventListener != null) && (!this.dataChanged) && (
          (this.lastNotifiedStart != this.viewStart) || (this.lastNotifiedEnd != last)))
        {
          this.lastNotifiedStart = this.viewStart;
          this.lastNotifiedEnd = last;

          this.eventListener.onRangeChanged(this.lastNotifiedStart, this.lastNotifiedEnd);
        }

        this.dataChanged = false;
      }

      if (showDebugInfo) {
        // Text rows start a tenth of the height down and step 20 px.
        float timeGap = this.bounds.height() / 10;
        synchronized (this.context) {
          if (this.ecgDataManager != null) {
            canvas.drawText("Time Gap: " + TimeUtils.formatDuration(((EcgRecorder)this.ecgDataManager).nextSampleTime -last) + ", Base.Time: " + TimeUtils.formatTimestamp(this.drawTime), 10.0F, timeGap, this.debugTextPaint);
            timeGap += 20.0F;
            canvas.drawText(TimeUtils.formatTimestamp(((EcgRecorder)this.ecgDataManager).firstTime) + " ~ " + TimeUtils.formatTimestamp(((EcgRecorder)this.ecgDataManager).nextSampleTime) + " -> " + TimeUtils.formatDuration(((EcgRecorder)this.ecgDataManager).nextSampleTime-((EcgRecorder)this.ecgDataManager).firstTime), 10.0F, timeGap, this.debugTextPaint);
            timeGap += 20.0F;
          }

          canvas.drawText(TimeUtils.formatTimestamp(this.viewStart) + " ~ " + TimeUtils.formatTimestamp(last) + " -> " + TimeUtils.formatDuration(last - this.viewStart), 10.0F, timeGap, this.debugTextPaint);

          timeGap += 20.0F;
          canvas.drawText(String.format(Locale.getDefault(), "BaseTimeGap: %d, BufferTimeMilli: %d", baseTimeGap, bufferTimeMilli), 10.0F, timeGap, this.debugTextPaint);

          timeGap += 20.0F;
          canvas.drawText(String.format(Locale.getDefault(), "FPS: %.3f, GrayZone: %d", fpsCounter.update(), grayZoneSize), 10.0F, timeGap, this.debugTextPaint);

          canvas.drawText(msg, 10.0F, timeGap + 20.0F, this.debugTextPaint);

          Logger.error(TAG, String.format(Locale.getDefault(), "BaseTimeGap: %d, BufferTimeMilli: %d", baseTimeGap, bufferTimeMilli));
        }

      }

      // For a live view with data, asks for another frame; this does nothing while the draw thread
      // runs.
      if ((this.ecgDataManager == null) || (!this.streaming)) break;
      requestRedraw();

      break;
    }
  }

  /**
   * Window length follows from width, density and 25 mm/s: 1000 px at 265.404 px/in and zoom 1 is
   * 95.7 mm, or 3828 ms, and twice that at zoom 0.5. The samples read are placed evenly across the
   * width by index, not by timestamp.
   */
  public final void drawWindow(long last)
  {
    int y1 = this.bounds.top;
    int x1 = this.bounds.left;
    int x2 = this.bounds.right;
    int y2 = this.bounds.bottom;

    int w = this.bounds.width();
    int h = this.bounds.height();
    float z = getDrawingZoom();
    float sample_rate;

    this.windowMillis = (long)(1000.0F * (w / this.pxPerInchX * 25.4F / 25.0F) / z);
    this.viewStart = (last - this.windowMillis);

    int[] array = null;

    synchronized (this.context) {
      if (this.ecgDataManager != null) {
        EcgPacket e = this.ecgDataManager;
        array = ((EcgRecorder)e).readRange(this.viewStart, last);
        // A rate of 0 becomes 1 so the vertical scale never divides by zero.
        sample_rate = ((EcgRecorder)this.ecgDataManager).sampleRate;
        if (sample_rate == 0.0F)
          sample_rate = 1.0F;
      }
      else {
        sample_rate = 1L;
      }
    }

    int count = 0;
    float sum = 0.0F;

    // Zero samples are left out of the mean, but they are still plotted below.
    if (array != null) {
      int min = 2147483647;
      int max = -2147483648;
      int[] values = array; int j = values.length; for (int i = 0; i < j; i++) { int ecg = values[i];

        if (ecg != 0)
        {
          if (min > ecg)
            min = ecg;
          if (max < ecg) {
            max = ecg;
          }

          sum += ecg;
          count++;
        }
      }
    }

    if (count > 0) {
      // Pixels per cm (pxPerInchY / 2.54) times zoom, divided by the rate; 264.056 px/in, zoom 1
      // and rate 100 give about 1.04 px per unit. yoff puts the mean sample at mid-height.
      float pxpmyrz = this.pxPerInchY * 0.39370078F * z / sample_rate;
      float yoff = h / 2 - sum / count * pxpmyrz;
      // only re-centre the baseline when it drifts noticeably
      if (Math.abs(this.waveOffset - yoff) > 25.0F)
        this.waveOffset = yoff;
      else {
        yoff = this.waveOffset;
      }
      synchronized (this.points) {
        this.points.clear();
        for (int i = 0; i < array.length; i++) {
          int ecg = array[i];

          // Integer division: 3 samples across 1000 px land at x1 + 0, 333 and 666.
          float x = x1 + i * w / array.length;
          // Measured up from the bottom edge, so larger values draw higher.
          float y = y2 - yoff - ecg * pxpmyrz;
          // Out-of-range values are pinned to the top or bottom edge.
          if (y > y2) y = y2;
          if (y < y1) y = y1;

          this.points.add(new Point(x, y));
        }
      }
    } else {
      synchronized (this.points) {
        this.points.clear();
      }
    }
  }

  /**
   * Each record is placed at x by its TimeMS track, and its lines are stacked downward from twice
   * the text size. Lead gives ON or OFF by whether its float is non-zero, TimeMS a formatted time
   * and Mark its name; other tracks add nothing. A record is drawn only when it yields more than
   * one line.
   */
  public final void drawEvents(Canvas canvas, long last) {
    int x1 = this.bounds.left;
    int w = this.bounds.width();

    Paint dp = isEcgPaper() ? this.eventTextPaint : this.wavePaint;

    long first = last - this.windowMillis;
    float span = last - first;
    Traceable[] records = null;

    synchronized (this.context) {
      if (this.algorithmResultManager != null) {
        StatusAware sm = this.algorithmResultManager;
        records = ((EcgRecorder)sm).readRecords(first, last);
      }
    }

    // A zero span would divide by zero, so no labels are drawn then.
    if ((records != null) && (span > 0.0F)) {
      for (Traceable t : records) {
        TrackMap map = (TrackMap)t;

        long millis = Long.parseLong(((SensorValue)map.findTrack("TimeMS")).text);

        float xs = (float)(millis - first) * w / span + x1;
        float ys = dp.getTextSize() * 2.0F;
        ArrayList<String> lines = new ArrayList<>();

        for (int i = 0; i < map.trackCount(); i++) {
          SensorValue val = (SensorValue)map.getTrack(i);
          String msg = null;

          switch (val.name) {
          case "Lead":
            boolean f = val.asFloat() != 0.0F;
            msg = val.name + " " + (f ? "ON" : "OFF");
            break;
          case "TimeMS":
            msg = TimeUtils.formatTimestamp(Long.parseLong(val.text));
            break;
          case "Mark":
            msg = val.name;
          }

          if ((msg == null) || (msg.length() <= 0))
            continue;
          lines.add(msg);
        }

        if (lines.size() > 1)
          for (String line : lines) {
            canvas.drawText(line, xs, ys, dp);
            ys += dp.getTextSize();
          }
      }
    }
  }

  /**
   * Joins consecutive points; the first pass draws from the first point to itself. The lock keeps
   * setECGDataManager from clearing the list mid-draw.
   */
  public final void drawWaveform(Canvas canvas)
  {
    Paint dp = isEcgPaper() ? this.eventTextPaint : this.wavePaint;

    synchronized (this.points) {
      if (this.points.size() > 0) {
        Point prev = this.points.get(0);

        for (Point p : this.points) {
          canvas.drawLine(prev.x, prev.y, p.x, p.y, dp);
          prev = p;
        }
      }
    }
  }

  /**
   * While the draw thread runs, its next pass picks up the change; otherwise the frame is drawn at
   * once on the calling thread.
   */
  public void requestRedraw() {
    if (this.running) return;
    drawFrame();
  }

  /**
   * Returns without drawing when the surface is invalid or no canvas can be locked; the finally
   * posts the canvas even if drawing throws, so the surface is not left locked.
   */
  public final void drawFrame()
  {
    if (!this.surfaceHolder.getSurface().isValid()) return;
    Canvas canvas = this.surfaceHolder.lockCanvas();
    if (canvas == null) {
      return;
    }

    try {
      synchronized (this.context) {
        drawContent(canvas);
      }
    } finally {
      this.surfaceHolder.unlockCanvasAndPost(canvas);
    }
  }

  /**
   * Takes effect on the next frame, since no redraw is requested here.
   */
  public void setPaperScale(float pxpinx, float pxpiny)
  {
    this.pxPerInchX = pxpinx;
    this.pxPerInchY = pxpiny;
  }

  /**
   * The wave and debug text take the first colour and the plain background the second; wavePaint
   * also sizes event text outside paper mode.
   */
  public void initPaints(int bgcolor, int fgcolor)
  {
      int sz = getResources().getDimensionPixelSize(R.dimen.event_font_size);

      this.wavePaint = new Paint(1);
      this.wavePaint.setColor(bgcolor);
      this.wavePaint.setStrokeWidth(5.0F);
      this.wavePaint.setTextSize(sz);
      this.wavePaint.setTextAlign(Paint.Align.CENTER);

      this.backgroundPaint = new Paint(1);
      this.backgroundPaint.setColor(fgcolor);

      this.debugTextPaint = new Paint(1);
      this.debugTextPaint.setColor(bgcolor);
      this.debugTextPaint.setTextSize(20.0F);
  }

  /**
   * Screen position in px of one plotted sample.
   */
  public class Point {
    public float x;
    public float y;

    public Point(float x, float y) { this.x = x;
      this.y = y; }

  }

  /**
   * The three-argument range comes from the delayed post after a scroll, the two-argument one from
   * drawContent, pause changes from setPause and zoom from setZoom as the truncated value.
   */
  public static abstract interface EventListener
  {
    public abstract void onRangeChanged(long start, long end, long center);

    public abstract void onRangeChanged(long start, long end);

    public abstract void onPauseChanged(boolean paused);

    public abstract void onZoomChanged(float zoom);
  }

  public class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    public GestureListener()
    {
    }

    /**
     * Claiming the down event lets the detector go on to report scrolls and double taps.
     */
    public boolean onDown(MotionEvent e)
    {
      return true;
    }

    /**
     * Toggles pause only while streaming and when the recorder holds data; otherwise the tap is
     * consumed with no effect.
     */
    public boolean onDoubleTap(MotionEvent e) {
      if (ECGPaperLandView.this.streaming)
      {
        if ((ECGPaperLandView.this.ecgDataManager == null) || (((EcgRecorder)ECGPaperLandView.this.ecgDataManager).firstTime == ((EcgRecorder)ECGPaperLandView.this.ecgDataManager).nextSampleTime))
        {
          return true;
        }

        ECGPaperLandView.this.setPause(!ECGPaperLandView.this.paused);
      }

      return true;
    }

    /**
     * Acts only while paused and returns paused, so the scroll is consumed only then. The x
     * distance becomes ms: 100 px at 265.404 px/in and zoom 1 is 9.57 mm, or 382 ms. A negative
     * distanceX moves back, to no earlier than firstTime plus half the window; otherwise the view
     * moves forward, to no later than nextSampleTime plus half the window.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
      if (ECGPaperLandView.this.paused) {
        long delta = (long)(distanceX / ECGPaperLandView.this.pxPerInchX * 25.4F / 25.0F * 1000.0F / ECGPaperLandView.this.getDrawingZoom());

        long newLastTime = 0L;

        long t = ECGPaperLandView.this.lastTime;
        synchronized (ECGPaperLandView.this.context) {
          if (distanceX < 0.0D) {
            newLastTime = t - Math.abs(delta);
            if ((ECGPaperLandView.this.ecgDataManager != null) && (newLastTime < ((EcgRecorder)ECGPaperLandView.this.ecgDataManager).firstTime + ECGPaperLandView.this.getMilliSeconds() / 2L))
            {
              newLastTime = ((EcgRecorder)ECGPaperLandView.this.ecgDataManager).firstTime + ECGPaperLandView.this.getMilliSeconds() / 2L;
            }
          } else {
            newLastTime = t + Math.abs(delta);
            if ((ECGPaperLandView.this.ecgDataManager != null) && (newLastTime > ((EcgRecorder)ECGPaperLandView.this.ecgDataManager).nextSampleTime + ECGPaperLandView.this.getMilliSeconds() / 2L))
            {
              newLastTime = ((EcgRecorder)ECGPaperLandView.this.ecgDataManager).nextSampleTime + ECGPaperLandView.this.getMilliSeconds() / 2L;
            }
          }

        }

        ECGPaperLandView.this.setLastTime(newLastTime);

        // Skipped while viewStart is still 0, its value before any drawWindow.
        if ((ECGPaperLandView.this.eventListener != null) && (ECGPaperLandView.this.viewStart != 0L))
        {
          ECGPaperLandView.this.getHandler().removeCallbacks(ECGPaperLandView.this.notifyRunnable);
          ECGPaperLandView.this.getHandler().postDelayed(ECGPaperLandView.this.notifyRunnable, 100L);
        }

      }

      return ECGPaperLandView.this.paused;
    }
  }

  public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    public ScaleListener()
    {
    }

    /**
     * Multiplies the current zoom by the gesture factor, then setZoom clamps it: 1.2 × 1.5 = 1.8
     * becomes 1.5.
     */
    public boolean onScale(ScaleGestureDetector detector)
    {
      float ds = detector.getScaleFactor();

      float delta = ECGPaperLandView.this.getZoom() * ds;

      ECGPaperLandView.this.setZoom(delta);

      return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
      // Stays true until onScaleEnd, keeping the gesture detector out of the pinch.
      ECGPaperLandView.this.scaling = true;
      return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector)
    {
      ECGPaperLandView.this.scaling = false;
    }
  }
}

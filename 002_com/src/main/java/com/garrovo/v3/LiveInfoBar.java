/*
 * Builds a bottom overlay for one live channel that shows the clock, date, channel identity,
 * current and next programme with a progress bar, player status and key hints, and keeps it
 * current while visible. The constructor lays out the view tree once, seeds the schedule from the
 * stream's embedded "epg" object and starts a background fetch. fetch runs on a shared single
 * worker, downloads the schedule and a logo, and posts the results back to the ui handler, which
 * alone touches programs, busy and the views. showInfo, toggle and hideInfo drive the tick and
 * hide runnables on that handler. After close, every public method returns without effect and
 * pending handler work is dropped.
 */
package com.garrovo.v3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/* Metadata-only single-channel overlay, shown on demand. */
public final class LiveInfoBar extends FrameLayout {
  /**
   * One worker with room for 8 queued jobs; when the queue is full, the oldest queued job is
   * dropped so that newer submissions are kept, and cancelled so that its bar may fetch again.
   */
  private static final ThreadPoolExecutor network = new ThreadPoolExecutor(
    1,
    1,
    30L,
    TimeUnit.SECONDS,
    new LinkedBlockingQueue<Runnable>(8),
    new RejectedExecutionHandler() {
      public void rejectedExecution(Runnable job, ThreadPoolExecutor pool) {
        if (pool.isShutdown()) return;
        Runnable oldest = pool.getQueue().poll();
        if (oldest instanceof Future) ((Future<?>) oldest).cancel(false);
        pool.execute(job);
      }
    }
  );
  /**
   * close hands the blocking disconnect of an in-flight request to this thread, so the caller does
   * not wait on the network.
   */
  private static final ExecutorService cancellations = Executors.newSingleThreadExecutor();
  /**
   * Shared by every bar and keyed by server + id; sizeOf is not overridden, so the limit is 24
   * bitmaps, not bytes.
   */
  private static final LruCache<String, Bitmap> logos = new LruCache<String, Bitmap>(24);

  /**
   * server prefixes every request path, key is sent as a bearer token, and id goes into the
   * request paths and the logo cache key; an empty server or id turns fetch into a no-op.
   */
  private final String server;
  private final String key;
  private final String id;
  private final String channel;

  private final ImageView logo;
  private final TextView logoText;
  private final TextView nowTitle;
  private final TextView period;
  private final TextView remaining;
  private final Timeline timeline;
  private final TextView nextTitle;
  private final TextView date;
  private final TextView clock;
  private final TextView quality;
  private final TextView state;
  private final Handler ui = new Handler();
  private final SimpleDateFormat timeFormat;
  private final SimpleDateFormat dateFormat;
  /**
   * closed and connection are volatile because the worker thread reads or writes them while the UI
   * thread sets them.
   */
  private volatile boolean closed = false;
  private volatile HttpURLConnection connection;
  /**
   * task, busy, lastFetch and programs are only read and written on the UI thread, either directly
   * or through ui.post.
   */
  private Future<?> task;
  private boolean busy = false;
  private long lastFetch = 0L;
  /**
   * Entries carry "start" and "stop" in epoch milliseconds plus "title"; readPrograms replaces the
   * whole array rather than merging.
   */
  private JSONArray programs = new JSONArray();

  /**
   * Runs once per second while the bar is visible and stops itself by not reposting once hidden or
   * closed; it also refetches when the last fetch started more than 5 minutes (300000 ms) ago.
   */
  private final Runnable tick =
    new Runnable() {
      @Override
      public void run() {
        if (closed || getVisibility() != VISIBLE) {
          return;
        }
        refreshText();
        if (SystemClock.elapsedRealtime() - lastFetch > 300000L) {
          fetch();
        }
        ui.postDelayed(this, 1000L);
      }
    };

  /**
   * Does not remove itself from the handler, so hideInfo clears any pending copy before calling
   * it.
   */
  private final Runnable hide =
    new Runnable() {
      @Override
      public void run() {
        if (closed) {
          return;
        }
        setVisibility(GONE);
        ui.removeCallbacks(tick);
        Log.i("MaraInfoBar", "visible=false");
      }
    };

  public LiveInfoBar(
    Context context,
    JSONObject stream,
    String server,
    String key,
    final Runnable openGuide
  ) {
    super(context);
    this.server = server;
    this.key = key;
    id = stream.optString("id");
    channel = stream.optString("title");
    // Both formatters use the Turkish locale and the Europe/Istanbul zone, so the clock and
    // programme times ignore the device's own zone.
    timeFormat = new SimpleDateFormat("HH:mm", new Locale("tr", "TR"));
    dateFormat = new SimpleDateFormat("d MMMM EEEE", new Locale("tr", "TR"));
    timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));

    setFocusable(false);
    setVisibility(GONE);
    setClipChildren(false);
    setBackgroundDrawable(
      new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0x00050B13, 0xB3050B13 }
      )
    );
    setPadding(dp(32), dp(20), dp(32), dp(22));

    LinearLayout panel = column();
    panel.setPadding(dp(22), dp(16), dp(22), dp(14));
    panel.setBackgroundDrawable(shape(0xF5111C2C, 0xFF304557, 17));
    if (Build.VERSION.SDK_INT >= 21) {
      panel.setElevation(dp(10));
    }
    addView(
      panel,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM
      )
    );

    LinearLayout top = new LinearLayout(context);
    top.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(top, lp(ViewGroup.LayoutParams.MATCH_PARENT, 54, 0, 0));

    FrameLayout logoBox = new FrameLayout(context);
    logoBox.setBackgroundDrawable(shape(0xFFEAF1F2, 0xFFD3E1E3, 12));
    top.addView(logoBox, lp(68, 54, 0, 0));
    // The channel name with spaces removed acts as a text placeholder; the logo ImageView is added
    // after it, so it draws on top, and the text is hidden once a bitmap arrives.
    logoText = text(channel.replace(" ", ""), 18, 0xFF15343C);
    logoText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    logoText.setGravity(Gravity.CENTER);
    logoText.setPadding(dp(5), 0, dp(5), 0);
    logoBox.addView(
      logoText,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );
    logo = new ImageView(context);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setPadding(dp(8), dp(9), dp(8), dp(9));
    logoBox.addView(
      logo,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );

    LinearLayout identity = column();
    LinearLayout.LayoutParams idp = new LinearLayout.LayoutParams(
      0,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      1f
    );
    idp.setMargins(dp(18), 0, dp(18), 0);
    top.addView(identity, idp);
    // A positive channel number is zero-padded to two digits, e.g. 7 becomes "07  /  "; zero or a
    // missing number drops the prefix.
    int no = stream.optInt("channelNumber");
    TextView group = text(
      (no > 0 ? String.format(Locale.US, "%02d", no) + "  /  " : "") +
      stream.optString("liveGroup", "Canlı TV").toUpperCase(new Locale("tr", "TR")),
      11,
      0xFF7BD8C8
    );
    identity.addView(group);
    TextView name = text(channel, 24, 0xFFF4F7FB);
    name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    identity.addView(name, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6));

    LinearLayout status = column();
    status.setGravity(Gravity.RIGHT);
    top.addView(status, lp(86, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    TextView live = text("●  CANLI", 11, 0xFFFF7885);
    live.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    status.addView(live);
    quality = text("Yayın hazırlanıyor", 12, 0xFFA8BBCA);
    status.addView(quality, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));

    View separator = new View(context);
    separator.setBackgroundColor(0xFF354757);
    top.addView(separator, lp(1, 38, 20, 0));
    LinearLayout clockBox = column();
    clockBox.setGravity(Gravity.RIGHT);
    top.addView(clockBox, lp(180, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0));
    clock = text("", 27, 0xFFF4F7FB);
    clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    clock.setGravity(Gravity.RIGHT);
    clockBox.addView(clock);
    date = text("", 11, 0xFF91A6B8);
    clockBox.addView(date, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5));

    LinearLayout now = new LinearLayout(context);
    now.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(now, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14));
    TextView nowBadge = text("ŞİMDİ", 10, 0xFF57DFC4);
    nowBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    now.addView(nowBadge, lp(66, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    nowTitle = text("Program bilgisi alınıyor…", 18, 0xFFF1F5F9);
    nowTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    now.addView(nowTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    remaining = text("", 12, 0xFFA6BBCB);
    now.addView(remaining, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 18, 0));

    LinearLayout progress = new LinearLayout(context);
    progress.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(progress, lp(ViewGroup.LayoutParams.MATCH_PARENT, 18, 0, 5));
    period = text("—", 11, 0xFF9DB1C3);
    progress.addView(period, lp(110, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    timeline = new Timeline(context);
    // Fixed at 4 dp tall, the bar takes whatever width the period label leaves.
    progress.addView(timeline, new LinearLayout.LayoutParams(0, dp(4), 1f));

    LinearLayout next = new LinearLayout(context);
    next.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(next, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7));
    TextView nextBadge = text("SONRA", 10, 0xFF8099AD);
    nextBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    next.addView(nextBadge, lp(66, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    nextTitle = text("Sonraki program açıklanmadı", 14, 0xFFB6C6D4);
    next.addView(nextTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    state = text("", 11, 0xFF7BD8C8);
    next.addView(state, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 18, 0));

    LinearLayout actions = new LinearLayout(context);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(actions, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12));
    TextView hint = text(
      "↑ ↓  Kanal    ·    OK  Tüm kanallar    ·    INFO  Bilgi    ·    Menü  Ayarlar    ·    Geri / EXIT  Liste",
      11,
      0xFF8EA6BA
    );
    actions.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView mara = text("MARA", 11, 0xFF6BDAC3);
    mara.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    actions.addView(mara);

    // Clicking either programme title opens the guide.
    if (openGuide != null) {
      nowTitle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openGuide.run();
        }
      });
      nextTitle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openGuide.run();
        }
      });
    }

    // Seeding from the stream lets text show before the network answers; the first fetch then
    // overwrites it.
    JSONObject epg = stream.optJSONObject("epg");
    if (epg != null) {
      readPrograms(epg);
    }
    refreshText();
    fetch();
  }

  /**
   * Scales by density and rounds to the nearest pixel, e.g. 17 at density 1.5 gives 25.5 + 0.5 =
   * 26.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * A stroke colour of 0 means no border; any border is always 1 dp wide, and the radius is given
   * in dp.
   */
  private GradientDrawable shape(int color, int stroke, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    if (stroke != 0) {
      shape.setStroke(dp(1), stroke);
    }
    return shape;
  }

  /**
   * Size is in sp; every label is single-line and ellipsized at the end.
   */
  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Negative sizes (MATCH_PARENT, WRAP_CONTENT) pass through unchanged, while positive sizes and
   * both margins are converted to dp; right and bottom margins are always zero.
   */
  private LinearLayout.LayoutParams lp(
    int width,
    int height,
    int left,
    int top
  ) {
    if (width >= 0) width = dp(width);
    if (height >= 0) height = dp(height);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      width,
      height
    );
    params.setMargins(dp(left), dp(top), 0, 0);
    return params;
  }

  /**
   * A full "programs" array is used as is; otherwise the list is rebuilt from whichever of "now"
   * and "next" exist, and it is empty when neither does, which makes refreshText show its
   * placeholders.
   */
  private void readPrograms(JSONObject epg) {
    JSONArray array = epg.optJSONArray("programs");
    if (array != null) {
      programs = array;
      return;
    }
    programs = new JSONArray();
    JSONObject now = epg.optJSONObject("now");
    JSONObject next = epg.optJSONObject("next");
    if (now != null) programs.put(now);
    if (next != null) programs.put(next);
  }

  /**
   * Scans every entry: current is the last one whose start <= now < stop, so a later overlapping
   * entry wins, and following is the entry with the earliest start after now. Missing times read
   * as 0, so such an entry is never current and never following.
   */
  private void refreshText() {
    long now = System.currentTimeMillis();
    clock.setText(timeFormat.format(new Date(now)));
    date.setText(dateFormat.format(new Date(now)));
    JSONObject current = null;
    JSONObject following = null;
    for (int index = 0; index < programs.length(); index++) {
      JSONObject program = programs.optJSONObject(index);
      if (program == null) continue;
      long start = program.optLong("start");
      long stop = program.optLong("stop");
      if (start <= now && stop > now) current = program;
      if (start > now && (following == null || start < following.optLong("start"))) {
        following = program;
      }
    }
    if (current != null) {
      long start = current.optLong("start");
      long stop = current.optLong("stop");
      nowTitle.setText(current.optString("title"));
      period.setText(
        timeFormat.format(new Date(start)) +
        " – " +
        timeFormat.format(new Date(stop))
      );
      // Rounds the remaining minutes up, with a floor of 1; e.g. 90 s left gives (90000 + 59999) /
      // 60000 = 2.
      remaining.setText(Math.max(1L, (stop - now + 59999L) / 60000L) + " dk kaldı");
      // Elapsed fraction clamped to 0..1; the Math.max(1, …) keeps a zero-length entry from
      // dividing by zero. For example, 10:00–11:00 at 10:15 gives 0.25.
      timeline.progress = (float) Math.max(
        0.0,
        Math.min(1.0, (double) (now - start) / Math.max(1L, stop - start))
      );
    } else {
      nowTitle.setText("Program bilgisi bulunamadı");
      period.setText("Canlı yayın");
      remaining.setText("");
      timeline.progress = 0f;
    }
    // progress is a plain field, so the Timeline only redraws because of this call.
    timeline.invalidate();
    nextTitle.setText(
      following == null
        ? "Sonraki program açıklanmadı"
        : timeFormat.format(new Date(following.optLong("start"))) +
          "  ·  " +
          following.optString("title")
    );
  }

  /**
   * Status from the player; buffering wins over paused, and neither leaves the label empty.
   */
  public void update(String resolution, boolean buffering, boolean paused) {
    if (closed) return;
    quality.setText(resolution);
    state.setText(buffering ? "Bağlanıyor…" : paused ? "Duraklatıldı" : "");
  }

  /**
   * Visibility is set before tick.run because tick returns early when hidden. Removing both
   * callbacks first restarts the hide timer and keeps a single tick chain. A timeout of 0 posts no
   * hide, and a fetch older than 60 s is repeated.
   */
  public void showInfo() {
    if (closed) return;
    setVisibility(VISIBLE);
    ui.removeCallbacks(hide);
    ui.removeCallbacks(tick);
    tick.run();
    int timeout = LiveInfoSettings.timeoutMs(getContext());
    if (timeout > 0) {
      ui.postDelayed(hide, timeout);
    }
    if (SystemClock.elapsedRealtime() - lastFetch > 60000L) {
      fetch();
    }
    Log.i("MaraInfoBar", "visible=true timeoutMs=" + timeout);
  }

  /**
   * Hiding here calls hide directly without removing a hide that is already posted.
   */
  public void toggle() {
    if (getVisibility() == VISIBLE) {
      hide.run();
    } else {
      showInfo();
    }
  }

  public void hideInfo() {
    ui.removeCallbacks(hide);
    hide.run();
  }

  /**
   * Stores the request in connection so close can abort it. Redirects are not followed, so a 3xx
   * answer fails in bytes. Below API 21, HTTPS requests use TlsSocketFactory.
   */
  private HttpURLConnection open(String path) throws Exception {
    HttpURLConnection request = (HttpURLConnection) new URL(
      server + path
    ).openConnection();
    connection = request;
    request.setConnectTimeout(5000);
    request.setReadTimeout(6000);
    request.setInstanceFollowRedirects(false);
    request.setRequestProperty("Authorization", "Bearer " + key);
    if (request instanceof HttpsURLConnection && Build.VERSION.SDK_INT < 21) {
      ((HttpsURLConnection) request).setSSLSocketFactory(new TlsSocketFactory());
    }
    return request;
  }

  /**
   * Any status other than 200 throws. The body is read in 8 KB chunks and the read throws once the
   * total exceeds max. If closed is set, reading stops early and returns the bytes read so far.
   */
  private byte[] bytes(HttpURLConnection request, int max) throws Exception {
    if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException();
    }
    InputStream input = request.getInputStream();
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while (!closed && (count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
        if (output.size() > max) throw new IOException();
      }
      return output.toByteArray();
    } finally {
      input.close();
    }
  }

  private void fetch() {
    // busy allows one fetch in flight, unless its job was dropped unrun. lastFetch is stamped at
    // the start, so a failed fetch still holds off the next attempt for the same interval.
    if ((busy && !task.isCancelled()) || closed || server.length() == 0 || id.length() == 0) return;
    busy = true;
    lastFetch = SystemClock.elapsedRealtime();
    task = network.submit(
      new Runnable() {
        public void run() {
          JSONObject epg = null;
          // A cached logo skips the poster download entirely.
          Bitmap image = logos.get(server + id);
          HttpURLConnection request = null;
          // The schedule and the logo are fetched in separate try blocks, so a failure in one
          // still lets the other finish; errors are swallowed and the previous data stays shown.
          try {
            if (!closed) {
              request = open("/api/epg/" + URLEncoder.encode(id, "UTF-8"));
              // The schedule body is capped at 131072 bytes (128 KB).
              epg = new JSONObject(new String(bytes(request, 131072), "UTF-8"));
            }
          } catch (Exception ignored) {
          } finally {
            if (request != null) request.disconnect();
            connection = null;
          }
          try {
            if (!closed && image == null) {
              request = open("/api/poster?id=" + URLEncoder.encode(id, "UTF-8"));
              // The poster body is capped at 1048576 bytes (1 MB).
              byte[] data = bytes(request, 1048576);
              BitmapFactory.Options bounds = new BitmapFactory.Options();
              bounds.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
              bounds.inSampleSize = 1;
              // Doubles the sample size until the longer side fits in 256 px, e.g. 1200x600 goes
              // 1200, 600, 300, 150, giving 8. Undecodable data leaves outWidth at -1, so the loop
              // is skipped and image stays null.
              while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 256) {
                bounds.inSampleSize *= 2;
              }
              bounds.inJustDecodeBounds = false;
              image = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
              if (image != null) logos.put(server + id, image);
            }
          } catch (Exception ignored) {
          } finally {
            if (request != null) request.disconnect();
            connection = null;
          }
          final JSONObject finalEpg = epg;
          final Bitmap finalImage = image;
          // busy is cleared before the closed check so it is reset even after close; results are
          // applied only on the UI thread.
          ui.post(
            new Runnable() {
              public void run() {
                busy = false;
                if (closed) return;
                if (finalEpg != null) {
                  readPrograms(finalEpg);
                  refreshText();
                }
                if (finalImage != null) {
                  logo.setImageBitmap(finalImage);
                  logoText.setVisibility(GONE);
                }
              }
            }
          );
        }
      }
    );
  }

  public void close() {
    closed = true;
    // Removing every callback drops tick, hide and any result still posted by the worker.
    ui.removeCallbacksAndMessages(null);
    if (task != null) {
      // cancel(true) interrupts the worker if it is running; the connection is also disconnected
      // separately because a blocking read may not respond to the interrupt.
      task.cancel(true);
    }
    final HttpURLConnection current = connection;
    if (current != null) {
      cancellations.execute(
        new Runnable() {
          public void run() {
            current.disconnect();
          }
        }
      );
    }
    logo.setImageDrawable(null);
    setVisibility(GONE);
  }

  /**
   * Draws a full-width rounded track, then a filled part getWidth() * progress wide; a radius of
   * half the height gives rounded ends.
   */
  private final class Timeline extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float progress = 0f;

    Timeline(Context context) {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float radius = getHeight() / 2f;
      paint.setColor(0xFF34485A);
      canvas.drawRoundRect(
        new RectF(0f, 0f, getWidth(), getHeight()),
        radius,
        radius,
        paint
      );
      paint.setColor(0xFF54DFC0);
      canvas.drawRoundRect(
        new RectF(0f, 0f, getWidth() * progress, getHeight()),
        radius,
        radius,
        paint
      );
    }
  }
}

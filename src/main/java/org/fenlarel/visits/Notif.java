/*
 * Builds the notifications that the push service and the polling job post. Title and body are
 * drawn onto a rounded gradient card bitmap, which is shown through a custom content view.
 * buildPic is the entry point: it makes sure the channel exists, wires a tap intent to
 * MainActivity carrying the route plus a dismiss broadcast, then tries cardBmp and falls back to
 * big-text style when drawing fails. cardBmp lays out its text through drawBlock with typefaces
 * from cairo. textBmp and large are separate bitmap helpers that turn any error into null.
 */
package org.fenlarel.visits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * إشعار بكرت مرسوم كصورة بعنوان/نص ضمن حدود الكرت.
 * يُستخدم من: FcmService و NotifyJob.
 * النقر يفتح MainActivity مع route إن وُجد.
 */
public class Notif {
  /**
   * Channel id shared by channel(), the O+ builder in buildPic, and the importance lookup in the
   * push service.
   */
  public static final String CHANNEL = "visits";

  /**
   * Safe to call before every post: creating a channel whose id already exists keeps the
   * importance the user set.
   */
  public static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
        .createNotificationChannel(new NotificationChannel(CHANNEL, "حجوزات جديدة", NotificationManager.IMPORTANCE_HIGH));
  }

  // نص كصورة عبر StaticLayout (تشكيل عربي + التفاف). يرجع null عند أي خلل
  // يلفّ النص لعدة أسطر ويقصّ بـ"…" عند maxLines ضمن عرض معيّن
  static Bitmap textBmp(Context ctx, String text, boolean bold, float sp, int color, int maxLines) {
    try {
      float d = ctx.getResources().getDisplayMetrics().density;
      int total = ctx.getResources().getDisplayMetrics().widthPixels;
      // The width is the screen width minus 150dp, raised to at least 160dp. With density 2 and
      // 1080px: 1080-300=780, which is above the 320 floor.
      int w = total - (int)(150*d); if (w < (int)(160*d)) w = (int)(160*d);
      // The 560px cap is applied after the floor, so the 780 from that example becomes 560, and
      // even a large dp floor never exceeds 560.
      if (w > 560) w = 560;
      Typeface tf;
      try { tf = Typeface.createFromAsset(ctx.getAssets(), bold ? "cairo-700.ttf" : "cairo-400.ttf"); } catch (Throwable t2) { tf = Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); }
      TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG); p.setTypeface(tf); p.setColor(color); p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics()));
      StaticLayout sl = StaticLayout.Builder.obtain(text != null ? text : "", 0, (text!=null?text:"").length(), p, w)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0, 1.18f).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build();
      // Height is at least 1 because createBitmap rejects a zero height, which an empty string
      // could otherwise produce.
      Bitmap b = Bitmap.createBitmap(w, Math.max(sl.getHeight(),1), Bitmap.Config.ARGB_8888);
      sl.draw(new Canvas(b)); return b;
    } catch (Throwable t) { return null; }
  }

  // صورة كبيرة: الشارة على مربع أبيض بزوايا مستديرة
  static Bitmap large(Context ctx) {
    try {
      Bitmap mark = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notif_mark);
      // The icon is 64dp square; at density 3 that is 192px, with a corner radius of about 42px
      // and an 24px inset for the mark.
      int sz = (int)(64*ctx.getResources().getDisplayMetrics().density);
      Bitmap out = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
      p.setColor(0xFFFFFFFF); float r = sz*0.22f;
      c.drawRoundRect(new RectF(0,0,sz,sz), r, r, p);
      int pad = sz/8;
      // A null source rect scales the whole mark into the inset square, keeping an eighth of the
      // side as white margin on each edge.
      c.drawBitmap(mark, null, new Rect(pad,pad,sz-pad,sz-pad), p);
      return out;
    } catch (Throwable t) { return null; }
  }

  // تحميل Cairo من الأسستس، وإلا الخط الافتراضي
  static Typeface cairo(Context ctx, boolean bold) {
    try { return Typeface.createFromAsset(ctx.getAssets(), bold ? "cairo-700.ttf" : "cairo-400.ttf"); }
    catch (Throwable t) { return Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); }
  }

  static void drawBlock(Canvas c, String text, Typeface tf, float sizePx, int color, int x, int y, int w, int maxLines, float lineMul) {
    try {
      TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      p.setTypeface(tf); p.setColor(color); p.setTextSize(sizePx);
      // A null text becomes an empty layout. Lines past maxLines are cut with an ellipsis at the
      // end.
      StaticLayout sl = StaticLayout.Builder.obtain(text != null ? text : "", 0, (text!=null?text:"").length(), p, w)
        .setAlignment(Layout.Alignment.ALIGN_OPPOSITE).setLineSpacing(0, lineMul).setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END).build();
      // Translating inside save/restore positions the layout at (x,y) without shifting later
      // drawing on the same canvas. Any failure just leaves the block undrawn.
      c.save(); c.translate(x, y); sl.draw(c); c.restore();
    } catch (Throwable t) {}
  }

  // كرت مُصمَّم: خلفية متدرجة + زخرفة خطوط دائرية خفيفة + شارة + نص بخطوط نظيفة
  static Bitmap cardBmp(Context ctx, String title, String text) {
    try {
      // The card uses fixed pixel sizes, independent of density, and the custom view scales it.
      int W = 640, H = 168; float r = 26;
      Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      Path clip = new Path(); clip.addRoundRect(new RectF(0,0,W,H), r, r, Path.Direction.CW);
      // Clipping first keeps the gradient and the outer rings, up to radius 250, inside the
      // rounded corners.
      c.clipPath(clip);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setShader(new LinearGradient(0,0,W,H, 0xFF2AAFC6, 0xFF176A78, Shader.TileMode.CLAMP));
      c.drawRect(0,0,W,H,p); p.setShader(null);
      // حلقات دائرية شفافة حول موضع الشارة
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0x14FFFFFF);
      // The badge centre is at (570,84). The rings have radii 82, 124, 166, 208 and 250 around the
      // white 40px disc.
      int cx = W-70, cy = H/2;
      for (int i=1;i<=5;i++) c.drawCircle(cx, cy, 40+i*42, p);
      p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); c.drawCircle(cx, cy, 40, p);
      // الشارة على الدائرة البيضاء
      try {
        Bitmap mark = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notif_mark);
        Paint pm = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // The mark is a 50px square centred on the disc. A failure here leaves the disc empty but
        // keeps the card.
        c.drawBitmap(mark, null, new Rect(cx-25, cy-25, cx+25, cy+25), pm);
      } catch (Throwable t) {}
      // نص عربي بخطوط كايرو عبر StaticLayout (دعم صحيح للتشكيل)
      int pad = 24, tw = 476;
      // The title is one 30px line at y=24. The body below it, at y=72, is limited to two 21px
      // lines.
      drawBlock(c, title, cairo(ctx,true), 30f, 0xFFFFFFFF, pad, 24, tw, 1, 1.1f);
      drawBlock(c, text, cairo(ctx,false), 21f, 0xFFE6F6F9, pad, 72, tw, 2, 1.3f);
      return b;
    } catch (Throwable t) { return null; }
  }

  public static Notification buildPic(Context ctx, String title, String text, String route, int id, boolean bc) {
    channel(ctx);
    Intent it = new Intent(ctx, MainActivity.class);
    // The route extra is added only when non-empty, so MainActivity sees no extra at all
    // otherwise.
    if (route != null && route.length() > 0) it.putExtra("route", route);
    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int fl = PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT;
    // The request code is the notification id, so each notification keeps its own route; a rebuild
    // under the same id replaces it.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, it, fl);

    Intent dismissIntent = new Intent(ctx, DismissReceiver.class).putExtra("id", id);
    // The request code matches the content intent's, but an activity intent and a broadcast intent
    // stay separate PendingIntents.
    PendingIntent dismiss = PendingIntent.getBroadcast(ctx, id, dismissIntent, fl);

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat)
     .setContentTitle("").setContentText("") // العنوان/النص من الكرت
     .setContentIntent(pi).setAutoCancel(true)
     .addAction(R.drawable.ic_stat, "إغلاق", dismiss)
     .setWhen(System.currentTimeMillis()).setShowWhen(true)
     .setColor(0xFF22A6BD);              // لون الأيقونة في الشريط
    // الكرت كصورة؛ وإن تعذّر رسمه فنمط النص الطويل
    Bitmap card = cardBmp(ctx, title, text);
    if (card != null) {
      try {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.notif_card_only);
        views.setImageViewBitmap(R.id.nc_img, card); b.setCustomContentView(views);
      } catch (Throwable t) {}
    } else b.setStyle(new Notification.BigTextStyle().bigText(text));
    // Before O there are no channels, so high priority and default sound, vibration and lights
    // stand in for channel importance.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    return b.build();
  }
}

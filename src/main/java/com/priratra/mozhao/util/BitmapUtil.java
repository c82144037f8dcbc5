/*
 * Keeps one shared bitmap in a static field and draws on bitmaps. The cached bitmap must be set
 * before createRoundedBitmap or recycleCachedBitmap are called, and it can't be used again once
 * recycled. createRoundedBitmap leaves the cached image as it is and returns a new copy with
 * rounded corners. addFooterBanner draws a scaled logo and two centred white text lines at the
 * bottom of the bitmap passed in, then returns that same object.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

public class BitmapUtil {

    public final static String TAG = "BitmapUtil";

    /**
     * Only one bitmap is held at a time, and setting a new one replaces the reference without
     * recycling the old one.
     */
    private static Bitmap cachedBitmap;

    public static void setCachedBitmap(Bitmap cachedBitmap) {
        BitmapUtil.cachedBitmap = cachedBitmap;
    }

    public static Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /**
     * 将缓存的图切成圆角图
     * @param radius 圆角大小
     * @return 返回处理好的图
     */
    public static Bitmap createRoundedBitmap(float radius) {
        // cachedBitmap must have been set. ARGB_8888 keeps an alpha channel, so the area outside
        // the rounded rectangle stays transparent.
        Bitmap resultBitmap = Bitmap.createBitmap(cachedBitmap.getWidth(), cachedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent, so only the rounded shape drawn next has any
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);
        // The colour only forms a mask. With an alpha of 0xff the mask is fully opaque, and SRC_IN
        // later takes its colour from the source bitmap, so this grey never shows.
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // Must be set only after the mask is drawn. SRC_IN keeps pixels of the next drawing only
        // where the canvas already has alpha, which is inside the rounded rectangle. If it were
        // set earlier, the mask itself would land on a transparent canvas and nothing would
        // appear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cachedBitmap, rect, rect, paint);

        return resultBitmap;
    }

    /**
     * 回收缓存的bitmap并将引用置为null
     */
    public static void recycleCachedBitmap(){
        // Throws if nothing is cached. Afterwards getCachedBitmap returns null and
        // createRoundedBitmap would fail until a new bitmap is set.
        cachedBitmap.recycle();
        cachedBitmap = null;
    }

    /**
     * 在图片底部绘制logo和两行文字
     * @param context 上下文
     * @param bitmap 要绘制的图片
     * @param logoBitmap logo图
     * @return 返回绘制好的bitmap
     */
    public static Bitmap addFooterBanner(Context context, Bitmap bitmap, Bitmap logoBitmap) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                12, context.getResources().getDisplayMetrics()));
        textPaint.setColor(0xFFFFFFFF);

        Rect textBounds = new Rect();
        Rect textBounds2 = new Rect();

        Canvas canvas = new Canvas(bitmap);

        int width = bitmap.getWidth();//原图尺寸
        int height = bitmap.getHeight();
        //logo缩放后的大小
        Bitmap logoScaledBitmap = Bitmap.createScaledBitmap(logoBitmap,
                Utils.dipToPx(context, 80.0F), Utils.dipToPx(context, 80.0F), true);
        int logoWidth = logoScaledBitmap.getWidth();
        int logoHeight = logoScaledBitmap.getHeight();
        // Integer division centres the logo, e.g. width 1080 and logo 240 give 540 - 120 = 420.
        float logoLeft = width / 2 - logoWidth / 2;//logo绘制位置
        //测量两行文字
        textPaint.getTextBounds("下载魔爪短视频", 0, "下载魔爪短视频".length(), textBounds);
        textPaint.getTextBounds("开启好友对战", 0, "开启好友对战".length(), textBounds2);

        // The logo's top edge is placed by stacking from the bottom: a 10dp margin, the second
        // line, a 4dp gap, the first line, a 10dp gap, then the logo.
        canvas.drawBitmap(logoScaledBitmap, logoLeft, height - logoHeight -
                        Utils.dipToPx(context, 10.0F) - textBounds.height() -
                        Utils.dipToPx(context, 4.0F) - textBounds2.height() -
                        Utils.dipToPx(context, 10.0F),
                new Paint());//画logo

        // The y value is the text baseline, placed above the second line and its 4dp gap. x
        // centres by bounds, e.g. width 1080 and bounds.right 300 give 540 - 150 = 390.
        canvas.drawText("下载魔爪短视频", width / 2 - textBounds.right / 2,
                height - Utils.dipToPx(context, 4.0F) - textBounds2.height() -
                        Utils.dipToPx(context, 10.0F), textPaint);//画第一行
        // The second line's baseline sits 10dp above the bottom edge.
        canvas.drawText("开启好友对战", width / 2 - textBounds2.right / 2,
                height - Utils.dipToPx(context, 10.0F), textPaint);//画第二行

        return bitmap;
    }
}

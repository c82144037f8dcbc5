/*
 * Builds QR code bitmaps with ZXing. Each public variant forwards to createQrCodeFull with UTF-8
 * encoding and error level H, and they differ in quiet-zone margin, colours, fill image and centre
 * logo. createQrCodeFull encodes the text into a size-by-size BitMatrix and turns each cell into a
 * colour in a pixel array. A set cell takes the fill image's pixel or the foreground colour, and
 * an unset cell takes the background. The array is then copied into an ARGB_8888 bitmap. When a
 * centre logo is given, overlayCenterImage draws it scaled and centred onto a new copy. Empty
 * text, a non-positive size or an encoding failure return null.
 */
package com.priratra.mozhao.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码工具类
 */
public class QrCodeUtil {

    /**
     * 创建二维码
     * @param text 二维码内容
     * @param size 二维码尺寸
     * @return 返回二维码图片
     */
    @Nullable
    public static Bitmap createQrCode(@Nullable String text, int size) {
        // The margin "4" asks for a four-module quiet zone around the code.
        return createQrCodeFull(text, size, "UTF-8", "H", "4",
                Color.BLACK, Color.WHITE, null, null, 0.0F);
    }

    /**
     * 创建二维码
     * @param text 二维码内容
     * @param size 二维码尺寸
     * @param foregroundColor 二维码的前景色
     * @param backgroundColor 二维码的背景色
     * @return 返回二维码图片
     */
    @Nullable
    public static Bitmap createQrCodeWithColors(@Nullable String text, int size,
                                                @ColorInt int foregroundColor,
                                                @ColorInt int backgroundColor) {
        return createQrCodeFull(text, size, "UTF-8", "H", "4",
                foregroundColor, backgroundColor, null, null, 0.0F);
    }

    /**
     * 创建二维码
     * @param text 二维码内容
     * @param size 二维码尺寸
     * @param bitmap 二维码中心的logo图片
     * @param scale logo图片占二维码尺寸的比例，取值范围：[0.0, 1.0]
     * @return 返回二维码图片
     */
    @Nullable
    public static Bitmap createQrCodeWithCenterImage(String text, int size,
                                                     @Nullable Bitmap bitmap, float scale) {
        // The margin is "0" here, unlike the other variants, so the code fills the whole bitmap.
        // Level H lets a QR code recover about 30% of its codewords, so modules hidden under the
        // logo can still be read.
        return createQrCodeFull(text, size, "UTF-8", "H", "0",
                Color.BLACK, Color.WHITE, null, bitmap, scale);
    }

    /**
     * 使用图片来填充二维码的前景
     * @param text 二维码内容
     * @param size 二维码尺寸
     * @param bitmap 二维码的前景图片
     * @return 返回二维码图片
     */
    @Nullable
    public static Bitmap createQrCodeWithImageFill(String text, int size,
                                                   Bitmap bitmap) {
        return createQrCodeFull(text, size, "UTF-8", "H", "4",
                Color.BLACK, Color.WHITE, bitmap, null, 0.0F);
    }


    /**
     * 创建二维码
     * @param text 二维码内容
     * @param size 二维码尺寸
     * @param encoder 二维码内容编码
     * @param level 二维码错误等级：容错率
     * @param margin 二维码白边
     * @param foregroundColor 二维码的前景色
     * @param backgroundColor 二维码的背景色
     * @param foreBitmap 二维码前景图：ps如果此值不为null，则前景色无效
     * @param centerBitmap 二维码中心的logo图片
     * @param scale logo图占二维码尺寸的比例，取值范围：[0.0, 1.0]
     * @return 返回二维码图片
     */
    @Nullable
    public static Bitmap createQrCodeFull(@Nullable String text,
                                           int size,
                                           @Nullable String encoder,
                                           @Nullable String level,
                                           @Nullable String margin,
                                           @ColorInt int foregroundColor,
                                           @ColorInt int backgroundColor,
                                           @Nullable Bitmap foreBitmap,
                                           @Nullable Bitmap centerBitmap,
                                           float scale) {
        // Null and "" both count as empty.
        if (TextUtils.isEmpty(text)) return null;
        if (size <= 0) return null;

        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(encoder)) {
                hints.put(EncodeHintType.CHARACTER_SET, encoder);
            }
            if (!TextUtils.isEmpty(level)) {
                // The level is passed by name, and ZXing maps "H" to its highest error-correction
                // level.
                hints.put(EncodeHintType.ERROR_CORRECTION, level);
            }
            if (!TextUtils.isEmpty(margin)) {
                // The margin is passed as text and read by ZXing as a count of modules.
                hints.put(EncodeHintType.MARGIN, margin);
            }
            QRCodeWriter writer = new QRCodeWriter();
            // Throws WriterException if the text can't be encoded, which the catch turns into a
            // null result.
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE,
                    size, size, hints);
            if (foreBitmap != null) {
                // Stretched to exactly size by size, ignoring aspect ratio, so each matrix cell
                // maps to one fill pixel at the same coordinates. Filtering is off, so pixels are
                // taken without blending.
                foreBitmap = Bitmap.createScaledBitmap(foreBitmap, size, size, false);
            }

            // Row-major layout with i as row (y) and j as column (x), while BitMatrix.get takes
            // (x, y). For example, with size 100 the cell at x 3, y 2 goes to index 2 * 100 + 3 =
            // 203.
            int[] pixels = new int[size*size];
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    if (bitMatrix.get(j, i)) {
                        if (foreBitmap != null) {
                            pixels[i * size + j] = foreBitmap.getPixel(j, i);
                        } else {
                            pixels[i * size + j] = foregroundColor;
                        }
                    } else {
                        pixels[i * size + j] = backgroundColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            if (centerBitmap != null) {
                // Returns the composited copy in place of the plain code bitmap.
                return overlayCenterImage(bitmap, centerBitmap, scale);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 在bitmap中心叠加一张图
     * @param bitmap 底图，为null时直接返回null
     * @param centerBitmap 叠加在bitmap上的图片，可以为null值，如果为null就直接返回了
     * @param scale 叠加图占bitmap的宽和高的比例，如果centerBitmap为null，该项就无效
     * @return 返回叠加好的bitmap
     */
    @Nullable
    private static Bitmap overlayCenterImage(@Nullable Bitmap bitmap,
                                             @Nullable Bitmap centerBitmap, float scale) {
        if (bitmap == null) return null;
        if (centerBitmap == null) return bitmap;
        // Out-of-range values fall back to 0.2. A value of 0.0 passes the check and scales the
        // logo down to nothing.
        if (scale < 0.0F || scale > 1.0F) {
            scale = 0.2F;
        }
        //背景图
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //中心图
        int centerWidth = centerBitmap.getWidth();
        int centerHeight = centerBitmap.getHeight();

        Bitmap resultBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        //先把二维码画出来
        canvas.drawBitmap(bitmap, 0, 0, null);
        int cx = width / 2;
        int cy = height / 2;
        // Each factor maps the logo to scale times the code's size. For example, a 400 px code
        // with scale 0.2 targets 80 px, so a 160 px-wide logo gets scaleX 0.5.
        float scaleX = (bitmap.getWidth() * scale) / centerBitmap.getWidth();
        float scaleY = (bitmap.getHeight() * scale) / centerBitmap.getHeight();
        //把中心画布放大或者缩小
        canvas.scale(scaleX, scaleY, cx, cy);
        canvas.drawBitmap(centerBitmap, cx - centerWidth / 2,
                cy - centerHeight / 2, null);
        return resultBitmap;
    }

}

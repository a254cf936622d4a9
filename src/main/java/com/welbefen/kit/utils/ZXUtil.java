/*
 * Generates QR code bitmaps, optionally with a centred logo, and decodes QR codes from bitmaps
 * using ZXing. createQRImage encodes the text into a square bit matrix, paints black and white
 * pixels, then passes the result to addLogo. identifyQRCodeImage reads the bitmap's pixels and
 * tries two binarizers in turn using the shared HINTS. Failures are logged and reported as null
 * rather than thrown.
 */
package com.welbefen.kit.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有关二维码处理的工具类
 */
public class ZXUtil {
    /**
     * Decode hints shared by both decoding attempts: try harder, a list of possible formats and
     * UTF-8 text.
     */
    public static final Map<DecodeHintType, Object> HINTS;

    static {
        HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> allFormats = new ArrayList<BarcodeFormat>();
        allFormats.add(BarcodeFormat.AZTEC);
        allFormats.add(BarcodeFormat.CODABAR);
        allFormats.add(BarcodeFormat.CODE_39);
        allFormats.add(BarcodeFormat.CODE_93);
        allFormats.add(BarcodeFormat.CODE_128);
        allFormats.add(BarcodeFormat.DATA_MATRIX);
        allFormats.add(BarcodeFormat.EAN_8);
        allFormats.add(BarcodeFormat.EAN_13);
        allFormats.add(BarcodeFormat.ITF);
        allFormats.add(BarcodeFormat.MAXICODE);
        allFormats.add(BarcodeFormat.PDF_417);
        allFormats.add(BarcodeFormat.QR_CODE);
        allFormats.add(BarcodeFormat.RSS_14);
        allFormats.add(BarcodeFormat.RSS_EXPANDED);
        allFormats.add(BarcodeFormat.UPC_A);
        allFormats.add(BarcodeFormat.UPC_E);
        allFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        HINTS.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);
        HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    public static Bitmap createQRImage(String url, int width, Bitmap mLogo) throws WriterException {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is ZXing's highest error correction, so the code stays readable with roughly
            // 30% of it covered, which leaves room for the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix matrix = new QRCodeWriter()
                    .encode(url, BarcodeFormat.QR_CODE, width, width, hints);

            int[] pixels = new int[width * width];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major buffer: pixel (x, y) is at y * width + x, opaque black for a set
                    // module and opaque white otherwise.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            // addLogo returns null if drawing throws, and that null is passed back to the caller.
            if (mLogo != null) {
                // 二维码中添加logo
                bitmap = addLogo(bitmap, mLogo);
            }
            return bitmap;
        } catch (WriterException e) {
            MXLog.e("mx_app_warning", e);
        }
        // Reached only after an encoding failure has been logged.
        return null;
    }

    /**
     * 在二维码中添加logo 采用覆盖的方法实现
     *
     * @param qrBitmap
     *            二维码位图
     * @param logoBitmap
     *            logo位图
     * @return 加logo后的位图
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {

        // A missing or zero-size QR bitmap gives null; a missing or zero-size logo returns the QR
        // bitmap unchanged.
        if (null == qrBitmap) {
            return null;
        }
        if (null == logoBitmap) {
            return qrBitmap;
        }

        // 获取二维码和logo的宽度、高度
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        if (qrWidth == 0 || qrHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return qrBitmap;
        }
        // 合并图片 计算缩放
        float scaleFactor = qrWidth * 1.0f / 5 / logoWidth;
        // 新建空位图
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Bitmap result = null;
        try {
            Canvas canvas = new Canvas(bitmap);
            // The logo is scaled around the centre to one fifth of the QR width, keeping its
            // aspect ratio. With a 500 px QR and a 200 px logo the factor is 0.5; the logo is
            // placed at 150 in unscaled coordinates and, after scaling about 250, covers 200 to
            // 300, a centred 100 px square.
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // 先缩放
            canvas.scale(scaleFactor, scaleFactor, qrWidth / 2, qrHeight / 2);
            // 缩放后在绘制，使logo位于二维码的中心
            canvas.drawBitmap(logoBitmap, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            result = bitmap;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Null when drawing threw.
        return result;
    }

    /**
     * 扫描二维码图片的方法
     *
     * @param bitmap
     *            要识别图片
     * @return 识别结果
     */
    public static String identifyQRCodeImage(Bitmap bitmap) {
        RGBLuminanceSource source = null;
        try {
            // A null bitmap throws before source is set, so there is no retry and null is
            // returned.
            int width = bitmap.getWidth(); // 取得图片宽
            int height = bitmap.getHeight(); // 取得图片高
            int[] pixels = new int[width * height]; // 申请一块大小足够的内存存储图片
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height); // 将像素转换成int像素
            source = new RGBLuminanceSource(width, height, pixels); // 转换成RGB像素
            // HybridBinarizer, which thresholds locally, is tried first. On any failure the same
            // luminance source is decoded again with GlobalHistogramBinarizer, which uses one
            // threshold for the whole image.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source)); // 二进制位图
            return new QRCodeReader().decode(binaryBitmap, HINTS).getText();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            if (source != null) {
                try {
                    return new QRCodeReader()
                            .decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), HINTS)
                            .getText();
                } catch (Throwable throwable) {
                    MXLog.e("mx_app_warning", throwable);
                }
            }

        }
        // Reached when both decoding attempts fail.
        return null;
    }
}

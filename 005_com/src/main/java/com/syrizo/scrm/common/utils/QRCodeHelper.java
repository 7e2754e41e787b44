/*
 * Renders text as a QR code image and saves it to disk, creating the target directory when needed.
 * The image format is taken from the file name's extension.
 */
package com.syrizo.scrm.common.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码图片
 */
public final class QRCodeHelper {

    private QRCodeHelper() {
    }

    /**
     * 把 content 编成 width x height 的二维码，写成 path 目录下的 fileName（格式取扩展名，如 jpg、png），返回文件路径
     */
    public static String createQrCode(String content, String path, String fileName, int width, int height)
            throws WriterException, IOException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII content encode correctly, and a margin of 1 leaves a one-module
        // quiet zone around the code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        BufferedImage binary = MatrixToImageWriter.toBufferedImage(matrix);
        // JPEG 不能写一位色的图，转成 RGB
        BufferedImage image = new BufferedImage(binary.getWidth(), binary.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Copies the black-and-white matrix onto the RGB canvas at the same size.
        image.getGraphics().drawImage(binary, 0, 0, null);
        File dir = new File(path);
        if (!dir.exists()) {
            // Any missing parent directories are created too.
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        // Takes the text after the last dot, so "a.b.png" gives "png". A name with no dot yields
        // the whole name as the format.
        String format = fileName.substring(fileName.lastIndexOf('.') + 1);
        // ImageIO.write returns false when no writer handles the format. Turning that into an
        // IOException keeps a missing file from looking like success.
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no image writer for " + format);
        }
        return file.getPath();
    }
}

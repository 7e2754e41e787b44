/*
 * Builds a poster image from a background, image overlays placed at given rectangles (each
 * optionally clipped to an ellipse) and one optional line of text, then writes it out as JPEG.
 * Callers set the background and add overlays first. create then draws the background, the
 * overlays in the order they were added, and the text last, so later layers cover earlier ones.
 * Sources given as strings are fetched over HTTP by download, which returns null on failure, and
 * the setters report that as false. Overlays are resized when added, not when drawn.
 */
package com.syrizo.scrm.friendfission.utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Billboard {
    private static final Logger log = LoggerFactory.getLogger(Billboard.class);

    /**
     * Reused while its size matches the background, so a later create redraws into the image an
     * earlier create returned.
     */
    private BufferedImage canvas;
    private BufferedImage bg;
    private final List<Overlay> list = new ArrayList<>();
    /**
     * Only one text line is held; each setTextProp call replaces it.
     */
    private TextProps textProps;

    public boolean setBackground(String resource) {
        BufferedImage image = download(resource);
        // If the download fails, the result is false and the previous background stays.
        return setBackground(image);
    }

    public boolean setBackground(BufferedImage img) {
        if (img != null) {
            bg = img;
            return true;
        }

        return false;
    }

    public boolean addImage(String resource, int x, int y, int w, int h, boolean round) {
        BufferedImage img = download(resource);
        return addImage(img, x, y, w, h, round);
    }

    public boolean addImage(BufferedImage img, int x, int y, int w, int h, boolean round) {
        if (img == null) {
            return false;
        }

        Overlay overlay = new Overlay();
        overlay.x = x;
        overlay.y = y;
        overlay.w = w;
        overlay.h = h;
        overlay.originImage = img;

        // Rounding happens at the source size, before scaling. A square source gives a circle, and
        // a non-square one gives an ellipse.
        if (round) {
            img = roundCorner(img);
        }
        // Example: a 200x100 image added at w=100, h=100 gives sx 0.5 and sy 1.0. Since not both
        // factors are below 1, scale uses bilinear interpolation.
        if (w != img.getWidth() || h != img.getHeight()) {
            double sx = (double) w / img.getWidth();
            double sy = (double) h / img.getHeight();
            img = scale(img, sx, sy);
        }
        overlay.scaledImage = img;

        list.add(overlay);

        return true;
    }

    public void setTextProp(int x, int y, int fontSize, int red, int green, int blue, String text) {
        textProps = new TextProps();
        textProps.x = x;
        textProps.y = y;
        textProps.fontSize = fontSize;
        textProps.red = red;
        textProps.green = green;
        textProps.blue = blue;
        textProps.text = text;
    }

    public BufferedImage create() {
        // A background must be set first; with bg null this line throws NullPointerException.
        int width = bg.getWidth();
        int height = bg.getHeight();

        log.info("bg.type={}", bg.getType());

        if (canvas == null || canvas.getWidth() != width || canvas.getHeight() != height) {
            // TYPE_INT_BGR has no alpha channel, so the transparent corners of rounded overlays
            // blend over the layers beneath, and the saved picture is opaque.
            canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        }

        Graphics2D g2 = canvas.createGraphics();
        g2.drawImage(bg, 0, 0, null);
        for (Overlay o : list) {
            BufferedImage img = o.scaledImage;
            // Passing w and h stretches the image over any pixel that truncation in scale dropped.
            g2.drawImage(img, o.x, o.y, o.w, o.h, null);
        }
        if (Objects.nonNull(textProps)) {
            // If this font is not installed, Java substitutes a default font.
            Font font = new Font("宋体", Font.PLAIN, textProps.fontSize);
            g2.setFont(font);
            // Each component must be in 0 to 255, or the Color constructor throws
            // IllegalArgumentException.
            Color color = new Color(textProps.red, textProps.green, textProps.blue);
            // drawString treats y as the text baseline, so the glyphs sit mostly above y.
            g2.setColor(color);
            // Encoding to UTF-8 and decoding with UTF-8 returns the same text whatever the
            // platform default charset is.
            g2.drawString(new String(textProps.text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8), textProps.x, textProps.y);
        }
        g2.dispose();

        return canvas;
    }

    public boolean saveTo(File file) {
        // The canvas is rendered only if create has never run, so layers added after a create need
        // another create before saving.
        if (canvas == null) {
            create();
        }

        try {
            ImageIO.write(canvas, "jpg", file);
            return true;
        } catch (IOException e) {
            log.error("保存海报图片失败", e);
        }

        return false;
    }

    /**
     * create draws scaledImage. originImage keeps the image as passed in, before rounding and
     * scaling.
     */
    class Overlay {
        int x;
        int y;
        int w;
        int h;
        BufferedImage originImage;
        BufferedImage scaledImage;
    }

    class TextProps{
        int x;
        int y;
        int red;
        int green;
        int blue;
        int fontSize;
        String text;
    }

    /**
     * Clears the output to transparent, fills an opaque ellipse inscribed in the full bounds, then
     * draws with SrcIn so the input survives only where the ellipse set alpha. Anti-aliasing
     * softens the edge.
     */
    public static BufferedImage roundCorner(BufferedImage input) {
        int width = input.getWidth();
        int height = input.getHeight();
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = output.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.Clear);
        g2.fill(new Rectangle(width, height));

        g2.setComposite(AlphaComposite.Src);
        g2.fill(new Ellipse2D.Double(0, 0, width, height));
        g2.setComposite(AlphaComposite.SrcIn);
        g2.drawImage(input, 0, 0, null);

        g2.dispose();
        return output;
    }

    public static BufferedImage scale(BufferedImage in, double sx, double sy) {

        AffineTransform matrix = new AffineTransform();
        matrix.scale(sx, sy);

        AffineTransformOp op;

        // Nearest-neighbour is used only when both axes shrink; any enlargement, even on one axis,
        // uses bilinear.
        if (sx < 1 && sy < 1) {
            op = new AffineTransformOp(matrix, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        } else {
            op = new AffineTransformOp(matrix, AffineTransformOp.TYPE_BILINEAR);
        }

        // The size is truncated: 333 * 0.3 = 99.9 gives 99. A factor small enough to give 0 makes
        // the BufferedImage constructor throw IllegalArgumentException.
        int width = (int) (in.getWidth() * sx);
        int height = (int) (in.getHeight() * sy);
        // in.getType() can be TYPE_CUSTOM (0), which this constructor rejects, so ARGB is used then.
        int type = in.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : in.getType();
        BufferedImage dstImage = new BufferedImage(width, height, type);
        op.filter(in, dstImage);

        return dstImage;
    }

    /**
     * Returns null for a malformed URL, an I/O error or a non-200 status. ImageIO.read also yields
     * null when the bytes are not a readable image. Connecting may take up to 5 s and reading up
     * to 30 s.
     */
    public static BufferedImage download(String resource) {
        BufferedImage image = null;
        long start = System.currentTimeMillis();

        URL url;
        try {
            url = new URL(resource);
        } catch (MalformedURLException e) {
            return null;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // 设置参数类型
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
        } catch (IOException e) {
            return null;
        }

        int respCode;
        try {
            respCode = conn.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream inStream = conn.getInputStream();
                image = ImageIO.read(inStream);
            }
        } catch (IOException e) {
            return null;
        }
        conn.disconnect();

        if (log.isDebugEnabled()) {
            log.info("download image, time: {} ms, url: {}", System.currentTimeMillis() - start, resource);
        }
        return image;
    }
}

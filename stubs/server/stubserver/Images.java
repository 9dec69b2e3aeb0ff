// Stand-in server's photo service: scales stored uploads to the requested size, makes placeholder photos (javax.imageio, headless AWT) and reads a photo's text (Debian's tesseract-ocr, Dutch).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

final class Images {

    private Images() {
    }

    /** A one-colour JPEG, the placeholder for seed photos and the sites' pictures. */
    static byte[] solid(String color, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return jpeg(img);
    }

    /** The stored image cropped to the aspect ratio of w x h around its centre and scaled to w x h; null if it is no image. */
    static byte[] scaled(byte[] stored, int w, int h) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(stored));
        if (src == null || w <= 0 || h <= 0) {
            return null;
        }
        double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        int cw = (int) Math.round(w / scale), ch = (int) Math.round(h / scale);
        int x = (src.getWidth() - cw) / 2, y = (src.getHeight() - ch) / 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, x, y, x + cw, y + ch, null);
        g.dispose();
        return jpeg(img);
    }

    /** The text tesseract reads in a photo, line by line. */
    static String text(byte[] photo) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        try {
            Files.write(file.toPath(), photo);
            Process ocr = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "nld").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(ocr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (ocr.waitFor() != 0) {
                throw new IOException("tesseract failed");
            }
            return text;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Part of the stand-in's tools: writes a sample frame archive, a zip with one folder a frame
 * ("0", "1", ...), each holding a thumb.png of one solid colour.
 *   java stubs/sl/Sample.java <out.zip> <rrggbb> [<rrggbb> ...]
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class Sample {
    public static void main(String[] args) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[0]))) {
            for (int i = 1; i < args.length; i++) {
                BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new Color(Integer.parseInt(args[i], 16)));
                g.fillRect(0, 0, 160, 90);
                ZipEntry entry = new ZipEntry((i - 1) + "/thumb.png");
                entry.setTime(0);
                zip.putNextEntry(entry);
                ImageIO.write(image, "png", zip);
                zip.closeEntry();
            }
        }
    }
}

package com.ralrino.media.editor.tool;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Draws the titles shown in a web view into a PNG image that is laid over the video.
 */
@Component
public class OverlayImageGenerator {

    private static final Logger LOGGER = Logger.getLogger(OverlayImageGenerator.class);

    /**
     * Takes a snapshot of the view (on the FX thread, the view laid out in a scene), applies the
     * opacity and writes it to a temporary PNG file.
     *
     * @return the path of the image file
     */
    public String generate(WebView view, float opacity, int scale) throws IOException {
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        parameters.setTransform(Transform.scale(scale, scale));
        BufferedImage snapshot = SwingFXUtils.fromFXImage(view.snapshot(parameters, null), null);

        BufferedImage image = new BufferedImage(snapshot.getWidth(), snapshot.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        graphics.drawImage(snapshot, 0, 0, null);
        graphics.dispose();

        File file = File.createTempFile("titles-", ".png");
        ImageIO.write(image, "png", file);
        LOGGER.info("Titles image written to " + file);
        return file.getAbsolutePath();
    }
}

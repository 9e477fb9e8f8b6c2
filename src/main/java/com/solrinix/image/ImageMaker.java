package com.solrinix.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads an image from a URL; a missing or unreadable image gives a blank (transparent) one.
 */
public class ImageMaker {
    private final URL url;

    public ImageMaker(URL url) {
        this.url = url;
    }

    public Image loadImage() {
        Image image = null;
        if (url != null) {
            try {
                image = ImageIO.read(url);
            } catch (IOException e) {
                System.err.println("图片 " + url + " 无法读取：" + e);
            }
        }
        return image != null ? image : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}

/*
 * Loads label images and paints a full-screen black background for a PurchaseMenu-based screen.
 */
package unnamed;

final class HudLayer extends PurchaseMenu {
    HudLayer(int cx, int cy) {
        super(cx, cy);
    }

    public final Image2 loadLabel(String s) {
        String path = "/mg" + s + ".png";
        // After trimming and ignoring case, "log" uses a fixed path, but the level overlay below
        // is still looked up by the original name.
        if (s.trim().toLowerCase().equals("log"))
            path = "/log.png";
        Image2 image = FixedMath.loadImage(path);
        // When the level is nonzero and a matching overlay image exists, it is composited onto a
        // fresh copy of the base image; otherwise the plain image is returned.
        if (image != null && DrawUtil.getLevel() != 0) {
            Image2 levelImage = FixedMath.loadImage("/mg" + s + "-" + DrawUtil.getLevel() + ".png");
            if (levelImage != null) {
                Image2 img = DrawUtil.createImage(image.getWidth(), image.getHeight());
                img.getBrush().drawImage(image, 0, 0, 20);
                img.getBrush().drawImage(levelImage, 1, 40, 20);
                return img;
            }
        }
        return image;
    }

    public final void drawBackground(Brush g) {
        g.setColor(0xff000000);
        g.fillRect(0, 0, GameMenu.getScreen().getScreenWidth(), GameMenu.getScreen().getScreenHeight());
    }
}

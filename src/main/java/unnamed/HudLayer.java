package unnamed;

final class HudLayer extends PurchaseMenu {
    HudLayer(int cx, int cy) {
        super(cx, cy);
    }

    public final Image2 loadLabel(String s) {
        String p = "/mg" + s + ".png";
        if (s.trim().toLowerCase().equals("log"))
            p = "/log.png";
        Image2 f = FixedMath.loadImage(p);
        if (f != null && DrawUtil.getLevel() != 0) {
            Image2 pm = FixedMath.loadImage("/mg" + s + "-" + DrawUtil.getLevel() + ".png");
            if (pm != null) {
                Image2 img = DrawUtil.createImage(f.getWidth(), f.getHeight());
                img.getBrush().drawImage(f, 0, 0, 20);
                img.getBrush().drawImage(pm, 1, 40, 20);
                return img;
            }
        }
        return f;
    }

    public final void drawBackground(Brush g) {
        g.setColor(0xff000000);
        g.fillRect(0, 0, GameMenu.getScreen().getScreenWidth(), GameMenu.getScreen().getScreenHeight());
    }
}

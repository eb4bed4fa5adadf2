package unnamed;

final class HudLayer extends PurchaseMenu {
    HudLayer(int cx, int cy) {
        super(cx, cy);
    }

    public final Image2 loadIcon(String s) {
        String p = "/mg" + s + ".png";
        if (s.trim().toLowerCase().equals("log"))
            p = "/log.png";
        Image2 f = GameUtil.loadImage(p);
        if (f != null && Game.getLevel() != 0) {
            Image2 pm = GameUtil.loadImage("/mg" + s + "-" + Game.getLevel() + ".png");
            if (pm != null) {
                Image2 img = Game.createImage2(f.getWidth(), f.getHeight());
                img.getCanvas().drawImage(f, 0, 0, 20);
                img.getCanvas().drawImage(pm, 1, 40, 20);
                return img;
            }
        }
        return f;
    }

    public final void drawBackground(Painter g) {
        g.setColor(0xff000000);
        g.fillRect(0, 0, GameHost.getInstance().getWidth(), GameHost.getInstance().getHeight());
    }
}

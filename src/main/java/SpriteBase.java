import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteBase {
   public int zOrder;
   public Image image;
   public static Random randomSource = new Random();

   public LayoutRecord getOwner() {
      return null;
   }

   public void setOwner(LayoutRecord record) {
   }

   public void paint(Graphics g, LayoutRecord record) {
   }

   SpriteBase(Image image) {
      this.image = image;
      this.zOrder = 0;
   }
}

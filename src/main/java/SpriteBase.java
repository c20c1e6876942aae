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

   public void setOwner(LayoutRecord var1) {
   }

   public void paint(Graphics var1, LayoutRecord var2) {
   }

   SpriteBase(Image var1) {
      this.image = var1;
      this.zOrder = 0;
   }
}

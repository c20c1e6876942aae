/*
 * Base for image-backed sprites: spawn, advance and paint are empty hooks for subclasses, spawn
 * returns null, and every instance draws from one shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteBase {
   public int spawnFrame;
   public Image image;
   public static Random randomSource = new Random();

   public LayoutRecord spawn() {
      return null;
   }

   public void advance(LayoutRecord record) {
   }

   public void paint(Graphics g, LayoutRecord record) {
   }

   SpriteBase(Image image) {
      this.image = image;
      this.spawnFrame = 0;
   }
}

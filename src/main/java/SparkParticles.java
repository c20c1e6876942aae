import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SparkParticles extends SpriteBase {
   // A spark is a LayoutRecord: left = ticks to live, top/width = x/y (<< 10),
   // height/flags = x/y speed in pixels per second (<< 10). One tick is 10 ms.

   SparkParticles(Image var1) {
      super(var1);
   }

   public LayoutRecord getOwner() {
      // next spark in 5..24 ticks
      this.zOrder += 5 + (randomSource.nextInt() >>> 1) % 20;
      int w = ListPanel.clipRight - ListPanel.clipLeft;
      int h = ListPanel.clipBottom - ListPanel.clipTop;
      if (w <= 0 || h <= 0) {
         return null;
      }
      LayoutRecord var1 = new LayoutRecord();
      var1.style = this;
      var1.left = 100 + (randomSource.nextInt() >>> 1) % 100;
      var1.top = ListPanel.clipLeft + (randomSource.nextInt() >>> 1) % w << 10;
      var1.width = ListPanel.clipTop + (randomSource.nextInt() >>> 1) % h << 10;
      var1.height = (randomSource.nextInt() % 25 << 10) * BaseGameCanvas.screenWidth / 176;
      var1.flags = (randomSource.nextInt() % 30 - 20 << 10) * BaseGameCanvas.screenWidth / 176;
      return var1;
   }

   public void setOwner(LayoutRecord var1) {
      var1.top += var1.height / 100;
      var1.width += var1.flags / 100;
      // gravity: 40 pixels per second per second
      var1.flags += (40 << 10) / 100;
   }

   public void paint(Graphics var1, LayoutRecord var2) {
      // twinkle out during the last 30 ticks
      if (var2.left < 30 && (var2.left & 2) != 0) {
         return;
      }
      var1.drawImage(this.image, var2.top >> 10, var2.width >> 10, Graphics.HCENTER | Graphics.VCENTER);
   }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SparkParticles extends SpriteBase {
   // A spark is a LayoutRecord: left = ticks to live, top/width = x/y (<< 10),
   // height/flags = x/y speed in pixels per second (<< 10). One tick is 10 ms.

   SparkParticles(Image image) {
      super(image);
   }

   public LayoutRecord getOwner() {
      // next spark in 5..24 ticks
      this.zOrder += 5 + (randomSource.nextInt() >>> 1) % 20;
      int w = ListPanel.clipRight - ListPanel.clipLeft;
      int h = ListPanel.clipBottom - ListPanel.clipTop;
      if (w <= 0 || h <= 0) {
         return null;
      }
      LayoutRecord spark = new LayoutRecord();
      spark.style = this;
      spark.left = 100 + (randomSource.nextInt() >>> 1) % 100;
      spark.top = ListPanel.clipLeft + (randomSource.nextInt() >>> 1) % w << 10;
      spark.width = ListPanel.clipTop + (randomSource.nextInt() >>> 1) % h << 10;
      spark.height = (randomSource.nextInt() % 25 << 10) * BaseGameCanvas.screenWidth / 176;
      spark.flags = (randomSource.nextInt() % 30 - 20 << 10) * BaseGameCanvas.screenWidth / 176;
      return spark;
   }

   public void setOwner(LayoutRecord spark) {
      spark.top += spark.height / 100;
      spark.width += spark.flags / 100;
      // gravity: 40 pixels per second per second
      spark.flags += (40 << 10) / 100;
   }

   public void paint(Graphics g, LayoutRecord spark) {
      // twinkle out during the last 30 ticks
      if (spark.left < 30 && (spark.left & 2) != 0) {
         return;
      }
      g.drawImage(this.image, spark.top >> 10, spark.width >> 10, Graphics.HCENTER | Graphics.VCENTER);
   }
}

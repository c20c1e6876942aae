import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A spark is a LayoutRecord with x and y in pixels << 10, speeds in pixels per second << 10, and
 * one tick of 10 ms.
 */
final class SparkParticles extends SpriteBase {
   // A spark is a LayoutRecord: x/y (<< 10), speedX/speedY in pixels per second (<< 10).
   // One tick is 10 ms.

   SparkParticles(Image image) {
      super(image);
   }

   public LayoutRecord spawn() {
      // next spark in 5..24 ticks
      this.spawnFrame += 5 + (randomSource.nextInt() >>> 1) % 20;
      int w = ListPanel.clipRight - ListPanel.clipLeft;
      int h = ListPanel.clipBottom - ListPanel.clipTop;
      if (w <= 0 || h <= 0) {
         // spawnFrame is already advanced, so an empty clip area only skips this spark.
         return null;
      }
      LayoutRecord spark = new LayoutRecord();
      spark.sprite = this;
      spark.ticksLeft = 100 + (randomSource.nextInt() >>> 1) % 100;
      // Shift binds looser than +, so the whole pixel position is scaled: clipLeft 10 plus offset
      // 5 gives 15 << 10.
      spark.x = ListPanel.clipLeft + (randomSource.nextInt() >>> 1) % w << 10;
      spark.y = ListPanel.clipTop + (randomSource.nextInt() >>> 1) % h << 10;
      // nextInt() may be negative, so at width 176 speedX spans -24..24 and speedY -49..9 pixels
      // per second.
      spark.speedX = (randomSource.nextInt() % 25 << 10) * BaseGameCanvas.screenWidth / 176;
      spark.speedY = (randomSource.nextInt() % 30 - 20 << 10) * BaseGameCanvas.screenWidth / 176;
      return spark;
   }

   public void advance(LayoutRecord spark) {
      spark.x += spark.speedX / 100;
      spark.y += spark.speedY / 100;
      // gravity: 40 pixels per second per second
      spark.speedY += (40 << 10) / 100;
   }

   public void paint(Graphics g, LayoutRecord spark) {
      // twinkle out during the last 30 ticks
      if (spark.ticksLeft < 30 && (spark.ticksLeft & 2) != 0) {
         return;
      }
      g.drawImage(this.image, spark.x >> 10, spark.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
   }
}

/**
 * Mutable record of a sprite with its position, per-axis speed and remaining ticks.
 */
final class LayoutRecord {
    public int ticksLeft;
    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public SpriteBase sprite;
}

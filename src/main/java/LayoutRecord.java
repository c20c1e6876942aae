final class LayoutRecord {
    public int left;
    public int top;
    public int width;
    public int height;
    public int flags;
    public SpriteBase style;
}

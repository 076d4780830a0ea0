// Stand-in for the desktop toolkit's Region: a rectangle in window coordinates.
package zalmeno.desktop;

public class Region {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

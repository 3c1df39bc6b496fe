/**
 * Holds one rectangle, given by position, size and a depth value, as a node of a doubly linked
 * list whose links start null.
 */
class GridNode {

    GridNode next;
    GridNode prev;
    int x;
    int y;
    int width;
    int height;
    int depth;


    private final TowerDefenseCanvas canvas;

    public GridNode(TowerDefenseCanvas canvas, int x, int y, int width, int height, int depth) {
        this.canvas = canvas;
        next = null;
        prev = null;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }
}

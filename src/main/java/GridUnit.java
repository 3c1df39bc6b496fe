class GridUnit {

    GridUnit next;
    GridUnit prev;
    int flags;
    int kind;
    int offsetX;
    int offsetY;
    int hitPoints;
    int velX;
    int velY;
    int timer;
    byte dir;
    byte turretFrame;


    private final TowerDefenseCanvas canvas;

    /**
     * data holds the flags, the kind, and the column and row in cells; 34 is the cell size in
     * pixels.
     */
    public GridUnit(TowerDefenseCanvas canvas, short data[]) {
        this.canvas = canvas;
        next = null;
        prev = null;
        hitPoints = 5;
        dir = 1;
        turretFrame = 7;
        flags = data[0];
        kind = data[1];
        // Centres the unit horizontally: a 50 pixel wide unit in column 2 gives 68 - 8 = 60.
        offsetX = data[2] * 34 - (canvas.unitSizes[kind][0] - 34 >> 1);
        offsetY = data[3] * 34;
        // Starts at 5 plus two rolls scaled by reloadRange.
        timer = 5 + canvas.randomInt(canvas.reloadRange) + canvas.randomInt(canvas.reloadRange);
    }
}

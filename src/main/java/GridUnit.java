class GridUnit {

    GridUnit next;
    GridUnit prev;
    int x;
    int savedY;
    int offsetX;
    int offsetY;
    int frames;
    int delay;
    int count;
    int timer;
    byte dir;
    byte phase;


    private final TowerDefenseCanvas canvas;

    /**
     * data holds column, row, and two cell offsets; 34 is the cell size in pixels.
     */
    public GridUnit(TowerDefenseCanvas canvas, short data[]) {
        this.canvas = canvas;
        next = null;
        prev = null;
        frames = 5;
        dir = 1;
        phase = 7;
        x = data[0];
        savedY = data[1];
        // Centres the unit horizontally: a 50 pixel wide unit in column 2 gives 68 - 8 = 60.
        offsetX = data[2] * 34 - (canvas.unitSizes[savedY][0] - 34 >> 1);
        offsetY = data[3] * 34;
        // Starts at 5 plus two rolls scaled by lifeCount.
        timer = 5 + canvas.randomInt(canvas.lifeCount) + canvas.randomInt(canvas.lifeCount);
    }
}

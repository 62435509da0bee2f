package fm.icelink.webrtc;

/**
 * The grid chosen for a number of frames: its column and row counts and the size of one cell.
 */
class LayoutTable {
    /**
     * Values are stored as given, unchecked; a zero count or cell size passes through unchanged.
     */
    private int _columnCount;
    private int _rowCount;
    private int _cellWidth;
    private int _cellHeight;

    public LayoutTable(int columnCount, int rowCount, int cellWidth, int cellHeight) {
        _columnCount = columnCount;
        _rowCount = rowCount;
        _cellWidth = cellWidth;
        _cellHeight = cellHeight;
    }

    public int getColumnCount() {
        return _columnCount;
    }

    public int getRowCount() {
        return _rowCount;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public int getCellHeight() {
        return _cellHeight;
    }
}

/*
 * Splits the screen into an editor grid: a left column with two tabs over an inspector and its
 * footer, a middle workspace with a toolbar over a viewport, a palette on the right, and a status
 * bar along the bottom right. calculateShared builds every rectangle once from the screen size,
 * placing each box from the edges of earlier ones. It works top-down from the fixed tab height and
 * left to right from the inspector width. The result is immutable and read through accessors, and
 * both factories return the same layout for the same size.
 */
package com.solvara.client;

final class CrlEditorLayout {
    private final int margin;
    private final int gap;
    private final int toolbarRows;

    private final Bounds editorTab;
    private final Bounds modelTab;
    private final Bounds inspector;
    private final Bounds inspectorFooter;
    private final Bounds toolbar;
    private final Bounds viewport;
    private final Bounds palette;
    private final Bounds status;

    private CrlEditorLayout(int margin, int gap, int toolbarRows,
                            Bounds editorTab, Bounds modelTab,
                            Bounds inspector, Bounds inspectorFooter,
                            Bounds toolbar, Bounds viewport, Bounds palette, Bounds status) {
        this.margin = margin;
        this.gap = gap;
        this.toolbarRows = toolbarRows;
        this.editorTab = editorTab;
        this.modelTab = modelTab;
        this.inspector = inspector;
        this.inspectorFooter = inspectorFooter;
        this.toolbar = toolbar;
        this.viewport = viewport;
        this.palette = palette;
        this.status = status;
    }

    static CrlEditorLayout calculate(int screenWidth, int screenHeight) {
        return calculateShared(screenWidth, screenHeight);
    }

    static CrlEditorLayout calculateModelEditor(int screenWidth, int screenHeight) {
        return calculateShared(screenWidth, screenHeight);
    }

    private static CrlEditorLayout calculateShared(int screenWidth, int screenHeight) {
        // Sizes below 1 are raised to 1 before any division or subtraction.
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        int margin = width < 560 ? 3 : 5;
        int gap = width < 560 ? 2 : 4;
        int tabHeight = 25;
        // Screens narrower than 300 but at least 200 tall get a double-height footer of 48 instead
        // of 24.
        int footerHeight = width < 300 && height >= 200 ? 48 : 24;

        // At 800x480 the palette is clamp(32, 24, 34) = 32 wide.
        int paletteWidth = clamp(width / 25, 24, 34);
        // What remains for inspector plus viewport after two margins, two gaps and the palette:
        // 800 - 10 - 8 - 32 = 750.
        int columnsAvailable = Math.max(3, width - margin * 2 - gap * 2 - paletteWidth);
        // The viewport reserves 220 (145 below 560 wide), but no more than what is left after a
        // 96-pixel inspector; at 800 wide this is min(220, 654) = 220.
        int minimumViewportWidth = Math.min(width < 560 ? 145 : 220, Math.max(1, columnsAvailable - 96));
        int maximumInspectorWidth = Math.max(1, columnsAvailable - minimumViewportWidth);
        // The inspector aims for 27% of the width, kept within 120..250, but yields to the
        // viewport reservation: min(530, 216) = 216 at 800 wide.
        int inspectorWidth = Math.min(maximumInspectorWidth, clamp(width * 27 / 100, 120, 250));

        int tabSeparator = 3;
        // The two tabs share the inspector width around a 3-pixel separator; 216 gives 106 and
        // 107, with the odd pixel going to the model tab.
        int editorTabWidth = Math.max(1, (inspectorWidth - tabSeparator) / 2);
        Bounds editorTab = new Bounds(margin, margin, editorTabWidth, tabHeight);
        Bounds modelTab = new Bounds(editorTab.right() + tabSeparator, margin,
                Math.max(1, inspectorWidth - editorTabWidth - tabSeparator), tabHeight);
        // The footer sits on the bottom margin but is pushed down so the inspector keeps at least
        // 40 minus one gap of height; at 480 high footerY is max(74, 451) = 451.
        int footerY = Math.max(margin + tabHeight + gap + 40, height - margin - footerHeight);
        Bounds inspectorFooter = new Bounds(margin, footerY, inspectorWidth, footerHeight);
        int inspectorY = editorTab.bottom() + gap;
        Bounds inspector = new Bounds(margin, inspectorY, inspectorWidth, Math.max(1, inspectorFooter.y() - gap - inspectorY));

        int workspaceX = margin + inspectorWidth + gap;
        int paletteX = width - margin - paletteWidth;
        // At 800 wide the workspace starts at 5 + 216 + 4 = 225 and ends one gap before the
        // palette at 763, so it is 534 wide.
        int workspaceWidth = Math.max(1, paletteX - gap - workspaceX);

        // Narrower workspaces wrap the toolbar onto more rows
        int rows = workspaceWidth < 135 ? 4 : workspaceWidth < 240 ? 3 : workspaceWidth < 500 ? 2 : 1;
        // Rows are 22 high with a gap between them: 534 wide gives a single row of 22, and 200
        // wide gives three rows, 3 * 22 + 2 * gap.
        int toolbarHeight = rows * 22 + Math.max(0, rows - 1) * gap;
        Bounds toolbar = new Bounds(workspaceX, margin, workspaceWidth, toolbarHeight);
        int statusY = footerY;
        int viewportY = toolbar.bottom() + gap;
        // Status shares the footer's row and runs from the workspace to the right margin, passing
        // under the palette, so both the palette and the viewport end one gap above it.
        Bounds status = new Bounds(workspaceX, statusY, Math.max(1, width - margin - workspaceX), footerHeight);
        Bounds viewport = new Bounds(workspaceX, viewportY, workspaceWidth,
                Math.max(1, status.y() - gap - viewportY));
        Bounds palette = new Bounds(paletteX, margin, paletteWidth, Math.max(1, status.y() - gap - margin));
        return new CrlEditorLayout(margin, gap, rows, editorTab, modelTab, inspector, inspectorFooter, toolbar, viewport, palette, status);
    }

    int margin() { return margin; }
    int gap() { return gap; }
    int toolbarRows() { return toolbarRows; }
    Bounds editorTab() { return editorTab; }
    Bounds modelTab() { return modelTab; }
    Bounds inspector() { return inspector; }
    Bounds inspectorFooter() { return inspectorFooter; }
    Bounds toolbar() { return toolbar; }
    Bounds viewport() { return viewport; }
    Bounds palette() { return palette; }
    Bounds status() { return status; }

    /**
     * Math.max is applied last, so minimum wins if the two limits cross.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Bounds(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double px, double py) {
            // Half-open test: a point on right() or bottom() lies outside, so boxes that share an
            // edge never both contain it.
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }
}

/*
 * Stand-in for the platform class kd.bos.form.control.AbstractGrid, written from this project's callers.
 */
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** A grid of rows (an entry or a list): selection and paging state. */
public class AbstractGrid extends Container {

    private final GridState entryState = new GridState();

    /**
     * The grid's selection and paging; on a form this is the page's state of the grid's key (kept by
     * the view, as the platform keeps it in the page state), so every control asked for by that key
     * sees the same state.
     */
    public GridState getEntryState() {
        if (view instanceof kd.bos.form.AbstractFormView && getKey() != null) {
            return ((kd.bos.form.AbstractFormView) view).gridState(getKey());
        }
        return entryState;
    }

    /** Selection and paging of a grid. */
    public static class GridState {

        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
            this.focusRow = selectedRows.length == 0 ? -1 : selectedRows[0];
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}

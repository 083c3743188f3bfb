package mobile9.adapter.model;

import mobile9.backend.model.File;

/**
 * A file's card; a full row card fills the row's width whatever the family.
 */
public class FileCardItem {
    public File file;
    public boolean fullRow;

    public FileCardItem(File file) {
        this.file = file;
    }

    public FileCardItem(File file, boolean fullRow) {
        this.file = file;
        this.fullRow = fullRow;
    }

    /** Cards of a family side by side in one row. */
    public static int getSectionItemPerRow(String family) {
        return family.equals("ringtones") || family.equals("notifications") ? 2 : 1;
    }

    /** Cards a section shows when each takes a whole row. */
    public static int getMaxItemPerRow() {
        return 3;
    }
}

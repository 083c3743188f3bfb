package mobile9.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import mobile9.adapter.TopicAdapter;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;

/**
 * Widths over 6 spans: buttons two a row, cards as many a row as their family takes, the rest
 * a whole row.
 */
public class TopicSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final TopicAdapter adapter;

    public TopicSpanSizeLookup(TopicAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        Object item = adapter.items.get(position);
        if (item instanceof ButtonItem) {
            return 3;
        }
        if (item instanceof FileCardItem && !((FileCardItem) item).fullRow) {
            return 6 / FileCardItem.getSectionItemPerRow(adapter.family);
        }
        return 6;
    }
}

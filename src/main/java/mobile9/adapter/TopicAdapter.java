/*
 * Turns the mixed list in items into RecyclerView rows. Each model class maps to a view type by
 * its place in TYPES; onCreateViewHolder builds the matching view and onBindViewHolder fills it.
 * Clickable views carry their target object as the view tag, and one shared listener dispatches on
 * that tag's type to Listener. Audio state comes in through onPlayStateChanged, which remembers
 * the playing file and rebinds every row so its play button reads stop.
 */
package mobile9.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile9.R;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.common.AudioPlayer;
import mobile9.core.App;

/**
 * The topic screen's items, each shown as a view whose clicks reach the listener.
 */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AudioPlayer.Listener {
    public interface Listener {
        void onSuggestionClick(GallerySuggestion suggestion);
        void onTopicClick(Topic topic);
        void onCollectionClick(GalleryCollection collection);
        void onFileClick(File file);
        void onFilePlay(File file);
    }

    /**
     * A Runnable that calls notifyDataSetChanged on the given adapter, for code that needs the
     * refresh as a task.
     */
    public static class NotifySetChanged implements Runnable {
        private final TopicAdapter adapter;

        public NotifySetChanged(TopicAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A class's index here is its view type, so the order must stay the same for getItemViewType
     * and onCreateViewHolder. getClass() must equal a listed class exactly: a subclass gets -1,
     * which TYPES.get rejects.
     */
    private static final List<Class<?>> TYPES = Arrays.asList(ButtonItem.class, FileCardItem.class,
            HeaderItem.class, OverflowMoreCard.class, OverflowScrollItem.class, Spacer.class, TopicBlank.class);

    /**
     * Rows in display order. This class never fills the list, so whoever adds rows must also
     * notify the adapter.
     */
    public final List<Object> items = new ArrayList<>();
    public Context context;
    public String family;
    public TagResult tagResult;
    public Listener listener;
    /**
     * The file whose audio is playing, or null; bindFile compares it by reference.
     */
    private File playing;

    // A view's tag is what its click opens; the play button's tag is the file to play.
    private final View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object target = view.getTag();
            if (listener == null) {
                return;
            }
            // The play button is checked first because its tag is the same File a card click would
            // open, so only the view id tells play apart from open.
            if (view.getId() == R.id.play) {
                listener.onFilePlay((File) target);
            } else if (target instanceof GallerySuggestion) {
                listener.onSuggestionClick((GallerySuggestion) target);
            } else if (target instanceof Topic) {
                listener.onTopicClick((Topic) target);
            } else if (target instanceof GalleryCollection) {
                listener.onCollectionClick((GalleryCollection) target);
            } else if (target instanceof File) {
                listener.onFileClick((File) target);
            }
        }
    };

    public TopicAdapter(Context context, Listener listener, Bundle args) {
        this.context = context;
        this.listener = listener;
        // args must hold a topic_info JSON string; Gson returns null for a missing key, which
        // leaves tagResult null.
        tagResult = App.getGson().fromJson(args.getString("topic_info"), TagResult.class);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPES.indexOf(items.get(position).getClass());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        Class<?> type = TYPES.get(viewType);
        View view;
        // Buttons and "more" cards share the button layout; headers and blank messages fall
        // through to the header layout.
        if (type == ButtonItem.class || type == OverflowMoreCard.class) {
            view = inflater.inflate(R.layout.item_button, parent, false);
        } else if (type == FileCardItem.class) {
            view = inflater.inflate(R.layout.item_file_card, parent, false);
        } else if (type == OverflowScrollItem.class) {
            // Built empty here, because its cards depend on the item and are added in
            // onBindViewHolder.
            view = new HorizontalScrollView(parent.getContext());
        } else if (type == Spacer.class) {
            view = new View(parent.getContext());
            // A bare view that only adds vertical space, from the spacer_height dimension.
            view.setMinimumHeight(parent.getResources().getDimensionPixelSize(R.dimen.spacer_height));
        } else {
            view = inflater.inflate(R.layout.item_header, parent, false);
        }
        // An anonymous holder, since ViewHolder is abstract and the rows need no extra fields.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        View view = holder.itemView;
        if (item instanceof ButtonItem) {
            ButtonItem button = (ButtonItem) item;
            // The suggestion takes precedence over the topic for both the label and the click
            // target.
            bind(view, button.suggestion != null ? button.suggestion.name : button.topic.name,
                    button.suggestion != null ? button.suggestion : button.topic);
        } else if (item instanceof OverflowMoreCard) {
            OverflowMoreCard more = (OverflowMoreCard) item;
            // The "more" card's target is its topic if set, else its collection.
            bind(view, view.getContext().getString(R.string.more), more.topic != null ? more.topic : more.collection);
        } else if (item instanceof HeaderItem) {
            HeaderItem header = (HeaderItem) item;
            bind(view, header.title, header.topic != null ? header.topic : header.collection);
        } else if (item instanceof TopicBlank) {
            // A null target leaves the blank message unclickable, because bind clears the
            // listener.
            bind(view, ((TopicBlank) item).message, null);
        } else if (item instanceof FileCardItem) {
            bindFile(view, ((FileCardItem) item).file);
        } else if (item instanceof OverflowScrollItem) {
            OverflowScrollItem row = (OverflowScrollItem) item;
            // A fresh row of cards is built on each bind, inflated with the item's own context;
            // removeAllViews below first drops the old row from a recycled view.
            LinearLayout cards = new LinearLayout(row.context);
            for (File file : row.files) {
                View card = LayoutInflater.from(row.context).inflate(R.layout.item_file_card, cards, false);
                // A fixed card width makes the row scroll sideways instead of squeezing the cards.
                card.getLayoutParams().width = row.context.getResources().getDimensionPixelSize(R.dimen.scroll_card_width);
                bindFile(card, file);
                cards.addView(card);
            }
            ((HorizontalScrollView) view).removeAllViews();
            ((HorizontalScrollView) view).addView(cards);
        }
    }

    private void bind(View view, String text, Object target) {
        ((TextView) view).setText(text);
        view.setTag(target);
        // Clearing the listener matters on recycled views, which would otherwise still open the
        // previous row's target.
        view.setOnClickListener(target != null ? click : null);
    }

    private void bindFile(View card, File file) {
        ((TextView) card.findViewById(R.id.name)).setText(file.name);
        card.setTag(file);
        card.setOnClickListener(click);
        TextView play = card.findViewById(R.id.play);
        // The play button appears only for files with audio.
        play.setVisibility(file.audio != null ? View.VISIBLE : View.GONE);
        // Rebinding after onPlayStateChanged switches this label between stop and play.
        play.setText(file == playing ? R.string.stop : R.string.play);
        play.setTag(file);
        play.setOnClickListener(click);
    }

    @Override
    public void onPlayStateChanged(File file, boolean isPlaying) {
        // A stop clears the playing file whichever file it names: a stop for another file still
        // resets every button to play.
        playing = isPlaying ? file : null;
        // A full refresh is used because the old and new playing files may sit in any rows,
        // including inside scroll rows.
        notifyDataSetChanged();
    }
}

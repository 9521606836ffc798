/*
 * Drives a two-section channel grid from two caller-owned lists, changing them in place so the
 * caller sees every reorder and move. Adapter positions map onto the lists by fixed offsets: 0 is
 * the "my" header, 1..m are myChannels, m+1 is the other header, and the rest are otherChannels.
 * Taps and long presses reach ChannelHolder, which calls setEditMode, moveToMine or moveToOthers,
 * while drags run through the given ItemTouchHelper and come back into onItemMove. Edit mode only
 * changes how the header and my cells bind, so toggling it rebinds just that range.
 */
package com.melmeza.cochat.news.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.news.listener.OnDragVHListener;
import com.melmeza.function.news.listener.OnItemMoveListener;

import java.util.List;

/**
 * Channel grid: "my channels" (header, then one cell each) above "other channels". In edit mode a
 * cell of mine is dragged to reorder or tapped to move it to the others; an other channel tapped
 * moves to mine. Outside edit mode a tap on one of mine reports its index in the mine list; a long
 * press starts edit mode and the drag.
 */
public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnItemMoveListener {
    /**
     * View types returned by getItemViewType; both channel types use ChannelHolder, and the other
     * header needs no holder class of its own.
     */
    public static final int TYPE_MY_HEADER = 0;
    public static final int TYPE_MY = 1;
    public static final int TYPE_OTHER_HEADER = 2;
    public static final int TYPE_OTHER = 3;

    public interface OnMyChannelItemClickListener {
        void onItemClick(View v, int position);
    }

    protected final Activity activity;
    private final ItemTouchHelper itemTouchHelper;
    /**
     * Kept by reference, not copied, so moves and drags change the caller's lists directly.
     */
    private final List<Bean> myChannels;
    private final List<Bean> otherChannels;
    /**
     * Id of the current channel; when null, no cell is marked selected.
     */
    private final String selectedId;
    /**
     * Bean keys for a channel's id and name; the public constructor uses "id" and "title".
     */
    private final String idKey;
    private final String nameKey;
    /**
     * Starts false and is changed only through setEditMode, so onEditFinished fires on the change
     * from true to false.
     */
    private boolean isEditMode;
    /**
     * Optional; while null, taps on my cells outside edit mode do nothing.
     */
    private OnMyChannelItemClickListener listener;

    public ChannelAdapter(Activity activity, ItemTouchHelper helper, List<Bean> myChannels, List<Bean> otherChannels,
                          String selectedId) {
        this(activity, helper, myChannels, otherChannels, selectedId, "id", "title");
    }

    /**
     * Lets subclasses show channels whose id and name sit under other keys.
     */
    protected ChannelAdapter(Activity activity, ItemTouchHelper helper, List<Bean> myChannels,
                             List<Bean> otherChannels, String selectedId, String idKey, String nameKey) {
        this.activity = activity;
        this.itemTouchHelper = helper;
        this.myChannels = myChannels;
        this.otherChannels = otherChannels;
        this.selectedId = selectedId;
        this.idKey = idKey;
        this.nameKey = nameKey;
    }

    public void setOnMyChannelItemClickListener(OnMyChannelItemClickListener listener) {
        this.listener = listener;
    }

    /** Called when the user leaves edit mode with 完成. */
    protected void onEditFinished() {
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 mine and 2 others (count 7): 0 is my header, 1..3 are mine, 4 is the
        // other header, and 5..6 are others.
        if (position == 0) {
            return TYPE_MY_HEADER;
        }
        if (position <= myChannels.size()) {
            return TYPE_MY;
        }
        if (position == myChannels.size() + 1) {
            return TYPE_OTHER_HEADER;
        }
        return TYPE_OTHER;
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the headers, so with both lists empty the grid still has 2 rows.
        return myChannels.size() + otherChannels.size() + 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case TYPE_MY_HEADER:
                return new MyHeaderHolder(inflater.inflate(R.layout.channel_my_header, parent, false));
            case TYPE_OTHER_HEADER:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.channel_other_header, parent, false)) {
                };
            default:
                return new ChannelHolder(inflater.inflate(R.layout.channel_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyHeaderHolder) {
            ((MyHeaderHolder) holder).tvEdit.setText(isEditMode ? R.string.channel_edit_finish : R.string.channel_edit);
        } else if (holder instanceof ChannelHolder) {
            ChannelHolder channelHolder = (ChannelHolder) holder;
            boolean mine = getItemViewType(position) == TYPE_MY;
            // Subtracting 1 skips my header; subtracting m+2 skips my header, my cells and the
            // other header, so position 5 with 3 mine maps to otherChannels index 0.
            Bean channel = mine ? myChannels.get(position - 1) : otherChannels.get(position - myChannels.size() - 2);
            channelHolder.tvName.setText(channel.getStr(nameKey));
            // Only a cell in my section can show as selected, even if the same id is among the
            // others.
            boolean selected = mine && selectedId != null && selectedId.equals(channel.getStr(idKey));
            channelHolder.tvName.setSelected(selected);
            channelHolder.ivEdit.setImageResource(mine ? R.drawable.channel_item_delete : R.drawable.channel_item_add);
            // Other cells always show the add icon; my cells show the delete icon only in edit
            // mode.
            channelHolder.ivEdit.setVisibility(isEditMode || !mine ? View.VISIBLE : View.GONE);
        }
    }

    private void setEditMode(boolean editMode) {
        // onEditFinished runs only when leaving edit mode, not when entering it or when the same
        // value is set again.
        if (isEditMode && !editMode) {
            onEditFinished();
        }
        isEditMode = editMode;
        // Only the header (its button text) and my cells (their delete icon) depend on the mode,
        // so positions 0..m are rebound; with no payload-aware bind they are rebound in full.
        notifyItemRangeChanged(0, myChannels.size() + 1, isEditMode);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        List<Bean> list;
        int offset;
        // The offset comes from the source section and is applied to both positions, so the target
        // must lie in the same section; in mine, a drag from 1 to 3 removes index 0 and reinserts
        // it at index 2.
        if (getItemViewType(fromPosition) == TYPE_MY) {
            list = myChannels;
            offset = 1;
        } else {
            list = otherChannels;
            offset = myChannels.size() + 2;
        }
        Bean moved = list.remove(fromPosition - offset);
        list.add(toPosition - offset, moved);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void moveToOthers(int position) {
        // The tapped channel goes to the head of the others; after removal the other header sits
        // at the new size plus 1 and the first other cell at the new size plus 2. Example: 3 mine,
        // tap position 2, index 1 is removed, 2 remain, and the cell moves to position 4.
        Bean channel = myChannels.remove(position - 1);
        otherChannels.add(0, channel);
        notifyItemMoved(position, myChannels.size() + 2);
        // The full refresh rebinds the moved cell with the add icon and every cell whose index
        // shifted; the move notice alone keeps the old look.
        notifyDataSetChanged();
    }

    private void moveToMine(int position) {
        // The index uses the size before the channel is added; once appended to mine it sits at
        // the new size. Example: 2 mine, tapping position 5 removes others index 1 and the cell
        // moves to position 3.
        Bean channel = otherChannels.remove(position - myChannels.size() - 2);
        myChannels.add(channel);
        notifyItemMoved(position, myChannels.size());
        notifyDataSetChanged();
    }

    /**
     * Header of my section; its button toggles edit mode, and its label is set per mode in
     * onBindViewHolder.
     */
    class MyHeaderHolder extends RecyclerView.ViewHolder {
        final TextView tvEdit;

        MyHeaderHolder(View itemView) {
            super(itemView);
            tvEdit = (TextView) itemView.findViewById(R.id.tv_channel_edit);
            tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(!isEditMode);
                }
            });
        }
    }

    class ChannelHolder extends RecyclerView.ViewHolder implements OnDragVHListener {
        final TextView tvName;
        final ImageView ivEdit;

        ChannelHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_channel_name);
            ivEdit = (ImageView) itemView.findViewById(R.id.iv_channel_edit);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A holder being removed or laid out has no adapter position; returning early
                    // keeps -1 from being used to index the lists.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Other channels move into mine in either mode; my channels move out only in
                    // edit mode, and otherwise the listener gets the index in myChannels (position
                    // minus the header).
                    if (ChannelAdapter.this.getItemViewType(position) == TYPE_OTHER) {
                        moveToMine(position);
                    } else if (isEditMode) {
                        moveToOthers(position);
                    } else if (listener != null) {
                        listener.onItemClick(v, position - 1);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Headers and other channels do not drag; returning false leaves the press
                    // unhandled.
                    if (ChannelAdapter.this.getItemViewType(getAdapterPosition()) != TYPE_MY) {
                        return false;
                    }
                    if (!isEditMode) {
                        setEditMode(true);
                    }
                    // Returning true consumes the press, so the click listener does not also fire
                    // for it.
                    itemTouchHelper.startDrag(ChannelHolder.this);
                    return true;
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Called through OnDragVHListener while the cell is held: it grows by 10%, and
            // onItemFinish restores scale 1.
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemFinish() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
        }
    }
}

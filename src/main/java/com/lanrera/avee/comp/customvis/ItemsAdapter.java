/*
 * Every adapter position maps through toListPosition either to a title entry or to a list
 * position, and item types, binding and setEntry all branch on that result. Element rows are
 * created and bound by the wrapped list, while title rows are inflated here. setSelected
 * highlights one row at a time, and the collapsedProvider hides every row.
 */
package com.lanrera.avee.comp.customvis;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrera.avee.Common.Pair;
import com.lanrera.avee.Common.ValueProvider;
import com.me.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the ExpandableItemList and puts a title row before the list's row at each entry's
 * firstPosition, so that adapter positions are the panel's rows.
 */
public class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * firstPosition counts list rows, titles excluded; with groups of two elements and one
     * element, the entries sit at 0 and 2.
     */
    public static class ItemEntry {
        final int firstPosition;
        String title;

        public ItemEntry(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private static final int TYPE_SECTION = -1;

    private final Context context;
    private final int sectionLayout;
    /**
     * When this is 0, the inflated section view itself must be the TextView.
     */
    private final int sectionTextId;
    private final ExpandableItemList list;
    /**
     * Its value must be a Boolean, since getItemCount casts and unboxes it.
     */
    private final ValueProvider collapsedProvider;
    private final int selectedColor;
    private List<ItemEntry> entries = new ArrayList<>();
    private int selected = -1;
    private ExpandableItemList.OnItemLongClickListener onItemLongClickListener;

    public ItemsAdapter(Context context, int sectionLayout, int sectionTextId, ExpandableItemList list,
                        ValueProvider collapsedProvider) {
        this.context = context;
        this.sectionLayout = sectionLayout;
        this.sectionTextId = sectionTextId;
        this.list = list;
        this.collapsedProvider = collapsedProvider;
        this.selectedColor = context.getResources().getColor(R.color.white_alpha_1);
        // Only onChanged is forwarded, so the list's single-row notifications never reach this
        // adapter; that is why setEntry notifies its own position.
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * entries must be sorted by firstPosition, because toListPosition stops at the first entry
     * past the position.
     */
    public void setEntries(List<ItemEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * For a title row, only item.first is used, as the new title.
     */
    public void setEntry(int position, Pair<String, String> item) {
        int listPosition = toListPosition(position);
        if (listPosition < 0) {
            entries.get(-listPosition - 1).title = item.first;
        } else {
            list.setItem(listPosition, item);
        }
        notifyItemChanged(position);
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setOnItemLongClickListener(ExpandableItemList.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void handleLongClick(int position, View view) {
        // Gives long-press haptic feedback only and selects nothing.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * The list's position for an adapter position, or -(entry index + 1) for a title row.
     */
    private int toListPosition(int position) {
        // Each title before the position shifts list positions by one. With entries at 0 and 2:
        // position 0 gives -1 (entry 0); position 2 passes entry 0, stops at entry 1 (2 + 1 > 2)
        // and gives 2 - 1 = 1; position 3 hits entry 1 (2 + 1) and gives -2; position 4 gives 4 -
        // 2 = 2.
        int titles = 0;
        for (ItemEntry entry : entries) {
            if (entry.firstPosition + titles == position) {
                return -titles - 1;
            }
            if (entry.firstPosition + titles > position) {
                break;
            }
            titles++;
        }
        return position - titles;
    }

    @Override
    public int getItemCount() {
        return (Boolean) collapsedProvider.getValue() ? 0 : list.getItemCount() + entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        return toListPosition(position) < 0 ? TYPE_SECTION : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_SECTION) {
            // Delegating keeps the list's handle-touch and long-click listeners on element rows.
            return list.onCreateViewHolder(parent, viewType);
        }
        View view = LayoutInflater.from(context).inflate(sectionLayout, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Title rows report through this adapter's own listener, with the adapter
                // position.
                return onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClick(holder.getAdapterPosition(), v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int listPosition = toListPosition(position);
        if (listPosition < 0) {
            View title = sectionTextId == 0 ? holder.itemView : holder.itemView.findViewById(sectionTextId);
            ((TextView) title).setText(entries.get(-listPosition - 1).title);
        } else {
            // The cast holds because element rows were created by list.onCreateViewHolder.
            list.onBindViewHolder((ExpandableItemList.ViewHolder) holder, listPosition);
        }
        // Set on every bind, so a recycled view never keeps an earlier highlight.
        holder.itemView.setBackgroundColor(position == selected ? selectedColor : Color.TRANSPARENT);
    }
}

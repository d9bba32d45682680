/*
 * Adapts a list of label and value pairs to RecyclerView rows inflated from custom_item.
 * ItemsAdapter wraps this adapter: it calls onCreateViewHolder and onBindViewHolder with list
 * positions and hears full changes through onChanged. Each row reports a press on its handle
 * through OnItemClickListener and a long click through OnItemLongClickListener. While collapsed,
 * getItemCount is 0, but the items are kept.
 */
package com.lanrera.avee.comp.customvis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrera.avee.Common.Pair;
import com.me.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The element rows: a label, a value and the drag handle btnItemMore. No rows while collapsed.
 */
public class ExpandableItemList extends RecyclerView.Adapter<ExpandableItemList.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * Receives the whole row view, not just the handle.
         */
        void onItemClick(View v);
    }

    public interface OnItemLongClickListener {
        /**
         * Return true when the long click was handled.
         */
        boolean onItemLongClick(int pos, View view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txtItemLabel);
            value = itemView.findViewById(R.id.txtItemValue);
        }
    }

    private final Context context;
    private final ScrollView scrollView;
    private List<Pair<String, String>> items;
    private boolean collapsed;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public ExpandableItemList(Context context, List<Pair<String, String>> items, ScrollView scrollView) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount works before setItems is called.
        this.items = items != null ? items : new ArrayList<Pair<String, String>>();
        this.scrollView = scrollView;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * position counts list rows only, without ItemsAdapter's title rows.
     */
    public void setItem(int position, Pair<String, String> item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // A whole-set change is needed because the count jumps between 0 and the full size, and
        // ItemsAdapter forwards only onChanged.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return collapsed ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.custom_item, parent, false));
        holder.itemView.findViewById(R.id.btnItemMore).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The ScrollView must not take the drag for a scroll.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onItemClickListener != null) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    onItemClickListener.onItemClick(holder.itemView);
                }
                // Only ACTION_DOWN is reported, once per press, and returning false leaves the
                // event to the handle's own handling.
                return false;
            }
        });
        // The position is read at click time, not bind time, so it stays right after rows move.
        // Because the holder sits in ItemsAdapter's RecyclerView, it is that adapter's position,
        // title rows included.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClick(holder.getAdapterPosition(), v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is a list position; ItemsAdapter has already taken its title rows out.
        holder.label.setText(items.get(position).first);
        holder.value.setText(items.get(position).second);
    }
}

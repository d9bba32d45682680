/*
 * Builds and drives an editor panel that shows a visualizer composition as one flat list, where
 * each group becomes a header row followed by its element rows. loadComposition flattens the
 * composition into items; a drag reorders items, then refresh writes the list back into the host's
 * composition with fillComposition, feeds the views again through rebuildAdapter and notifies the
 * host. The selection is an index into items held in selectedIndex, so every move or removal must
 * shift it to keep the same row selected. init must run first: it binds the views, and until it
 * has set expandAddButton the editing methods return early through hasAddButton. The add and reset
 * expanders are kept mutually exclusive, and each opens and closes with a rotation of its button
 * and a fade of its panel.
 */
package com.lanrera.avee.comp.customvis;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.emtronics.dragsortrecycler.DragSortRecycler;
import com.lanrera.avee.ActivityRef;
import com.lanrera.avee.Common.Log;
import com.lanrera.avee.Common.Pair;
import com.lanrera.avee.Common.ValueProvider;
import com.lanrera.avee.comp.Visualizer.VisualizerComposition;
import com.lanrera.avee.comp.Visualizer.VisualizerElement;
import com.lanrera.avee.comp.Visualizer.VisualizerGroup;
import com.me.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class CustomElementsPanel {

    /**
     * Flat row list, in display order: each group row is followed by that group's elements, and
     * this order is what fillComposition turns back into the composition.
     */
    private final List<CustomVisHost.Element> items = new ArrayList<>();
    private CustomVisHost host;
    ScrollView scrollView;
    View actionsView;
    RecyclerView recyclerView;
    GridLayout addElementsGrid;
    ExpandableItemList itemList;
    ItemsAdapter itemAdapter;
    View addElementsView;
    View resetElementsView;
    /**
     * Index into items of the selected row, or -1 for none; it is a row index, so group header
     * rows count too.
     */
    public int selectedIndex = -1;
    ImageButton expandAddButton;
    ImageButton expandResetButton;

    public CustomElementsPanel(CustomVisHost h) {
        host = h;
    }

    /**
     * Also serves as the "init has run" check, since expandAddButton is only set in init.
     */
    boolean hasAddButton() {
        return expandAddButton != null;
    }

    public void init(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance, final Activity activity,
                     final String[] PROPERTY_ACTIONS) {

        actionsView = parent.findViewById(R.id.actionsElements);
        addElementsView = parent.findViewById(R.id.expandAddElements);
        resetElementsView = parent.findViewById(R.id.expandReset);
        expandAddButton = parent.findViewById(R.id.btnExpandAdd);

        // Opening one expander first closes the other, so at most one of the add and reset panels
        // is shown.
        expandAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideResetPanel();
                toggleAddPanel();
            }


        });

        expandResetButton = parent.findViewById(R.id.btnExpandReset);
        expandResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAddPanel();
                toggleResetPanel();
            }
        });
        Button resetButton = parent.findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomVisHost.ResetActions.reset(new ActivityRef(activity), host.visualizerIndex, host.composition
                );
            }
        });

        addElementsGrid = (GridLayout)
                addElementsView;
        addElementsGrid.removeAllViews();
        // Each grid button's tag holds its index in PROPERTY_ACTIONS; the new element is added at
        // the row selected at click time, or with -1 when nothing is selected.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedInt = (Integer) v.getTag();
                if (selectedInt < PROPERTY_ACTIONS.length) {
                    String selected = PROPERTY_ACTIONS[selectedInt];
                    CustomVisHost.AddActions.add(
                            new ActivityRef(v),
                            host.visualizerIndex,
                            selectedIndex,
                            host.composition,
                            selected);
                }
            }
        };

        // One button per action, inflated from a separate layout when the host reports the action
        // as a pro element; the grid is emptied above, so calling init again does not duplicate
        // buttons.
        for (int i = 0; i < PROPERTY_ACTIONS.length; i++) {
            View actionView;
            if (host.isProElement(PROPERTY_ACTIONS[i])) {
                actionView = View.inflate(activity, R.layout.dialog_custom_vis_add_element_pr, null);
            } else {
                actionView = View.inflate(activity, R.layout.dialog_custom_vis_add_element, null);
            }
            Button btnElement = actionView.findViewById(R.id.btnElement);
            btnElement.setOnClickListener(listener);
            btnElement.setText(PROPERTY_ACTIONS[i]);
            btnElement.setTag(i);
            addElementsGrid.addView(actionView);
        }

        scrollView = parent.findViewById(R.id.scrollView1);
        recyclerView = parent.findViewById(
                R.id.recyclerViewItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));


        itemList = new ExpandableItemList(activity, null, scrollView);

        // Set list adapter

        itemAdapter = new ItemsAdapter(activity,
                R.layout.custom_section,
                0,
                itemList,
                new ValueProvider() {

                    // The adapter asks for the collapsed state through this provider each time it
                    // needs it, so it always sees the list's current state as a Boolean.
                    @Override
                    public Object getValue() {
                        return isListCollapsed();
                    }

                    public Boolean isListCollapsed() {
                        return itemList.isCollapsed();
                    }
                }
        );
        recyclerView.setAdapter(itemAdapter);


        // Drag-and-drop reordering of the list items
        final DragSortRecycler decoration = new DragSortRecycler();
        // A drag starts from each row's btnItemMore view, and a plain item click further below
        // also starts one.
        decoration.setViewHandleId(R.id.btnItemMore);
        decoration.setFloatingAlpha(0.4f);
        decoration.setFloatingBgColor(activity.getResources().getColor(R.color.white_alpha_1));
        decoration.setAutoScrollSpeed(0.3f);
        decoration.setAutoScrollWindow(0.1f);

        decoration.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
                         @Override
                         public void moved(int from, int to) {
                             // The drop target is clamped to rows 1 through size - 1, keeping row
                             // 0, the first group header, in place; e.g. with 5 rows a drop at 0
                             // becomes 1 and a drop at 7 becomes 4.
                             int droppedPosition = Math.max(to, 1); // Don't drop anything over the header

                             if (droppedPosition > items.size() - 1) {
                                 droppedPosition = items.size() - 1;
                             }
                             if (from == droppedPosition) {
                                 return;
                             }

                             // The selected element is captured before the move and found again by
                             // identity afterwards, so the selection follows the element rather
                             // than staying at its old index.
                             CustomVisHost.Element previousSelectedItem;
                             if (selectedIndex >= 0 && selectedIndex < items.size()) {
                                 previousSelectedItem = items.get(selectedIndex);
                             } else {
                                 previousSelectedItem = null;
                             }

                             // Removing first and then inserting at the clamped index yields the
                             // final position directly; e.g. [G, a, b, c] moving 1 to 3 gives [G,
                             // b, c, a].
                             CustomVisHost.Element droppedItem = items.get(from);
                             // Move the dropped item to its new position
                             items.remove(from);
                             items.add(droppedPosition, droppedItem);

                             // When nothing was selected or the index was out of range, the
                             // selection stays at -1.
                             selectedIndex = previousSelectedItem != null ?
                                     items.indexOf(previousSelectedItem) : -1;

                             // Redraw the list
                             refresh(CustomElementsPanel.this.items, true);
                         }
                     }
        );
        recyclerView.addItemDecoration(decoration);
        recyclerView.addOnItemTouchListener(decoration);
        recyclerView.addOnScrollListener(decoration.getScrollListener());

        // A short click starts a drag on the tapped row, as a second way to move rows besides the
        // handle.
        itemList.setOnItemClickListener(new ExpandableItemList.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                decoration.startDrag(v);
            }
        });
        // A long press, from the item list or from the adapter below, switches the host to panel
        // mode 1, selects that row and passes the press on to the adapter.
        itemList.setOnItemLongClickListener(new ExpandableItemList.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(

                    int pos, View view) {

                host.setPanelMode(1);
                setSelected(pos, true);

                itemAdapter.handleLongClick(pos, view);
                return true;
            }
        });

        itemAdapter.setOnItemLongClickListener(new ExpandableItemList.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(
                    int pos, View view) {
                host.setPanelMode(1);
                setSelected(pos, true);
                itemAdapter.handleLongClick(
                        pos
                        , view);
                return true;
            }
        });
    }

    /**
     * Counts as collapsed only when the actions view is GONE or not bound and the item list is
     * collapsed or not built; if either one still shows, this returns false.
     */
    public boolean isCollapsed() {
        boolean hasActions = false;
        if (actionsView != null && actionsView.getVisibility() != View.GONE) {
            hasActions = true;
        }
        boolean hasList = false;
        if (itemList != null && !itemList.isCollapsed()) {
            hasList = true;
        }
        return !hasActions && !hasList;
    }

    public void setCollapsed(boolean collapse) {
        if (actionsView != null) {
            actionsView.setVisibility(collapse ? View.GONE : View.VISIBLE);
        }
        if (itemList != null) {
            itemList.setCollapsed(collapse);
        }
        // Collapsing also closes both expanders, so reopening the panel never shows a stale add or
        // reset grid.
        if (collapse) {
            hideResetPanel();
            hideAddPanel();
        }
    }

    /**
     * Ignored while editing is not allowed or before init; otherwise replaces all rows, so the
     * current selectedIndex is reused as is even though its row may now hold another element.
     */
    void loadComposition(VisualizerComposition com) {
        if (!host.canEdit() || !hasAddButton()) {
            return;
        }
        final int groupCount = com.size();
        items.clear();

        for (int i = 0; i < groupCount; i++) {
            VisualizerGroup g = com.getGroup(i);
            if (g == null) {
                Log.error("CustomPropertiesList is null");
                continue;
            }
            // Group 0 gets the fixed "final" label; every other group gets a plural string
            // formatted with its index, e.g. group 2 uses quantity 2 and argument 2.
            String groupName = i == 0 ?
                    host.getString(R.string.vis_customization_composition_final)
                    :
                    host.getResources().getQuantityString(R.plurals.vis_customization_composition_x, i, i);
            // A missing "_id" gives -1; the trailing true builds a group row rather than an
            // element row.
            int groupId = g.getInt("_id", -1);
            CustomVisHost.Element gItem = new CustomVisHost.Element(groupName, g, groupId, true);
            items.add(gItem);
            addChildElements(g, items);
        }

        rebuildItems(selectedIndex);
    }

    /**
     * Appends the group's elements after its header in group order, logging and skipping null
     * entries so a gap does not stop the rest.
     */
    private static void addChildElements(VisualizerGroup g, List<CustomVisHost.Element> items) {
        int elementCount = g.size();
        for (int j = 0; j < elementCount; j++) {
            VisualizerElement e = g.getElement(j);
            if (e == null) {
                Log.error("CustomPropertiesList is null");
                continue;
            }
            String elementName = e.getName();

            int childId = e.getInt("_id", -1);
            CustomVisHost.Element item = new CustomVisHost.Element(elementName, e, childId);
            items.add(item);
        }
    }

    /**
     * Toggles show/hide add panel
     */
    private void toggleAddPanel() {
        // Visibility, not alpha, decides the state; a hide in progress still reads VISIBLE until
        // its fade ends, so a toggle then shows the panel again.
        if (addElementsView.getVisibility() == View.VISIBLE) {
            hideAddPanel();
        } else {
            showAddPanel();
        }
    }

    /**
     * Hides add panel
     */
    private void hideAddPanel() {
        expandAddButton.animate().rotation(0).setDuration(host.animationDuration);
        // The panel becomes GONE only when the fade ends, so it keeps its space while fading out.
        addElementsView.animate().alpha(0.0f).setDuration(host.animationDuration).withEndAction(
                new
                        Runnable() {

                            @Override
                            public void run() {
                                addElementsView.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Shows add panel, also scrolls down
     */
    private void showAddPanel() {
        expandAddButton.animate().rotation(-45).setDuration(host.animationDuration);

        // The panel is made visible before fading in, and the scroll is posted so it runs after
        // layout has measured the new panel, bringing it into view at the bottom.
        addElementsView.setVisibility(View.VISIBLE);
        addElementsView.animate().alpha(1.0f).setDuration(host.animationDuration);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Toggles show/hide reset panel
     */
    private void toggleResetPanel() {
        if (resetElementsView.getVisibility() == View.VISIBLE) {
            hideResetPanel();
        } else {
            showResetPanel();
        }
    }

    /**
     * Hides reset panel
     */
    private void hideResetPanel() {
        // Mirrors hideAddPanel: rotate the button back and set GONE only once the fade has
        // finished.
        expandResetButton.animate().rotation(0).setDuration(host.animationDuration);
        resetElementsView.animate().alpha(0.0f).setDuration(host.animationDuration)
                .withEndAction(
                        new
                                Runnable() {

                                    @Override
                                    public void run() {
                                        resetElementsView.setVisibility(View.GONE);
                                    }
                                });
    }

    /**
     * Shows reset panel, also scrolls down
     */
    private void showResetPanel() {
        // Mirrors showAddPanel: show, fade in, then scroll to the bottom after layout.
        expandResetButton.animate().rotation(-45).setDuration(host.animationDuration);
        resetElementsView.setVisibility(View.VISIBLE);
        resetElementsView.animate().alpha(1.0f).setDuration(host.animationDuration);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Order matters: the composition is rebuilt from items first, then the views are refilled,
     * then the host is told about the change.
     */
    private void refresh(List<CustomVisHost.Element> items, boolean propagateDataChange) {
        fillComposition(host.composition, items);
        rebuildItems(selectedIndex);
        host.notifyItemsChanged(propagateDataChange);
    }

    /**
     * Rebuilds com from the flat list: each group row opens a new group at the next group index
     * and restarts its element count at 0, and each element row goes into the last group opened.
     */
    void fillComposition(VisualizerComposition com, List<CustomVisHost.Element> items) {

        com.clear();


        VisualizerGroup g = null;
        int elementCount = 0;
        int groupCount = 0;
        for (int i = 0; i < items.size(); i++) {
            final CustomVisHost.Element element = items.get(i);
            final VisualizerGroup eGroup = element.getGroup();
            final VisualizerElement eElement = element.getElement();

            if (eGroup != null) {
                g = eGroup;
                // The group is reset before its elements are set again from the following rows.
                g.reset();
                com.setGroup(groupCount, g);
                groupCount++;
                elementCount = 0;
            } else if (eElement != null && g != null) {
                g.setElement(elementCount, eElement);
                elementCount++;
            }

        }
    }

    /**
     * Updates one row's label and value in the adapter without rebuilding the whole list; an index
     * outside items is ignored.
     */
    void updateItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        CustomVisHost.Element element = items.get(index);
        itemAdapter.setEntry(index, new Pair<String, String>(
                element.label,
                element.getValue()));
    }

    void rebuildItems(int selectedIndex) {
        rebuildAdapter(items, selectedIndex);

    }

    /**
     * Splits the rows into element pairs for the item list and header entries for the adapter,
     * each header keeping the count of elements before it. E.g. [G0, a, b, G1, c] gives elements
     * [a, b, c] and headers at 0 and 2.
     */
    void rebuildAdapter(List<CustomVisHost.Element> items, int selectedIndex) {
        if (itemList == null) {
            return;
        }
        List<Pair<String, String>> exItems = new ArrayList<>(items.size());
        List<ItemsAdapter.ItemEntry> exItemTitles = new ArrayList<>(
                items.size());

        for (int i = 0; i < items.size(); i++) {
            CustomVisHost.Element element = items.get(i);
            if (element.isComposition()) {
                exItemTitles.add(new ItemsAdapter.ItemEntry(exItems.size(), element.label));
            } else {
                exItems.add(new Pair<>(element.label, element.getValue()));
            }
        }
        itemList.setItems(exItems);
        // Sets entries
        itemAdapter.setEntries(exItemTitles);

        // The adapter gets the parameter, while the host is told the field value; the two differ
        // only when a caller passes another index.
        itemAdapter.setSelected(selectedIndex);

        host.notifySelectedIndex(this.selectedIndex, false);
    }

    public void removeItem(int index) {

        if (!host.canEdit() || !hasAddButton()) {
            return;
        }
        // refresh runs before the selection is adjusted, so the views are rebuilt with the old
        // selectedIndex and selectItem corrects the selection right after.
        if (index < items.size()) {
            items.remove(index);
            refresh(items, false);
        }
        // Removing the selected row clears the selection. Removing a row above it moves the
        // selection up one, so the same element stays selected.
        if (index == selectedIndex) {
            selectItem(-1);
        } else {
            selectItem(index < selectedIndex ? selectedIndex - 1 : selectedIndex);
        }
    }

    /**
     * Returns null for any index outside items instead of throwing.
     */
    public CustomVisHost.Element getElement(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    void selectItem(int index) {
        setSelected(index, false);
    }

    /**
     * Sets the field, notifies the host, updates the adapter's selection, then selects the row's
     * element, or its group for a header row; an index out of range selects no element.
     */
    void setSelected(final int pos, boolean fromExpandableList) {
        selectedIndex = pos;
        host.notifySelectedIndex(pos, fromExpandableList);
        if (itemAdapter != null) {
            itemAdapter.setSelected(pos);
        }
        if (pos >= 0 && pos < items.size()) {
            CustomVisHost.Element selectedItem = items.get(pos);
            VisualizerElement selectedElement = selectedItem.getElement();
            VisualizerGroup selectedGroup = selectedItem.getGroup();
            if (selectedElement != null) {
                host.selectElement(selectedElement);


            } else {
                host.selectGroup(selectedGroup);
            }
        } else {
            host.selectElement(null);
        }

    }

    /**
     * Scrolls to the last row and selects it; an empty list, a read-only host or a panel before
     * init is left unchanged.
     */
    public void selectLast() {

        if (!host.canEdit() || !hasAddButton()) {
            return;
        }
        if (items.size() > 0) {
            recyclerView.scrollToPosition(items.size() - 1);
            selectItem(items.size() - 1);
        }

    }

    /**
     * Maps a group index to a row: the loop ends on the last row of group pos, or on the last row
     * overall when pos is past the last group. E.g. rows [G0, a, G1, b, c]: pos 0 gives row 1, and
     * pos 1 or 5 gives row 4.
     */
    public void selectVisualElement(int pos) {

        if (!host.canEdit() || !hasAddButton()) {
            return;
        }

        int visualPos = -1;
        int viewPos = -1;
        for (int i = 0; i < items.size(); i++) {
            CustomVisHost.Element item = items.get(i);
            if (item.getGroup() != null) {
                visualPos++;
            }
            if (visualPos > pos) {
                break;
            }
            viewPos = i;
        }
        // A result of row 0, which is what an empty first group gives, selects nothing.
        if (viewPos > 0 && items.size() > viewPos) {
            recyclerView.scrollToPosition(viewPos);
            selectItem(viewPos);
        }

    }
}

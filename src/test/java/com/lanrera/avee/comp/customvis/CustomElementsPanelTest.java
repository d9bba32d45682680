/*
 * Drives the visualizer editor under Robolectric and checks that the panel's rows, the host's
 * composition, and the host's selection and title stay in step. setUp starts CustomVisHost through
 * onCreate, so every test begins from the default rows Final composition, Spectrum, Text,
 * Composition 1, Image. Tests click buttons, long-click rows, send touch sequences to the
 * RecyclerView or call panel methods, and let the main looper run before asserting.
 */
package com.lanrera.avee.comp.customvis;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrera.avee.comp.Visualizer.VisualizerComposition;
import com.lanrera.avee.comp.Visualizer.VisualizerElement;
import com.lanrera.avee.comp.Visualizer.VisualizerGroup;
import com.me.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomElementsPanelTest {
    private CustomVisHost host;
    private CustomElementsPanel panel;
    private RecyclerView list;

    @Before
    public void setUp() {
        // setup() takes the Activity through creation, so onCreate has already built the panel and
        // loaded the default composition.
        host = Robolectric.buildActivity(CustomVisHost.class).setup().get();
        panel = host.panel;
        list = host.findViewById(R.id.recyclerViewItems);
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next second, so posted work finishes before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        // Relies on getElement returning null past the last row.
        for (int i = 0; panel.getElement(i) != null; i++) {
            labels.add(panel.getElement(i).label);
        }
        return labels;
    }

    private static List<String> names(VisualizerGroup g) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < g.size(); i++) {
            names.add(g.getElement(i).getName());
        }
        return names;
    }

    private View row(int position) {
        // Only rows that have been laid out have a view; other positions give null.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String shownText(int row) {
        View view = row(row);
        // Group rows may be a bare TextView, while element rows keep their label in txtItemLabel.
        return ((TextView) (view instanceof TextView ? view : view.findViewById(R.id.txtItemLabel))).getText().toString();
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        idle();
    }

    /** Drags a row by its handle so that the finger ends dy pixels lower. */
    private void drag(int row, int dy) {
        idle();
        View handle = row(row).findViewById(R.id.btnItemMore);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The handle's centre in the list's own coordinates, which the list's touch events use.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The ACTION_DOWN lands on the handle, whose touch listener reports the row; the two moves
        // go halfway and then the full dy before the finger lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    private int rowTop(int row) {
        return row(row).getTop();
    }

    @Test
    public void openListsEachGroupFollowedByItsElements() {
        // Group 0 is labelled Final composition and group 1 Composition 1; row 2's value is Text's
        // id 2.
        assertEquals(Arrays.asList("Final composition", "Spectrum", "Text", "Composition 1", "Image"), rows());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Composition 1", shownText(3));
        assertEquals("#2", ((TextView) row(2).findViewById(R.id.txtItemValue)).getText().toString());
    }

    @Test
    public void addOpensTheGridAndAddsToTheLastGroupWhenNothingIsSelected() {
        ViewGroup grid = host.findViewById(R.id.expandAddElements);
        click(R.id.btnExpandAdd);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(CustomVisHost.PROPERTY_ACTIONS.length, grid.getChildCount());
        // Index 5 is Shader, one of PRO_ELEMENTS, and its grid child is a ViewGroup, unlike the
        // Image child at 0.
        assertTrue(grid.getChildAt(5) instanceof ViewGroup);
        assertFalse(grid.getChildAt(0) instanceof ViewGroup);

        // findViewById also matches the child itself when it carries btnElement; index 3 is
        // Waveform.
        grid.getChildAt(3).findViewById(R.id.btnElement).performClick();
        idle();
        assertEquals(Arrays.asList("Spectrum", "Text"), names(host.composition.getGroup(0)));
        assertEquals(Arrays.asList("Image", "Waveform"), names(host.composition.getGroup(1)));
        assertEquals(6, list.getAdapter().getItemCount());
        // With nothing selected, Waveform goes into the last group and the new last row, 5, is
        // selected; its id is 3 + 1 = 4.
        assertEquals(5, panel.selectedIndex);
        assertEquals("#4", panel.getElement(5).getValue());

        click(R.id.btnExpandAdd);
        // A second click on the same toggle hides the grid.
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void addGoesToTheGroupOfTheSelectedRow() {
        panel.setSelected(1, true);
        ViewGroup grid = host.findViewById(R.id.expandAddElements);
        grid.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("Spectrum", "Text", "Image"), names(host.composition.getGroup(0)));
        // Row 1 lies under group row 0, so Image joins group 0, the selection moves to its new row
        // 3, and the title becomes Image.
        assertEquals(3, panel.selectedIndex);
        assertEquals("Image", host.getTitle().toString());
    }

    @Test
    public void resetPanelTogglesAndRestoresTheDefaultComposition() {
        View add = host.findViewById(R.id.expandAddElements);
        View reset = host.findViewById(R.id.expandReset);
        click(R.id.btnExpandReset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        click(R.id.btnExpandAdd);
        assertEquals(View.VISIBLE, add.getVisibility());
        // The add and reset panels exclude each other: opening one closes the other.
        assertEquals(View.GONE, reset.getVisibility());
        click(R.id.btnExpandReset);
        assertEquals(View.GONE, add.getVisibility());

        // Removes Spectrum, so the reset below has something to restore.
        panel.removeItem(1);
        click(R.id.btnReset);
        assertEquals(Arrays.asList("Final composition", "Spectrum", "Text", "Composition 1", "Image"), rows());
        assertEquals(Arrays.asList("Spectrum", "Text"), names(host.composition.getGroup(0)));
        assertEquals(5, list.getAdapter().getItemCount());
        click(R.id.btnExpandReset);
        assertEquals(View.GONE, reset.getVisibility());
    }

    @Test
    public void dragByTheHandleReordersTheComposition() {
        shadowOf(host.playerView).clearWasInvalidated();
        // Moves the finger from Spectrum's handle by the distance down to the Image row plus 10
        // px, so Spectrum lands after Image in group 1.
        drag(1, rowTop(4) - rowTop(1) + 10);
        assertEquals(Arrays.asList("Final composition", "Text", "Composition 1", "Image", "Spectrum"), rows());
        assertEquals(Arrays.asList("Text"), names(host.composition.getGroup(0)));
        assertEquals(Arrays.asList("Image", "Spectrum"), names(host.composition.getGroup(1)));
        assertEquals("Spectrum", shownText(4));
        // The reorder also redraws the player view.
        assertTrue(shadowOf(host.playerView).wasInvalidated());
    }

    @Test
    public void dropIsClampedBelowTheFirstRowAndSelectionFollowsItsElement() {
        panel.setSelected(2, true);
        // The finger ends far above the list, yet Image lands at row 1, just under the first group
        // row, and group 1 is left empty; the selected Text moves from row 2 to row 3.
        drag(4, -rowTop(4) - 100);
        assertEquals(Arrays.asList("Final composition", "Image", "Spectrum", "Text", "Composition 1"), rows());
        assertEquals(3, panel.selectedIndex);
        assertEquals(Arrays.asList("Image", "Spectrum", "Text"), names(host.composition.getGroup(0)));
        assertEquals(0, host.composition.getGroup(1).size());

        // Dragging past the list's bottom puts Image last again, and Text's selection returns to
        // row 2.
        drag(1, list.getHeight() + 100);
        assertEquals(Arrays.asList("Final composition", "Spectrum", "Text", "Composition 1", "Image"), rows());
        assertEquals(2, panel.selectedIndex);
    }

    @Test
    public void longPressSelectsTheRow() {
        row(2).performLongClick();
        idle();
        // A long press on an element row sets panel mode 1, selects the row and titles the window
        // with the element's name.
        assertEquals(1, host.panelMode);
        assertEquals(2, panel.selectedIndex);
        assertEquals("Text", host.getTitle().toString());
        int highlight = host.getResources().getColor(R.color.white_alpha_1);
        // Only the selected row gets the white_alpha_1 background; the others are transparent.
        assertEquals(highlight, ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(1).getBackground()).getColor());

        row(3).performLongClick();
        // A long press on a group row selects that group, and selectGroup's row search sets the
        // title.
        assertEquals("Composition 1", host.getTitle().toString());
        assertEquals(host.composition.getGroup(1), host.selectedGroup);
    }

    @Test
    public void selectLastAndSelectVisualElement() {
        panel.selectLast();
        // Row 4, Image, is the last row.
        assertEquals(4, panel.selectedIndex);
        panel.selectVisualElement(0);
        // The last element under group row 0 is Text, at row 2.
        assertEquals(2, panel.selectedIndex);
        assertEquals(host.composition.getGroup(0).getElement(1), host.selectedElement);
        assertEquals("Image", panel.getElement(4).label);
        assertNull(panel.getElement(5));
        // Both out-of-range indexes give null rather than throwing.
        assertNull(panel.getElement(-1));
    }

    @Test
    public void removeItemUpdatesTheCompositionAndClearsTheSelectionOfTheRemovedRow() {
        panel.setSelected(2, true);
        panel.removeItem(2);
        idle();
        assertEquals(Arrays.asList("Spectrum"), names(host.composition.getGroup(0)));
        assertEquals(4, list.getAdapter().getItemCount());
        // Removing the selected row clears the selection, and the title falls back to the app_name
        // string.
        assertEquals(-1, panel.selectedIndex);
        assertEquals("Music Player", host.getTitle().toString());

        // After the removal, row 3 is Image.
        panel.setSelected(3, true);
        panel.removeItem(1);
        // Removing a row above the selection shifts it up by one, from 3 to 2.
        assertEquals(2, panel.selectedIndex);
        assertEquals(0, host.composition.getGroup(0).size());
    }

    @Test
    public void setCollapsedHidesTheActionsAndTheList() {
        panel.setCollapsed(true);
        idle();
        assertTrue(panel.isCollapsed());
        assertEquals(View.GONE, host.findViewById(R.id.actionsElements).getVisibility());
        // The adapter reports no rows while collapsed.
        assertEquals(0, list.getAdapter().getItemCount());
        panel.setCollapsed(false);
        idle();
        assertFalse(panel.isCollapsed());
        assertEquals(View.VISIBLE, host.findViewById(R.id.actionsElements).getVisibility());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void updateItemRefreshesOneRowAndIgnoresOutOfRangeIndexes() {
        panel.getElement(2).label = "Lyrics";
        panel.getElement(3).label = "Background";
        panel.updateItem(2);
        panel.updateItem(3);
        // An index before the first row, and one past the last (5 here), are ignored without an
        // exception.
        panel.updateItem(-1);
        panel.updateItem(5);
        idle();
        assertEquals("Lyrics", shownText(2));
        assertEquals("Background", shownText(3));
        // Rows not passed to updateItem keep their text.
        assertEquals("Spectrum", shownText(1));
    }

    @Test
    public void nullGroupsAndElementsAreSkipped() {
        VisualizerComposition composition = new VisualizerComposition();
        VisualizerGroup g = new VisualizerGroup();
        // setElement and setGroup accept null and append it like any other value.
        g.setElement(0, null);
        g.setElement(1, new VisualizerElement("Text"));
        composition.setGroup(0, g);
        composition.setGroup(1, null);
        composition.setGroup(2, new VisualizerGroup());
        panel.loadComposition(composition);
        idle();
        // The null element and the null group are skipped, yet the empty group at index 2 keeps
        // that index in its label, Composition 2.
        assertEquals(Arrays.asList("Final composition", "Text", "Composition 2"), rows());
        assertEquals(3, list.getAdapter().getItemCount());
    }
}

/*
 * Runs the visualizer editor screen. onCreate binds the shared MiniPlayerControls to the bars and
 * playerView, builds the CustomElementsPanel, and only then fills the composition through
 * ResetActions, which reads the panel back from this host. Mode, selected row, selected element or
 * group, and the window title live in this Activity and change through its package-private
 * methods. ResetActions and AddActions edit the composition and then reload the panel from it.
 */
package com.lanrera.avee.comp.customvis;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanrera.avee.ActivityRef;
import com.lanrera.avee.comp.Visualizer.VisualizerComposition;
import com.lanrera.avee.comp.Visualizer.VisualizerElement;
import com.lanrera.avee.comp.Visualizer.VisualizerGroup;
import com.lanrera.avee.comp.playercontrols.MiniPlayerControls;
import com.me.musicplayer.R;

import java.util.Arrays;

/**
 * The visualizer editor: the player's view with its control bars, and the panel that lists the
 * composition.
 */
public class CustomVisHost extends Activity {

    /**
     * The element types offered for adding; the add grid has one child per type in this order, so
     * child 3 is Waveform.
     */
    static final String[] PROPERTY_ACTIONS = {"Image", "Text", "Spectrum", "Waveform", "Particles", "Shader"};
    /**
     * isProElement matches these names exactly, with case.
     */
    private static final String[] PRO_ELEMENTS = {"Particles", "Shader"};

    /**
     * Taken from the launching intent's visualizerIndex extra, 0 when absent, and handed to
     * ResetActions.
     */
    int visualizerIndex;
    VisualizerComposition composition;
    int animationDuration;
    CustomElementsPanel panel;
    MiniPlayerControls controls;
    View playerView;
    int panelMode;
    /**
     * -1 means no row is selected.
     */
    int selectedIndex = -1;
    /**
     * selectElement and selectGroup each clear the other, so after either runs at most one of
     * these two is non-null.
     */
    VisualizerElement selectedElement;
    VisualizerGroup selectedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_vis_host);
        visualizerIndex = getIntent().getIntExtra("visualizerIndex", 0);
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        composition = new VisualizerComposition();

        playerView = findViewById(R.id.playerView);
        // Held here, since MiniPlayerControls keeps its instance only weakly.
        controls = MiniPlayerControls.getInstance();
        controls.bind(findViewById(R.id.controlsBar), findViewById(R.id.secondaryBar), playerView);

        panel = new CustomElementsPanel(this);
        panel.init(getLayoutInflater(), findViewById(android.R.id.content), savedInstanceState, this,
                PROPERTY_ACTIONS);
        // Must come after panel is assigned, because reset casts the ActivityRef back to this host
        // and reads its panel.
        ResetActions.reset(new ActivityRef(this), visualizerIndex, composition);
    }

    boolean isProElement(String name) {
        return Arrays.asList(PRO_ELEMENTS).contains(name);
    }

    boolean canEdit() {
        return composition != null;
    }

    void setPanelMode(int mode) {
        panelMode = mode;
    }

    void notifySelectedIndex(int index, boolean fromList) {
        selectedIndex = index;
    }

    /**
     * Redraws the player view so it shows the composition as it now stands.
     */
    void notifyItemsChanged(boolean dataChanged) {
        playerView.invalidate();
    }

    void selectElement(VisualizerElement e) {
        selectedElement = e;
        selectedGroup = null;
        // With no element, the title falls back to the app_name string.
        setTitle(e != null ? e.getName() : getString(R.string.app_name));
    }

    void selectGroup(VisualizerGroup g) {
        selectedElement = null;
        selectedGroup = g;
        Element row;
        // Walks the panel rows from 0 until getElement returns null past the end, and takes the
        // title from the first row holding this same group instance. With the default composition,
        // group 1 matches row 3, Composition 1. If no row matches, the title stays as it was.
        for (int i = 0; (row = panel.getElement(i)) != null; i++) {
            if (row.getGroup() == g) {
                setTitle(row.label);
                break;
            }
        }
    }

    /**
     * One row of the panel: a group row, or an element row of the group above it.
     */
    public static class Element {
        public String label;
        private final VisualizerGroup group;
        private final VisualizerElement element;
        private final int id;

        public Element(String label, VisualizerGroup group, int id, boolean isComposition) {
            this.label = label;
            this.group = group;
            this.element = null;
            this.id = id;
        }

        public Element(String label, VisualizerElement element, int id) {
            this.label = label;
            this.group = null;
            this.element = element;
            this.id = id;
        }

        public VisualizerGroup getGroup() {
            return group;
        }

        public VisualizerElement getElement() {
            return element;
        }

        public boolean isComposition() {
            return group != null;
        }

        /**
         * An element row with id 4 gives "#4"; group rows give an empty value.
         */
        public String getValue() {
            return isComposition() ? "" : "#" + id;
        }
    }

    public static class ResetActions {
        /**
         * Replaces the composition's content with the default one: group 0 with two elements and
         * group 1 with one.
         */
        public static void reset(ActivityRef ref, int visualizerIndex, VisualizerComposition composition) {
            composition.clear();
            VisualizerGroup first = new VisualizerGroup();
            first.setElement(0, newElement("Spectrum", 1));
            first.setElement(1, newElement("Text", 2));
            VisualizerGroup second = new VisualizerGroup();
            second.setElement(0, newElement("Image", 3));
            composition.setGroup(0, first);
            composition.setGroup(1, second);

            // ref must wrap a CustomVisHost whose panel is already set.
            CustomElementsPanel panel = ((CustomVisHost) ref.get()).panel;
            panel.loadComposition(composition);
            panel.selectItem(-1);
        }
    }

    public static class AddActions {
        /**
         * Appends an element of the type to the group of the selected row, or to the last group
         * when selectedIndex is -1, and selects its row.
         */
        public static void add(ActivityRef ref, int visualizerIndex, int selectedIndex,
                               VisualizerComposition composition, String typeName) {
            CustomElementsPanel panel = ((CustomVisHost) ref.get()).panel;
            // The default target is the last group, so the composition must hold at least one
            // group, or getGroup(-1) throws.
            VisualizerGroup target = composition.getGroup(composition.size() - 1);
            int groupRow = -1;
            // The last group row at or above the selected row wins, and groupRow ends as that
            // row's index among the group rows. Selected row 1 (Spectrum): row 0 is a group row,
            // giving group 0 and groupRow 0. Selected row 4 (Image): rows 0 and 3 are group rows,
            // giving group 1 and groupRow 1.
            for (int i = 0; i <= selectedIndex; i++) {
                if (panel.getElement(i).isComposition()) {
                    target = panel.getElement(i).getGroup();
                    groupRow++;
                }
            }
            // The new id is one above the highest _id over all elements, with a missing _id
            // counted as 0; ids 1, 2 and 3 give 4.
            int maxId = 0;
            for (int i = 0; i < composition.size(); i++) {
                VisualizerGroup g = composition.getGroup(i);
                for (int j = 0; j < g.size(); j++) {
                    maxId = Math.max(maxId, g.getElement(j).getInt("_id", 0));
                }
            }
            target.setElement(target.size(), newElement(typeName, maxId + 1));

            panel.loadComposition(composition);
            // With nothing selected, the element went into the last group, so the last row is the
            // new one; otherwise selectVisualElement picks the new last element of group row
            // groupRow.
            if (selectedIndex == -1) {
                panel.selectLast();
            } else {
                panel.selectVisualElement(groupRow);
            }
        }
    }

    private static VisualizerElement newElement(String name, int id) {
        VisualizerElement e = new VisualizerElement(name);
        e.setInt("_id", id);
        return e;
    }
}

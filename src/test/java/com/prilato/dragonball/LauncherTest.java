/*
 * Checks the launcher's grid of players under Robolectric: on a phone-sized screen the grid keeps
 * two columns, and a tap on a tile starts that tile's player activity. On a large screen, with the
 * grid stretched to 2000 pixels, it settles on three columns and keeps three after being detached
 * and attached again.
 */
package com.prilato.dragonball;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tappingATileOpensItsPlayerAndAPhoneKeepsTheBaseSpanCount()
    {
        // setup() takes the activity through create, start, resume and visible, so the
        // RecyclerView is laid out and the view holder for position 3 exists before it is clicked.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView players = (RecyclerView) launcher.findViewById(R.id.players);
        assertEquals(2, ((GridLayoutManager) players.getLayoutManager()).getSpanCount());

        players.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The shadow only records the started intent without launching it, so the test checks the
        // intent's target class name.
        assertEquals(Audioplayer_1588467471_49b6ffac9d.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * As in ColumnGridLayoutManager's example: laid out wider than the screen, the grid takes the
     * span count whose columns come closest to the screen width divided by the base count.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void aLargeScreenComputesTheSpanCount()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        RecyclerView players = (RecyclerView) controller.get().findViewById(R.id.players);
        ViewGroup.LayoutParams params = players.getLayoutParams();
        // Set between create and start so the first layout already uses it. At mdpi one dp is one
        // pixel, so a 1200dp screen over the base count of 2 gives 600 per column, and 2000 / 600
        // ≈ 3.3 comes closest to 3.
        params.width = 2000;
        players.setLayoutParams(params);
        controller.start().resume().visible();
        assertEquals(3, ((GridLayoutManager) players.getLayoutManager()).getSpanCount());

        // Attached again, it starts once more from the base count.
        ViewGroup parent = (ViewGroup) players.getParent();
        parent.removeView(players);
        parent.addView(players);
        assertEquals(3, ((GridLayoutManager) players.getLayoutManager()).getSpanCount());
    }
}

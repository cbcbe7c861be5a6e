/*
 * Shows the player_titles strings as tiles in a RecyclerView grid. Tapping a tile starts the
 * activity class at the same index in PLAYERS. The adapter takes both the item count and the tile
 * text from titles, so titles and PLAYERS must keep the same length and order. A title with no
 * matching class would throw when its tile is tapped.
 */
package com.prilato.dragonball;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the ten players; tapping one opens it.
 */
public class MainActivity extends Activity
{
    /**
     * In the order of the player_titles array.
     */
    static final Class<?>[] PLAYERS = {
        Audioplayer_1588467467_746c5f4d5e.class,
        Audioplayer_1588467470_30aec88118.class,
        Audioplayer_1588467470_a0cbeca7f9.class,
        Audioplayer_1588467471_49b6ffac9d.class,
        Audioplayer_1588467471_5af37c0bf5.class,
        Audioplayer_1588467471_6694f75ac9.class,
        Audioplayer_1588467471_74f48dd224.class,
        Audioplayer_1588467471_80e7196b7e.class,
        Audioplayer_1588467471_e39d61b584.class,
        Audioplayer_1588467472_10573919c8.class
    };

    /**
     * The span count passed to ColumnGridLayoutManager.
     */
    private static final int BASE_SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        // Declared final so the anonymous adapter and its click listeners can read it.
        final String[] titles = getResources().getStringArray(R.array.player_titles);
        RecyclerView players = findViewById(R.id.players);
        players.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
        players.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_tile, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // inflated tile.
                return new RecyclerView.ViewHolder(tile)
                {
                };
            }

            // The tile layout's root must be a TextView, because the title is set through a cast
            // of itemView.
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
            {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is read at click time, not captured at bind time. A holder
                        // whose item has moved since binding therefore still opens the player for
                        // its current position.
                        startActivity(new Intent(MainActivity.this, PLAYERS[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount()
            {
                return titles.length;
            }
        });
    }
}

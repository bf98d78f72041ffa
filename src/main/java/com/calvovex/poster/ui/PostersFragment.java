/*
 * Picks a provider query from mAction in onCreateLoader and shows the resulting cursor in a
 * RecyclerView through PosterCursorAdapter, with onLoadFinished swapping in each new cursor.
 * Drafts come from the Shoots table with their columns renamed to the poster names the adapter
 * reads, so both tables bind through one adapter. A long press sends an edit_favorite sync request
 * with the current mFavAction, which the host can switch through changeFavAction. The host
 * activity also sets the top padding and asks whether the list can scroll up.
 */
package com.calvovex.poster.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvovex.poster.R;
import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.ui.adapter.PosterCursorAdapter;
import com.calvovex.poster.util.PrefUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * A list of poster cards from the provider, chosen by the "action" argument (or the fragment's tag
 * when it is declared in a layout; none is home's list), reloaded whenever its rows change. A long
 * press on a card, but a draft's, sends the fragment's favorite action for that poster.
 */
public class PostersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Drafts are the local Shoots rows, shown on the same cards. */
    private static final String[] DRAFT_PROJECTION = {
            "_id",
            "shoot_id AS poster_id",
            "shoot_shop_name AS poster_shop_name",
            "shoot_location AS poster_location",
            "'' AS poster_distance",
            "0 AS poster_status",
            "shoot_position_telephone AS poster_position_telephone",
            "shoot_gps AS poster_gps",
            "'[' || ifnull(shoot_preview_poster, '') || ']' AS poster_pics",
            "shoot_created AS poster_created",
            "0 AS poster_verify_date"};

    /**
     * Null when neither the argument nor the tag is set, which selects home's list in
     * onCreateLoader.
     */
    private String mAction;
    /**
     * Starts as "add" until changeFavAction sets something else.
     */
    private String mFavAction = "add";
    private RecyclerView mRecyclerView;
    private PosterCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win over the tag. This is read here, before onActivityCreated creates the
        // loader, so onCreateLoader sees it.
        mAction = getArguments() != null ? getArguments().getString("action") : getTag();
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_posters, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts without a cursor; onLoadFinished supplies one.
        mAdapter = new PosterCursorAdapter(getActivity(), null, 0) {
            @Override
            public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
                super.onBindViewHolder(holder, cursor);
                // Draft cards get no long-press listener, since their poster_id column holds a
                // local shoot id.
                if ("load_draft_posters".equals(mAction)) return;
                // Read on every bind because holders are reused; the new listener replaces the old
                // one, so a recycled card acts on the poster it shows now.
                final String posterId = cursor.getString(cursor.getColumnIndex("poster_id"));
                holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editFavorite(posterId);
                        return true;
                    }
                });
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        return mRecyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is this fragment's only loader; initLoader reuses an existing loader across
        // configuration changes.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The action ("add" or "cancel") that a long press sends for a card.
     */
    public void changeFavAction(String action) {
        mFavAction = action;
    }

    private void editFavorite(String posterId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("poster_id", posterId);
        params.put("device_token", PrefUtils.getDeviceTokenGuid(getActivity()));
        // Read at press time, so a changeFavAction made before the press applies to it.
        params.put("action", mFavAction);
        Bundle args = new Bundle();
        args.putString("arg_api_name", "/api/poster/edit_favorite");
        args.putString("arg_params", new Gson().toJson(params));
        SyncHelper.requestManualSync(getActivity(), args);
    }

    public void setContentTopClearance(int clearance, boolean isActionBarShown) {
        if (mRecyclerView != null) {
            // Turning off clipping lets rows scroll through the padded area while the first row
            // starts below the clearance.
            mRecyclerView.setClipToPadding(false);
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), clearance,
                    mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
        }
    }

    public boolean canRecyclerViewScrollUp() {
        // -1 asks about scrolling toward the top; false before the view exists.
        return mRecyclerView != null && ViewCompat.canScrollVertically(mRecyclerView, -1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Distance is cast to REAL so it sorts as a number: as text "10" would sort before "9".
        // _id breaks ties.
        String order = "CAST(poster_dis AS REAL), _id";
        String selection = PosterContract.Posters.POSTER_LIST + " = ?";
        String status;
        // Drafts are the newest first, by creation time.
        if ("load_draft_posters".equals(mAction)) {
            return new CursorLoader(getActivity(), PosterContract.Shoots.CONTENT_URI, DRAFT_PROJECTION,
                    null, null, "shoot_created DESC");
        } else if ("load_favorite_posters".equals(mAction)) {
            // Favorites have their own uri, with no selection, sorted by distance.
            return new CursorLoader(getActivity(), PosterContract.Posters.CONTENT_FAVORITES_URI, null, null, null, order);
        } else if ("load_wait_check_posters".equals(mAction)) {
            status = "1";
        } else if ("load_pass_posters".equals(mAction)) {
            status = "2";
        } else if ("load_not_pass_posters".equals(mAction)) {
            status = "3";
        } else {
            // Any other action, null included, reads home's list; only load_search_posters reads
            // the search list. Both are sorted by distance.
            return new CursorLoader(getActivity(), PosterContract.Posters.CONTENT_URI, null, selection, new String[]{
                    "load_search_posters".equals(mAction) ? PosterContract.Posters.LIST_SEARCH : PosterContract.Posters.LIST_HOME}, order);
        }
        // For example, load_pass_posters selects rows whose list column is LIST_MINE and whose
        // poster_status is "2", newest created first.
        return new CursorLoader(getActivity(), PosterContract.Posters.CONTENT_URI, null,
                selection + " AND poster_status = ?", new String[]{PosterContract.Posters.LIST_MINE, status},
                "poster_created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps in each new cursor the loader delivers.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the adapter holds no closed cursor.
        mAdapter.changeCursor(null);
    }
}

/*
 * Adapts a Cursor to RecyclerView. getItemCount reports the cursor's row count, and
 * onBindViewHolder moves the cursor to the requested row before passing it to the subclass's
 * cursor-based bind. When FLAG_REGISTER_CONTENT_OBSERVER is set, changeCursor moves the content
 * observer from the old cursor to the new one, so subclasses hear of data changes through
 * onContentChanged. The adapter owns its cursor and closes each one it replaces.
 */
package com.calvovex.poster.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor.
 */
public abstract class PaginationCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** Calls onContentChanged when the cursor's data changes. */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 0x02;

    private final int mFlags;
    private Cursor mCursor;
    /**
     * new Handler() binds to the looper of the thread that builds the adapter, so onChange runs on
     * that thread and the constructor needs a Looper there.
     */
    private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public PaginationCursorAdapter(Context context, Cursor c, int flags) {
        mFlags = flags;
        changeCursor(c);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    protected abstract void onContentChanged();

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // position comes from RecyclerView and so lies within 0 to getItemCount() - 1.
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Shows the rows of the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again returns early, so it is neither registered twice nor
        // closed while still shown.
        if (cursor == mCursor) return;
        Cursor old = mCursor;
        if (old != null && (mFlags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            old.unregisterContentObserver(mChangeObserver);
        }
        mCursor = cursor;
        if (cursor != null && (mFlags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            cursor.registerContentObserver(mChangeObserver);
        }
        notifyDataSetChanged();
        if (old != null) {
            // Closing comes last, after mCursor already points at the new cursor and the list has
            // been told to rebind.
            old.close();
        }
    }
}

package com.fenvitor.model;

import android.database.Cursor;

import com.fenvitor.database.MyDB;

/**
 * One row of the favorite or the recent table: a local or server path.
 */
public class Favorite {

    private String path;

    /**
     * Both tables have the same path column.
     */
    public static Favorite parseFromCursor(Cursor cursor) {
        Favorite favorite = new Favorite();
        favorite.path = cursor.getString(cursor.getColumnIndex(MyDB.FavoriteTable.PATH));
        return favorite;
    }

    public String getPath() {
        return path;
    }
}

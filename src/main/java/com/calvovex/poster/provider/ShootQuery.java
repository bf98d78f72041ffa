/*
 * Lists the shoot table columns to read from the content provider, with named index constants for
 * them. A cursor queried with PROJECTION puts each column at its array position, and callers read
 * values by these constants. Adding, removing or reordering a column means updating every constant
 * after it.
 */
package com.calvovex.poster.provider;

/**
 * {@link android.content.ContentProvider} projection interface definition for 我要拍摄相关的数据库字段。
 */
public interface ShootQuery {
    /**
     * Projection fields for querying shoot information.<br/>
     * _ID is a field required by {@link android.widget.CursorAdapter}.
     */
    String[] PROJECTION = {
        "_id",            		/** 0 */
        "shoot_created",         /** 1 */
        "shoot_gps",        		/** 2 */
        "shoot_location",        /** 3 */
        "shoot_original_poster", /** 4 */
        "shoot_original_facade", /** 5 */
        "shoot_original_internal",/** 6 */
        "shoot_original_others",   /** 7 */
        "shoot_preview_poster",            /** 8 */
        "shoot_preview_facade",       /** 9 */
        "shoot_preview_internal",    /** 10 */
        "shoot_preview_others",			/** 11 */
        "shoot_poster_url",		/** 12 */
        "shoot_facade_url",		/** 13 */
        "shoot_internal_url",		/** 14 */
        "shoot_others_url",		/** 15 */
        "shoot_shop_name",		/** 16 */
        "shoot_position_telephone",		/** 17 */
        "shoot_position_name",		/** 18 */
        "shoot_user_id",	/** 19 */
        "shoot_id",	/** 20 */
        "shoot_progress",					/** 21 */
    };

    /** _id field index */
    int _ID = 0;
    /**
     * Each constant equals its column's position in PROJECTION. Inserting a column at position 3,
     * for example, would shift SHOOT_LOCATION and every later index up by one.
     */
    int SHOOT_CREATED = 1;
    int SHOOT_GPS = 2;
    int SHOOT_LOCATION = 3;
    int SHOOT_ORIGINAL_POSTER = 4;
    int SHOOT_ORIGINAL_FACADE = 5;
    int SHOOT_ORIGINAL_INTERNAL = 6;
    int SHOOT_ORIGINAL_OTHERS = 7;
    int SHOOT_PREVIEW_POSTER = 8;
    int SHOOT_PREVIEW_FACADE = 9;
    int SHOOT_PREVIEW_INTERNAL = 10;
    int SHOOT_PREVIEW_OTHERS = 11;
    int SHOOT_POSTER_URL = 12;
    int SHOOT_FACADE_URL = 13;
    int SHOOT_INTERNAL_URL = 14;
    int SHOOT_OTHERS_URL = 15;
    int SHOOT_SHOP_NAME = 16;
    int SHOOT_POSITION_TELEPHONE = 17;
    int SHOOT_POSITION_NAME = 18;
    int SHOOT_USER_ID = 19;
    /**
     * Reads shoot_id, which is a separate column from the _id row key at index 0.
     */
    int SHOOT_ID = 20;
    /**
     * The last index, 21, equals PROJECTION.length - 1; the trailing comma in the array adds no
     * element. BatchUploadService declares its own nested ShootQuery with different indices, so
     * its SHOOT_ID is 5, not 20.
     */
    int SHOOT_PROGRESS = 21;


}

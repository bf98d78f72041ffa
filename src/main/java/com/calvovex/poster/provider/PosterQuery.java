package com.calvovex.poster.provider;

/**
 * {@link android.content.ContentProvider} projection interface definition for 海报查询相关的数据库字段。
 */
public interface PosterQuery {
	/**
	 * Projection fields for querying poster information.<br/>
	 * _ID is a field required by {@link android.widget.CursorAdapter}.
	 */
	String[] PROJECTION = { 
			"_id",
			"poster_id", 
			"poster_pics",
			"poster_shop_name", 
			"poster_location", 
			"poster_distance",
			"poster_dis",
			"poster_created",
			"poster_verify_date",
			"poster_status",
			"poster_gps",
			"poster_position_telephone",
			"poster_position_mobile",
			"poster_position_landline",
			"poster_progress",
			"poster_device_token",
			"poster_reason",
			"poster_fake"};
	
}

/*
 * Holds one shoot's data: GPS, creation time, preview, original and uploaded image paths, shop and
 * contact fields, user id, shoot id and upload progress. getImportHashcode joins a label and the
 * value of each field except shootId into one string and hashes it; generateShootId stores that
 * hash in shootId. shootId is left out of the string, so calling generateShootId again on
 * unchanged data gives the same id. Changing any other field changes the string, including
 * progress.
 */
package com.calvovex.poster.io.model;

import com.calvovex.poster.util.HashUtils;

import java.util.Arrays;

/**
 * 我要拍摄内容，通过此类上传相关数据到服务器。
 */
public class Shoot {
	/** 拍摄的建筑物的GPS位置。 */
	public String[] gps;
	/** 拍照时的Epoch时间。 */
	public long created;
	/** 拍摄到的建筑物经压缩的预览图路径。 */
	public String preview_poster;
	/** 拍摄到的建筑物某一边经压缩的预览图路径。 */
	public String preview_facade;
	/** 拍摄到的内部位置经压缩的预览图路径。 */
	public String preview_internal;
	/** 拍摄到的其他相关图片经压缩的预览图路径。 */
	public String preview_others;
	/** 拍摄到的建筑物的原始路径。 */
	public String original_poster;
	/** 拍摄到的建筑物某一边的原始路径。 */
	public String original_facade;
	/** 拍摄到的内部位置的原始路径。 */
	public String original_internal;
	/** 拍摄到的其他位置的原始路径。 */
	public String original_others;
	/** 上传到服务器的建筑物的路径。 */
	public String poster_url;
	/** 上传到服务器的建筑物某一边的路径。 */
	public String facade_url;
	/** 上传到服务器的内部位置的路径。 */
	public String internal_url;
	/** 上传到服务器的其他图片的路径。 */
	public String others_url;
	/** 建筑物的位置名称。 */
	public String location;
	/** 付款海报的商铺名称 */
	public String shop_name;
	/** 付款海报的联系电话 */
	public String position_telephone;
	/** 付款海报的手机号码 */
	public String position_mobile;
	/** 付款海报的座机号码 */
	public String position_landline;
	/** 付款海报的联系人名称 */
	public String position_name;
	/** 上传此海报的用户ID，用于区分是哪一个用户上传的海报 */
	public String userId;
	/** 此次拍摄的ID，由数据的Hashcode值生成。 */
	public String shootId;
	/** 用于断点续传的进度，通过此来判断哪一张图片已经上传成功。 */
	public int progress;

	/**
	 * 通过此方法获取导入数据的Hashcode值。如果Hashcode相同，表示数据相同，否则，数据不同。
	 * 
	 * @return Hashcode值。
	 */
	public String getImportHashcode() {
		// The string is built in a fixed order, so the result for the same field values does not
		// depend on which fields were set first.
		StringBuilder builder = new StringBuilder();
		// Each value follows its own label, so a value moved from one field to another still
		// changes the string. Example: gps {"1","2"} with created 5 starts "gps[1, 2]created5". A
		// null gps array is written as "null", while a null String field is written as an empty
		// string.
		builder.append("gps").append(Arrays.toString(gps)).append("created")
				.append(created).append("preview_poster")
				.append(preview_poster == null ? "" : preview_poster)
				.append("preview_facade")
				.append(preview_facade == null ? "" : preview_facade)
				.append("preview_internal")
				.append(preview_internal == null ? "" : preview_internal)
				.append("preview_others")
				.append(preview_others == null ? "" : preview_others)
				.append("original_poster")
				.append(original_poster == null ? "" : original_poster)
				.append("original_facade")
				.append(original_facade == null ? "" : original_facade)
				.append("original_internal")
				.append(original_internal == null ? "" : original_internal)
				.append("original_others")
				.append(original_others == null ? "" : original_others)
				.append("poster_url")
				.append(poster_url == null ? "" : poster_url)
				.append("facade_url")
				.append(facade_url == null ? "" : facade_url)
				.append("internal_url")
				.append(internal_url == null ? "" : internal_url)
				.append("others_url")
				.append(others_url == null ? "" : others_url)
				.append("location").append(location == null ? "" : location)
				.append("position_telephone").append(position_telephone == null ? "" : position_telephone)
				.append("position_mobile").append(position_mobile == null ? "" : position_mobile)
				.append("position_landline").append(position_landline == null ? "" : position_landline)
				.append("position_name").append(position_name == null ? "" : position_name)
				.append("shop_name").append(shop_name == null ? "" : shop_name)
				.append("userId").append(userId == null ? "" : userId)
				.append("progress").append(progress);

		// Only the joined string reaches the hash, so two shoots with equal field values get equal
		// results.
		return HashUtils.computeWeakHash(builder.toString());
	}
	
	/**
	 * Overwrites shootId on every call. Because progress is part of the hash, calling it after
	 * progress changes gives a different id.
	 */
	public String generateShootId() {
		shootId = getImportHashcode();
		return shootId;
	}

}

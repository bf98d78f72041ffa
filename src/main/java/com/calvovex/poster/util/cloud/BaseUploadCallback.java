/*
 * Turns the single-argument success callback into onSuccess(resp, hash, key), sending a null
 * response or one lacking either field to onFailure.
 */
package com.calvovex.poster.util.cloud;

import com.qiniu.auth.JSONObjectRet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUploadCallback extends JSONObjectRet{

	@Override
	public void onSuccess(JSONObject resp) 
	{
		if((resp != null) && (resp.has("hash")) && (resp.has("key")))
		{
			try
			{
				onSuccess(resp, resp.getString("hash"), resp.getString("key"));
			}
			catch (JSONException e)
			{
				onFailure(new IllegalStateException("获取参数失败"));
				e.printStackTrace();
			}
		}
		else
		{
			onFailure(new IllegalStateException("返回参数不正确"));
		}
	}
	
	/**
	 * Empty default, so subclasses override only the failures they handle.
	 */
	@Override
	public void onFailure(Exception ex)
	{
	}

	public abstract void onSuccess(JSONObject resp, String hash, String key);
}

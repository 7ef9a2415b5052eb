package com.sellevik.android.helper;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerialClone
{
	/**
	 * Deep copy: the object graph is written out and read back, so nothing is shared with the
	 * original. Returns null for null or when the graph can't be serialized.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T obj)
	{
		if (obj == null) return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			T copy = (T) in.readObject();
			in.close();
			return copy;
		} catch (Exception e) {
			Log.e(Constants.TAG, "error cloning " + obj.getClass().getName(), e);
			return null;
		}
	}
}

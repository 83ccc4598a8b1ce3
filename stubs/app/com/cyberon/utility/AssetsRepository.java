/*
 * Stand-in for the CReader text-to-speech engine's AssetsRepository
 * (com.cyberon.utility.AssetsRepository): copies the engine's data files out of the app's assets.
 */
package com.cyberon.utility;

import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsRepository {
	/**
	 * Copies each named asset to dstPath + name (dstPath ends with a separator; the folders must
	 * exist). Stops at the first file that fails, with its IOException.
	 */
	public static void CopyFileFromList(AssetManager assetManager, String dstPath, String[] fileNames) throws IOException {
		byte[] buffer = new byte[8192];
		for (String fileName : fileNames) {
			InputStream in = assetManager.open(fileName);
			try {
				OutputStream out = new FileOutputStream(dstPath + fileName);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}

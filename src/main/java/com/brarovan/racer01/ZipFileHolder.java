/*
 * Pairs a ZipFile with a validity flag and has no logic of its own.
 */
package com.brarovan.racer01;

import java.util.zip.ZipFile;

public final class ZipFileHolder
{
	public ZipFile zipFile;
	public boolean valid;
}

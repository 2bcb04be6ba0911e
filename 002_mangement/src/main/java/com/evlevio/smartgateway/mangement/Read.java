/*
 * Reads exactly len bytes into b from off, looping over short reads; returns len, or -1 if the
 * stream ends or yields zero first.
 */
package com.evlevio.smartgateway.mangement;

import java.io.IOException;
import java.io.InputStream;

public class Read {
	InputStream bis;

	int read(InputStream i, byte[] b, int off, int len) throws IOException {
		int total = 0;
		this.bis = i;
		while (len != 0) {
			int count = i.read(b, off, len);
			if (count > 0) {
				total += count;
				len -= count;
				off += count;
			} else {
				break;
			}

		}
		if (len != 0)
			return -1;
		else
			return total;
	}

}

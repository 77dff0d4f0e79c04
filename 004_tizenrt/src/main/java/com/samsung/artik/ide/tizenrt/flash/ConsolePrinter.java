package com.samsung.artik.ide.tizenrt.flash;

import com.samsung.artik.ide.core.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies the lines of a process stream to the standard output until the stream ends.
 */
public class ConsolePrinter implements Runnable {
	private InputStream in;

	public ConsolePrinter(InputStream in) {
		this.in = in;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
	}
}

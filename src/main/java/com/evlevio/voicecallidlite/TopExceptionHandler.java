/*
 * Writes an uncaught exception's text and stack trace, plus one level of its cause, to the private
 * file stack.trace, then passes it to the handler that was default when this one was made.
 */
package com.evlevio.voicecallidlite;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private SpeechService app = null;
	private Thread.UncaughtExceptionHandler defaultUEH;

	public TopExceptionHandler(SpeechService app)
	{
		// Captured before SpeechService installs this handler, so the chain reaches the earlier
		// handler and not this one.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
	}

	public void uncaughtException(Thread t, Throwable e)
	{
		StackTraceElement[] arr = e.getStackTrace();
		String report = e.toString()+"\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i=0; i<arr.length; i++)
		{
			report += "    "+arr[i].toString()+"\n";
		}
		report += "-------------------------------\n\n";

		report += "--------- Cause ---------\n\n";
		Throwable cause = e.getCause();
		// Only the direct cause is written, not deeper causes.
		if(cause != null)
		{
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (int i=0; i<arr.length; i++)
			{
				report += "    "+arr[i].toString()+"\n";
			}
		}
		
		report += "-------------------------------\n\n";
		// A failed write is ignored so the exception is still passed on.
		try {
			FileOutputStream trace = this.app.openFileOutput(
			  "stack.trace", Context.MODE_PRIVATE);
			trace.write(report.getBytes());			
			trace.close();
		} catch(IOException ioe) {
		}
		this.defaultUEH.uncaughtException(t, e);
	}
}

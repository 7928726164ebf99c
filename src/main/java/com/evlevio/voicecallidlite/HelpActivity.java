/*
 * Shows the help screen by rendering the help string resource as HTML into a scrolling text view,
 * with a close button that finishes the activity.
 */
package com.evlevio.voicecallidlite;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity {
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplayout);
		TextView tv = (TextView) findViewById(R.id.helptext);
		 // Html.fromHtml turns the markup in the resource into styled spans, so tags show as
		 // formatting instead of literal text.
		 Spanned hp = Html.fromHtml(getString(R.string.help));
		tv.setText(hp);
		// Without a movement method the TextView does not scroll, and long help text would be cut
		// off.
		ScrollingMovementMethod mm = new ScrollingMovementMethod();
		tv.setMovementMethod(mm);
		Button closeBtn = (Button) findViewById(R.id.helpclose);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});
	}
}

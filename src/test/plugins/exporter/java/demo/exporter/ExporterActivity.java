/*
 * Plug-in activity that sets layout main as its content when created.
 */
package demo.exporter;

import android.app.Activity;
import android.os.Bundle;

/** The plug-in's activity: shows layout main. */
public class ExporterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}

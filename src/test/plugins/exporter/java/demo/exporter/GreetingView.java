/*
 * A TextView subclass with only the (Context, AttributeSet) constructor, the one that inflation
 * from layout XML uses.
 */
package demo.exporter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The custom view of layout main. */
public class GreetingView extends TextView {
	public GreetingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

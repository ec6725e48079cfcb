/*
 * Holds one non-interactive gauge with range 0 to 5, whose position is the last Integer passed to
 * update; the form registers its worker task as soon as it is built.
 */
package unnamed;

import blog.BlogMidlet;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class LoadingForm extends Form implements Screen
{
	private Gauge progressGauge = new Gauge("Initializing...Please wait a moment...", false, 5, 0);

	public LoadingForm()
	{
		super("");

		this.append(this.progressGauge);

		// Queues task type 1 here, and progress comes back through update.
		BlogMidlet.worker.enqueue(this, 1, null);
	}

	public final int getType()
	{
		return 1;
	}

	public final void update(Object data)
	{
		if (data instanceof Integer)
		{
			// Non-Integer data is ignored, and Gauge.setValue clamps values outside 0 to 5.
			this.progressGauge.setValue(((Integer)data).intValue());
		}

		return;
	}
}

/*
 * Receives parser events for a library instance: a reset logs the library's state, and each parsed
 * value becomes button MotionEvents sent as hover events.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.renreria.android.library.RenreriaLibrary;

public class ParserCallback implements RenreriaLibrary.RenreriaParserCallback {

	final RenreriaLibrary library;
	public ParserCallback(RenreriaLibrary library) {
		super();
		this.library = library;
	}


	@Override
	public void onParserReset() {
		RenreriaLibrary.logState(library);
	}

	@Override
	public void onParserValue(int result) {
		// uptimeMillis is the time base MotionEvent uses, so the generated events line up with
		// system input times.
		long currentTime = SystemClock.uptimeMillis();

		MotionEvent[] renreriaEvents = EventMaker.generateButtonEvents(result,currentTime);
		RenreriaLibrary.sendHoverEvents(library, renreriaEvents);
	}

}

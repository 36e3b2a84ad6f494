/*
 * Runnable that lowers its own thread to background priority and then runs the library's parser
 * hook on that thread.
 */
package unnamed;

import com.renreria.android.library.RenreriaLibrary;

public class ParserThread implements Runnable {

	final RenreriaLibrary library;
	public ParserThread(RenreriaLibrary library) {
		super();
		this.library = library;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
		RenreriaLibrary.runHook(library);
	}

}

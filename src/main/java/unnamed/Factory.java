package unnamed;

/**
 * Request bookkeeping: the clock that request time-outs are measured on, and the context object a
 * request keeps so that its reply knows what it answers.
 */
public class Factory {
	/**
	 * Set when the class initializes, so times count from the first use of Factory.
	 */
	private static final long startTime = System.currentTimeMillis();

	/**
	 * Milliseconds since the game started.
	 */
	public static int currentTime(){
		// The int cast wraps after 2^31 ms, about 24.8 days of running.
		return (int)(System.currentTimeMillis() - startTime);
	}

	/**
	 * The context of a request: {type, resource group, key}. Request 11 keeps group 5 and the
	 * monster kind, and its reply stores the sheet under that kind.
	 */
	public static Object createArg(byte type, short group, short key){
		return new short[]{type, group, key};
	}
}

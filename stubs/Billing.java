/**
 * A stand-in for the phone operator's billing service, which the game asks before it unlocks a
 * paid feature. There is no operator here, so every request answers unpaid; only a test's own
 * setPaid call changes the answer.
 */
public class Billing {
	private static boolean paid;

	/**
	 * Asks to charge for feature id; true when it is paid.
	 */
	static boolean pay(int id) {
		return paid;
	}

	static void setPaid(boolean value) {
		paid = value;
	}
}

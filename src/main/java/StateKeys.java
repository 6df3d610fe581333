/**
 * The switch table of Sprite's methods. Each Sprite.stateKeyN is compared with values[N], and a
 * method whose key does not match does nothing.
 */
public final class StateKeys
{
	/**
	 * Position N pairs with Sprite.stateKeyN, so entries cannot be reordered.
	 */
	static final int[] values = {20611, 63195, 59425, 56241, 57195, 13717, 46525, 380};
	
	private StateKeys()
	{
	}
}

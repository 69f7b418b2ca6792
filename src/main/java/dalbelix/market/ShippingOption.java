package dalbelix.market;

/**
 * Shipping method name and its cost
 */

public final class ShippingOption {
	public String methodName;
	public Long cost;

	/**
	 * Neither argument is checked. Listing.toJson pads empty slots with (null, 0L).
	 */
	public ShippingOption(String methodName, Long cost) {
		this.methodName = methodName;
		this.cost = cost;
	}
}

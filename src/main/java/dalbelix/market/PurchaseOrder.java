/*
 * Reads a purchase request from JSON: goodsId and buyingId are required, and quantity defaults to
 * 1. goodsId is checked first, so JSON missing both IDs reports the missing goods. Runtime
 * failures such as a wrongly typed value are rethrown as InvalidFieldException; sellerId is not
 * set here.
 */
package dalbelix.market;

import dalbelix.api.ErrorMessages;
import dalbelix.util.ApiUtil;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

public final class PurchaseOrder {
	// goods ID to purchase
	public String goodsId = null;
	// buy order ID
	public String buyingId = null;
	// quantity to purchase
	public Long quantity = 0L;
	public String sellerId;
	
	public static final OrderType type = OrderType.PURCHASED;

	@SneakyThrows
	public final void readPurchase(final JSONObject data) throws InvalidFieldException {
		try {
			goodsId = ApiUtil.cleanString((String)data.get("goodsId"));
			if (goodsId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_GOODS.toString());
			}
			quantity = ApiUtil.valueOrZero((Long)data.get("quantity"));
			// A missing or zero quantity means one unit; a negative quantity is kept unchanged.
			if (quantity == 0L) {
				quantity = 1L;
			}
			buyingId = ApiUtil.cleanString((String)data.get("buyingId"));
			if (buyingId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_BUYING.toString());
			}
		} catch (RuntimeException ex) {
			throw new InvalidFieldException(ex.getMessage());
		}
	}
	
}

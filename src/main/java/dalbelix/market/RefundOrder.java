/*
 * Reads a refund request from JSON the same way a purchase is read: it requires goodsId and then
 * buyingId, and turns a quantity of zero into 1. Any cast failure becomes InvalidFieldException;
 * sellerId is left unset.
 */
package dalbelix.market;

import dalbelix.api.ErrorMessages;
import dalbelix.util.ApiUtil;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

public final class RefundOrder { 
	public String goodsId = null;
	// buy order ID to refund
	public String buyingId = null;
	// quantity to refund
	public Long quantity = 0L;
	public String sellerId;
    
    public static final OrderType type = OrderType.REFUNDED;

	@SneakyThrows
	public final void readRefund(final JSONObject dataAsJson) throws InvalidFieldException {
		try {
			goodsId = ApiUtil.cleanString((String)dataAsJson.get("goodsId"));
			if (goodsId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_GOODS.toString());
			}
			quantity = ApiUtil.valueOrZero((Long)dataAsJson.get("quantity"));
			// Only zero is replaced, so a value such as -3 passes through without a check.
			if (quantity == 0L) {
				quantity = 1L;
			}
			buyingId = ApiUtil.cleanString((String)dataAsJson.get("buyingId"));
			if (buyingId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_BUYING.toString());
			}
		} catch (RuntimeException ex) {
			throw new InvalidFieldException(ex.getMessage());
		}
	}
	
}

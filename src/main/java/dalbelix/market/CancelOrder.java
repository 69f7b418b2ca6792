/*
 * Reads the single required goodsId of a cancel request from JSON; sellerId is not set here.
 */
package dalbelix.market;

import dalbelix.api.ErrorMessages;
import dalbelix.util.ApiUtil;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

public final class CancelOrder {
    public static final OrderType type = OrderType.CANCEL;
	// goods ID to cancel
	public String goodsId = null;
	public String sellerId;
	
	@SneakyThrows
	public final void readGoods(final JSONObject dataAsJson) throws InvalidFieldException {
		try {
			goodsId = ApiUtil.cleanString((String)dataAsJson.get("goodsId"));
			if (goodsId == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_GOODS.toString());
			}
		} catch (RuntimeException ex) {
			// Only runtime failures such as a bad cast reach this wrap; the missing-goods error is
			// thrown directly.
			throw new InvalidFieldException(ex.getMessage());
		}
	}
}
